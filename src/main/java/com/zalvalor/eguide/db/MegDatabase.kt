/*
 * Declares the Room database that holds bookmarks and downloaded-content records, at schema
 * version 2.
 */
package com.zalvalor.eguide.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zalvalor.eguide.db.entities.Bookmark
import com.zalvalor.eguide.db.entities.DownloadedContent

/**
 * Upgrades version 1 databases by adding the DownloadedContent table. The SQL must match the
 * entity exactly, including its composite key and slug index, or Room's schema check fails on
 * open.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `DownloadedContent` (`eGuideSlug` TEXT NOT NULL, `path` TEXT NOT NULL, `url` TEXT NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`eGuideSlug`, `path`))")
        database.execSQL("CREATE  INDEX `index_DownloadedContent_eGuideSlug` ON `DownloadedContent` (`eGuideSlug`)")
    }
}

@Database(entities = [Bookmark::class, DownloadedContent::class], version = 2, exportSchema = false)
abstract class MegDatabase : RoomDatabase() {
    abstract val bookmarkDao: BookmarkDao
    abstract val downloadedContentDao: DownloadedContentDao
}
