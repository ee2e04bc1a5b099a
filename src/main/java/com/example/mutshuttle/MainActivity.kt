/*
 * Hosts the web app in a WebView behind a two-step timed splash, with a sliding About overlay and
 * a native Google sign-in bridge. onCreate keeps the splash stage, About visibility and the
 * WebView reference as Compose state, and the back handler checks them in a fixed order. The page
 * starts Google sign-in through WebAppScreen's callback, which launches signInWithGoogle in the
 * composition's coroutine scope. The ID token is injected back into the page as script, and both
 * native failures and server-reported failures end in showLoginError.
 */
package com.example.mutshuttle

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.example.mutshuttle.ui.AboutScreen
import com.example.mutshuttle.ui.SplashLogoScreen
import com.example.mutshuttle.ui.SplashNameScreen
import com.example.mutshuttle.ui.SplashStage
import com.example.mutshuttle.ui.WebAppScreen
import com.example.mutshuttle.ui.theme.MUTShuttleTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Start page for the WebView; the login script posts to a relative path, so the origin loaded here
 * decides which server receives the token.
 */
const val HOME_URL = "https://mini-project.example/"

/** ปิด overlay ที่เปิดอยู่ (AI chat, modal/offcanvas, Swal) คืน true ถ้าปิดได้ */
private const val CLOSE_OVERLAY_SCRIPT = """(function () {
  try {
    var chat = document.getElementById('aiChatPanel');
    if (chat && getComputedStyle(chat).display !== 'none' && window.toggleAiChat) {
      toggleAiChat(false); return true;
    }
    var open = document.querySelector('.modal.show, .offcanvas.show');
    if (open && window.bootstrap) {
      var C = open.classList.contains('modal') ? bootstrap.Modal : bootstrap.Offcanvas;
      var inst = C.getInstance(open);
      if (inst) { inst.hide(); return true; }
    }
    if (window.Swal && Swal.isVisible()) { Swal.close(); return true; }
  } catch (e) {}
  return false;
})();"""

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            MUTShuttleTheme {
                // Splash stage and About visibility survive configuration changes
                // via rememberSaveable; the WebView reference is only remembered.
                // BackHandler only activates on the Done stage, so back is not
                // intercepted while the splash is still showing.
                var stage by rememberSaveable { mutableStateOf(SplashStage.Logo) }
                var showAbout by rememberSaveable { mutableStateOf(false) }
                var webView by remember { mutableStateOf<WebView?>(null) }
                val scope = rememberCoroutineScope()

                // Keyed on Unit, so it runs once each time the composition starts; the stage
                // checks let a restored state resume midway. A cold start waits 1600 + 1800 = 3400
                // ms, but after a rotation during AppName only the 1800 ms wait runs.
                LaunchedEffect(Unit) {
                    if (stage == SplashStage.Logo) {
                        delay(1600)
                        stage = SplashStage.AppName
                    }
                    if (stage == SplashStage.AppName) {
                        delay(1800)
                        stage = SplashStage.Done
                    }
                }

                // The back press first closes About, then finishes if no WebView exists yet.
                // Otherwise it asks the page to close an overlay, then falls back to WebView
                // history, and finishes only when there is no history left.
                BackHandler(enabled = stage == SplashStage.Done) {
                    val view = webView
                    when {
                        showAbout -> showAbout = false
                        view == null -> finish()
                        // The page answers "true" when it closed an overlay itself.
                        else -> view.evaluateJavascript(CLOSE_OVERLAY_SCRIPT) { jsResult ->
                            if (jsResult != "true") {
                                // evaluateJavascript delivers the result JSON-encoded, so true
                                // arrives as the text "true"; false, null or a swallowed error all
                                // fall through to history navigation.
                                if (view.canGoBack()) view.goBack() else finish()
                            }
                        }
                    }
                }

                Box(modifier = Modifier.fillMaxSize()) {
                    // The stored WebView lets back handling reach the page. Sign-in runs in the
                    // composition scope, which is cancelled when the composition leaves, so an
                    // in-flight sign-in is dropped then.
                    WebAppScreen(
                        url = HOME_URL,
                        onWebViewCreated = { webView = it },
                        onGoogleSignIn = { view ->
                            scope.launch { signInWithGoogle(view) }
                        },
                        onOpenAbout = { showAbout = true },
                        onLoginFailed = { detail -> showLoginError("เซิร์ฟเวอร์ตอบกลับ: $detail") },
                    )
                    // Composed after WebAppScreen in the Box, so About slides up from a
                    // full-height offset and covers the web content.
                    AnimatedVisibility(
                        visible = showAbout,
                        enter = slideInVertically { it } + fadeIn(),
                        exit = slideOutVertically { it } + fadeOut(),
                    ) {
                        AboutScreen(onClose = { showAbout = false })
                    }
                    // Composed last, so the splash covers both the page and About until Done,
                    // while the WebView is already composed and loading underneath.
                    AnimatedVisibility(
                        visible = stage != SplashStage.Done,
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) {
                        // Cross-fades from Logo to AppName with a slight zoom in from 92 percent
                        // scale.
                        AnimatedContent(
                            targetState = stage,
                            transitionSpec = {
                                (fadeIn() + scaleIn(initialScale = 0.92f)) togetherWith fadeOut()
                            },
                            label = "splash",
                        ) { current ->
                            when (current) {
                                SplashStage.Logo -> SplashLogoScreen()
                                SplashStage.AppName -> SplashNameScreen()
                                // Done draws nothing, because the surrounding AnimatedVisibility
                                // is already fading out by then.
                                SplashStage.Done -> Unit
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * requestGoogleIdToken receives this Activity because the credential UI needs an Activity
     * context.
     */
    private suspend fun signInWithGoogle(view: WebView) {
        try {
            val idToken = requestGoogleIdToken(this@MainActivity)
            // No result callback is needed: the injected script redirects on success or reports
            // failure itself through MUTApp.loginFailed.
            view.evaluateJavascript(googleLoginScript(idToken), null)
        } catch (error: Exception) {
            Log.w("MUTShuttle", "Native Google sign-in failed", error)
            // A cancellation gets a hint about the Android OAuth client and the SHA-1 setup, since
            // the exception alone doesn't separate a user dismissal from that misconfiguration.
            // Other errors suggest retrying or logging in with a password.
            val hint = if (error is GetCredentialCancellationException) {
                "หากคุณไม่ได้กดยกเลิกเอง แสดงว่า Google ยังไม่รู้จักแอปนี้ (ยังไม่ได้เพิ่ม OAuth client แบบ Android หรือ SHA-1 ไม่ตรง)\n\n"
            } else {
                "กรุณาลองใหม่อีกครั้ง หรือเข้าสู่ระบบด้วยชื่อผู้ใช้และรหัสผ่าน\n\n"
            }
            // The exception class name and message are appended, so the dialog carries enough
            // detail to diagnose the failure.
            showLoginError(hint + "รายละเอียด: ${error.javaClass.simpleName}: ${error.message}")
        }
    }

    /**
     * Public so that onLoginFailed can reuse the same dialog. It builds the dialog on this
     * activity, so it needs a live activity and the UI thread.
     */
    fun showLoginError(message: String) {
        AlertDialog.Builder(this)
            .setTitle("เข้าสู่ระบบด้วย Google ไม่สำเร็จ")
            .setMessage(message)
            .setPositiveButton("ตกลง", null)
            .show()
    }
}
