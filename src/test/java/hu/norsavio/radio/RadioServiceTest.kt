/*
 * Tests RadioService by calling its lifecycle and session callbacks directly under Robolectric,
 * then reading private fields, the session's playback state and the posted notification.
 * registerStreams must run before the service is created so the shadow player can prepare both
 * URLs. command builds each start intent and, unless told not to, idles the main looper so queued
 * prepare and state callbacks finish before assertions. Reflection reaches mediaPlayer,
 * mediaSession and the session's callback, which lets the tests act as the system delivering
 * transport controls. passAndAwaitTitleFetch joins the fetch threads the now-playing tests need
 * against the local HTTPS server.
 */
package hu.norsavio.radio

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import stubs.RadioWebServer
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.time.Duration

const val MAIN_URL = "https://stream.example/radio"
const val BLUE_URL = "https://stream.example/blue_stream"

/** Registers the two streams with the device player's stand-in, so that they prepare and play. */
fun registerStreams() = listOf(MAIN_URL, BLUE_URL).forEach {
    // MediaInfo(600_000, 0) gives each source a 600 000 ms duration and no preparation delay, so
    // preparation finishes once the main looper runs.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(600_000, 0))
}

/** Lets [time] pass on the main looper and waits, with a bound, for the title fetch threads its ticks start. */
fun passAndAwaitTitleFetch(time: Duration) {
    // Snapshotting live threads before idling lets the next line join only the threads created
    // during this interval.
    val before = Thread.getAllStackTraces().keys
    shadowOf(Looper.getMainLooper()).idleFor(time)
    (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(5_000) }
    // A second idle runs whatever the finished threads posted back to the main looper before the
    // caller reads results.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setUp runs only create(); onStartCommand is called by hand in command, so each test decides
     * when the service starts.
     */
    private val controller = Robolectric.buildService(RadioService::class.java)
    private lateinit var service: RadioService

    @Before
    fun setUp() {
        registerStreams()
        service = controller.create().get()
    }

    private fun command(action: String? = null, url: String? = null, idle: Boolean = true): Int {
        val intent = Intent(app, RadioService::class.java).setAction(action)
        url?.let { intent.putExtra("STREAM_URL", it) }
        // startId 1 is passed every time, and the returned restart mode is what several tests
        // assert.
        return service.onStartCommand(intent, 0, 1).also { if (idle) shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun field(name: String): Any? =
        RadioService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)

    private val player get() = field("mediaPlayer") as MediaPlayer?

    private fun assertPlayer(url: String, state: State) {
        assertEquals(DataSource.toDataSource(url), shadowOf(player).dataSource)
        assertEquals(state, shadowOf(player).state)
    }

    /**
     * A fresh controller on each read reports the currently published state; the !! fails the test
     * if no session token has been set.
     */
    private val state get() = MediaControllerCompat(app, service.sessionToken!!).playbackState.state

    private val notification: Notification
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    /** The callback the service gave its session, as the system delivers transport controls to it. */
    private val callback: MediaSessionCompat.Callback
        get() {
            // mImpl is the session's internal implementation object, and its getCallback returns
            // the callback the service registered, so tests can call onPlay and the others
            // directly.
            val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl")
                .apply { isAccessible = true }.get(field("mediaSession"))
            return impl.javaClass.getMethod("getCallback").apply { isAccessible = true }
                .invoke(impl) as MediaSessionCompat.Callback
        }

    @Test
    fun startGoesForegroundAndPlaysTheMainStream() {
        assertEquals(Service.START_STICKY, command())
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("SAMPLE RADIO (MAIN)", foreground.extras.getString(Notification.EXTRA_TITLE))
        assertPlayer(MAIN_URL, State.STARTED)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state)
    }

    @Test
    fun pauseAndResumeByIntentAndBySession() {
        fun assertShows(player: State, session: Int, button: String) {
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(player, shadowOf(this.player).state)
            assertEquals(session, state)
            assertEquals(button, notification.actions[0].title)
        }
        // A session play reaching the only bound service promotes it to foreground too.
        callback.onPlay()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        command()
        command(RadioService.ACTION_PAUSE)
        assertShows(State.PAUSED, PlaybackStateCompat.STATE_PAUSED, "Lejátszás")
        command(RadioService.ACTION_PLAY)
        assertShows(State.STARTED, PlaybackStateCompat.STATE_PLAYING, "Szünet")
        callback.onPause()
        assertShows(State.PAUSED, PlaybackStateCompat.STATE_PAUSED, "Lejátszás")
        callback.onPlay()
        assertShows(State.STARTED, PlaybackStateCompat.STATE_PLAYING, "Szünet")
    }

    @Test
    fun stopEndsTheServiceAndReleasesEverything() {
        command()
        // The player is captured before stop because the field is expected to be null afterwards
        // while its shadow state is still checked.
        val player = player!!
        var published = 0
        MediaControllerCompat(app, service.sessionToken!!).registerCallback(object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) { published = state!!.state }
        })
        // STOP must return START_NOT_STICKY and stop the service itself; destroy() then mimics the
        // system tearing the service down, and only after that is the player asserted to be at
        // END.
        assertEquals(Service.START_NOT_STICKY, command(RadioService.ACTION_STOP))
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertEquals(State.END, shadowOf(player).state)
        // The stopped state reaches the registered controller callback through the main looper, so
        // it is read only after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlaybackStateCompat.STATE_STOPPED, published)
        assertNull(this.player)
    }

    @Test
    fun streamUrlExtraIsTakenOnFirstStartAndWhilePlaying() {
        // With no action and a URL, the first start plays that URL; a second action-less start
        // while playing replaces it and renames the notification title.
        command(url = BLUE_URL)
        assertPlayer(BLUE_URL, State.STARTED)
        command(url = MAIN_URL)
        assertPlayer(MAIN_URL, State.STARTED)
        assertEquals("SAMPLE RADIO (MAIN)", notification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun pauseWhileStillPreparingKeepsThePlayerFromStarting() {
        // idle=false leaves the asynchronous prepare pending, so the pause arrives before
        // onPrepared and the player must stay PREPARED instead of starting.
        command(idle = false)
        command(RadioService.ACTION_PAUSE)
        assertEquals(State.PREPARED, shadowOf(player).state)
    }

    @Test
    fun sessionStopStopsTheService() {
        callback.onStop()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun switchUrlWhilePlayingWhilePausedAndWithoutUrl() {
        command()
        command(RadioService.ACTION_SWITCH_URL, BLUE_URL)
        assertPlayer(BLUE_URL, State.STARTED)
        assertEquals("SAMPLE RADIO (BLUE)", notification.extras.getString(Notification.EXTRA_TITLE))

        val before = player
        // SWITCH_URL without an extra keeps the same player instance and stream and still returns
        // START_STICKY.
        assertEquals(Service.START_STICKY, command(RadioService.ACTION_SWITCH_URL))
        assertSame(before, player)
        assertPlayer(BLUE_URL, State.STARTED)

        command(RadioService.ACTION_PAUSE)
        command(RadioService.ACTION_SWITCH_URL, MAIN_URL)
        // Switching while paused drops the player entirely; the next PLAY builds a new one for the
        // new URL.
        assertNull(player)
        command(RadioService.ACTION_PLAY)
        assertPlayer(MAIN_URL, State.STARTED)

        // An address the player refuses: pause and play then neither touch the released player nor crash.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        // addException makes setDataSource throw IOException for this scheme-less source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("stream.example/radio"), IOException("no such file"))
        command(RadioService.ACTION_SWITCH_URL, "stream.example/radio")
        command(RadioService.ACTION_PAUSE)
        command(RadioService.ACTION_PLAY)
        command(RadioService.ACTION_SWITCH_URL, MAIN_URL)
        assertPlayer(MAIN_URL, State.STARTED)
    }

    @Test
    fun playFromMediaIdPicksTheChannel() {
        // A play-from-media-id with no earlier start also promotes the service and picks the URL
        // that matches that id.
        callback.onPlayFromMediaId(RadioService.MEDIA_ID_BLUE, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertPlayer(BLUE_URL, State.STARTED)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state)

        callback.onPlayFromMediaId(RadioService.MEDIA_ID_MAIN, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertPlayer(MAIN_URL, State.STARTED)
    }

    @Test
    fun browserGetsTheRootAndItsTwoChannels() {
        val component = ComponentName(app, RadioService::class.java)
        // Robolectric hands the service's binder to any bindService for this component, so the
        // browser connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        val browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RadioService.MEDIA_ROOT_ID, browser.root)

        val loaded = mutableMapOf<String, List<MediaBrowserCompat.MediaItem>>()
        // "other" is an unknown parent id; it must load as an empty list instead of failing.
        for (parent in listOf(RadioService.MEDIA_ROOT_ID, "other")) {
            browser.subscribe(parent, object : MediaBrowserCompat.SubscriptionCallback() {
                override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
                    loaded[parentId] = children
                }
            })
        }
        shadowOf(Looper.getMainLooper()).idle()
        val channels = loaded.getValue(RadioService.MEDIA_ROOT_ID)
        assertEquals(listOf(RadioService.MEDIA_ID_MAIN, RadioService.MEDIA_ID_BLUE), channels.map { it.mediaId })
        assertTrue(channels.all { it.isPlayable })
        assertEquals(emptyList<Any>(), loaded.getValue("other"))
    }

    private fun nextTitle(): CharSequence? {
        // Each call lets 10 s of looper time pass, waits for the fetches started in that time,
        // then reads the notification's text line.
        passAndAwaitTitleFetch(Duration.ofSeconds(10))
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT)
    }

    @Test
    fun nowPlayingTitleComesFromTheRadioServer() {
        val folder = Files.createTempDirectory("now").toFile()
        // The trailing newline is expected to be trimmed, so the title comes back as "Main Song".
        File(folder, "main_now.txt").writeText("Main Song\n")
        File(folder, "blue_now.txt").writeText("Blue Song")
        // The server serves these files on the loopback address at port 443, and use closes it
        // even if an assertion fails.
        RadioWebServer(folder).use {
            command()
            assertEquals("Main Song", nextTitle())
            command(RadioService.ACTION_SWITCH_URL, BLUE_URL)
            assertEquals("Blue Song", nextTitle())
            // A blank file must leave the last title in place instead of clearing it.
            File(folder, "blue_now.txt").writeText(" \n")
            assertEquals("Blue Song", nextTitle())
        }
    }
}
