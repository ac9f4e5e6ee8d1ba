/*
 * Drives GameView under Robolectric through the helpers beside it: each test launches the app,
 * advances 16 ms frames, sends touches and inspects what a single draw shows. Private state is set
 * or read by reflection to force scores and block positions, so the field names score, fallSpeed,
 * spawnInterval, obstacles and x and the method onScoreIncreased must match the game. Expected
 * distances are speeds multiplied by the frame step: 280 px/s for falling blocks, 980 px/s for the
 * bar.
 */
package com.yb.dodge

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameViewTest {

    /**
     * Seconds per frame, matching the 16 ms frame delay that launch sets, so speed × step gives
     * the movement in one frame.
     */
    private val step = 0.016f

    @Test
    fun launchShowsCentredBarScoreBestAndHintUntilFirstBlock() {
        val view = launch()
        // The view is expected to fill the whole root view.
        assertEquals(view.rootView.width to view.rootView.height, view.width to view.height)
        val drawn = view.drawn()
        assertEquals(view.width / 2f, drawn.bar.centerX(), 0.01f)
        // The bar's bottom sits 72 px above the view's bottom.
        assertEquals(view.height - 72f, drawn.bar.bottom, 0.01f)
        assertEquals(listOf("分数 0", "最高 0", "点按左侧 ←  右侧 →"), drawn.texts)
        // The hint text is expected to disappear once the first block exists.
        view.untilBlock()
        assertEquals(listOf("分数 0", "最高 0"), view.drawn().texts)
    }

    @Test
    fun blocksFallFadeInAndScoreOncePassingTheBarEdgeToEdge() {
        val view = launch()
        view.untilBlock()
        val first = view.drawn()
        // A new block starts fully above the screen and is still partly transparent.
        assertTrue(first.blocks.single().bottom < 0f && first.alphas[0] < 255)
        frames(16)
        val faded = view.drawn()
        assertEquals(255, faded.alphas[0])
        // 16 frames at 280 px/s give 280 × 0.016 × 16 = 71.68 px of fall.
        assertEquals(280f * step * 16, faded.blocks[0].top - first.blocks[0].top, 0.1f)
        // Touching the bar's right edge is no hit, so the block passes and scores.
        view.dropFirstBlockAt { bar -> bar.right }
        assertEquals("分数 1", view.drawn().texts[0])
        val before = view.drawn().blocks
        frames(1)
        val after = view.drawn()
        assertEquals("分数 1", after.texts[0])
        // After one point the fall speed is 288 px/s, so one frame moves 4.608 px.
        assertEquals(288f * step, after.blocks.last().top - before.last().top, 0.01f)
    }

    @Test
    fun scoreRaisesSpeedAndSpawnRateUpToTheirCaps() {
        val view = launch()
        // A score of 10 gives 360 px/s, which fits the rise of 8 per point seen above; at 100 both
        // values sit at their caps of 620 px/s and 0.55 s.
        for ((score, speed, interval) in listOf(Triple(10, 360f, 1.1f), Triple(100, 620f, 0.55f))) {
            view.field("score").setInt(view, score)
            // onScoreIncreased is private and is called by reflection after the score is forced.
            view.javaClass.getDeclaredMethod("onScoreIncreased").apply { isAccessible = true }.invoke(view)
            assertEquals(speed, view.field("fallSpeed").getFloat(view), 0.001f)
            assertEquals(interval, view.field("spawnInterval").getFloat(view), 0.001f)
        }
    }

    @Test
    fun touchHalvesSteerInsideTheScreenAndLiftingStops() {
        val view = launch()
        view.touch(MotionEvent.ACTION_DOWN, 10f)
        // 40 frames at 980 px/s is about 627 px, which is enough to pin the bar at the left edge.
        frames(40)
        assertEquals(0f, view.drawn().bar.left, 0.5f)
        view.touch(MotionEvent.ACTION_UP, 10f)
        view.touch(MotionEvent.ACTION_DOWN, view.width - 10f)
        frames(6)
        view.touch(MotionEvent.ACTION_UP, view.width - 10f)
        frames(60)
        // The bar moves from 0 for 6 frames, 980 × 0.016 × 6 = 94.08 px, and then stays there for
        // 60 frames after the lift.
        assertEquals(980f * step * 6, view.drawn().bar.left, 0.5f)
        view.touch(MotionEvent.ACTION_DOWN, view.width - 10f)
        frames(40)
        assertEquals(view.width.toFloat(), view.drawn().bar.right, 0.5f)
    }

    @Test
    fun whenOneOfTwoFingersLiftsTheBarFollowsTheOtherOne() {
        val view = launch()
        val left = 10f
        val right = view.width - 10f
        view.touch(MotionEvent.ACTION_DOWN, right)
        // The second finger goes down at pointer index 1 while the first one stays on the right,
        // and the bar keeps following the right finger.
        view.touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), right, left)
        frames(40)
        assertEquals(view.width.toFloat(), view.drawn().bar.right, 0.5f)
        // ACTION_POINTER_UP without an index shift lifts pointer 0, the right finger, so only the
        // left finger is left.
        view.touch(MotionEvent.ACTION_POINTER_UP, right, left)
        frames(40)
        assertEquals(0f, view.drawn().bar.left, 0.5f)
    }

    @Test
    fun aBlockMeetingTheBarEndsTheRoundAndFreezesIt() {
        val view = launch()
        view.dropFirstBlockAt { bar -> bar.left }
        val over = view.drawn()
        assertEquals(listOf("分数 0", "最高 0", "游戏结束", "本局 0   最高 0", "点按任意处重新开始"), over.texts)
        frames(30)
        // After game over, 30 more frames leave every block and the bar exactly where they were.
        assertEquals(over.rects, view.drawn().rects)
    }

    @Test
    fun onlyARoundThatBeatsTheBestSavesItAndANewLaunchShowsIt() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dodge_fall", Context.MODE_PRIVATE)
        prefs.edit().putInt("high_score", 5).commit()
        val view = launch()
        view.field("score").setInt(view, 4)
        view.dropFirstBlockAt { bar -> bar.left }
        assertEquals("本局 4   最高 5", view.drawn().texts[3])
        assertEquals(5, prefs.getInt("high_score", 0))
        // This tap restarts the round, so the second loss starts from a live game.
        view.touch(MotionEvent.ACTION_DOWN, 10f)
        view.field("score").setInt(view, 6)
        view.dropFirstBlockAt { bar -> bar.left }
        assertEquals(6, prefs.getInt("high_score", 0))
        // A second launch reads the saved best score back from the same preferences.
        assertEquals("最高 6", launch().drawn().texts[1])
    }

    @Test
    fun aTapOnGameOverStartsANewRoundWithoutSteering() {
        val view = launch()
        view.dropFirstBlockAt { bar -> bar.left }
        view.touch(MotionEvent.ACTION_DOWN, 10f)
        frames(20)
        val drawn = view.drawn()
        assertEquals(listOf("分数 0", "最高 0", "点按左侧 ←  右侧 →"), drawn.texts)
        assertEquals(view.width / 2f, drawn.bar.centerX(), 0.01f)
    }

    @Test
    fun aSizeChangeKeepsTheRoundAndSetsTheBarOnTheNewBottom() {
        val view = launch()
        view.touch(MotionEvent.ACTION_DOWN, 10f)
        view.untilBlock()
        val before = view.drawn()
        // With the new height of 300 the bar's bottom should be 300 − 72 = 228.
        view.layout(0, 0, view.width, 300)
        val after = view.drawn()
        assertEquals(before.blocks, after.blocks)
        assertEquals(before.bar.left, after.bar.left, 0.01f)
        assertEquals(300f - 72f, after.bar.bottom, 0.01f)
    }

    @Test
    fun theLoopStopsOffWindowAndCountsNoTimeAway() {
        val view = launch()
        view.untilBlock()
        val parent = view.parent as ViewGroup
        parent.removeView(view)
        val away = view.drawn().blocks
        // While the view is detached, frames move nothing.
        frames(60)
        assertEquals(away, view.drawn().blocks)
        parent.addView(view)
        frames(2)
        // Two frames after re-attaching give only one 4.48 px step, so the time spent detached is
        // not counted.
        assertEquals(280f * step, view.drawn().blocks[0].top - away[0].top, 0.01f)
    }

    @Test
    fun oneStepIsCappedAt50ms() {
        val view = launch()
        view.untilBlock()
        val top = view.drawn().blocks[0].top
        // A single 200 ms advance of the clock is expected to move a block by only 280 × 0.05 = 14
        // px.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(280f * 0.05f, view.drawn().blocks[0].top - top, 0.01f)
    }
}
