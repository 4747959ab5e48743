/*
 * Attaches the permission fragment at once under the tag KotlinPermission, even after state is
 * saved, then releases the shared request semaphore.
 */
package permission

import androidx.fragment.app.FragmentActivity

class PermissionRequestStarter(
    private val fragment: PermissionFragment,
    private val activity: FragmentActivity
) {
    fun invoke() {
        activity.supportFragmentManager.beginTransaction()
            .add(fragment, "KotlinPermission")
            .commitNowAllowingStateLoss()
        PermissionRequests.semaphore.release()
    }
}
