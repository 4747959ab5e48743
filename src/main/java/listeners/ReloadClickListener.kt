/*
 * Each click on the bound view reloads the home page through the activity.
 */
package listeners

import android.view.View

import com.app.supersim.multiplik.view.MainActivity

class ReloadClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.loadHomePage()
    }
}
