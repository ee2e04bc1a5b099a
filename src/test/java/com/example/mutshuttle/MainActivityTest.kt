/*
 * Robolectric tests that drive MainActivity the way a user and the web page would. Each test
 * builds the activity and advances the main looper's clock with idle so the splash and Compose
 * frames move on. It then reads the screen through Compose semantics and the WebView through
 * RecordingWebView. Web events are fired by calling the activity's own WebViewClient and
 * WebChromeClient, and page-to-app calls go through the MUTApp JavaScript bridge by reflection.
 * GoogleSignInStandIn's static cancelPicker flag is shared by all tests and reset after each one,
 * and its register must run before the activity is set up.
 */
package com.example.mutshuttle

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.mutshuttle.stubs.GoogleSignInStandIn
import com.example.mutshuttle.stubs.WebViewFileChooserStandIn
import com.example.mutshuttle.stubs.idle
import com.example.mutshuttle.stubs.screenNodes
import com.example.mutshuttle.stubs.screenTexts
import com.example.mutshuttle.stubs.views
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

/** Keeps every script sent to the page; ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Every script in order of evaluation; tests clear it to check that a step sends nothing to
     * the page.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps lastEvaluatedJavascript and its callback up to date, and the
        // back-navigation test answers that callback by hand.
        super.evaluateJavascript(script, callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, WebViewFileChooserStandIn::class])
class MainActivityTest {
    /**
     * One controller per test instance; activity, webView and page are getters read on each use,
     * so they follow the new activity after recreate().
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity get() = controller.get()
    /**
     * single() fails the test if the activity holds no WebView or more than one.
     */
    private val webView get() = views(activity).filterIsInstance<WebView>().single()
    private val page get() = Shadow.extract<RecordingWebView>(webView)
    private val university = "มหาวิทยาลัยเทคโนโลยีมหานคร"
    /**
     * The offline screen's title, explanation and retry label; offline[0] alone is used to tell
     * whether that screen is showing.
     */
    private val offline = listOf("ไม่มีการเชื่อมต่ออินเทอร์เน็ต", "โหลดหน้าเว็บไม่ได้ กรุณาตรวจสอบการเชื่อมต่อแล้วลองใหม่อีกครั้ง", "ลองใหม่")

    @After
    fun resetStandIn() {
        // cancelPicker is static and outlives the test, so without this reset a test that set it
        // would also cancel sign-in in the tests after it.
        GoogleSignInStandIn.cancelPicker = false
    }

    /** Starts the activity and lets the splash run out. */
    private fun started() {
        controller.setup()
        // 4000 ms covers the logo stage (1600 ms) and the name stage (2400 ms) that the splash
        // test traces.
        idle(4000)
    }

    private fun texts() = screenTexts(activity)

    private fun click(label: String) {
        // Matches a node whose own text, or any descendant's text, equals the label, because a
        // button's label usually sits in a child node.
        fun has(n: SemanticsNode): Boolean =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } || n.children.any(::has)
        // Takes the first clickable node in depth-first order, so the outermost clickable node
        // that contains the label is the one that gets clicked.
        screenNodes(activity).first { SemanticsActions.OnClick in it.config && has(it) }
            .config[SemanticsActions.OnClick].action!!()
        idle(1000)
    }

    /** Calls a method of the page's MUTApp bridge, as the page's script would. */
    private fun bridge(method: String, vararg args: Any) {
        val bridge = page.getJavascriptInterface("MUTApp")
        // The method is found by name with single(), so an overloaded bridge method would fail
        // here; args must fit its parameter types, for example a Boolean for setPullBlocked.
        bridge.javaClass.methods.single { it.name == method }.invoke(bridge, *args)
        idle(1000)
    }

    /**
     * Only the URL and the main-frame flag vary, because the activity's WebViewClient decides by
     * those two.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun back() {
        // Going through the dispatcher runs the activity's registered back callbacks before the
        // default behaviour, which finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        idle(1000)
    }

    /**
     * Reads only the latest AlertDialog, so earlier dialogs in a test are not checked.
     */
    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun splashShowsLogoThenNameThenWebAppAndIsNotShownAgainOnRestore() {
        controller.setup()
        // Right after setup only the logo stage shows, and its sole text is the image's content
        // description, the university name.
        assertEquals(listOf(university), texts())
        idle(1600)
        // At 1600 ms the name stage shows; after 2400 ms more (4000 ms in all) the web app shows
        // and Compose has no text.
        assertEquals(listOf("MUT Shuttle", "เวอร์ชัน 1.2.4 (8)"), texts())
        idle(2400)
        assertEquals(emptyList<String>(), texts())
        // recreate() rebuilds the activity as a configuration change would; the splash must not
        // start again, so no text appears even without waiting.
        controller.recreate()
        idle()
        assertEquals(emptyList<String>(), texts())
    }

    @Test
    fun backIsNotTakenWhileSplashShows() {
        controller.setup()
        // During the splash back is not intercepted: the activity finishes and no script goes to
        // the page.
        back()
        assertTrue(activity.isFinishing)
        assertTrue(page.scripts.isEmpty())
    }

    @Test
    fun webViewLoadsHomeWithSettingsAndShowsProgressWhileLoading() {
        // Sets the user agent the WebView starts with, so the assertion below can show that the
        // app drops the "; wv" token from it.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15; Pixel 8; wv) Chrome/131.0")
        started()
        assertEquals(HOME_URL, page.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals("Mozilla/5.0 (Linux; Android 15; Pixel 8) Chrome/131.0", webView.settings.userAgentString)
        // Progress bars on screen, read through their semantics range info.
        fun bar() = screenNodes(activity).mapNotNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }
        webView.webChromeClient!!.onProgressChanged(webView, 45)
        idle()
        // onProgressChanged takes 0 to 100, so 45 shows as 0.45 on the bar; at 100 the bar is
        // removed altogether.
        assertEquals(listOf(0.45f), bar().map(ProgressBarRangeInfo::current))
        webView.webChromeClient!!.onProgressChanged(webView, 100)
        idle()
        assertEquals(emptyList<ProgressBarRangeInfo>(), bar())
    }

    @Test
    fun pullAtTopRefreshesUnlessPageIsScrolledOrTouchIsOnBlockedLayer() {
        started()
        val swipe = views(activity).filterIsInstance<SwipeRefreshLayout>().single()
        fun pull() {
            val t = SystemClock.uptimeMillis()
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 50f, 0))
            // The finger goes down at y=50 and moves to y=1000 in steps of 100, a long enough drag
            // to start a refresh when nothing blocks it.
            for (y in 100..1000 step 100) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100f, y.toFloat(), 0))
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100f, 1000f, 0))
            idle(1000)
        }
        // Two pulls that must not refresh: one while the page has blocked pulling through the
        // bridge, and one with pulling allowed but the page scrolled down 300 px.
        bridge("setPullBlocked", true)
        pull()
        webView.scrollY = 300
        bridge("setPullBlocked", false)
        pull()
        assertFalse(swipe.isRefreshing)
        webView.scrollY = 0
        // With the page at the top and nothing blocking, the same pull starts refreshing.
        pull()
        assertTrue(swipe.isRefreshing)
        // The spinner's own animation, which Robolectric does not draw, hands the pull to this listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh listener reloads the WebView exactly once, and the next finished page load
        // stops the spinner.
        assertEquals(1, page.reloadInvocations)
        webView.webViewClient.onPageFinished(webView, HOME_URL)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun mainFrameErrorShowsOfflineScreenWhoseRetryReloads() {
        started()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error for a sub-resource (mainFrame = false) leaves the page as it is; only a
        // main-frame error switches to the offline screen.
        webView.webViewClient.onReceivedError(webView, request(HOME_URL + "img/bus.png", mainFrame = false), error)
        idle()
        assertFalse(texts().contains(offline[0]))
        webView.webViewClient.onReceivedError(webView, request(HOME_URL), error)
        idle()
        assertTrue(texts().containsAll(offline))
        click("ลองใหม่")
        // Retry reloads the WebView, and the offline screen stays up until the next page load
        // starts.
        assertEquals(1, page.reloadInvocations)
        webView.webViewClient.onPageStarted(webView, HOME_URL, null)
        idle()
        assertFalse(texts().contains(offline[0]))
    }

    @Test
    fun linksStayOnSiteAndGoogleSignInAndOthersGoToTheirApps() {
        started()
        fun open(url: String) = webView.webViewClient.shouldOverrideUrlLoading(webView, request(url))
        // false means the WebView loads the link itself: pages of the home site and Google's
        // sign-in and gstatic hosts stay inside the app.
        assertFalse(open(HOME_URL + "schedule?route=2"))
        assertFalse(open("https://accounts.google.com/o/oauth2/v2/auth"))
        assertFalse(open("https://ssl.gstatic.com/accounts/ui/logo.png"))
        // Other sites, an /auth/google path on another host, and tel, mailto and line links return
        // true and start ACTION_VIEW with that same URI.
        for (url in listOf("https://www.example.org/news", "https://other.example/auth/google", "tel:021234567", "mailto:bus@example.org", "line://ti/p/@mut")) {
            assertTrue(url, open(url))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // From here Robolectric only starts intents that an installed app resolves; nothing
        // handles geo:, so the link is still consumed (true) but no activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(open("geo:13.8,100.7"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fileInputOpensChooserAndSendsPickedFilesOrCancelToPage() {
        started()
        // Answers the page's callback gets, in order: the picked URI array for RESULT_OK, then
        // null for the cancel.
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val picked = Uri.parse("content://media/external/images/7")
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(picked), Activity.RESULT_CANCELED to null)) {
            assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, { answers += it }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            // Delivers the chooser's result to the activity as the system would once the picker
            // closes.
            shadowOf(activity).receiveResult(chooser.intent, code, data)
            idle()
        }
        assertArrayEquals(arrayOf(picked), answers[0])
        assertNull(answers[1])
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun finishedPageGetsAboutItemThatOpensAboutWithChangelogAndCloseShutsIt() {
        started()
        webView.webViewClient.onPageFinished(webView, HOME_URL)
        // After a page load the app injects a script that adds an About item, which calls back
        // through the bridge's openAbout.
        assertTrue(page.scripts.any { "mutAppAbout" in it && "MUTApp.openAbout()" in it })
        bridge("openAbout")
        val about = texts()
        assertTrue(about.containsAll(listOf("MUT Shuttle", "เวอร์ชัน 1.2.4 (8)", university, "ประวัติการอัปเดต")))
        // Version headings are the texts that start with v and a digit, taken in screen order.
        val versions = about.filter { it.matches(Regex("v\\d.*")) }
        // Sorts numerically, newest first, by folding each part in base 100: 1.2.4 becomes
        // (1*100+2)*100+4 = 10204, so 1.10.0 (11000) ranks above 1.9.9 (10909), which a string
        // sort would get wrong.
        val newestFirst = CHANGELOG.map { it.version }
            .sortedWith(compareByDescending<String> { it.split(".").fold(0) { n, p -> n * 100 + p.toInt() } })
        assertEquals(newestFirst.map { "v$it" }, versions)
        // The current version's heading is followed directly by the "ปัจจุบัน" badge, and that
        // badge appears only once.
        assertEquals("ปัจจุบัน", about[about.indexOf("v1.2.4") + 1])
        assertEquals(1, about.count { it == "ปัจจุบัน" })
        click("ปิด")
        assertFalse(texts().contains("ประวัติการอัปเดต"))
    }

    @Test
    fun backClosesAboutThenAsksPageThenGoesBackInHistoryThenFinishes() {
        started()
        bridge("openAbout")
        // Cleared so the next back press can be shown to send no script while About is open; that
        // press only closes About.
        page.scripts.clear()
        back()
        assertFalse(texts().contains("ประวัติการอัปเดต"))
        assertTrue(page.scripts.isEmpty())
        page.pushEntryToHistory(HOME_URL)
        // Two history entries, so the WebView can go back exactly once.
        page.pushEntryToHistory(HOME_URL + "schedule")
        back()
        // With history present, back first evaluates a script about aiChatPanel and waits for its
        // answer before doing anything.
        assertTrue("aiChatPanel" in page.lastEvaluatedJavascript)
        // "true" means the page handled back itself, so the WebView does not go back.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, page.goBackInvocations)
        back()
        // "false" with history left: the WebView goes back once and the activity stays open.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
        back()
        // With no history left, another "false" finishes the activity.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    /** Taps the site's Google sign-in link, with the stand-in for Google's service or none. */
    private fun tapGoogleSignIn(provider: Boolean = true) {
        // Registration must come before started(), because it changes where androidx.credentials
        // looks for a provider before the activity is built.
        GoogleSignInStandIn.register(RuntimeEnvironment.getApplication(), provider)
        started()
        // The site's own /auth/google link is intercepted (true) and starts native sign-in instead
        // of loading in the WebView.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request(HOME_URL + "auth/google")))
        idle(1000)
    }

    @Test
    fun googleSignInSendsIdTokenForWebClientToPage() {
        tapGoogleSignIn()
        val script = page.lastEvaluatedJavascript
        // Pulls the token out of the script the app sent, then checks that the whole script is
        // exactly googleLoginScript for that token.
        val token = Regex("credential: \"([^\"]+)\"").find(script)!!.groupValues[1]
        assertEquals(googleLoginScript(token), script)
        // The claims are the second dot-separated part of the JWT, base64url-encoded; aud must be
        // the web client ID the app sends in its request.
        val claims = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE)))
        assertEquals("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", claims.getString("aud"))
    }

    @Test
    fun cancelledGoogleSignInShowsCancelHint() {
        // Set before the tap, so the request is answered as if the account picker had been closed.
        GoogleSignInStandIn.cancelPicker = true
        tapGoogleSignIn()
        assertTrue(dialogMessage().startsWith("หากคุณไม่ได้กดยกเลิกเอง"))
        // A cancel must not post any token to the page's /login/google route.
        assertTrue(page.scripts.none { "/login/google" in it })
    }

    @Test
    fun googleSignInWithNoProviderShowsRetryHintAndErrorClass() {
        // With no provider registered, androidx.credentials fails with a configuration exception,
        // and the dialog shows its class name after the retry hint.
        tapGoogleSignIn(provider = false)
        val message = dialogMessage()
        assertTrue(message.startsWith("กรุณาลองใหม่อีกครั้ง"))
        assertTrue(message.contains("รายละเอียด: GetCredentialProviderConfigurationException: "))
    }

    @Test
    fun serverRefusalShowsSignInDialogWithServerMessage() {
        started()
        // The page reports a server refusal through the bridge, and the dialog quotes the server's
        // message after a fixed prefix.
        bridge("loginFailed", "บัญชีนี้ไม่มีสิทธิ์ใช้งาน")
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("เข้าสู่ระบบด้วย Google ไม่สำเร็จ", dialog.title.toString())
        assertEquals("เซิร์ฟเวอร์ตอบกลับ: บัญชีนี้ไม่มีสิทธิ์ใช้งาน", dialog.message.toString())
    }
}
