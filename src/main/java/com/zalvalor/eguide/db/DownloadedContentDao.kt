/*
 * Room records of the files saved for offline eGuides; deletion works from the unique-content
 * query so that a file another eGuide also recorded stays on disk.
 */
package com.zalvalor.eguide.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalvalor.eguide.db.entities.DownloadedContent

@Dao
interface DownloadedContentDao {
    /**
     * REPLACE: recording a row whose key already exists overwrites it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addContent(content: DownloadedContent)

    @Delete
    fun removeContent(content: DownloadedContent)

    /** This eGuide's files that no other eGuide recorded too (images are shared between eGuides). */
    @Query("SELECT * FROM DownloadedContent WHERE eGuideSlug = :eGuideSlug AND path NOT IN (SELECT path FROM DownloadedContent WHERE eGuideSlug != :eGuideSlug)")
    fun getEGuideUniqueContent(eGuideSlug: String): List<DownloadedContent>

    @Query("SELECT DISTINCT eGuideSlug FROM DownloadedContent")
    fun getDownloadedEGuideSlugs(): List<String>
}
