/*
 * A single-screen web shell that loads a configured site into the WebView and toggles among a
 * progress bar, the page and an offline layout from the WebViewClient callbacks. Links that are
 * not http or https go to other apps, and web links load in place. downloadFile builds a
 * permission helper with three callbacks and then runs the request inline under the shared
 * semaphore. It either queues the request on a PermissionFragment or reports the result at once,
 * and the download is queued with DownloadManager only after the grant. loadHomePage resets the
 * offline layout and reloads siteUrl.
 */
package com.app.supersim.multiplik.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import base.BaseActivity

import com.app.supersim.multiplik.R

import kotlinx.android.synthetic.main.activity_site.*

import listeners.DownloadCompleteReceiver
import listeners.DownloadStartListener
import listeners.ReloadClickListener

import permission.PermissionDeniedCallback
import permission.PermissionFragment
import permission.PermissionGrantedCallback
import permission.PermissionPermanentlyDeniedCallback
import permission.PermissionRequestStarter
import permission.PermissionRequests
import permission.PermissionRetryTask
import permission.UiThreadRunner

class MainActivity : BaseActivity() {

    /**
     * Empty until onCreate reads it from resources, and loadHomePage loads whatever it holds.
     */
    var siteUrl: String = ""
    /**
     * Parsed with toInt in onCreate, so a non-numeric resource throws there, and main-frame errors
     * carrying this code leave the page on screen.
     */
    var errorCode: Int = -1

    companion object {
        const val NO_FLAG = 0
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site)

        siteUrl = getString(R.string.webview_url);
        errorCode = getString(R.string.err_code_url).toInt();
        // Mixed content is never allowed, so an https page cannot pull in http subresources.
        wvSite!!.settings.domStorageEnabled = true;
        wvSite!!.settings.loadsImagesAutomatically = true;
        wvSite!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW;
        wvSite!!.settings.javaScriptEnabled = true;
        wvSite!!.setDownloadListener(DownloadStartListener(this))

        wvSite!!.webViewClient = (object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url
                val urlString = url.toString()
                return if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
                    // Non-web links are handed to other apps
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // With BROWSABLE set and the component and selector cleared, the system picks
                    // the handler from browsable activities instead of any explicit target carried
                    // by the link.
                    intent.component = null
                    intent.selector = null
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No installed app handles this link
                    }
                    true
                } else {
                    view.loadUrl(urlString)
                    true
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

                // && binds before ||, so the test returns for any subframe error or any error
                // whose code matches errorCode, and a null request with another code still shows
                // the offline layout.
                if (request?.isForMainFrame == false || error != null && error.errorCode == errorCode) {
                    // Subresource errors and the error code configured in err_code_url are ignored
                    return
                }

                // onPageFinished checks this layout, so once it is visible the page stays hidden.
                wvSite!!.visibility = View.GONE
                var noInternetLayout = findViewById<View>(R.id.noInternertLayout);
                noInternetLayout.visibility = View.VISIBLE;
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // Each navigation hides the page until onPageFinished decides whether to reveal
                // it.
                progressBar.visibility = View.VISIBLE
                wvSite!!.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                progressBar.visibility = View.GONE
                // An error screen shown during the load keeps the page hidden.
                if (findViewById<View>(R.id.noInternertLayout).visibility != View.VISIBLE) {
                    wvSite!!.visibility = View.VISIBLE
                }
            }
        })

        reloadButton.setOnClickListener(ReloadClickListener(this))

        loadHomePage();
    }

    /**
     * Requests storage permission and, once granted, downloads urlFile into the public Downloads
     * directory.
     */
    fun downloadFile(urlFile: String, contentDisposition: String, mimeType: String) {
        val helper = PermissionRequests.PermissionRequestHelper(this)
        helper.permissions = listOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        helper.acceptedCallback = PermissionGrantedCallback { granted ->
            if (!isFinishing && granted.isNotEmpty()) {
                val request = DownloadManager.Request(Uri.parse(urlFile))
                request.setTitle(
                    URLUtil.guessFileName(
                        urlFile,
                        contentDisposition,
                        mimeType
                    )
                ) //Nome do arquivo que será exibido no título da notificação
                request.setDescription("Baixando...") //Descrição da notificação
                // The notification shows while the download runs and stays after it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(
                        urlFile,
                        contentDisposition,
                        mimeType
                    )
                ) //Diretório de destino e o nome do arquivo

                Toast.makeText(this@MainActivity, "Baixando...", Toast.LENGTH_SHORT).show()
                // A new receiver is registered on every granted download.
                var receiver = DownloadCompleteReceiver(this)
                registerReceiver(
                    receiver,
                    IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                ) //Broadcast Receiver que notificará quando o Download for concluído
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request) //enfilerando
            }
        }
        // A retryable denial calls downloadFile again, which builds a new helper and asks again.
        // The user is prompted until they grant or deny permanently.
        helper.deniedCallback = PermissionDeniedCallback { denied ->
            if (!isFinishing && denied.isNotEmpty()) {
                downloadFile(urlFile, contentDisposition, mimeType)
            }
        }
        // A permanent denial only shows a toast, and nothing is downloaded.
        helper.permanentlyDeniedCallback = PermissionPermanentlyDeniedCallback { permanentlyDenied ->
            if (!isFinishing && permanentlyDenied.isNotEmpty()) {
                Toast.makeText(this,"É necessário autorizar as permissões do App.",Toast.LENGTH_LONG).show()
            }
        }

        // Only one permission request runs at a time
        val semaphore = PermissionRequests.semaphore
        semaphore.acquire()
        // Returns early when the helper's activity reference yields null.
        val activity = helper.activityReference.get() ?: return
        if (!activity.isFinishing) {
            // Any result other than PERMISSION_DENIED counts as held, checked against this
            // process's pid and uid.
            val allGranted = helper.permissions.all {
                activity.checkPermission(it, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_DENIED
            }
            if (!allGranted) {
                // Requests share a single fragment tagged "KotlinPermission", so a new fragment is
                // created only when none is attached.
                val fragment = activity.supportFragmentManager.findFragmentByTag("KotlinPermission") as PermissionFragment?
                if (fragment == null) {
                    val newFragment = PermissionFragment()
                    newFragment.add(helper.listener, helper.permissions)
                    val starter = PermissionRequestStarter(newFragment, activity)
                    try {
                        // If starting the fragment throws, the failure is logged and the start is
                        // retried on a new thread, and either way the method returns here.
                        starter.invoke()
                    } catch (e: Exception) {
                        Log.d(UiThreadRunner.TAG, "Attempt in UI thread fail!")
                        Thread(PermissionRetryTask(starter)).start()
                    }
                    return
                }
                // The existing fragment runs this entry from its queue on its next onResume.
                fragment.add(helper.listener, helper.permissions)
            } else {
                // Every permission is already held, so the helper gets the full list at once and
                // no dialog is shown.
                helper.onPermissionResult(helper.permissions, null, null)
            }
        }
        semaphore.release()
    }

    override fun onBackPressed() {
        // Back first walks the WebView history and leaves the activity only when there is none.
        if (wvSite.canGoBack()) wvSite.goBack() else super.onBackPressed()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun loadHomePage() {
        val noInternetLayout = findViewById<View>(R.id.noInternertLayout);
        // Clearing the offline layout first lets onPageFinished reveal the page again.
        noInternetLayout.visibility = View.GONE;

        wvSite.let { view ->
            view.visibility = View.GONE
            view.loadUrl(siteUrl)
            view.settings.javaScriptEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Safe Browsing is switched off on API 26 and above, where the setting exists.
                view.settings.safeBrowsingEnabled = false
            }
        }

    }


}
