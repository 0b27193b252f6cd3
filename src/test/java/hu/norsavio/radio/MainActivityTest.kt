/*
 * Drives MainActivity through its three buttons under Robolectric and checks, after each click,
 * the intent it started toward RadioService along with the visualizer and button state. The press
 * helper clicks a button and pops the next started service intent, so each press must start
 * exactly one service or a later assertion reads the wrong intent. The sequence follows the
 * activity's serviceStarted flag: the first play carries no action, later plays alternate pause
 * and play, and after stop the next play again starts with no action.
 */
package hu.norsavio.radio

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun buttonsDriveTheServiceAndTheVisualizer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val visualizer = activity.findViewById<EdgeVisualizerView>(R.id.visualizer)
        val play = activity.findViewById<Button>(R.id.play_pause)
        fun press(id: Int): Intent {
            activity.findViewById<Button>(id).performClick()
            return shadowOf(activity.application).nextStartedService
        }
        // The permission request from onCreate is the only one made here, so single() holds.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        val start = press(R.id.play_pause)
        assertEquals(ComponentName(activity, RadioService::class.java), start.component)
        assertNull(start.action)
        assertEquals(MAIN_URL, start.getStringExtra("STREAM_URL"))
        assertTrue(visualizer.isAnimating)
        assertEquals("Szünet", play.text)

        val switch = press(R.id.channel)
        assertEquals(RadioService.ACTION_SWITCH_URL, switch.action)
        assertEquals(BLUE_URL, switch.getStringExtra("STREAM_URL"))
        assertEquals(0xFF2196F3.toInt(), visualizer.themeColor)

        assertEquals(RadioService.ACTION_PAUSE, press(R.id.play_pause).action)
        assertEquals("Lejátszás", play.text)
        assertEquals(RadioService.ACTION_PLAY, press(R.id.play_pause).action)

        assertEquals(RadioService.ACTION_STOP, press(R.id.stop).action)
        assertFalse(visualizer.isAnimating)
        assertNull(press(R.id.play_pause).action)
    }
}
