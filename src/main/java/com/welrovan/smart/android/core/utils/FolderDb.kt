/*
 * Reads a JSON object of named string lists from the first entry of a zipped asset and returns it
 * as a map; two further helpers decrypt a given string with a key from LanguageSetting. getAllApps
 * drives the chain: getJSON opens the asset, getFileFromZip positions a ZipInputStream on its
 * first entry, readFromFile reads that entry line by line, and the text is parsed key by key. Each
 * stage catches its own exceptions, so callers get an empty or partial map rather than an error.
 */
package com.welrovan.smart.android.core.utils

import android.content.Context
import android.os.Build
import com.akexorcist.localizationactivity.core.LanguageSetting
import com.akexorcist.localizationactivity.core.LocalizationUtility
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject

object FolderDb {

    private fun getJSON(context: Context): String {
        // Returned only if opening the asset throws an IOException.
        var json = "{}"
        try {
            val input = context.assets.open("new_apps.zip")
            val file = getFileFromZip(input)
            val inputString = readFromFile(file)
            json = inputString.toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return json
    }

    private fun getFileFromZip(zipFileStream: InputStream): ZipInputStream? {
        val stream = ZipInputStream(zipFileStream)
        // After nextEntry, reads from the stream yield only that entry's bytes, so later entries
        // in the archive are ignored.
        val zipEntry = stream.nextEntry
        if (zipEntry != null) {
            return stream
        }
        return null
    }


    /**
     * An archive with no entries gives empty text, which fails to parse, so the result is an empty
     * map; a key whose value is not an array throws, ending the loop with only the keys gathered
     * so far.
     */
    fun getAllApps(context: Context): MutableMap<String, List<String>> {
        val groupList: MutableMap<String, List<String>> = mutableMapOf()
        try {
            val json = JSONObject(getJSON(context))
            val jsonIterator = json.keys()
            while (jsonIterator.hasNext()) {
                val key = jsonIterator.next()
                val jsonArray = json.getJSONArray(key)
                val itemsList = (0 until jsonArray.length()).map { jsonArray.getString(it) }
                groupList[key] = itemsList
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return groupList
    }

    private fun readFromFile(inputStream: InputStream?): StringBuilder {
        val stringBuilder = StringBuilder()
        if (inputStream != null) {
            try {
                // Each line is re-terminated with a newline, adding a trailing newline that the
                // JSON parser ignores.
                inputStream.bufferedReader().forEachLine {
                    stringBuilder.append(it).append("\n")
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Closing the ZipInputStream also closes the asset stream it wraps.
                inputStream.close()
            }
        }
        return stringBuilder
    }

    fun getKey(context: Context, sample: String): String {
        val key: String = LanguageSetting.generateEncryptionKey23(context)
        return LocalizationUtility.decrypt(sample, key)
    }

    @Suppress("DEPRECATION")
    fun getAPI(context: Context, sample: String): String {
        // The key source depends on the SDK level, whereas getKey always uses the first source.
        val key: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            LanguageSetting.generateEncryptionKey23(context)
        } else {
            LanguageSetting.generateEncryptionKey()
        }
        return LocalizationUtility.decrypt(sample, key)
    }
}
