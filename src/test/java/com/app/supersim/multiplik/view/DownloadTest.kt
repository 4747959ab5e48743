/*
 * Robolectric tests of the download flow. A WebView download start asks for the write-storage
 * permission through the KotlinPermission fragment; once it is granted, a DownloadManager request
 * is queued and toasts report progress and completion. Each test builds a fresh MainActivity and
 * fires the download through the WebView shadow's listener. It answers the permission dialog by
 * dispatching a fake activity result. The main looper is idled after each step because the
 * permission work is posted there.
 */
package com.app.supersim.multiplik.view

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.webkit.WebView

import com.app.supersim.multiplik.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import permission.PermissionFragment

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    private fun startDownload() {
        val webView = activity.findViewById<WebView>(R.id.wvSite)
        // The content disposition is empty, so the report.pdf title asserted later can only come
        // from the URL.
        shadowOf(webView).downloadListener.onDownloadStart(
            "http://localhost:8080/report.pdf", "", "", "application/pdf", 1
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Answers the open permission request as Android does
    private fun answer(granted: Boolean) {
        // Reads the request code of the last requestPermissions call so that the answer is routed
        // to that request.
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        // The who string is the prefix Android uses for permission results, so the result reaches
        // the fragment's onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns null once the permission fragment has gone from the activity.
     */
    private fun fragment() = activity.supportFragmentManager.findFragmentByTag("KotlinPermission")

    @Test
    fun asksForThePermissionThenDownloadsAndTellsWhenDone() {
        startDownload()
        // Before any answer, the fragment exists, exactly one permission has been requested and
        // nothing is queued.
        assertTrue(fragment() is PermissionFragment)
        assertEquals(permission, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(0, shadowOf(downloadManager).requestCount)

        answer(granted = true)
        assertEquals(1, shadowOf(downloadManager).requestCount)
        val request = shadowOf(shadowOf(downloadManager).getRequest(0))
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/${Environment.DIRECTORY_DOWNLOADS}/report.pdf"))
        assertEquals("Baixando...", ShadowToast.getTextOfLatestToast())

        // The fragment is expected to be gone after a pause and resume cycle.
        controller.pause().resume()
        assertNull(fragment())

        // The completion broadcast goes to the receiver registered for the download; its toast
        // appears only after the looper idles.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Download concluído.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deniedWhileAndroidWouldAskAgainAsksAgain() {
        startDownload()
        val first = shadowOf(activity).lastRequestedPermission
        // With the rationale flag set, a denial counts as retryable rather than permanent, so the
        // request should be sent again.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        answer(granted = false)

        // The repeat request appears only after pause and resume; assertNotSame shows that it is a
        // new request, not the first one.
        controller.pause().resume()
        assertNotSame(first, shadowOf(activity).lastRequestedPermission)
        answer(granted = true)
        assertEquals(1, shadowOf(downloadManager).requestCount)
    }

    @Test
    fun deniedForGoodTellsTheUserAndDownloadsNothing() {
        startDownload()
        // Without a rationale flag the denial is treated as permanent, so the user gets the
        // authorization toast and nothing is queued.
        answer(granted = false)
        assertEquals("É necessário autorizar as permissões do App.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, shadowOf(downloadManager).requestCount)
    }

    @Test
    fun aGrantedPermissionDownloadsAtOnce() {
        // When the permission is granted in advance, no fragment is added and the download is
        // queued at once.
        shadowOf(activity.application).grantPermissions(permission)
        startDownload()
        assertNull(fragment())
        assertEquals(1, shadowOf(downloadManager).requestCount)
    }
}
