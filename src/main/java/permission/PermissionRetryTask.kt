/*
 * A Runnable that reruns a permission request starter on the main thread.
 */
package permission

class PermissionRetryTask(private val starter: PermissionRequestStarter) : Runnable {

    override fun run() {
        UiThreadRunner.run { starter.invoke() }
    }
}
