/*
 * Draws a gradient band on the left and right edges of the view, fading from the theme color at
 * each edge to transparent toward the middle. While isAnimating is true, each onDraw advances
 * phase and turns it into a pulse that sets the band width and alpha. It then posts nextFrame to
 * redraw 40 ms later, so the animation keeps itself going. When isAnimating is false, onDraw draws
 * a fixed faint band 15% of the width and schedules no further frame.
 */
package hu.norsavio.radio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin

/**
 * Pulzáló fényeffekt a képernyő két szélén, a témaszínnel.
 */
class EdgeVisualizerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    var themeColor: Int = Color.RED
        set(value) {
            field = value
            // onDraw reads themeColor on every draw, so a redraw is enough to apply the new color.
            invalidate()
        }

    var isAnimating: Boolean = false
        set(value) {
            field = value
            // Turning the animation off needs no redraw here, because the pending nextFrame redraw
            // takes the idle branch and does not reschedule.
            if (value) invalidate()
        }

    private var phase = 0f

    /**
     * The next animation frame. Each draw cancels the pending one before scheduling it again, so
     * only one chain runs.
     */
    private val nextFrame = Runnable { invalidate() }

    companion object {
        private const val TWO_PI = (Math.PI * 2.0).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val width = width.toFloat()
        val height = height.toFloat()

        if (isAnimating) {
            // Wrapping at 2π keeps phase small; at 0.12 per frame one full pulse takes about 53
            // frames, roughly 2.1 s at 40 ms each.
            phase = (phase + 0.12f) % TWO_PI

            // Szinuszhullám a "élő" érzethez
            val pulse = (sin(phase) + 1f) / 2f
            
            // A sáv szélessége hullámzik (0.2 - 0.5 között)
            val bandWidth = 0.2f * width + 0.3f * width * pulse
            
            // Alpha runs from 80 at pulse 0 to 200 at pulse 1.
            val colorMax = Color.argb(
                (pulse * 120).toInt() + 80,
                Color.red(themeColor),
                Color.green(themeColor),
                Color.blue(themeColor)
            )
            // Keeping the same RGB at alpha 0 makes the band fade out rather than darken.
            val colorMin = Color.argb(
                0, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor)
            )

            // Bal oldal
            paint.shader = LinearGradient(
                0f, 0f, bandWidth, 0f,
                intArrayOf(colorMax, colorMin),
                null, Shader.TileMode.CLAMP
            )
            canvas.drawRect(0f, 0f, bandWidth, height, paint)

            // Jobb oldal
            paint.shader = LinearGradient(
                width, 0f, width - bandWidth, 0f,
                intArrayOf(colorMax, colorMin),
                null, Shader.TileMode.CLAMP
            )
            // This gradient runs from the right edge leftward, mirroring the left band.
            canvas.drawRect(width - bandWidth, 0f, width, height, paint)

            // Animáció folytatása
            removeCallbacks(nextFrame)
            // A 40 ms delay caps the animation at about 25 frames per second.
            postDelayed(nextFrame, 40)
        } else {
            // Ha nem megy a zene, csak egy halvány keretet hagyunk meg
            val idleWidth = width * 0.15f
            val colorStart = Color.argb(50, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))
            val colorEnd = Color.argb(0, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))

            // Bal
            paint.shader = LinearGradient(0f, 0f, idleWidth, 0f, intArrayOf(colorStart, colorEnd), null, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, idleWidth, height, paint)

            // Jobb
            paint.shader = LinearGradient(width, 0f, width - idleWidth, 0f, intArrayOf(colorStart, colorEnd), null, Shader.TileMode.CLAMP)
            canvas.drawRect(width - idleWidth, 0f, width, height, paint)
        }
    }
}
