/*
 * Posts tasks to the main looper, so they run later on the UI thread.
 */
package permission

import android.os.Handler
import android.os.Looper

object UiThreadRunner {
    const val TAG = "KotlinPermission"

    fun run(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }
}
