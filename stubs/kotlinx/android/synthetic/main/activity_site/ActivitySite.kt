// Stand-in for the view accessors that the retired Kotlin Android Extensions plugin generated
// from layout/activity_site.xml; no plugin of it runs with Kotlin 2 and Maven. Each looks its view up by id.
package kotlinx.android.synthetic.main.activity_site

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import android.webkit.WebView

import com.app.supersim.multiplik.R

/**
 * Each access calls findViewById again, whereas Kotlin Android Extensions cached the views it
 * found for each activity.
 */
val Activity.wvSite: WebView get() = findViewById(R.id.wvSite)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.reloadButton: Button get() = findViewById(R.id.reloadButton)
