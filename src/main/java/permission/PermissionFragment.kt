/*
 * A headless fragment that runs runtime permission requests one at a time. Callers add listener
 * and permission pairs to a queue, and on each onResume with nothing pending the fragment polls
 * one and calls requestPermissions. The results are sorted into granted, retryable and permanently
 * denied lists and passed to that entry's listener. The next entry starts on the following resume,
 * which happens when the system dialog closes. When the queue is empty the fragment removes
 * itself.
 */
package permission

import android.content.pm.PackageManager
import android.util.Log

import androidx.fragment.app.Fragment

import java.util.concurrent.ConcurrentLinkedQueue

class PermissionFragment : Fragment() {
    /**
     * A concurrent queue, so add and poll need no extra locking.
     */
    val requestQueue: ConcurrentLinkedQueue<PermissionHolder> = ConcurrentLinkedQueue()
    /**
     * The listener of the request currently in flight.
     */
    var listener: PermissionListener? = null
    /**
     * True from requestPermissions until its result arrives, and it blocks a second dialog.
     */
    var pending = false

    init {
        // Retained across configuration changes, so the queue and pending state survive rotation.
        retainInstance = true
    }

    override fun onResume() {
        super.onResume()
        processNextRequest()
    }

    private fun processNextRequest() {
        if (!pending) {
            val holder = requestQueue.poll()
            if (holder == null) {
                if (!pending) {
                    try {
                        // commitAllowingStateLoss lets removal run after state is saved, and
                        // failures are only logged.
                        fragmentManager?.beginTransaction()
                            ?.remove(this)
                            ?.commitAllowingStateLoss()

                    } catch (e: Exception) {
                        Log.w(
                            PermissionFragment::class.java.simpleName,
                            "Error while removing fragment"
                        )
                    }
                }
                return
            }

            pending = true
            listener = holder.listener
            requestPermissions(
                holder.permissions.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    fun add(listener: PermissionListener, permissions: List<String>) {
        requestQueue.add(PermissionHolder(listener, permissions))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Empty arrays mean the request was interrupted, so the listener is skipped but
            // pending is still cleared.
            if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
                val onGranted = ArrayList<String>()
                val onRetry = ArrayList<String>()
                val onPermanentlyDenied = ArrayList<String>()
                for (i in permissions.indices) {
                    val permission = permissions[i]

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        onGranted.add(permission)
                    } else {
                        // A denial with a rationale goes to retry. A denial without one, as after
                        // "don't ask again", is treated as permanent.
                        if (shouldShowRequestPermissionRationale(permission)) {
                            onRetry.add(permission)
                        } else {
                            onPermanentlyDenied.add(permission)
                        }
                    }
                }
                // The listener gets the lists in the order granted, permanently denied, retry.
                listener?.onResult(onGranted, onPermanentlyDenied, onRetry)
            }
        }
        // Cleared for any request code, so the next onResume can start the queued request.
        pending = false
    }

    interface PermissionListener {
        fun onResult(
            onGranted: ArrayList<String>,
            onPermanentlyDenied: ArrayList<String>,
            onRetry: ArrayList<String>
        )
    }

    /**
     * Two holders are equal when both the permission list and the listener are equal.
     */
    class PermissionHolder(val listener: PermissionListener, val permissions: List<String>) {
        override fun toString(): String =
            "PermissionHolder(permissions=$permissions, listener=$listener)"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return other is PermissionHolder &&
                    permissions == other.permissions &&
                    listener == other.listener
        }

        /**
         * Combines the two hashes as permissions times 31 plus listener, wrapping on Int overflow.
         */
        override fun hashCode(): Int = permissions.hashCode() * 31 + listener.hashCode()
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 23000
    }
}
