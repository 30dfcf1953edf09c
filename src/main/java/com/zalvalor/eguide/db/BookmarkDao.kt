/*
 * Room queries for the bookmarks saved per eGuide; BookmarkManager receives this DAO from the
 * database built in MegApplication.
 */
package com.zalvalor.eguide.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalvalor.eguide.db.entities.Bookmark

@Dao
interface BookmarkDao {
    @Query("SELECT * FROM Bookmark WHERE eGuideSlug = :eGuideSlug")
    fun getBookmarks(eGuideSlug: String): Array<Bookmark>

    /**
     * Returns null when that section of that eGuide has no bookmark.
     */
    @Query("SELECT * FROM Bookmark WHERE eGuideSlug = :eGuideSlug AND sectionSlug = :sectionSlug")
    fun getBookmark(eGuideSlug: String, sectionSlug: String): Bookmark?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addBookmark(bookmark: Bookmark)

    @Delete
    fun removeBookmark(bookmark: Bookmark)
}
