/*
 * Runs a one-screen falling-obstacle dodge game as a custom View driven by Choreographer frame
 * callbacks. Each frame, doFrame computes a clamped time step, update moves the player and
 * obstacles and checks for hits, and invalidate leads to onDraw rendering the result. Touch
 * handlers set left/right flags that update reads, or restart the round after a game over. The
 * best score is read from SharedPreferences at construction and written back when a round beats
 * it. Nothing updates until onSizeChanged has run once, because every position depends on the view
 * size.
 */
package com.yb.dodge

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class GameView(context: Context) : View(context), Choreographer.FrameCallback {

    /**
     * A falling block whose x and y are its top-left corner; alpha fades in from 0 to 1, and
     * scored makes sure it adds to the score only once.
     */
    private data class Obstacle(
        var x: Float,
        var y: Float,
        val width: Float,
        val height: Float,
        val color: Int,
        var alpha: Float = 0f,
        var scored: Boolean = false
    )

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * True from attach until detach; doFrame stops re-posting itself once this is false.
     */
    private var running = false
    /**
     * Zero means there is no previous frame, so the next frame only records its timestamp.
     */
    private var lastFrameNs = 0L
    private var state = GameState.Playing

    private var viewW = 0f
    private var viewH = 0f

    private var playerX = 0f
    private var playerY = 0f
    private val playerW = 96f
    private val playerH = 22f
    /**
     * The position the player eases toward; input changes this, never playerX directly.
     */
    private var playerTargetX = 0f
    /**
     * Pixels per second that the target slides while one side is held.
     */
    private val playerSpeed = 980f

    private var score = 0
    private var highScore = prefs.getInt(KEY_HIGH, 0)

    private val obstacles = ArrayList<Obstacle>()
    /**
     * Seconds since the last spawn; spawnInterval and fallSpeed start at these values and are
     * tightened by onScoreIncreased.
     */
    private var spawnTimer = 0f
    private var spawnInterval = 1.35f
    private var fallSpeed = 280f

    /**
     * Set by the touch handlers; update moves the player only when exactly one of them is true.
     */
    private var moveLeft = false
    private var moveRight = false

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val playerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF8A3D"); style = Paint.Style.FILL }
    private val playerGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#66FF8A3D"); style = Paint.Style.FILL }
    private val obstaclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#CC071A18") }
    private val scorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E8FFF8"); textSize = 42f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#A8D9CF"); textSize = 28f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL) }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF8A3D"); textSize = 64f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); textAlign = Paint.Align.CENTER }
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E8FFF8"); textSize = 36f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL); textAlign = Paint.Align.CENTER }

    private val playerRect = RectF()
    private val obstacleRect = RectF()
    /**
     * Set by the first size change; until then no update runs, because the view width and height
     * are still 0.
     */
    private var ready = false

    private val obstacleColors = intArrayOf(
        Color.parseColor("#4ECDC4"),
        Color.parseColor("#45B7D1"),
        Color.parseColor("#96CEB4"),
        Color.parseColor("#7FDBDA"),
        Color.parseColor("#5DADE2")
    )

    /**
     * The first call starts a fresh round; later calls keep the round but put the player back 72
     * px above the bottom edge and clamp its x into the new width.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewW = w.toFloat()
        viewH = h.toFloat()
        bgPaint.shader = LinearGradient(
            0f, 0f, 0f, viewH,
            Color.parseColor("#0B2E2A"),
            Color.parseColor("#123D38"),
            Shader.TileMode.CLAMP
        )
        if (!ready) {
            ready = true
            resetGame()
        } else {
            playerY = viewH - playerH - 72f
            playerX = playerX.coerceIn(0f, viewW - playerW)
            playerTargetX = playerX
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        running = true
        // Clearing the timestamp makes the first frame after attaching only record time, so time
        // spent detached is never applied as one large step.
        lastFrameNs = 0L
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onDetachedFromWindow() {
        running = false
        Choreographer.getInstance().removeFrameCallback(this)
        super.onDetachedFromWindow()
    }

    override fun doFrame(frameTimeNanos: Long) {
        // removeFrameCallback cancels a pending callback; this check also stops one that was
        // already dispatched.
        if (!running) return
        if (lastFrameNs == 0L) {
            lastFrameNs = frameTimeNanos
            Choreographer.getInstance().postFrameCallback(this)
            return
        }
        // Converts nanoseconds to seconds and caps the result at 0.05 s, so a 200 ms stall
        // advances the game by only 50 ms and obstacles cannot leap past the player in one step.
        val dt = ((frameTimeNanos - lastFrameNs) / 1_000_000_000f).coerceIn(0f, 0.05f)
        lastFrameNs = frameTimeNanos

        if (ready) {
            update(dt)
            invalidate()
        }
        // Frame callbacks fire once, so the view re-posts itself every frame while running.
        Choreographer.getInstance().postFrameCallback(this)
    }

    private fun update(dt: Float) {
        // After a game over nothing moves, but frames keep being drawn.
        if (state != GameState.Playing) return

        val moveDir = when {
            moveLeft && !moveRight -> -1f
            moveRight && !moveLeft -> 1f
            else -> 0f
        }
        if (moveDir != 0f) {
            playerTargetX = (playerTargetX + moveDir * playerSpeed * dt).coerceIn(0f, viewW - playerW)
        }

        // Frame-rate-independent smoothing: the share of the remaining gap closed this frame. At
        // dt = 1/60 s, 1 - e^(-14/60) ≈ 0.21, so about 21% of the distance to the target is
        // covered.
        val lerp = 1f - exp(-14f * dt)
        playerX += (playerTargetX - playerX) * lerp

        spawnTimer += dt
        if (spawnTimer >= spawnInterval) {
            // Resetting to 0 rather than subtracting drops any overshoot, so at most one obstacle
            // spawns per frame.
            spawnTimer = 0f
            spawnObstacle()
        }

        val iterator = obstacles.iterator()
        while (iterator.hasNext()) {
            val o = iterator.next()
            o.y += fallSpeed * dt
            // At 4 per second, alpha reaches full opacity after 0.25 s.
            o.alpha = min(1f, o.alpha + 4f * dt)

            // The player moves only sideways, so once an obstacle's top is below the player's
            // bottom edge it can no longer hit and counts as dodged.
            if (!o.scored && o.y > playerY + playerH) {
                o.scored = true
                score += 1
                onScoreIncreased()
            }

            if (intersects(playerX, playerY, playerW, playerH, o.x, o.y, o.width, o.height)) {
                endGame()
                // Returning at once leaves the remaining obstacles unmoved this frame.
                return
            }

            // Removed only once its top is 40 px below the bottom edge.
            if (o.y > viewH + 40f) {
                iterator.remove()
            }
        }
    }

    /**
     * Example at score 10: fallSpeed 360 and spawnInterval 1.10. The speed cap of 620 applies from
     * score 43 (280 + 43 * 8 = 624), and the interval floor of 0.55 from score 32.
     */
    private fun onScoreIncreased() {
        fallSpeed = min(620f, 280f + score * 8f)
        spawnInterval = max(0.55f, 1.35f - score * 0.025f)
    }

    /**
     * Width is 16–38% of the view width and height 28–46 px. x keeps the block fully on screen
     * horizontally, and y = -h - 8 starts it just above the top edge so it slides in.
     */
    private fun spawnObstacle() {
        val minW = viewW * 0.16f
        val maxW = viewW * 0.38f
        val w = minW + Random.nextFloat() * (maxW - minW)
        val h = 28f + Random.nextFloat() * 18f
        val x = Random.nextFloat() * (viewW - w)
        obstacles.add(
            Obstacle(
                x = x,
                y = -h - 8f,
                width = w,
                height = h,
                color = obstacleColors[Random.nextInt(obstacleColors.size)]
            )
        )
    }

    private fun endGame() {
        state = GameState.GameOver
        if (score > highScore) {
            highScore = score
            // apply updates the in-memory value immediately and writes to disk in the background.
            prefs.edit().putInt(KEY_HIGH, highScore).apply()
        }
    }

    private fun resetGame() {
        state = GameState.Playing
        score = 0
        obstacles.clear()
        // Starting at 0.4 makes the first obstacle appear after 0.95 s rather than 1.35 s.
        spawnTimer = 0.4f
        spawnInterval = 1.35f
        fallSpeed = 280f
        playerX = (viewW - playerW) / 2f
        playerTargetX = playerX
        playerY = viewH - playerH - 72f
        // Clearing the flags stops a touch from the previous round from steering the new one.
        moveLeft = false
        moveRight = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The overlay is drawn last so that it dims everything beneath it.
        canvas.drawRect(0f, 0f, viewW, viewH, bgPaint)

        for (o in obstacles) {
            obstaclePaint.color = o.color
            // Alpha is set after color because setting the color also replaces the paint's alpha.
            obstaclePaint.alpha = (o.alpha * 255).toInt().coerceIn(0, 255)
            obstacleRect.set(o.x, o.y, o.x + o.width, o.y + o.height)
            canvas.drawRoundRect(obstacleRect, 10f, 10f, obstaclePaint)
        }

        // The glow is 6 px wider on each side and drops 10 px below the body.
        playerRect.set(playerX - 6f, playerY + 4f, playerX + playerW + 6f, playerY + playerH + 10f)
        canvas.drawRoundRect(playerRect, 12f, 12f, playerGlowPaint)
        playerRect.set(playerX, playerY, playerX + playerW, playerY + playerH)
        canvas.drawRoundRect(playerRect, 10f, 10f, playerPaint)

        canvas.drawText("分数 $score", 36f, 72f, scorePaint)
        canvas.drawText("最高 $highScore", 36f, 118f, hintPaint)

        // The hint shows only at the start of a fresh round, before the first obstacle spawns.
        if (state == GameState.Playing && score == 0 && obstacles.isEmpty()) {
            centerPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("点按左侧 ←  右侧 →", viewW / 2f, viewH * 0.42f, centerPaint)
        }

        if (state == GameState.GameOver) {
            canvas.drawRect(0f, 0f, viewW, viewH, overlayPaint)
            canvas.drawText("游戏结束", viewW / 2f, viewH * 0.38f, titlePaint)
            centerPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("本局 $score   最高 $highScore", viewW / 2f, viewH * 0.48f, centerPaint)
            // hintPaint is shared with the left-aligned high-score line, so its alignment is
            // restored after this centered text.
            hintPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("点按任意处重新开始", viewW / 2f, viewH * 0.56f, hintPaint)
            hintPaint.textAlign = Paint.Align.LEFT
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // A down event from any finger restarts after a game over; otherwise the left half of
            // the view steers left and the right half steers right.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (state == GameState.GameOver) {
                    resetGame()
                    return true
                }
                updateMoveFromTouch(event)
            }
            MotionEvent.ACTION_MOVE -> {
                if (state == GameState.Playing) {
                    updateMoveFromTouch(event)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                moveLeft = false
                moveRight = false
                // Keep steering with the pointer that is still down
                if (event.pointerCount > 1) {
                    // Chooses index 1 when the lifted pointer is index 0, and index 0 otherwise.
                    val idx = if (event.actionIndex == 0) 1 else 0
                    val x = event.getX(idx)
                    moveLeft = x < viewW / 2f
                    moveRight = x >= viewW / 2f
                }
            }
        }
        // Returning true for every event keeps the later move and up events of the gesture coming
        // to this view.
        return true
    }

    private fun updateMoveFromTouch(event: MotionEvent) {
        // event.x reads the pointer at index 0.
        val x = event.x
        moveLeft = x < viewW / 2f
        moveRight = x >= viewW / 2f
    }

    private fun intersects(ax: Float, ay: Float, aw: Float, ah: Float, bx: Float, by: Float, bw: Float, bh: Float): Boolean {
        // Strict comparisons mean rectangles that only share an edge do not count as hitting.
        return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by
    }

    companion object {
        private const val PREFS = "dodge_fall"
        private const val KEY_HIGH = "high_score"
    }
}
