/*
 * Shows a toast when a download-complete broadcast arrives, then unregisters itself, so it reacts
 * only to the first such broadcast after registration.
 */
package listeners

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.app.supersim.multiplik.view.MainActivity

class DownloadCompleteReceiver(private val activity: MainActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Toast.makeText(activity, "Download concluído.", Toast.LENGTH_LONG).show()
        activity.unregisterReceiver(this)
    }
}
