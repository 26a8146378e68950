/*
 * Room row for one category. The key is the (id, tagType) pair, so the same server id can appear
 * twice, once per TagType.
 */
package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.Entity
import com.welrovan.smart.android.dytheme.db.TagType

/** [id] is the server's id (remoteId); theme and wallpaper ids are kept apart by [tagType]. */
@Entity(tableName = "dy_categories", primaryKeys = ["id", "tagType"])
data class DyCategoryEntity(
    val id: Int,
    val name: String,
    val imagePath: String,
    val modifyTime: Long,
    val createTime: Long,
    val tagType: TagType,
    val count: Int
) {
    val remoteId: Int get() = id
}
