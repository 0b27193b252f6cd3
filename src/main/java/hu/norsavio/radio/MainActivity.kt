package hu.norsavio.radio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import androidx.core.content.ContextCompat

/**
 * Indító képernyő: a szélső vizualizáció három gomb mögött (lejátszás/szünet, csatorna, leállítás).
 * Everything goes through RadioService's own intents; the visualizer follows play state and channel.
 */
class MainActivity : Activity() {

    private lateinit var visualizer: EdgeVisualizerView
    private lateinit var playButton: Button
    private lateinit var channelButton: Button
    private var serviceStarted = false
    private var isPlaying = false
    private var isBlue = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        visualizer = findViewById(R.id.visualizer)
        playButton = findViewById(R.id.play_pause)
        channelButton = findViewById(R.id.channel)
        playButton.setOnClickListener { togglePlay() }
        channelButton.setOnClickListener { toggleChannel() }
        findViewById<Button>(R.id.stop).setOnClickListener { stop() }
        showChannel()

        // Android 13-tól engedély kell, hogy a notifikáció megjelenjen
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    // Ugyanazok az URL-ek, amiket a service a media id-khez választ
    private fun streamUrl() = if (isBlue) "https://stream.example/blue_stream" else "https://stream.example/radio"

    private fun radioIntent(action: String?) = Intent(this, RadioService::class.java).setAction(action)

    private fun togglePlay() {
        if (!serviceStarted) {
            // The first start has no action: the service goes foreground and opens the stream.
            ContextCompat.startForegroundService(this, radioIntent(null).putExtra("STREAM_URL", streamUrl()))
            serviceStarted = true
        } else {
            startService(radioIntent(if (isPlaying) RadioService.ACTION_PAUSE else RadioService.ACTION_PLAY))
        }
        showPlaying(!isPlaying)
    }

    private fun toggleChannel() {
        isBlue = !isBlue
        if (serviceStarted) {
            startService(radioIntent(RadioService.ACTION_SWITCH_URL).putExtra("STREAM_URL", streamUrl()))
        }
        showChannel()
    }

    private fun stop() {
        if (serviceStarted) startService(radioIntent(RadioService.ACTION_STOP))
        serviceStarted = false // a következő lejátszás elölről indítja a service-t
        showPlaying(false)
    }

    private fun showPlaying(playing: Boolean) {
        isPlaying = playing
        visualizer.isAnimating = playing
        playButton.setText(if (playing) R.string.pause else R.string.play)
    }

    private fun showChannel() {
        // Ugyanazok a színek, mint a notifikációban: kék / piros
        visualizer.themeColor = if (isBlue) 0xFF2196F3.toInt() else 0xFFF44336.toInt()
        channelButton.text = getString(R.string.channel, if (isBlue) "BLUE" else "MAIN")
    }
}
