// STAND-IN for Google's sign-in service, which answers Credential Manager on a phone and cannot be
// had here. A plain androidx.credentials provider: it answers a GetSignInWithGoogleOption with a
// Google ID token credential made from that request (an unsigned token whose audience is the
// request's server client ID), or as a closed account picker when a test's own call asks it to.
// Tests and the README's start register it in the Robolectric host; the app's code never names it.
package com.example.mutshuttle.stubs

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.util.concurrent.Executor

/**
 * Unlike Google's service, every request gets the one fixed ACCOUNT, and no account picker is ever
 * shown.
 */
class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    /**
     * Always reports itself available, whereas Google's provider depends on Google Play services
     * on the device.
     */
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        executor.execute {
            when {
                cancelPicker -> callback.onError(GetCredentialCancellationException("The account picker was closed"))
                option == null -> callback.onError(NoCredentialException("No Google sign-in option in the request"))
                else -> callback.onResult(GetCredentialResponse(
                    GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(idToken(option)).build()
                ))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Sign-in only")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    private fun idToken(option: GetSignInWithGoogleOption): String {
        fun part(json: JSONObject) =
            Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Unlike a token from Google, this one has no exp or iat claims, and sub is a hash of the
        // address rather than Google's account ID.
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", option.serverClientId)
            .put("sub", ACCOUNT.hashCode().toString()).put("email", ACCOUNT).put("nonce", option.nonce ?: JSONObject.NULL)
        return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(claims) + "."
    }

    companion object {
        const val ACCOUNT = "student@example.com"

        /** Set by a test's own call: requests are then answered as a closed account picker. */
        @Volatile var cancelPicker = false

        /**
         * Turns off Robolectric's credential service, which never answers, so androidx.credentials
         * looks in the app's services for a provider; with [withProvider] this stand-in is that
         * provider. Call it before the activity is built.
         */
        fun register(app: Application, withProvider: Boolean = true) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            if (!withProvider) return
            shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = app.packageName
                name = GoogleSignInStandIn::class.java.name
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name)
                }
            })
        }
    }
}
