package com.welrovan.smart.android.news.model

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.welrovan.smart.android.news.tbl.model.NewsTbl

sealed class AdapterItem {
    data object HeaderItem : AdapterItem()
    data class NewsItem(val news: News) : AdapterItem()
    data class TblItem(val data: NewsTbl) : AdapterItem()
    data object EmptyItem : AdapterItem()
    data object LoadingItem : AdapterItem()
    data class AdItem(val ad: NativeAd?) : AdapterItem()

    /**
     * Stable ID for each list item.
     *
     * SPECIAL ITEM IDS:
     * - HeaderItem uses 1L
     * - LoadingItem uses Long.MAX_VALUE
     * - AdItem uses Long.MAX_VALUE - 1
     * - EmptyItem uses Long.MAX_VALUE - 2
     *
     * NewsItem and TblItem IDs are hash codes of a prefixed item id.
     */
    fun getStableId(): Long = when (this) {
        is HeaderItem -> 1L
        is NewsItem -> "news_${news.id}".hashCode().toLong()
        is TblItem -> "tbl_${data.data.id}".hashCode().toLong()
        is EmptyItem -> Long.MAX_VALUE - 2
        is LoadingItem -> Long.MAX_VALUE
        is AdItem -> Long.MAX_VALUE - 1
    }
}
