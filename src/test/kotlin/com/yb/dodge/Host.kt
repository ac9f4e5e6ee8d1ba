/*
 * Helpers that launch the app, run frames and touches, and read back what a draw shows. launch
 * must run first: it pauses Robolectric's choreographer so that frames only come when frames()
 * advances the main looper by 16 ms. Drawn records drawing calls instead of rendering them, and
 * the reflection helpers reach private game state for setting up tests.
 */
package com.yb.dodge

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

// The host's part under Robolectric: starts the launcher activity that the manifest names and
// delivers frames at 60 a second.

@Suppress("UNCHECKED_CAST")
fun launch(): GameView {
    // While the choreographer is paused, each frame is tied to advancing the looper clock, so
    // tests decide how much time passes.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    val app = RuntimeEnvironment.getApplication()
    // The launch intent resolves the activity named in the manifest, so the tests follow whatever
    // the app declares.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
    frames(1)
    // GameView is expected to be the only child of the content frame.
    return activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
}

fun frames(count: Int) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

/** What one draw shows: its texts, and its round rects (the blocks, then the bar's glow and the bar). */
class Drawn : Canvas() {
    val texts = ArrayList<String>()
    val rects = ArrayList<RectF>()
    val alphas = ArrayList<Int>()
    val bar get() = rects.last()
    val blocks get() = rects.dropLast(2)

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        texts += text
    }

    override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
        // The rect is copied so that later changes to the object passed in do not alter what was
        // recorded.
        rects += RectF(rect)
        alphas += paint.alpha
    }
}

fun GameView.drawn() = Drawn().also { draw(it) }

fun GameView.touch(action: Int, vararg xs: Float) {
    // Pointer ids equal their indices, and every finger sits at mid-height.
    val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = height / 2f } }
    // Both times are 0, with precision 1 and every flag, meta state, device and source set to 0.
    dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
}

/** Sets the state a test needs: a private field of the game or of one of its blocks. */
fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }

@Suppress("UNCHECKED_CAST")
fun GameView.blocks() = field("obstacles").get(this) as List<Any>

/** Delivers frames until the first block comes, for two seconds at most. */
fun GameView.untilBlock() {
    var count = 0
    // At most 120 frames, about 1.92 s; the loop stops at the first block.
    while (blocks().isEmpty() && count++ < 120) frames(1)
}

/** Waits for the first block, puts it at [x] and lets it fall to the bar's level and beyond. */
fun GameView.dropFirstBlockAt(x: (bar: RectF) -> Float) {
    untilBlock()
    // The new x is taken from the bar's current rect before the block falls.
    blocks()[0].field("x").setFloat(blocks()[0], x(drawn().bar))
    // 120 frames of falling carry the block down to the bar and past it.
    frames(120)
}
