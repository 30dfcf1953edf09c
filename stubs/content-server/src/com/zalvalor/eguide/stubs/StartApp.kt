// The start command (see stubs/content-server/README.md): runs the app as its host here does, under
// Robolectric against the content-server stand-in, and prints what the home screen shows.
package com.zalvalor.eguide.stubs

import android.content.Intent
import android.os.Looper
import android.widget.GridView
import java.time.Duration
import com.zalvalor.eguide.home.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, where Volley and AsyncTask deliver, until [condition] holds; its clock moves
 * on 10 ms a turn, so delayed deliveries (the image loader's batches) come too.
 */
fun waitFor(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** The manifest's MAIN/LAUNCHER intent, resolved to its activity. */
fun launcherIntent(): Intent {
    val app = RuntimeEnvironment.getApplication()
    val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val activity = app.packageManager.queryIntentActivities(query, 0).single().activityInfo
    return query.setClassName(activity.packageName, activity.name)
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = ContentServer().start()
        System.setProperty("eguide.base_url", server.baseUrl)
        try {
            val home = Robolectric.buildActivity(HomeActivity::class.java, launcherIntent()).setup().get()
            val grid = home.findViewById<GridView>(com.zalvalor.eguide.R.id.grid)
            waitFor { grid.adapter != null }
            println("Home screen: ${home.supportActionBar?.title}")
            for (i in 0 until grid.adapter.count) println("  section: ${grid.adapter.getItem(i)}")
            shadowOf(home).nextStartedActivity?.let { println("then opens: ${it.component?.shortClassName}") }
        } finally {
            server.stop()
        }
    }
}
