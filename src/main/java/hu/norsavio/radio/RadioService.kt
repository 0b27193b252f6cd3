package hu.norsavio.radio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import java.net.URL
import kotlin.concurrent.thread

/**
 * Streaming rádió service MediaSession és MediaBrowser támogatással.
 *
 * Hogyan működik:
 *  1. Az intent akciók (ACTION_PLAY/ACTION_PAUSE/ACTION_STOP/ACTION_SWITCH_URL) az onStartCommand()-ba érkeznek
 *  2. Az onStartCommand() meghívja a resumeRadio() / pauseRadio() függvényt
 *  3. A MediaPlayer async streamot csatlakoztat – NEM tölt le egész fájlt
 *  4. Háttérben is fut tovább Foreground Service + notifikáció miatt
 */
class RadioService : MediaBrowserServiceCompat() {

    companion object {
        const val MEDIA_ROOT_ID = "BIGBOSS_ROOT"
        const val MEDIA_ID_MAIN = "bigboss_main"
        const val MEDIA_ID_BLUE = "bigboss_blue"
        const val ACTION_PLAY = "hu.norsavio.radio.ACTION_PLAY"
        const val ACTION_PAUSE = "hu.norsavio.radio.ACTION_PAUSE"
        const val ACTION_STOP = "hu.norsavio.radio.ACTION_STOP"
        const val ACTION_SWITCH_URL = "hu.norsavio.radio.ACTION_SWITCH_URL"
    }

    private lateinit var mediaSession: MediaSessionCompat
    private var mediaPlayer:    MediaPlayer? = null
    private var isRadioPlaying  = false
    /**
     * Once a channel exists on a device, its importance and sound settings stay fixed regardless
     * of what onCreate passes later.
     */
    private val CHANNEL_ID = "RadioChannelV2"

    private var currentSongTitle: String = "SAMPLE RADIO"
    private var songTitleRunnable: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * This default matches the URL chosen for MEDIA_ID_MAIN.
     */
    private var currentStreamUrl = "https://stream.example/radio" // Alapértelmezett: fő csatorna

    override fun onCreate() {
        super.onCreate()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is silent, so notification updates on every title change make no sound
            // or vibration.
            val ch  = NotificationChannel(CHANNEL_ID, "Rádió", NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
            }
            mgr.createNotificationChannel(ch)
        }

        mediaSession = MediaSessionCompat(this, "SampleRadioSession").apply {
            isActive = true
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay()  { resumeRadio() }
                override fun onPause() { pauseRadio() }
                override fun onStop()  { stopSelf() }
                override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                    if (mediaId == MEDIA_ID_MAIN) {
                        currentStreamUrl = "https://stream.example/radio"
                    } else if (mediaId == MEDIA_ID_BLUE) {
                        currentStreamUrl = "https://stream.example/blue_stream"
                    }
                    
                    // The service is promoted to foreground only on the switch from stopped to
                    // playing. When already playing, a channel change just restarts the stream.
                    if (!isRadioPlaying) {
                        isRadioPlaying = true
                        val notification = buildMediaNotification(true)
                        // API 34 and later expect the foreground type to be passed and to match
                        // the media playback type.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                        } else {
                            startForeground(1, notification)
                        }
                    }
                    startRadioStream()
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                    updateNotification()
                }
            })
        }
        // The session token must be set here, or MediaBrowser clients cannot connect.
        sessionToken = mediaSession.sessionToken
        updatePlaybackState(PlaybackStateCompat.STATE_NONE)

        songTitleRunnable = object : Runnable {
            override fun run() {
                if (isRadioPlaying) {
                    updateSongTitle()
                }
                // The runnable reschedules itself every 10 s even when paused, but only fetches
                // while playing. onDestroy removes it.
                mainHandler.postDelayed(this, 10_000L)
            }
        }
        // The first run is immediate, so a title is fetched as soon as playback is on.
        mainHandler.post(songTitleRunnable!!)
    }

    /**
     * A központi kapu: itt kezeli a beérkező intent akciókat.
     * Koppintásra NEM tölt le semmit – csak elindítja az audio streamet!
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PAUSE -> { pauseRadio();  return START_STICKY }
            ACTION_PLAY  -> { resumeRadio(); return START_STICKY }
            // A deliberate stop returns NOT_STICKY so the system does not recreate the service
            // afterwards.
            ACTION_STOP  -> { stopSelf();    return START_NOT_STICKY }
            ACTION_SWITCH_URL -> {
                // Without a STREAM_URL extra the switch is ignored and the current stream keeps
                // playing.
                val newUrl = intent.getStringExtra("STREAM_URL") ?: return START_STICKY
                currentStreamUrl = newUrl
                // While paused, the old player is dropped so that resumeRadio() finds null and
                // opens the new URL instead of resuming the previous stream.
                if (isRadioPlaying) {
                    // Azonnal indítja az új csatorna streamjét (a startRadioStream mindig elengedi a régi playert)
                    startRadioStream()

                } else {
                    // Ha éppen szünetel, de új szerverről van szó, elengedi az erőforrást
                    mediaPlayer?.release()
                    mediaPlayer = null
                }
                updateNotification()
                return START_STICKY
            }
        }

        // Akció nélküli intentnél is átveszi az új stream URL-t
        intent?.getStringExtra("STREAM_URL")?.let { newUrl ->
            currentStreamUrl = newUrl
            // When not playing, the new URL is used by the first-start block below, which starts
            // the stream.
            if (isRadioPlaying) {
                startRadioStream()
                updateNotification()
            }
        }

        // Első indításnál: kell foreground service + streaming is
        if (!isRadioPlaying) {
            isRadioPlaying = true
            val notification = buildMediaNotification(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(1, notification)
            }
            startRadioStream()
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        songTitleRunnable?.let { mainHandler.removeCallbacks(it) }
        mediaPlayer?.release()
        mediaPlayer = null
        // STOPPED is published while the session is still active, then the session is released.
        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
        mediaSession.isActive = false
        mediaSession.release()
        super.onDestroy()
    }

    // ─── Stream indítás és kezelés ─────────────────────────────

    /**
     * LÉNYEG: NEM tölt le egész fájlt – MediaPlayer-t hoz létre,
     * ami az URL-re csatlakozik és játszik.
     * A prepareAsync() nem blokkoló hívás, háttérben történik a buffering.
     */
    private fun startRadioStream() {
        try {
            mediaPlayer?.release() // Mindig elengedi az előző lejátszót, ha van
            mediaPlayer = null // ha az új nem jön létre, ne maradjon itt az elengedett
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                // WAKE_LOCK: képernyő kikapcsolva is játszunk tovább
                setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                setDataSource(currentStreamUrl) // az aktuálisan kiválasztott csatorna
                prepareAsync()

                // MediaPlayer delivers callbacks through the creating thread's looper. Setting the
                // listeners right after prepareAsync() on this thread therefore still happens
                // before they can fire.
                setOnPreparedListener { player ->
                    // Buffer kész – indítás csak ha még mindig "play" állapotban vagyunk!
                    if (isRadioPlaying) {
                        player.start()
                    }
                }
                setOnErrorListener { _, what, extra ->
                    Log.e("RadioService", "MediaPlayer hiba: what=$what extra=$extra")
                    false // a hibát nem kezeltük
                }
            }
        } catch (e: Exception) {
            Log.e("RadioService", "startRadioStream hiba", e)
        }
    }

    private fun resumeRadio() {
        isRadioPlaying = true
        if (mediaPlayer == null) {
            // Ha nincs még player (első indítás vagy kiléptünk), indítjuk az aktuális streamet
            startRadioStream()
        } else if (mediaPlayer?.isPlaying == false) {
            // start() throws IllegalStateException when the player is not prepared, for example
            // while still buffering. A fresh stream is opened instead.
            try { mediaPlayer?.start() } catch (e: IllegalStateException) { startRadioStream() }
        }
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
        // A session's play may reach a service that is only bound, so playing always goes foreground.
        // startForeground also posts this notification, the one updateNotification() would post.
        val notification = buildMediaNotification(true, currentSongTitle)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(1, notification)
        }
    }

    private fun pauseRadio() {
        isRadioPlaying = false
        // A pause before preparation completes is only logged. isRadioPlaying is already false, so
        // onPrepared will not start playback.
        try { mediaPlayer?.pause() } catch (e: IllegalStateException) { Log.w("RadioService", "pauseRadio hiba", e) }
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
        updateNotification() // Play ikont visszateszi PAUSED állapotban
    }
    // ───────────────────────────────────────────────────────────

    private fun updatePlaybackState(state: Int) {
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                    PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_STOP
                )
                .build()
        )
    }

    private fun updateSongTitle() {
        // Háttérszálon lekéri az aktuális szám címét
        thread {
            try {
                // 🔀 Csatorna megkülönböztetés: "blue" szó a streamUrl-ben = Blue adás
                val isBlueChannel = currentStreamUrl.contains("blue")
                val nowFile = if (isBlueChannel) "blue_now.txt" else "main_now.txt"
                // The timestamp query parameter makes every request URL unique, so no cached copy
                // of the now-playing file is returned.
                val url = URL("https://stream.example/$nowFile?_=${System.currentTimeMillis()}")
                val txt = String(url.readBytes(), Charsets.UTF_8).trim()
                
                // An empty or blank response keeps the previously shown title.
                if (txt.isNotBlank()) {
                    currentSongTitle = txt
                    
                    // MediaSession metadata frissítése (cím, állomás, ikon)
                    val isBlue = currentStreamUrl.contains("blue")
                    val station = if (isBlue) "SAMPLE RADIO BLUE" else "SAMPLE RADIO"
                    val stationIcon = createStationBitmap(isBlue)
                    mediaSession.setMetadata(
                        MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, txt)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, station)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                                if (isBlue) "BLUE csatorna" else "Főadó")
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                stationIcon)
                            .build()
                    )
                    
                    // Értesítés frissítése is a fő szálon (Notification frissítése)
                    mainHandler.post {
                        // After onDestroy the session is inactive, and no notification may come back.
                        if (!mediaSession.isActive) return@post
                        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Id 1 is the foreground notification's id, so this replaces it rather
                        // than adding a second one.
                        mgr.notify(1, buildMediaNotification(isRadioPlaying, txt))
                    }
                }
            } catch (e: Exception) {
                Log.e("RadioService", "songTitle hiba", e)
            }
        }
    }
    
    /**
     * Csatorna-specifikus ikon generálása – Main (piros) vagy Blue (kék).
     * A MediaStyle notification minden csatornánál egyedi ikont fog mutatni.
     */
    private fun createStationBitmap(isBlue: Boolean): Bitmap {
        val size = 128
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val mainRed    = 0xFFCC0000.toInt()  // Fő csatorna vörös
        val blueColor  = 0xFF1A4BFF.toInt()  // Kék szín
        canvas.drawColor(if (isBlue) blueColor else mainRed)
        
        // Egyszerű felirat az ikonon: "B"
        val paint = Paint().apply {
            color = 0xFFFFFFFF.toInt()
            textSize = 72f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
        // drawText places the baseline at y. Baseline 88 of 128 (64 + 24) roughly centres the 72
        // px glyph vertically.
        canvas.drawText("B", size / 2f, size / 2f + 24f, paint)
        return bitmap
    }
    
    private fun buildMediaNotification(isPlaying: Boolean, songTitle: String = "SAMPLE RADIO"): Notification {
        val act    = if (isPlaying) ACTION_PAUSE else ACTION_PLAY
        val intent = Intent(this, RadioService::class.java).setAction(act)
        // Play and pause intents differ only in their action. Because the action takes part in
        // intent matching, the two PendingIntents stay distinct despite the shared request code 0.
        val pi     = PendingIntent.getService(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )
        
        // Csatorna-specifikus ikon és szín – Main (piros) vagy Blue (kék)
        val isBlue     = currentStreamUrl.contains("blue")
        val stationName = if (isBlue) "SAMPLE RADIO (BLUE)" else "SAMPLE RADIO (MAIN)"
        val notifColor  = if (isBlue) 0xFF2196F3.toInt() else 0xFFF44336.toInt() // kék / piros

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(stationName)
            .setContentText(songTitle)
            // Kis ikon – a status bar ikonja (monokrom kell!)
            .setSmallIcon(android.R.drawable.ic_media_play)
            // NAGY ikon – csatornánként más
            .setLargeIcon(createStationBitmap(isBlue))
            // Szín hozzáadása – a notification háttér csatorna színű lesz
            .setColor(notifColor)
            .setColorized(true)
            .addAction(
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play, 
                if (isPlaying) "Szünet" else "Lejátszás", 
                pi
            )
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0)
            )
            .setOngoing(isPlaying)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            // Foreground service értesítés azonnali megjelenítése
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }
    
    private fun updateNotification() {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Az utoljára ismert zeneszámot is átadja
        mgr.notify(1, buildMediaNotification(isRadioPlaying, currentSongTitle))
    }
    // ─── MediaBrowser API ─────────────

    // Definíció: mit adunk vissza a MediaBrowser klienseknek?
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        // Every client receives the same root, whose children are the two playable channels.
        return BrowserRoot(MEDIA_ROOT_ID, null)
    }

    // A csatornák listájának betöltése a böngészhető menübe
    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        val mediaItems = mutableListOf<MediaBrowserCompat.MediaItem>()
        
        // Any parentId other than the root gets an empty list.
        if (parentId == MEDIA_ROOT_ID) {
            val descriptionMain = MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_MAIN)
                .setTitle("SAMPLE RADIO")
                .setSubtitle("Főadó")
                .build()
            mediaItems.add(MediaBrowserCompat.MediaItem(descriptionMain, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))

            val descriptionBlue = MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_BLUE)
                .setTitle("SAMPLE RADIO BLUE")
                .setSubtitle("Blue csatorna")
                .build()
            mediaItems.add(MediaBrowserCompat.MediaItem(descriptionBlue, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))
        }
        result.sendResult(mediaItems)
    }
}
