/*
 * Records one downloaded file per guide slug and path, with its source URL and size. The slug
 * index supports per-guide queries, and the File constructor stores the path string.
 */
package com.zalvalor.eguide.db.entities

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import java.io.File

@Entity(tableName = "DownloadedContent", indices = [Index("eGuideSlug")], primaryKeys = ["eGuideSlug", "path"])
data class DownloadedContent(var eGuideSlug: String, var path: String, var url: String, var size: Int) {
    @Ignore
    constructor(eGuideSlug: String, path: File, url: String, size: Int) : this(eGuideSlug, path.path, url, size)

    constructor() : this("", "" , "", 0)

    override fun toString(): String = "$path ($eGuideSlug)"
}
