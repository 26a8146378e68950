/*
 * Defines the Room row for one wallpaper in the dy_wallpapers table, holding server metadata,
 * counters, local timestamps and per-user flags. The secondary constructor turns nullable id lists
 * into empty lists before delegating to the primary constructor. Body properties fall into two
 * groups: three flags that Room still stores as columns, and four runtime fields it skips.
 */
package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * id defaults to 0 so Room assigns the key on insert. serverId is a separate column, and uuid gets
 * an index for lookups.
 */
@Entity(tableName = "dy_wallpapers")
data class DyWallpaperEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "server_id") val serverId: Int,
    @ColumnInfo(name = "uuid", index = true) val uuid: String,
    @ColumnInfo(name = "version") val version: Int = 1,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "creator") val creator: String,
    @ColumnInfo(name = "thumb") val thumb: String,
    @ColumnInfo(name = "downloads") var downloads: Int = 0,
    @ColumnInfo(name = "views") var views: Int = 0,
    @ColumnInfo(name = "likes") var likes: Int = 0,
    @ColumnInfo(name = "status") val status: Int = 1,
    @ColumnInfo(name = "tags") val tags: List<Int> = emptyList(),
    @ColumnInfo(name = "categories") val categories: List<Int> = emptyList(),
    @ColumnInfo(name = "colors") val colors: List<Int> = emptyList(),
    @ColumnInfo(name = "locality") val locality: List<String> = emptyList(),
    @ColumnInfo(name = "is_pro") val isPro: Int = 0,
    @ColumnInfo(name = "file_path") val filePath: String,
    @ColumnInfo(name = "updated_at") var updatedAt: Long,
    @ColumnInfo(name = "created_at") var createdAt: Long,
    @ColumnInfo(name = "is_top") var isTop: Int = 0,
    @ColumnInfo(name = "synced") var synced: Int,
    @ColumnInfo(name = "local_created_at") var localCreatedAt: Long = 0,
    @ColumnInfo(name = "local_updated_at") var localUpdatedAt: Long = 0
) {
    /** The form the JSON mapper (utils/Extensions.kt) calls: published = createdAt, updated = updatedAt. */
    @Ignore
    constructor(
        id: Int, serverId: Int, uuid: String, version: Int, name: String, creator: String, thumb: String,
        downloads: Int, views: Int, likes: Int, status: Int, tagsIds: List<Int>?, categoriesIds: List<Int>?,
        colorsIds: List<Int>?, locality: List<String>?, isPro: Int, filePath: String, updated: Long, published: Long,
        isTopItem: Int = 0, synced: Int
    ) : this(
        id, serverId, uuid, version, name, creator, thumb, downloads, views, likes, status, tagsIds.orEmpty(),
        categoriesIds.orEmpty(), colorsIds.orEmpty(), locality.orEmpty(), isPro, filePath, updated, published,
        isTopItem, synced
    )

    /**
     * Because this is declared in the body rather than the primary constructor, it is left out of
     * equals, hashCode and toString. A copy() also resets it to false, even though Room persists
     * it.
     */
    @ColumnInfo(name = "isDownloaded")
    var isDownloaded = false

    /**
     * Persisted like isDownloaded, and also dropped by copy().
     */
    @ColumnInfo(name = "isLiked")
    var isLiked = false

    @ColumnInfo(name = "isViwed")
    var isViwed = false

    // 运行时属性（不持久化到数据库）
    @Ignore
    var categoriesList: List<DyCategoryEntity> = emptyList()

    /**
     * Left empty whenever a row is loaded by Room, and excluded from equality and copy().
     */
    @Ignore
    var colorsList: List<DyColorsEntity> = emptyList()

    @Ignore
    var tagsList: List<DyTagsEntity> = emptyList()

    /**
     * Starts as an empty string and is never stored.
     */
    @Ignore
    var fileSizeFormatted = ""
}
