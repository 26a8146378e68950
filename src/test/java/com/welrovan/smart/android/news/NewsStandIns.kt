/*
 * Lazily starts one NewsServer and one TblServer per JVM and publishes each start() result as the
 * news.api or tbl.api system property. @Synchronized stops two callers from starting a second
 * server.
 */
package com.welrovan.smart.android.news

import com.welrovan.smart.android.stubserver.news.NewsServer
import com.welrovan.smart.android.stubserver.news.TblServer

/** Starts the news and recommendation stand-ins once per JVM and points `news.api` / `tbl.api` at them. */
object NewsStandIns {
    private var newsServer: NewsServer? = null
    private var tblServer: TblServer? = null

    @Synchronized
    fun news(): NewsServer = newsServer ?: NewsServer().also {
        // Later calls return the cached server and leave the property as set here.
        System.setProperty("news.api", it.start())
        newsServer = it
    }

    @Synchronized
    fun tbl(): TblServer = tblServer ?: TblServer().also {
        System.setProperty("tbl.api", it.start())
        tblServer = it
    }
}
