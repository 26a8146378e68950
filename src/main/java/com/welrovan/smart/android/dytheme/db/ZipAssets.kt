/*
 * Pulls one text file out of a zip bundled in the app's assets, reading the archive entry by entry
 * until a name matches.
 */
package com.welrovan.smart.android.dytheme.db

import android.content.Context
import java.util.zip.ZipInputStream

/** Text of the entry [targetJsonFileName] inside the asset zip [zipFileName]; "" when it has none. */
fun readZipJson(context: Context, zipFileName: String, targetJsonFileName: String): String {
    ZipInputStream(context.assets.open(zipFileName)).use { zip ->
        var entry = zip.nextEntry
        while (entry != null) {
            // Only the part after the last slash is compared, so an entry "a/b/data.json" matches
            // "data.json". The first match in archive order wins.
            if (!entry.isDirectory && entry.name.substringAfterLast('/') == targetJsonFileName) {
                // readBytes stops at the end of the current entry, and use closes the stream even
                // on this early return.
                return zip.readBytes().toString(Charsets.UTF_8)
            }
            entry = zip.nextEntry
        }
    }
    return ""
}
