/*
 * Renders EdgeVisualizerView offscreen with Robolectric's native graphics and checks both its
 * drawing and how it schedules redraws. One test draws a 200×100 frame while animating and another
 * while idle, then compares pixel alpha at both edges and at the centre; it also checks that
 * changing themeColor invalidates the view. The other test attaches the view to an activity window
 * and counts the frames a simulated 10 ms display loop draws, so that repeated isAnimating or
 * colour changes cannot start parallel redraw chains.
 */
package hu.norsavio.radio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EdgeVisualizerViewTest {
    /**
     * The view is laid out once at 200×100, the same size as the bitmap draw() creates, so pixel
     * coordinates in the tests map directly onto the view.
     */
    private val view = EdgeVisualizerView(RuntimeEnvironment.getApplication()).apply {
        themeColor = Color.BLUE
        layout(0, 0, 200, 100)
    }

    private fun draw(animating: Boolean): Bitmap {
        view.isAnimating = animating
        return Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun pulsesOnBothEdgesInThemeColorMoreThanTheIdleFrame() {
        val pulse = draw(true)
        val idle = draw(false)
        for (x in listOf(0, 199)) {
            val glow = pulse.getPixel(x, 50)
            // OR-ing in full alpha removes the glow's transparency, so the colour channels alone
            // must equal the Color.BLUE set in the apply block.
            assertEquals(Color.BLUE, glow or 0xFF000000.toInt())
            assertTrue(Color.alpha(glow) > Color.alpha(idle.getPixel(x, 50)))
            assertTrue(Color.alpha(idle.getPixel(x, 50)) > 0)
        }
        // x = 100 is the middle column; both frames must leave it fully transparent, which keeps
        // the glow at the edges.
        assertEquals(0, Color.alpha(pulse.getPixel(100, 50)))
        assertEquals(0, Color.alpha(idle.getPixel(100, 50)))

        shadowOf(view).clearWasInvalidated()
        view.themeColor = Color.GREEN
        assertTrue(shadowOf(view).wasInvalidated())
    }

    @Test
    fun extraRedrawsWhileAnimatingKeepOneFrameChain() {
        // Setting the view as an activity's content gives it a window on the main looper, so the
        // frame callbacks it posts actually run under idleFor.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        val canvas = Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        var frames = 0
        // Every 10 ms the host draws the view if it was invalidated, as a display does.
        fun run(millis: Long) = repeat((millis / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (shadowOf(view).wasInvalidated()) {
                shadowOf(view).clearWasInvalidated()
                view.draw(canvas)
                frames++
            }
        }
        view.isAnimating = true
        run(20)
        view.isAnimating = true
        run(10)
        view.themeColor = Color.GREEN
        run(400)
        // One 40 ms chain draws 12 frames in these 430 ms, the three asked-for redraws included; each extra chain adds about 10.
        assertTrue("$frames frames", frames <= 13)
    }
}
