package com.zalvalor.eguide

import android.app.Activity
import android.content.Intent
import android.widget.AdapterView
import android.widget.ListView
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.concurrent.Executors
import com.zalvalor.eguide.stubs.waitFor
import com.zalvalor.eguide.stubs.ContentServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs each test against a fresh content-server stand-in that the app's base URL points at. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    lateinit var server: ContentServer
    val app get() = RuntimeEnvironment.getApplication() as MegApplication

    /**
     * Each test's own serial AsyncTask executor: work that outlives a test (a shortcut icon waiting
     * for a Volley answer that test's looper will no longer deliver) cannot hold up the next one.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @Before
    fun startServer() {
        ShadowPausedAsyncTask.overrideExecutor(executor)
        server = ContentServer().start()
        System.setProperty("eguide.base_url", server.baseUrl)
    }

    @After
    fun stopServer() {
        // let the background work the test started finish while this test's looper runs
        var drained = false
        executor.execute { drained = true }
        waitFor(30_000) { drained }
        server.stop()
        System.clearProperty("eguide.base_url")
    }

    /** Serves a copy of the stand-in's data files, changed by [change], in place of the original. */
    fun serveChangedData(change: (java.io.File) -> Unit) {
        server.stop()
        val data = java.nio.file.Files.createTempDirectory("content").toFile()
        java.io.File("stubs/content-server/data").copyRecursively(data)
        change(data)
        server = ContentServer(data).start()
        System.setProperty("eguide.base_url", server.baseUrl)
    }

    inline fun <reified A : Activity> launch(intent: Intent = Intent(app, A::class.java)): A =
        Robolectric.buildActivity(A::class.java, intent).setup().get()

    /** [activity]'s list, once its adapter is set. */
    fun loadedList(activity: Activity): ListView =
        activity.findViewById<ListView>(R.id.list).also { list -> waitFor { list.adapter != null } }

    /** [view]'s rows as their text. */
    fun rows(view: AdapterView<*>) = (0 until view.adapter.count).map { view.adapter.getItem(it).toString() }

    /** The next activity [activity] started, or null. */
    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Marks the default eGuide's terms agreed and its intro shown, as a returning user has them. */
    fun returningUser(slug: String = "national-dairy-council", configured: Boolean = true) {
        if (configured) app.eGuideManager.setEGuideConfigured(slug)
        app.getSharedPreferences("eGuides", 0).edit().putInt("disclaimer:1", "<p>Advice only; ask your doctor.</p>".hashCode()).commit()
    }
}
