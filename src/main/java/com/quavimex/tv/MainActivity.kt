/*
 * Hosts a TV web client in a full-screen WebView and tracks which server it points at. On start it
 * loads the URL saved in preferences; if none is saved, it shows a setup overlay and scans the LAN
 * in the background with ServerDiscovery, then posts the results back to the UI thread as
 * focusable buttons. connectToServer saves the chosen URL before loading it, so later launches and
 * the MENU key can return to it. Remote keys are intercepted: MENU toggles the overlay, while BACK
 * leaves fullscreen video, lets the page handle it, or closes the app. A JavaScript bridge gives
 * the page the device name and control of music-stream volume.
 */
package com.quavimex.tv

import android.annotation.SuppressLint
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {
    private val prefs by lazy { getSharedPreferences("kino_tv_prefs", MODE_PRIVATE) }

    private lateinit var webView: WebView
    private lateinit var fullscreenContainer: FrameLayout
    private lateinit var setupOverlay: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var discoveredContainer: LinearLayout
    private lateinit var serverUrlInput: EditText
    private lateinit var connectButton: Button
    private lateinit var rescanButton: Button

    /**
     * Non-null only while a page element is shown fullscreen; the BACK handler checks this first.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * A single thread runs scans one at a time in the order requested, so a rescan queues behind a
     * running one.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    companion object {
        private const val PREF_SERVER_URL = "server_url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        fullscreenContainer = findViewById(R.id.fullscreenContainer)
        setupOverlay = findViewById(R.id.setupOverlay)
        statusText = findViewById(R.id.statusText)
        discoveredContainer = findViewById(R.id.discoveredContainer)
        serverUrlInput = findViewById(R.id.serverUrlInput)
        connectButton = findViewById(R.id.connectButton)
        rescanButton = findViewById(R.id.rescanButton)

        enterImmersiveMode()
        configureWebView()

        connectButton.setOnClickListener {
            val raw = serverUrlInput.text.toString().trim()
            if (raw.isNotEmpty()) {
                connectToServer(normalizeUrl(raw))
            }
        }

        rescanButton.setOnClickListener { runLanDiscovery() }

        val saved = prefs.getString(PREF_SERVER_URL, null)
        if (!saved.isNullOrBlank()) {
            serverUrlInput.setText(saved)
            connectToServer(saved)
        } else {
            showSetupOverlay()
            runLanDiscovery()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.setBackgroundColor(Color.parseColor("#09090C"))
        // Exposed to pages as window.KinoAndroidBridge; only its @JavascriptInterface methods are
        // callable from script.
        webView.addJavascriptInterface(KinoAndroidBridge(), "KinoAndroidBridge")

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets video start without a touch gesture, which a remote-driven page cannot easily
            // supply.
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // After every page load, sets a data attribute on the root element that tells the
                // page input is keyboard-style.
                view?.evaluateJavascript(
                    "document.documentElement.dataset.inputMode = 'keyboard';",
                    null
                )
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only a failed top-level load sends the user back to setup; failed images or
                // scripts are ignored here.
                if (request?.isForMainFrame == true) {
                    runLanDiscovery()
                    showSetupOverlay(
                        "Could not reach server. Verify KINO is running on your computer and on the same Wi-Fi."
                    )
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Moves the element the page asked to show fullscreen into fullscreenContainer, hides
            // the WebView, and reapplies immersive mode.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (view == null) return
                customView = view
                customViewCallback = callback
                fullscreenContainer.removeAllViews()
                fullscreenContainer.addView(view)
                fullscreenContainer.visibility = View.VISIBLE
                webView.visibility = View.GONE
                enterImmersiveMode()
            }

            // Reverses onShowCustomView and tells WebView the view is gone. The BACK handler also
            // calls this directly.
            override fun onHideCustomView() {
                fullscreenContainer.removeAllViews()
                fullscreenContainer.visibility = View.GONE
                webView.visibility = View.VISIBLE
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                webView.requestFocus()
            }
        }
    }

    private fun normalizeUrl(input: String): String {
        val trimmed = input.trim().trimEnd('/')
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "http://$trimmed"
        }
    }

    private fun connectToServer(url: String) {
        // The URL is saved before loading, so a server that fails to respond is still retried on
        // the next launch.
        prefs.edit().putString(PREF_SERVER_URL, url).apply()
        setupOverlay.visibility = View.GONE
        webView.visibility = View.VISIBLE
        webView.loadUrl(url)
        webView.requestFocus()
    }

    private fun showSetupOverlay(message: String? = null) {
        // A null message keeps whatever status text is already shown.
        if (message != null) statusText.text = message
        webView.visibility = View.GONE
        setupOverlay.visibility = View.VISIBLE
        connectButton.requestFocus()
    }

    private fun runLanDiscovery() {
        statusText.text = "Scanning your Wi-Fi network for KINO servers..."
        // Clears old buttons at once so stale servers are not offered while the scan runs.
        discoveredContainer.removeAllViews()

        ioExecutor.execute {
            val servers = ServerDiscovery.discoverServers()
            runOnUiThread {
                // Cleared again on the UI thread because another scan's results may have been
                // added since this scan started.
                discoveredContainer.removeAllViews()
                if (servers.isEmpty()) {
                    statusText.text =
                        "No servers auto-discovered yet. Make sure KINO is running on your computer or enter its LAN IP below."
                } else {
                    statusText.text = "Found ${servers.size} KINO server(s) on your network:"
                    servers.forEach { server ->
                        val btn = Button(this).apply {
                            text = "${server.name}  —  ${server.url}"
                            isAllCaps = false
                            setTextColor(Color.parseColor("#F5F5F8"))
                            setBackgroundColor(Color.parseColor("#1B1D26"))
                            // Padding and margin values are raw pixels, not density-independent
                            // units.
                            setPadding(24, 18, 24, 18)
                            setOnClickListener {
                                serverUrlInput.setText(server.url)
                                connectToServer(server.url)
                            }
                        }
                        val params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        params.bottomMargin = 10
                        discoveredContainer.addView(btn, params)
                    }
                    // Puts D-pad focus on the first discovered server.
                    discoveredContainer.getChildAt(0)?.requestFocus()
                }
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The MENU key on the remote toggles the server setup overlay.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_MENU) {
            // The overlay closes only when a saved URL exists. The WebView is shown again without
            // reloading, keeping its current page.
            if (setupOverlay.visibility == View.VISIBLE) {
                val saved = prefs.getString(PREF_SERVER_URL, null)
                if (!saved.isNullOrBlank()) {
                    setupOverlay.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                    webView.requestFocus()
                }
            } else {
                runLanDiscovery()
                showSetupOverlay("Switch KINO server or rescan your network:")
            }
            // Only ACTION_DOWN is consumed; the matching key-up still reaches the default
            // handling.
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (customView != null) {
                // While video is fullscreen, BACK only exits fullscreen.
                webView.webChromeClient?.onHideCustomView()
                return true
            }
            if (setupOverlay.visibility != View.VISIBLE && webView.visibility == View.VISIBLE) {
                // Let the page handle BACK first; close the app only if it did not.
                webView.evaluateJavascript(
                    "(function(){ return window.__kinoHandleBack ? window.__kinoHandleBack() : false; })();"
                ) { result ->
                    if (result != "true") {
                        finish()
                    }
                }
                // Consumed at once because the page's answer arrives asynchronously in the
                // callback above.
                return true
            }
        }
        // BACK while the overlay is visible falls through to the default activity handling.
        return super.dispatchKeyEvent(event)
    }

    private fun enterImmersiveMode() {
        // API 30 and later use WindowInsetsController; older versions use the deprecated system UI
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // Swiping shows the bars only briefly, and they hide again on their own.
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        }
    }

    override fun onDestroy() {
        // Drops queued scans and interrupts the running one before the WebView is destroyed.
        ioExecutor.shutdownNow()
        webView.destroy()
        super.onDestroy()
    }

    inner class KinoAndroidBridge {
        private val audioManager by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }

        @JavascriptInterface
        fun isAndroidTv(): Boolean = true

        @JavascriptInterface
        fun getDeviceName(): String {
            // A null or blank model falls back to "Android TV".
            val model = Build.MODEL?.trim().orEmpty()
            return if (model.isNotEmpty()) model else "Android TV"
        }

        @JavascriptInterface
        fun getVolume(): Float {
            val stream = AudioManager.STREAM_MUSIC
            // The maximum is raised to at least 1 to prevent division by zero. For example, volume
            // 7 of 15 returns about 0.467.
            val max = audioManager.getStreamMaxVolume(stream).coerceAtLeast(1)
            val current = audioManager.getStreamVolume(stream)
            return current.toFloat() / max.toFloat()
        }

        @JavascriptInterface
        fun setVolume(level: Float) {
            // Out-of-range input is clamped. For example, 0.5 with a maximum of 15 gives 7.5,
            // which rounds to step 8.
            val clamped = level.coerceIn(0f, 1f)
            val stream = AudioManager.STREAM_MUSIC
            val max = audioManager.getStreamMaxVolume(stream).coerceAtLeast(1)
            val target = (max * clamped).roundToInt()
            // Bridge calls arrive on a thread other than the UI thread, so the change is posted to
            // it. FLAG_SHOW_UI shows the system volume panel.
            runOnUiThread {
                audioManager.setStreamVolume(stream, target, AudioManager.FLAG_SHOW_UI)
            }
        }

        @JavascriptInterface
        fun isMuted(): Boolean {
            // Reads the mute state directly on the calling bridge thread.
            return audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
        }

        @JavascriptInterface
        fun setMuted(muted: Boolean) {
            runOnUiThread {
                // Muting and unmuting use adjustStreamVolume instead of setting the level to zero,
                // so the previous volume step is restored on unmute.
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                    AudioManager.FLAG_SHOW_UI
                )
            }
        }
    }
}
