/*
 * Fetches the bookmarks for the first slug given to execute off the main thread, then passes the
 * array to the listener on the main thread.
 */
package com.zalvalor.eguide.bookmarks

import android.os.AsyncTask
import com.zalvalor.eguide.db.BookmarkDao
import com.zalvalor.eguide.db.entities.Bookmark

class BookmarkLoader(val dao: BookmarkDao, val listener: (Array<Bookmark>) -> Unit) : AsyncTask<String, Unit, Array<Bookmark>>() {

    override fun doInBackground(vararg params: String): Array<Bookmark> = dao.getBookmarks(params.first())

    override fun onPostExecute(result: Array<Bookmark>) {
        listener.invoke(result)
    }
}
