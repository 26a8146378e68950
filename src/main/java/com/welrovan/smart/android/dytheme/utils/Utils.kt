/*
 * Reads an installed theme package's config from that package's resources and leaves closing to
 * the gallery helper. parseAppConfig tries the compiled xml resource first and the raw asset
 * second. It streams the start tags and sorts them into colour and flag maps. Any failure returns
 * whatever was read up to that point.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import android.graphics.Color
import android.util.Xml
import java.io.Closeable
import org.xmlpull.v1.XmlPullParser

/** Helpers of UIHelper: an installed theme's config, quiet closing. */
object Utils {
    /**
     * The colours (ints) and flags of an installed theme package's config: its xml/config resource,
     * else its assets/config.xml, with `<color name=".." value="#AARRGGBB"/>` and
     * `<bool name=".." value="true|false"/>` entries (the form of a downloaded theme's config.xml).
     * Empty maps when the package or its config is missing.
     */
    fun parseAppConfig(context: Context, pack: String): Pair<Map<String, Any?>, Map<String, Any?>> {
        val colors = HashMap<String, Any?>()
        val bools = HashMap<String, Any?>()
        var closeable: Closeable? = null
        try {
            val pm = context.packageManager
            val res = pm.getResourcesForApplication(pack)
            // getIdentifier returns 0 when the package has no such resource, and that sends the
            // read to the assets.
            val id = res.getIdentifier("config", "xml", pack)
            val parser: XmlPullParser = if (id != 0) {
                // The resource parser is wrapped so the finally block can close either source the
                // same way.
                res.getXml(id).also { closeable = Closeable { it.close() } }
            } else {
                val input = res.assets.open("config.xml").also { closeable = it }
                Xml.newPullParser().apply { setInput(input, Xml.Encoding.UTF_8.toString()) }
            }
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                val value = parser.getAttributeValue(null, "value")?.trim() ?: continue
                try {
                    // Other tag names are ignored. A bool is true only for "true" in any letter
                    // case, and any other text gives false. A colour such as #FF0000FF becomes its
                    // colour int.
                    when (parser.name) {
                        "color" -> colors[name] = Color.parseColor(value)
                        "bool" -> bools[name] = value.toBoolean()
                    }
                } catch (e: IllegalArgumentException) {
                    // a malformed colour is skipped
                }
            }
        } catch (e: Exception) {
            // no such package or no config: nothing to read
        } finally {
            closeSilently(closeable)
        }
        return Pair(colors, bools)
    }

    fun closeSilently(c: Closeable?) = com.android.gallery3d.common.Utils.closeSilently(c)
}
