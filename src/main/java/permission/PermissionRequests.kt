/*
 * Holds the process-wide semaphore that allows one permission request at a time, and a helper that
 * gathers a request's permissions and callbacks. The helper's listener takes the fragment's three
 * result lists and passes them to the callbacks that are set: granted first, then permanently
 * denied, then denied. The activity is held through a weak reference, so a pending request does
 * not keep it alive.
 */
package permission

import androidx.fragment.app.FragmentActivity

import java.lang.ref.WeakReference
import java.util.concurrent.Semaphore

object PermissionRequests {
    // One permission request under way at a time
    val semaphore = Semaphore(1)

    class PermissionRequestHelper(activity: FragmentActivity) {
        var permissions: List<String> = emptyList()
        var acceptedCallback: PermissionGrantedCallback? = null
        var deniedCallback: PermissionDeniedCallback? = null
        var permanentlyDeniedCallback: PermissionPermanentlyDeniedCallback? = null
        val activityReference = WeakReference(activity)

        val listener = object : PermissionFragment.PermissionListener {
            override fun onResult(
                onGranted: ArrayList<String>,
                onPermanentlyDenied: ArrayList<String>,
                onRetry: ArrayList<String>
            ) {
                // The fragment's onRetry list is what reaches deniedCallback.
                onPermissionResult(onGranted, onPermanentlyDenied, onRetry)
            }
        }

        fun onPermissionResult(
            granted: List<String>,
            permanentlyDenied: List<String>?,
            denied: List<String>?
        ) {
            // The granted callback runs even with an empty list; the other two are skipped only
            // when their list is null.
            acceptedCallback?.onGranted(granted)
            permanentlyDenied?.let { permanentlyDeniedCallback?.onPermanentlyDenied(it) }
            denied?.let { deniedCallback?.onDenied(it) }
        }
    }
}
