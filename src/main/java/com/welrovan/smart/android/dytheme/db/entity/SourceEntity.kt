/*
 * Room row for one catalogue source, which fromJson builds from a JSON object. The default id of 0
 * lets Room assign the key on insert.
 */
package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

/** A catalogue source listed by the master JSON (`sources[]`). */
@Entity(tableName = "sources")
data class SourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val url: String,
    val lastUpdateTime: Long,
    var deleted: Boolean = false,
    var count: Int = 0,
    val dev: String? = null
) {
    /**
     * Only url is required: getString throws JSONException when it is absent. A missing
     * lastUpdateTime, deleted or count becomes 0, false or 0.
     */
    companion object {
        /**
         * optString yields an empty string for an absent dev, and takeIf then turns it into null.
         */
        @JvmStatic
        fun fromJson(json: JSONObject) = SourceEntity(
            url = json.getString("url"),
            lastUpdateTime = json.optLong("lastUpdateTime"),
            deleted = json.optBoolean("deleted"),
            count = json.optInt("count"),
            dev = json.optString("dev").takeIf { it.isNotEmpty() }
        )
    }
}
