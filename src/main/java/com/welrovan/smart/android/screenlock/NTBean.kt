/*
 * Carries the fields taken from one posted notification. Identity rests only on mId, mKey and
 * packageName, so two beans whose title, content, icons or intent differ still compare equal and
 * share a hash.
 */
package com.welrovan.smart.android.screenlock

import android.app.PendingIntent
import android.graphics.drawable.Drawable
import android.widget.RemoteViews

data class NTBean(
    val mId: Int = 0,
    val packageName: String,
    val appName: String,
    val isSensitive: Boolean,
    var title: String = "",
    var content: String = "",
    val time: Long = 0,
    val pIntent: PendingIntent? = null,
    val mKey: String,
    val isCustom: Boolean = false,
    val cancelable: Boolean = false,
    val viewSmall: RemoteViews? = null,
    val largeIcon: Drawable? = null,
    val appIcon: Drawable? = null,
    val postTime: Long = 0
) {
    /**
     * Prints only the identity fields plus cancelable. Text, icons and intents are left out of log
     * output.
     */
    override fun toString(): String {
        return "{mId=${mId},packageName=${packageName},mKey=${mKey},cancelable=${cancelable}}"
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        return try {
            if (other is NTBean) {
                // Matches the fields hashed below, so beans stay consistent as keys in hash-based
                // sets and maps.
                other.mId == mId && other.mKey == mKey && other.packageName == packageName
            } else super.equals(other)
        } catch (e: Exception) {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier fold. For example, mId 5 starts at 5, then becomes 155 plus
        // packageName's hash before mKey is mixed in.
        var result = mId
        result = 31 * result + packageName.hashCode()
        result = 31 * result + mKey.hashCode()
        return result
    }
}
