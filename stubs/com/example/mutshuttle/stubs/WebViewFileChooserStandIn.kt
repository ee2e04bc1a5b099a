// STAND-IN for the part of the WebView provider (Chromium on a phone) that reads a file chooser's
// result: the platform's FileChooserParams.parseResult hands on to that provider, which the
// Robolectric host does not have. The picked files of a RESULT_OK answer, or null for a cancel.
package com.example.mutshuttle.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class WebViewFileChooserStandIn {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
            return uris.toTypedArray().takeIf { it.isNotEmpty() }
        }
    }
}
