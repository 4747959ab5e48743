/*
 * Robolectric tests of MainActivity's WebView. They cover its start URL and settings, the swap
 * with the progress bar while a page loads, which links stay inside and which go to other apps,
 * the reload screen on load errors, and back navigation. The tests drive the activity's
 * WebViewClient directly through its shadow, with hand-built requests and errors instead of real
 * page loads.
 */
package com.app.supersim.multiplik.view

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.app.supersim.multiplik.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.wvSite)
    private val client = shadowOf(webView).webViewClient
    private val noInternetLayout = activity.findViewById<View>(R.id.noInternertLayout)

    /**
     * A minimal WebResourceRequest; passing mainFrame as false models a subresource such as an
     * image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * An anonymous subclass that reports only the given error code and a fixed description.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error"
    }

    @Test
    fun opensTheSiteWithItsSettings() {
        assertEquals("http://localhost:8080/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.safeBrowsingEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        // While a page loads, the progress bar replaces the WebView; when it finishes, they swap
        // back.
        client.onPageStarted(webView, "http://localhost:8080/", null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.GONE, webView.visibility)
        client.onPageFinished(webView, "http://localhost:8080/")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun webLinksStayInTheWebViewOthersGoToOtherApps() {
        // Returning true means the client handled the URL itself: an https link loads in the same
        // WebView and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://localhost:8080/page")))
        assertEquals("https://localhost:8080/page", shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)

        // Other schemes leave the app as a browsable ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@localhost")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))

        // With checkActivities on, no app resolves tel:, yet the client still returns true, so a
        // missing handler must not crash it.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:0")))
    }

    @Test
    fun aLoadErrorShowsTheReloadScreenButTheIgnoredCodeDoesNot() {
        // An error for an unsupported scheme and one for a non-main-frame request must both leave
        // the page shown.
        client.onPageFinished(webView, "http://localhost:8080/")
        client.onReceivedError(webView, request("intent://app"), error(WebViewClient.ERROR_UNSUPPORTED_SCHEME))
        client.onReceivedError(webView, request("http://localhost:8080/a.png", false), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, noInternetLayout.visibility)

        // A main-frame host lookup error brings up the reload screen, which stays even after
        // onPageFinished, the call that otherwise shows the WebView.
        client.onReceivedError(webView, request("http://localhost:8080/"), error(WebViewClient.ERROR_HOST_LOOKUP))
        client.onPageFinished(webView, "http://localhost:8080/")
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, noInternetLayout.visibility)
    }

    @Test
    fun reloadHidesTheReloadScreenAndLoadsTheSiteAgain() {
        client.onReceivedError(webView, request("http://localhost:8080/"), error(WebViewClient.ERROR_HOST_LOOKUP))
        // Another URL is loaded first, so the assertion proves that reload goes to the home URL,
        // not to the last page.
        webView.loadUrl("http://localhost:8080/other")

        activity.findViewById<View>(R.id.reloadButton).performClick()
        assertEquals(View.GONE, noInternetLayout.visibility)
        assertEquals("http://localhost:8080/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInTheHistoryElseLeaves() {
        // Back calls goBack once while history exists and keeps the activity open; without history
        // it finishes the activity.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
