/*
 * Shows a website full-screen in a WebView that is wrapped in a SwipeRefreshLayout, and draws a
 * progress bar and an offline overlay on top of it using Compose state. The WebViewClient decides
 * which links stay in the WebView, which go to outside apps, and which are passed to
 * onGoogleSignIn. After each page finishes loading, it injects two scripts. Those scripts call
 * back into Kotlin through the MUTApp bridge to open the About screen or to block pull-to-refresh.
 * The Compose state fields are written from WebView callbacks and drive the overlays, and a single
 * pending file-chooser callback links onShowFileChooser to the activity-result launcher.
 */
package com.example.mutshuttle.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.mutshuttle.R
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Used for the refresh spinner, the loading bar and the retry button, so all three share one
 * accent colour.
 */
private val MutRed = Color(0xFFC10230)

// เพิ่มปุ่ม "เกี่ยวกับแอป" ใน drawer ของเว็บ ซึ่งเรียก MUTApp.openAbout()
private const val ABOUT_MENU_SCRIPT = """(function () {
  if (document.getElementById('mutAppAbout')) return;
  var body = document.querySelector('#navOffcanvas .offcanvas-body');
  if (!body) return;
  var group = body.querySelector('.d-flex.flex-column.gap-1') || body;
  var a = document.createElement('a');
  a.id = 'mutAppAbout';
  a.href = '#';
  a.className = 'btn btn-soft text-start d-flex align-items-center gap-2.5 py-2';
  a.innerHTML = '<i class="bi bi-info-circle-fill text-secondary fs-5"></i>' +
    '<div class="flex-grow-1"><div class="fw-bold small">เกี่ยวกับแอป</div>' +
    '<div class="text-muted" style="font-size:0.72rem;">เวอร์ชัน 1.2.4 · ประวัติการแก้ไข</div></div>';
  a.addEventListener('click', function (e) { e.preventDefault(); MUTApp.openAbout(); });
  group.appendChild(a);
})();"""

// แจ้ง MUTApp.setPullBlocked ทุกครั้งที่เริ่มแตะ ว่านิ้วอยู่บน layer fixed/sticky
// หรือใน container ที่เลื่อนลงไปแล้วหรือไม่ — จุดเหล่านั้นห้ามดึงรีเฟรช
private const val PULL_GUARD_SCRIPT = """(function () {
  if (window.__mutPullGuard) return;
  window.__mutPullGuard = true;
  function blocksPull(el) {
    for (; el && el !== document.body && el !== document.documentElement; el = el.parentElement) {
      var s = getComputedStyle(el);
      if (s.position === 'fixed' || s.position === 'sticky') return true;
      if (/(auto|scroll)/.test(s.overflowY) && el.scrollHeight > el.clientHeight && el.scrollTop > 0) return true;
    }
    return false;
  }
  document.addEventListener('touchstart', function (e) {
    MUTApp.setPullBlocked(blocksPull(e.target));
  }, { passive: true, capture: true });
})();"""

// host ของหน้า login/บัญชีของ Google ที่ให้เปิดในแอป (รวม accounts.google.* และ *.gstatic.com)
private fun isGoogleSignInHost(host: String): Boolean =
    host == "accounts.google.com" ||
        host.startsWith("accounts.google.") ||
        host.endsWith(".gstatic.com") ||
        host == "myaccount.google.com"

// หน้า WebView เต็มจอของเว็บ MUT Shuttle — มี pull-to-refresh และหลอดโหลด
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebAppScreen(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onGoogleSignIn: (WebView) -> Unit,
    onOpenAbout: () -> Unit,
    onLoginFailed: (String) -> Unit,
) {
    // Holds the latest value from onProgressChanged, from 0 to 100; the bar below only appears
    // while it is strictly between those ends.
    var progress by remember { mutableIntStateOf(0) }
    // Set only by a main-frame error and cleared at the next page start, so the offline overlay
    // lasts until a new load begins.
    var hasError by remember { mutableStateOf(false) }
    // Filled once the AndroidView factory has built the WebView; until then it is null, and retry
    // does nothing.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // The file request the page is still waiting on; at most one is kept, and it is cleared as
    // soon as it is answered.
    var filePathCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }

    // ส่งผลลัพธ์การเลือกไฟล์กลับไปยัง callback ที่ WebView รออยู่
    val fileChooser = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        filePathCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        )
        // Clearing it means a later launcher result cannot deliver to a callback that has already
        // been answered.
        filePathCallback = null
    }

    // Children stack in declaration order: the WebView is at the bottom, the progress bar is over
    // its top edge, and the offline screen, when shown, covers everything.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // WebView ครอบด้วย SwipeRefreshLayout สำหรับดึงเพื่อรีเฟรช
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                val swipe = SwipeRefreshLayout(ctx)
                // JS ตั้งค่านี้ผ่าน setPullBlocked ว่าจุดที่เริ่มแตะห้ามดึงรีเฟรชหรือไม่
                val pullBlocked = AtomicBoolean(false)
                val webView = WebView(ctx).apply {
                    // JavaScript must be on for the injected scripts and the MUTApp bridge to run;
                    // zoom is turned off, and the viewport settings make the page lay out at its
                    // own declared width.
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        mediaPlaybackRequiresUserGesture = false
                        cacheMode = WebSettings.LOAD_DEFAULT
                        setSupportZoom(false)
                        // ตัด "; wv" ออกจากยูเซอร์เอเจนต์
                        userAgentString = userAgentString.replace("; wv", "")
                    }
                    // เปิดรับ third-party cookie
                    CookieManager.getInstance()
                        .setAcceptThirdPartyCookies(this, true)

                    // Returning true here means the WebView does not load the URL; returning false
                    // lets it load the page itself.
                    webViewClient = object : WebViewClient() {
                        // ลิงก์ login ของเว็บ → ส่งให้ onGoogleSignIn
                        // ลิงก์ทั่วไป: อยู่ในแอปเฉพาะ host ของเว็บนี้ + หน้า login ของ Google นอกนั้นเปิดด้วยแอปภายนอก
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val target = request.url
                            // A URL with no host, such as mailto:, becomes an empty string, which
                            // never equals the site host and fails every test in
                            // isGoogleSignInHost.
                            val host = target.host ?: ""
                            // เฉพาะ path /auth/google บน host เดียวกับเว็บนี้
                            val loginPath = target.path == "/auth/google"
                            if (loginPath && host == Uri.parse(url).host) {
                                onGoogleSignIn(view)
                                return true
                            }
                            // หน้า login/บัญชีของ Google เปิดในแอปได้
                            val withinApp = host == Uri.parse(url).host || isGoogleSignInHost(host)
                            // Only web schemes can stay inside the WebView; every other scheme
                            // drops to the final branch.
                            if (target.scheme == "https" || target.scheme == "http") {
                                if (withinApp) return false
                                // ลิงก์ภายนอก → เปิดเบราว์เซอร์ปกติ
                                try { view.context.startActivity(Intent(Intent.ACTION_VIEW, target)) }
                                catch (_: ActivityNotFoundException) { }
                                // The link is consumed even when no app can open it, so the
                                // WebView stays on the current page.
                                return true
                            }
                            // tel/mailto/อื่น ๆ → ให้แอปภายนอกจัดการ
                            try { view.context.startActivity(Intent(Intent.ACTION_VIEW, target)) }
                            catch (_: ActivityNotFoundException) { /* ไม่มีแอปรับ ข้ามไป */ }
                            // Schemes like tel: or mailto: are never loaded in the WebView; if no
                            // app handles them, the tap does nothing.
                            return true
                        }

                        // Resetting here makes a successful reload from the overlay's retry button
                        // hide the overlay again.
                        override fun onPageStarted(view: WebView, pageUrl: String?, favicon: Bitmap?) {
                            hasError = false
                        }

                        override fun onPageFinished(view: WebView, pageUrl: String?) {
                            // Each new document loses earlier injections, so both scripts run
                            // after every finished load; their own id or flag checks stop a repeat
                            // call from adding a second menu item or listener.
                            view.evaluateJavascript(ABOUT_MENU_SCRIPT, null)
                            view.evaluateJavascript(PULL_GUARD_SCRIPT, null)
                            // Ends a spinner started by a pull, whether the load came from a
                            // refresh or not.
                            swipe.isRefreshing = false
                            // บังคับเขียนคุกกี้ลง disk
                            CookieManager.getInstance().flush()
                        }

                        // Errors for images, scripts and other subresources are ignored, so only a
                        // failed main document switches on the offline overlay.
                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError,
                        ) {
                            // เฉพาะเฟรมหลัก — ทรัพยากรย่อย (รูป/สคริปต์) พังไม่ควรไล่ขึ้นหน้าล่ม
                            if (request.isForMainFrame) {
                                hasError = true
                                // Without this, a refresh that fails would leave the spinner
                                // running, because onPageFinished might not stop it.
                                swipe.isRefreshing = false
                            }
                        }
                    }

                    webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView, newProgress: Int) {
                            // Writing to Compose state here recomposes the loading bar while the
                            // page loads.
                            progress = newProgress
                        }

                        // ให้ <input type="file"> ทำงาน
                        override fun onShowFileChooser(
                            webView: WebView,
                            callback: ValueCallback<Array<Uri>>,
                            params: FileChooserParams,
                        ): Boolean {
                            // Any request still pending is answered with null before it is
                            // replaced, so the page is never left waiting on an old callback.
                            filePathCallback?.onReceiveValue(null)
                            filePathCallback = callback
                            // Returning true promises that the callback will be answered later by
                            // the launcher result; if no chooser activity exists, the pending
                            // callback is dropped and false is returned.
                            return try {
                                fileChooser.launch(params.createIntent())
                                true
                            } catch (e: ActivityNotFoundException) {
                                filePathCallback = null
                                false
                            }
                        }
                    }

                    // สะพาน JS -> Kotlin ชื่อ MUTApp: เปิดหน้า "เกี่ยวกับแอป", บล็อกการดึงรีเฟรช, แจ้ง login ล้มเหลว
                    addJavascriptInterface(object {
                        // Bridge methods are called on a WebView background thread, so the methods
                        // that reach app callbacks post them onto the view's UI thread.
                        @JavascriptInterface
                        fun openAbout() { post { onOpenAbout() } }

                        // Needs no posting: it only sets the AtomicBoolean that the refresh
                        // layout's scroll check reads on the UI thread.
                        @JavascriptInterface
                        fun setPullBlocked(blocked: Boolean) { pullBlocked.set(blocked) }

                        // The page passes its own message text through unchanged to onLoginFailed.
                        @JavascriptInterface
                        fun loginFailed(message: String) { post { onLoginFailed(message) } }
                    }, "MUTApp")

                    // Loaded last, so the first page already has the clients and the MUTApp bridge
                    // in place.
                    loadUrl(url)
                }

                swipe.apply {
                    // In the child-scroll callback below, returning true tells the layout the
                    // WebView can still scroll up. That blocks the pull when the page is scrolled
                    // down, or when the latest touch started on fixed, sticky or scrolled content.
                    setColorSchemeColors(MutRed.toArgb())
                    // ดึง-รีเฟรชเฉพาะตอนเลื่อนถึงบนสุด
                    // และห้ามดึงรีเฟรชเมื่อนิ้วเริ่มกดที่ layer fixed/sticky หรือ container ที่เลื่อนลงไปแล้ว
                    setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 || pullBlocked.get() }
                    // The spinner shown here is switched off again by onPageFinished or by a
                    // main-frame error.
                    setOnRefreshListener { webView.reload() }
                    // The WebView fills the refresh layout, and the layout is what the factory
                    // returns to AndroidView.
                    addView(
                        webView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }

                webViewRef = webView
                onWebViewCreated(webView)
                swipe
            }
        )

        // หลอดโหลดด้านบน หายไปเองเมื่อครบ 100%
        if (progress in 1..99) {
            // Progress is scaled to the 0–1 fraction the indicator expects; for example, 45
            // becomes 0.45. A transparent track means only the filled part shows.
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter),
                color = MutRed,
                trackColor = Color.Transparent
            )
        }

        if (hasError) {
            // Retry reloads the current page; the overlay disappears once onPageStarted clears
            // hasError.
            OfflineScreen(onRetry = { webViewRef?.reload() })
        }
    }
}

/**
 * Full-screen white page with a title, a message and a retry button, all centred vertically, whose
 * click simply runs the given onRetry.
 */
@Composable
private fun OfflineScreen(onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.offline_title),
            color = Color(0xFF222222),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // Small gap between the title and the message; the larger gap further down separates the
        // text from the button.
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.offline_message),
            color = Color(0xFF666666),
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        // Uses the app's accent colour so the button matches the spinner and the loading bar.
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = MutRed)
        ) { Text(stringResource(R.string.offline_retry)) }
    }
}
