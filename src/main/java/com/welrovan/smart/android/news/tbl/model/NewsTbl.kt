/*
 * Wraps a NewsTblItem with a visibility string and a mutable marked flag, and derives its
 * sponsored status and pixel beacon values per event.
 */
package com.welrovan.smart.android.news.tbl.model

data class NewsTbl(
    val data: NewsTblItem,
    val visible: String,
    var marked: Boolean,
) {

    /**
     * A null isDcOnlyProvider counts as not true, and the origin matches case-insensitively.
     */
    val isSponsored: Boolean
        get() = data.isDcOnlyProvider != true && data.origin.uppercase() == "SPONSORED"

    /**
     * Null beacons give an empty list, and null values are dropped.
     */
    val visibleBeacons: List<String>
        get() = data.beacons?.filter { it.type == "PIXEL" && it.onEvent == "VISIBLE" }
            ?.mapNotNull { it.value } ?: emptyList()

    val clickBeacons: List<String>
        get() = data.beacons?.filter { it.type == "PIXEL" && it.onEvent == "CLICK" }
            ?.mapNotNull { it.value } ?: emptyList()

    val loadBeacons: List<String>
        get() = data.beacons?.filter { it.type == "PIXEL" && it.onEvent == "AVAILABLE" }
            ?.mapNotNull { it.value } ?: emptyList()
}
