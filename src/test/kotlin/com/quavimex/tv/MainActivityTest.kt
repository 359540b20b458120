/*
 * Drives MainActivity under Robolectric through its whole flow: launching from the TV launcher
 * entry, scanning while a LoopbackResponder answers discovery, choosing or typing a server, the
 * setup overlay, WebView error and page callbacks, remote keys, fullscreen video and the
 * JavaScript bridge. Each test starts the activity with launch, which can first store a server URL
 * in the preferences file the activity reads, so that a saved URL skips the scan. The scan reports
 * from another thread, so tests call awaitScan to pump the main looper until the status text
 * changes.
 */
package com.quavimex.tv

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, not stored values: the menu test relaunches, which replaces controller,
     * so each access must reach the current activity's views.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val overlay get() = activity.findViewById<View>(R.id.setupOverlay)
    private val status get() = activity.findViewById<TextView>(R.id.statusText).text.toString()
    private val list get() = activity.findViewById<LinearLayout>(R.id.discoveredContainer)
    private val input get() = activity.findViewById<EditText>(R.id.serverUrlInput)
    /**
     * Reads what the activity persisted; it is null when nothing was saved.
     */
    private val savedUrl get() = context.getSharedPreferences("kino_tv_prefs", 0).getString("server_url", null)

    private fun launch(savedUrl: String? = null) {
        // commit writes synchronously, so the value is in place before the activity is created and
        // reads it.
        savedUrl?.let { context.getSharedPreferences("kino_tv_prefs", 0).edit().putString("server_url", it).commit() }
        // setup() has run the activity through resume by the time this returns.
        controller = startFromLauncher()
    }

    private fun awaitScan() = awaitScan(activity)

    /**
     * Only a key-down event is sent, and the result is whether the activity reported the key as
     * handled.
     */
    private fun press(keyCode: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    /**
     * A dynamic proxy implements the request interface. Only isForMainFrame answers; every other
     * method returns null, so the client under test may use nothing else from the request.
     */
    private fun request(mainFrame: Boolean) = Proxy.newProxyInstance(
        WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, method, _ -> if (method.name == "isForMainFrame") mainFrame else null } as WebResourceRequest

    /**
     * Fetches the object the activity registered on the WebView under this name, so its methods
     * can be called directly, as the page would call them.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("KinoAndroidBridge") as MainActivity.KinoAndroidBridge

    @Test
    fun launcherOpensMainActivityWithThemeIconBannerAndHiddenBars() {
        launch()
        val app = context.applicationInfo
        assertEquals(R.mipmap.ic_launcher, app.icon)
        assertEquals(R.drawable.tv_banner, app.banner)
        assertEquals(R.style.Theme_KinoTV, app.theme)
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        // Both bar bits must be cleared from the requested visible types, meaning that status and
        // navigation bars were asked to hide.
        assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and bars)
    }

    @Test
    fun firstStartScansAndListsServersWithTheFirstFocused() {
        // Both replies answer the one probe. The list is expected in reply order, each URL built
        // from the sender's address and the reply's port.
        LoopbackResponder("""{"app":"kino","name":"Den","port":9000}""", """{"app":"kino","name":"Attic","port":9001}""").use {
            launch()
            assertEquals(View.VISIBLE, overlay.visibility)
            // This is checked before awaitScan: the scan runs in the background, so this is the
            // text shown while it is still going.
            assertEquals("Scanning your Wi-Fi network for KINO servers...", status)
            awaitScan()
        }
        assertEquals("Found 2 KINO server(s) on your network:", status)
        // The button label is the name, two spaces, a dash, two spaces, then the URL.
        assertEquals("Den  —  http://127.0.0.1:9000", (list.getChildAt(0) as Button).text)
        assertEquals("Attic  —  http://127.0.0.1:9001", (list.getChildAt(1) as Button).text)
        // The first button takes focus so that the remote's D-pad starts on it.
        assertTrue(list.getChildAt(0).isFocused)
    }

    @Test
    fun choosingAServerSavesAndLoadsIt() {
        LoopbackResponder("""{"app":"kino","name":"Den","port":9000}""").use { launch(); awaitScan() }
        // One click runs the button's listener, which fills the field, saves the URL, hides the
        // overlay and loads the page, as the next four checks show.
        list.getChildAt(0).performClick()
        assertEquals("http://127.0.0.1:9000", input.text.toString())
        assertEquals("http://127.0.0.1:9000", savedUrl)
        assertEquals(View.GONE, overlay.visibility)
        assertEquals("http://127.0.0.1:9000", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun typedAddressIsNormalizedAndAnEmptyFieldDoesNothing() {
        launch()
        val connect = activity.findViewById<Button>(R.id.connectButton)
        input.setText("  ")
        connect.performClick()
        // A whitespace-only field loads nothing, so the last loaded URL stays null.
        assertNull(shadowOf(webView).lastLoadedUrl)
        input.setText("localhost:8096/")
        connect.performClick()
        assertEquals("http://localhost:8096", shadowOf(webView).lastLoadedUrl)
        // An https scheme is kept as typed; only the trailing slash goes.
        input.setText("https://kino.local/")
        connect.performClick()
        assertEquals("https://kino.local", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://kino.local", savedUrl)
    }

    @Test
    fun rescanClearsTheListAndScansAgain() {
        launch()
        // With no responder open, the scan ends with no replies and the status shows the not-found
        // text.
        awaitScan()
        assertEquals(
            "No servers auto-discovered yet. Make sure KINO is running on your computer or enter its LAN IP below.",
            status
        )
        LoopbackResponder("""{"app":"kino","name":"Den","port":9000}""").use {
            // The click starts a fresh scan, and the status turns back to the scanning text right
            // away.
            activity.findViewById<Button>(R.id.rescanButton).performClick()
            assertEquals("Scanning your Wi-Fi network for KINO servers...", status)
            awaitScan()
        }
        assertEquals(1, list.childCount)
    }

    @Test
    fun rememberedServerOpensDirectlyWithoutScanning() {
        // A saved URL is loaded at once and shown in the field, so no scan text is ever set and
        // the status stays empty.
        launch("http://127.0.0.1:9000")
        assertEquals("http://127.0.0.1:9000", shadowOf(webView).lastLoadedUrl)
        assertEquals("http://127.0.0.1:9000", input.text.toString())
        assertEquals(View.GONE, overlay.visibility)
        assertEquals("", status)
    }

    @Test
    fun onlyAFailedMainPageBringsTheOverlayBack() {
        launch("http://127.0.0.1:9000")
        // The client is called directly, as the WebView would call it on a load failure.
        val client = shadowOf(webView).webViewClient
        // A failed subresource (mainFrame false) leaves the page up. The error argument is null,
        // so the client must not need it.
        client.onReceivedError(webView, request(mainFrame = false), null)
        assertEquals(View.GONE, overlay.visibility)
        // A failed main page brings back the overlay with an error message and starts a new scan.
        client.onReceivedError(webView, request(mainFrame = true), null)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(status.startsWith("Could not reach server."))
        // That scan finds no responder, and its result replaces the error text.
        awaitScan()
        assertTrue(status.startsWith("No servers auto-discovered yet."))
    }

    @Test
    fun finishedPageIsMarkedAsKeyboardInput() {
        launch("http://127.0.0.1:9000")
        shadowOf(webView).webViewClient.onPageFinished(webView, "http://127.0.0.1:9000")
        assertEquals("document.documentElement.dataset.inputMode = 'keyboard';", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun menuShowsTheOverlayAndReturnsOnlyWhenAServerIsSaved() {
        launch()
        // With no saved server, MENU is handled and leaves the overlay showing.
        assertTrue(press(KeyEvent.KEYCODE_MENU))
        assertEquals(View.VISIBLE, overlay.visibility)
        // The first activity is ended before the second launch replaces controller.
        controller.destroy()

        launch("http://127.0.0.1:9000")
        // With a saved server, MENU toggles: the first press shows the overlay with the switch
        // text, and the second hides it and shows the WebView again.
        press(KeyEvent.KEYCODE_MENU)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("Switch KINO server or rescan your network:", status)
        press(KeyEvent.KEYCODE_MENU)
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun fullscreenVideoFillsTheScreenAndBackLeavesIt() {
        launch("http://127.0.0.1:9000")
        var hidden = false
        val video = View(activity)
        // The lambda is the CustomViewCallback. It sets hidden, so the test can see whether the
        // activity calls onCustomViewHidden when leaving fullscreen.
        shadowOf(webView).webChromeClient.onShowCustomView(video) { hidden = true }
        val container = activity.findViewById<View>(R.id.fullscreenContainer)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(container, video.parent)
        assertEquals(View.GONE, webView.visibility)
        // BACK in fullscreen is consumed. It ends fullscreen through the callback and restores the
        // WebView without finishing the activity.
        assertTrue(press(KeyEvent.KEYCODE_BACK))
        assertTrue(hidden)
        assertEquals(View.GONE, container.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backAsksThePageAndClosesOnlyWhenItIsNotHandled() {
        launch("http://127.0.0.1:9000")
        // Outside fullscreen, BACK asks the page through evaluateJavascript, and what happens next
        // depends on the callback's result.
        assertTrue(press(KeyEvent.KEYCODE_BACK))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("__kinoHandleBack"))
        // A result of "true" means the page handled BACK, so the activity stays open.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        press(KeyEvent.KEYCODE_BACK)
        // A result of "false" means the page did not handle it, so the activity finishes.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeTellsTheDevice() {
        launch("http://127.0.0.1:9000")
        assertTrue(bridge.isAndroidTv())
        ShadowBuild.setModel("Living Room TV")
        assertEquals("Living Room TV", bridge.getDeviceName())
        // A blank model falls back to the fixed device name.
        ShadowBuild.setModel(" ")
        assertEquals("Android TV", bridge.getDeviceName())
    }

    @Test
    fun bridgeVolumeIsAFractionClampedAndRounded() {
        launch("http://127.0.0.1:9000")
        val audio = context.getSystemService(AudioManager::class.java)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Worked example: if max were 15, then 0.5 gives round(7.5) = 8 steps, and getVolume
        // reports 8/15 ≈ 0.533, that is, steps over max rather than the value set.
        bridge.setVolume(0.5f)
        assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(Math.round(max * 0.5f).toFloat() / max, bridge.getVolume(), 0.001f)
        // Values outside 0..1 are clamped, so 2 gives max and -1 gives 0.
        bridge.setVolume(2f)
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        bridge.setVolume(-1f)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun bridgeMutesAndUnmutes() {
        launch("http://127.0.0.1:9000")
        bridge.setMuted(true)
        assertTrue(bridge.isMuted())
        bridge.setMuted(false)
        assertFalse(bridge.isMuted())
    }

    @Test
    fun closingStopsScansAndDestroysTheWebView() {
        // With no replies, the responder only counts the probes it receives.
        LoopbackResponder().use { responder ->
            launch()
            activity.findViewById<Button>(R.id.rescanButton).performClick()
            // The view is kept before destroy, since the getter would look it up through the
            // activity.
            val view = webView
            // This is the full pause, stop and destroy order the system uses when closing the
            // activity.
            controller.pause().stop().destroy()
            assertTrue(shadowOf(view).wasDestroyCalled())
            // The wait gives any scan that is still running time to probe again. A count of
            // exactly one shows that no probe follows the close.
            Thread.sleep(3000)
            assertEquals(1, responder.probes.get())
        }
    }
}
