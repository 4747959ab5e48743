/*
 * Passes WebView download starts to the activity's downloadFile with URL, content disposition and
 * MIME type; user agent and length are dropped.
 */
package listeners

import android.webkit.DownloadListener

import com.app.supersim.multiplik.view.MainActivity

class DownloadStartListener(private val activity: MainActivity) : DownloadListener {

    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        activity.downloadFile(url, contentDisposition, mimetype)
    }
}
