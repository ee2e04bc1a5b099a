/*
 * Obtains a Google ID token natively through Credential Manager and builds a JavaScript snippet
 * that passes that token to the page's /login/google endpoint. requestGoogleIdToken must run in a
 * coroutine with an Activity context. The token it returns goes to googleLoginScript, which
 * escapes it with JSONObject.quote so that it is embedded as a valid JavaScript string literal.
 */
package com.example.mutshuttle

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject

/**
 * Passed as the server client ID to the Sign in with Google option builder, so it sets the client
 * the ID token is issued for.
 */
private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

/**
 * ขอ ID token จาก Android Credential Manager + Google Sign-In (ทำนอก WebView)
 */
suspend fun requestGoogleIdToken(activityContext: Context): String {
    val option = GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID)
        .build()
    val request = GetCredentialRequest.Builder()
        .addCredentialOption(option)
        .build()

    // Suspends while the system sign-in UI is shown; a dismissal or a missing account is thrown as
    // an exception, which signInWithGoogle in MainActivity catches.
    val result = CredentialManager.create(activityContext).getCredential(activityContext, request)
    val credential = result.credential
    // Rejects every credential that is not a Google ID token custom credential, so callers get
    // either a token string or an exception.
    if (credential !is CustomCredential ||
        credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
    ) {
        error("Unexpected credential type")
    }
    // createFrom parses the credential's data bundle; idToken is the raw token string that the
    // script later posts to the server.
    return GoogleIdTokenCredential.createFrom(credential.data).idToken
}

/**
 * สคริปต์ส่ง ID token ไปที่ fetch('/login/google') จาก origin ของหน้าปัจจุบัน
 * แล้ว redirect เมื่อสำเร็จ หรือแจ้ง MUTApp.loginFailed เมื่อไม่สำเร็จ
 */
fun googleLoginScript(idToken: String): String = """
    (function () {
      var csrf = (document.querySelector('meta[name="csrf-token"]') || {}).content || '';
      var redirect = new URLSearchParams(window.location.search).get('redirect') || '';
      fetch('/login/google', {
        method: 'POST',
        credentials: 'same-origin',
        headers: { 'Content-Type': 'application/json', 'X-CSRF-Token': csrf,
                   'X-Requested-With': 'XMLHttpRequest', 'Accept': 'application/json' },
        body: JSON.stringify({ credential: ${JSONObject.quote(idToken)}, redirect: redirect, csrf_token: csrf })
      }).then(function (r) { return r.json(); }).then(function (res) {
        if (res.success) { window.location.href = (res.data && res.data.redirect) || '/home'; }
        else { MUTApp.loginFailed(res.message || 'ไม่ทราบสาเหตุ'); }
      }).catch(function (err) { MUTApp.loginFailed(String(err)); });
    })();
""".trimIndent()
