/*
 * Runs the whole app once as a demonstration. It registers the streams, serves two now-playing
 * files over the local HTTPS server, launches MainActivity from a launcher intent and presses
 * play. Robolectric only records started-service intents, so the test builds a RadioService
 * itself, passes it the intent the click recorded, and lets 12 s pass for title fetches. It prints
 * the button labels, the visualizer state and the notification's title and text, then writes a PNG
 * of the decor view to target/screen.png; nothing is asserted.
 */
package hu.norsavio.radio

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.RadioWebServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * The app's start here (`mvn test -Dtest=StartApp`): Robolectric hosts the app, the stand-in
 * radio server serves the now-playing files, MainActivity is launched and play is pressed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        registerStreams()
        val folder = Files.createTempDirectory("now").toFile()
        File(folder, "main_now.txt").writeText("Main csatorna – most szól")
        File(folder, "blue_now.txt").writeText("Blue csatorna – most szól")
        RadioWebServer(folder).use {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            activity.findViewById<Button>(R.id.play_pause).performClick()

            // The host delivers the started intent to the service, then 12 s pass.
            val service = Robolectric.buildService(RadioService::class.java).create().get()
            // nextStartedService pops the intent the play click sent, so the service runs the same
            // action-less start with the STREAM_URL the activity chose.
            service.onStartCommand(shadowOf(activity.application).nextStartedService, 0, 1)
            passAndAwaitTitleFetch(Duration.ofSeconds(12))
            val manager = activity.getSystemService(NotificationManager::class.java)

            val screen = listOf(R.id.play_pause, R.id.channel, R.id.stop).map { activity.findViewById<Button>(it).text }
            val visualizer = activity.findViewById<EdgeVisualizerView>(R.id.visualizer)
            // %08X prints the ARGB colour as eight hex digits, alpha included.
            println("Screen: buttons $screen, visualizer animating=${visualizer.isAnimating} colour=#%08X".format(visualizer.themeColor))
            val extras = shadowOf(manager).getNotification(1).extras
            println("Notification: ${extras.getCharSequence(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT)}")

            val root = activity.window.decorView
            val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(png))
            // outputStream creates the file but not its folder, so target must already exist
            // relative to the working directory.
            File("target/screen.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to target/screen.png")
        }
    }
}
