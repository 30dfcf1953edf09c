/*
 * Wraps the bookmark DAO so callers never touch the database on the main thread. Writes run on
 * plain threads with no completion signal, while reads use AsyncTask and deliver their result to a
 * listener on the main thread.
 */
package com.zalvalor.eguide.bookmarks

import android.os.AsyncTask
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.db.BookmarkDao
import com.zalvalor.eguide.db.entities.Bookmark

class BookmarkManager(val dao: BookmarkDao) {

    fun addBookmark(eGuide: BaseEGuide, section: Section): Bookmark {
        val bookmark = Bookmark(eGuide, section)

        // The method returns before the insert finishes, so an immediate read may not yet see this
        // bookmark.
        Thread {dao.addBookmark(bookmark) }.start()

        return bookmark
    }

    fun removeBookmark(bookmark: Bookmark) {
        Thread {dao.removeBookmark(bookmark)}.start()
    }

    fun getBookmark(eGuideSlug: String, sectionSlug: String, listener: (Bookmark?) -> Unit) {
        object : AsyncTask<String, Unit, Bookmark?>() {
            override fun doInBackground(vararg params: String): Bookmark? = dao.getBookmark(params[0], params[1])

            override fun onPostExecute(result: Bookmark?) {
                listener.invoke(result)
            }
        }.execute(eGuideSlug, sectionSlug)
    }

    fun getBookmarks(eGuideSlug: String, listener: (Array<Bookmark>) -> Unit): AsyncTask<String, Unit, Array<Bookmark>> = BookmarkLoader(dao, listener).execute(eGuideSlug)
}
