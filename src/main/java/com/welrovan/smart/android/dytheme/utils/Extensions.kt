/*
 * Extension helpers for the theme and wallpaper code: they turn server and store JSON into
 * DyThemeEntity and DyWallpaperEntity objects, parse and format UTC timestamps, and adjust asset
 * URLs to the running API level. The JSON mappers get their times from toTime, toUpdateTime and
 * toCreatedTime, which all call parseTimeToMs, and their lists from JSONArray converters that drop
 * blank or zero entries. Relative paths are resolved against the storageUrl of the
 * DyThemeRepository or DyWallpaperRepository singleton, and deleteDownload asks the same
 * repositories where a download lives. The other helpers query PackageManager, ConnectivityManager
 * and storage, or wrap Glide requests so an ImageView is stretched while its placeholder shows and
 * gets its final scale type once the image arrives.
 */
package com.welrovan.smart.android.dytheme.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.ImageView
import androidx.annotation.ColorInt
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.regex.Pattern
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Formats epoch milliseconds as an ISO-8601 UTC string with millisecond precision. For example,
 * 1000L comes out with seconds 01 and millis 000 after the epoch.
 */
fun Long.convertMillisToISO8601(): String {
    if (this == 0L) {
        return "1970-01-01T00:00:00.000Z"
    }
    // The calendar uses UTC and an English locale so the fields do not depend on the device zone.
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH).apply {
        timeInMillis = this@convertMillisToISO8601
    }
    // Calendar.MONTH is zero-based, hence the +1, and every field is zero-padded to a fixed width.
    return String.format(
        Locale.ENGLISH,
        "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        calendar.get(Calendar.SECOND),
        calendar.get(Calendar.MILLISECOND)
    )
}

private const val BASE62_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
/**
 * Encodes the receiver, minus a fixed offset, in base 62 and left-pads it with random hex
 * characters to a 10-character id. Digits are produced least significant first, so the builder is
 * reversed afterwards. For example, a counter of 125 gives remainder 1 and quotient 2, which reads
 * "21" after reversal, so 8 random characters are prepended. A counter of zero or less gives an
 * empty encoding and 10 random characters. The encoding must not exceed 10 digits, because the
 * substring length below would then be negative.
 */
fun Long.toBase62(): String {
    val base = 62
    val counter = this - 1520242169
    val soStr = StringBuilder()
    var result = counter
    while (result > 0) {
        soStr.append(BASE62_CHARS[(result % base).toInt()])
        result /= base
    }
    // The dashless UUID supplies 32 hex characters, enough for any padding length up to 10.
    val uuid = UUID.randomUUID().toString().replace("-", "")
    val cuckooString = soStr.reverse().toString()
    val straightHashSize = 10 - cuckooString.length
    // random UUID characters pad the encoded value to 10 characters
    val straightHash = uuid.substring(0, straightHashSize)
    val journeyBitmap = straightHash + cuckooString

    return journeyBitmap
}

/**
 * Rotates each lowercase letter by shift positions within a..z and leaves non-letters unchanged.
 * For example, 'y' with shift 3 gives offset 24+3=27, and 27 mod 26 = 1 gives 'b'.
 */
fun String.byShift(shift: Int): String {
    val result = StringBuilder()
    for (char in this) {
        if (char.isLetter()) {
            val base = 'a'.code
            val offset = char.code - base
            val newChar = (base + (offset + shift) % 26).toChar()
            result.append(newChar)
        } else {
            result.append(char)
        }
    }
    return result.toString()
}

fun Int.toFormatPlus(): String {
    return when {
        this < 1_000 -> "$this +"                      // less than 1,000 -> "123 +"
        // Integer division truncates, so 1999 gives "1k+" and 999999 gives "999k+". Negative
        // values fall into the first branch.
        this < 1_000_000 -> "${this / 1_000}k+"        // in thousands     -> "4k+", "42k+"
        else -> "${this / 1_000_000}M+"                // in millions      -> "1M+", "2M+"
    }
}

/**
 * Prefers updatedAt over createdAt and returns 0 when neither key is present.
 */
fun JSONObject.toTime(): Long = when {
    has("updatedAt") -> {
        optString("updatedAt").parseTimeToMs()
    }
    has("createdAt") -> {
        optString("createdAt").parseTimeToMs()
    }
    else -> 0
}

fun JSONObject.toCreatedTime(): Long = when {
    has("createdAt") -> {
        optString("createdAt").parseTimeToMs()
    }
    else -> 0
}

/**
 * When updatedAt is missing, toTime can only find createdAt, so this falls back to the creation
 * time.
 */
fun JSONObject.toUpdateTime(): Long = when {
    has("updatedAt") -> {
        optString("updatedAt").parseTimeToMs()
    }
    else -> toTime()
}

/**
 * Tries three strategies in turn and returns 0 if all of them fail. The first uses a regex to pick
 * the exact format. The second lets each format parse the input leniently. The third, on API 26
 * and later, hands the original string to Instant.parse. SimpleDateFormat is built fresh on every
 * attempt, so no formatter state is shared between calls.
 */
fun String.parseTimeToMs(): Long {
    if (isEmpty()) return 0

    val dateFormats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" to "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$",
        "yyyy-MM-dd'T'HH:mm:ss.SSS" to "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d+$",
        "yyyy-MM-dd'T'HH:mm:ss" to "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$"
    )
    val input = if("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}[+-]\\d{2}:\\d{2}\$".toRegex().matches(this)) {
        "[+-]\\d{2}:\\d{2}\$".toRegex().replace(this, "Z") // offset is replaced by "Z", the time is read as UTC
    } else {
        this
    }

    // A format is tried only when its regex matches the whole input, so a string with a 'Z' suffix
    // does not first hit the bare-seconds pattern.
    for ((format, regex) in dateFormats) {
        if(Pattern.matches(regex, input)) {
            val sdf = SimpleDateFormat(format, Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            try {
                val date = sdf.parse(input)
                return date?.time ?: continue
            } catch (e: Exception) {
                Log.d("DateParser:Regx", "Using -> $format", e)
            }
        }
    }

    // This fallback skips the regex check. SimpleDateFormat.parse reads from the start of the
    // string and ignores trailing text, so, for example, an input with extra fraction digits or a
    // suffix can still match a shorter pattern. Only ParseException is caught here.
    for ((format, _ ) in dateFormats) {
        val sdf = SimpleDateFormat(format, Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        try {
            val date = sdf.parse(input)
            return date?.time ?: continue
        } catch (e: ParseException) {
            Log.d("DateParser:Regx", "Using -> $format", e)
        }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            // This uses the untouched receiver, not the offset-rewritten input, so Instant sees
            // the string as it arrived.
            return Date.from(Instant.parse(this)).time
        } catch (e: Exception) {
            Log.d("DateParser:Instant", "Using Instant", e)
        }
    }
    return 0
}

fun String.toValidBaseFileUrl(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        this
    } else {
        "https://([^:/]+)(:\\d+)".toRegex().replace(this, "http://$1")
    }
}

// Full Url
fun String.toWallpaperUrl(): String {
    // Anything not starting with "http" is treated as a path relative to the wallpaper
    // repository's storage URL.
    return if(startsWith("http")) {
        this
    } else  {
        DyWallpaperRepository.getInstance().storageUrl + this
    }
}

/**
 * opacity scales the 0..255 alpha and truncates toward zero, so 0.5 gives 127. The RGB channels of
 * the receiver are kept.
 */
@ColorInt
fun Int.colorToAlpha(opacity: Float): Int = Color.argb((255 * opacity).toInt(),
    Color.red(this), Color.green(this), Color.blue(this)
)

/**
 * Below API 25, swaps a leading "https" for "http". On newer versions, and for empty strings, the
 * receiver is returned as is.
 */
fun String.toOptimalHttp(): String {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
        if (isNotEmpty()) {
            if(startsWith("https")) {
                replaceFirst("https", "http")
            } else {
                this
            }
        } else {
            this
        }
    } else {
        this
    }
}

/**
 * Absolute URLs on API 25 and later that start with the asset host prefix in this code are
 * upgraded from http to https. Relative paths are prefixed with the theme repository's storage
 * URL.
 */
fun String.toThemeUrl(): String {
    return if(startsWith("http")) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if(startsWith("http://assets.example")) {
                replaceFirst("http", "https")
            } else {
                this
            }
        } else {
            this
        }
    } else  {
        DyThemeRepository.getInstance().storageUrl + this
    }
}

fun Context.isInstalled(packageName: String): Boolean {
    return try {
        // getPackageInfo throws when the package is not installed. Every exception is mapped to
        // false.
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Builds a fresh entity for the app's own built-in theme. Its UUID and its published and updated
 * timestamps are regenerated on every call, so two results are never equal.
 */
fun Context.getSystemDefaultTheme(): DyThemeEntity {
    val name = getString(com.welrovan.smart.android.core.R.string.theme_name)
    return DyThemeEntity(
        0,
        0,
        UUID.randomUUID().toString(),
        version = 1,
        name,
        "${packageName}",
        "",
        "file:///android_asset/default_cover1.webp",
        0,
        0,
        0,
        1,
        null,
        null,
        null,
        null,
        null,
        0, // isPro
        "",
        "",
        "",
        4.8f,
        published = System.currentTimeMillis(),
        updated = System.currentTimeMillis(),
        ration = 2.08f,
        synced = 0,
        type = ThemeType.PlayStore
    )
}

/**
 * Differs from getSystemDefaultTheme in the first argument (-1), the name resource, the
 * "system_theme" package string and the cover asset.
 */
fun Context.getSystemTheme(): DyThemeEntity {
    return DyThemeEntity(
        -1,
        0,
        UUID.randomUUID().toString(),
        version = 1,
        resources.getString(com.welrovan.smart.android.core.R.string.theme_noname),
        "system_theme",
        "",
        "file:///android_asset/system_default_cover_1.webp",
        0,
        0,
        0,
        1,
        null,
        null,
        null,
        null,
        null,
        0, // isPro
        "",
        "",
        "",
        4.8f,
        published = System.currentTimeMillis(),
        updated = System.currentTimeMillis(),
        ration = 2.08f,
        synced = 0,
        type = ThemeType.PlayStore
    )
}

/**
 * Draws fake view and like counts from ranges scaled by the receiver: views lie in [5n, 10n] and
 * likes in [n/2 truncated, 2n]. For example, n = 10 gives views of 50..100 and likes of 5..20, and
 * n = 0 gives 0 and 0. nextInt needs until > from, so n must not be negative.
 */
fun Int.generateMockCounts(): Pair<Int, Int> {
    val viewCount = Random.nextInt((this * 5), (this * 10) + 1)
    val likeCount = Random.nextInt((this * 0.5).toInt(), (this * 2) + 1)
    return Pair(viewCount, likeCount)
}

/**
 * Maps a store JSON record to a PlayStore theme. Its id comes from time.toBase62, which pads
 * randomly, so the same record yields a different id each time. views and likes use the JSON
 * values when present and the mock counts otherwise. The "PRO" and "TOP" tags set isPro and
 * isTopItem. A missing "rating" makes optDouble return NaN.
 */
fun JSONObject.toPlayTheme(
    source: SourceEntity? = null,
    tagsIds: List<Int> = listOf(),
    categoriesIds: List<Int> = listOf(),
    colorsIds: List<Int> = listOf()
): DyThemeEntity {
    val localities = listOf("all")
    val tags = optJSONArray("tags")?.toList() ?: listOf()
    val time = optLong("time")
    // The publication time falls back to "time" when there is no "created" field, so published and
    // updated can be equal.
    val published = if(has("created")) {
        optLong("created")
    } else {
        time
    }

    val downloads = optInt("downloads")
    val (viewCount, likeCount) = downloads.generateMockCounts()
    return DyThemeEntity(
        0,
        0,
        time.toBase62(),
        version = optInt("version", 1),
        optString("name"),
        optString("packageName"),
        source?.dev ?: "",
        optString("urlThumb"),
        downloads,
        views = optInt("views", viewCount),
        likes = optInt("likes", likeCount),
        if (source?.deleted == true) 0 else 1, // Visible
        optJSONArray("screens")?.toList() ?: listOf(),
        tagsIds,
        categoriesIds,
        colorsIds,
        localities,
        if(tags.contains("PRO")) 1 else 0, // isPro
        optString("icon"),
        optString("promo"),
        optString("urlDownload"),
        optDouble("rating").toFloat(),
        published = published,
        updated = time,
        isTopItem = if(tags.contains("TOP")) 1 else 0,
        sourceId = source?.id ?: 0,
        minSdk = optInt("minSdk", 17),
        ration = optDouble("ratio", 1.639).toFloat(),
        synced = 0,
        type = ThemeType.PlayStore
    )
}

/**
 * copy() receives only the new id. isLiked, isDownloaded and colorsList are then assigned from the
 * receiver, so the copy carries them over.
 */
fun DyWallpaperEntity.deepCopy(id: Int = this.id): DyWallpaperEntity {
    return copy(id = id).also {
        it.isLiked = isLiked
        it.isDownloaded = isDownloaded
        it.colorsList = colorsList
    }
}

fun DyThemeEntity.deepCopy(id: Int = this.id): DyThemeEntity {
    return copy(id = id).also {
        it.isLiked = isLiked
        it.isDownloaded = isDownloaded
        it.colorsList = colorsList
    }
}

/**
 * Maps a server JSON record to a DyTheme entity. Times come from toUpdateTime (updatedAt, else
 * createdAt) and toCreatedTime (createdAt, else 0). Id lists drop zeros through toIntList.
 */
fun JSONObject.toDyTheme(synced: Int): DyThemeEntity {
    // A non-empty "localities" array wins. Otherwise the single "locality" string is added, which
    // optString turns into "" when the key is absent.
    val localities = ArrayList<String>().also {
        optJSONArray("localities")?.toList()?.takeIf { ls -> ls.isNotEmpty() }?.let { ls ->
            it.addAll(ls)
        } ?: it.add(optString("locality"))
    }
    return DyThemeEntity(
        0,
        optInt("id"),
        optString("uuid"),
        optInt("version", 1),
        optString("name"),
        optString("packageName"),
        optString("creator"),
        optString("thumbnailPath"),
        optInt("downloads"),
        views = optInt("views"),
        likes = optInt("likes"),
        if(optBoolean("status")) 1 else 0,
        screenshotPaths = (optJSONArray("screenshotPaths") ?: JSONArray()).toList(),
        tagsIds =  (optJSONArray("tags") ?: JSONArray()).toIntList(),
        categoriesIds =  (optJSONArray("categories") ?: JSONArray()).toIntList(),
        colorsIds =  (optJSONArray("colors") ?: JSONArray()).toIntList(),
        localities,
        if(optBoolean("isPro")) 1 else 0,
        optString("icon"),
        optString("promo"),
        optString("filePath"),
        rating = optDouble("rating").toFloat(),
        updated = toUpdateTime(),
        published = toCreatedTime(),
        isTopItem = if(optBoolean("isTopItem")) 1 else 0,
        ration = 2.08f,
        synced = synced,
        type = ThemeType.DyTheme
    )
}

/**
 * Same mapping as toDyTheme, except that there are no package, screenshot, icon, promo, rating or
 * ratio fields.
 */
fun JSONObject.toDyWallpaper(synced: Int): DyWallpaperEntity {
    val localities = ArrayList<String>().also {
        optJSONArray("localities")?.toList()?.takeIf { ls -> ls.isNotEmpty() }?.let { ls ->
            it.addAll(ls)
        } ?: it.add(optString("locality"))
    }
    return DyWallpaperEntity(
        0,
        optInt("id"),
        optString("uuid"),
        optInt("version", 1),
        optString("name"),
        optString("creator"),
        optString("thumbnailPath"),
        optInt("downloads"),
        views = optInt("views"),
        likes = optInt("likes"),
        if(optBoolean("status")) 1 else 0,
        tagsIds =  (optJSONArray("tags") ?: JSONArray()).toIntList(),
        categoriesIds =  (optJSONArray("categories") ?: JSONArray()).toIntList(),
        colorsIds =  (optJSONArray("colors") ?: JSONArray()).toIntList(),
        localities,
        if(optBoolean("isPro")) 1 else 0,
        filePath = optString("filePath"),
        updated = toUpdateTime(),
        published = toCreatedTime(),
        isTopItem = if(optBoolean("isTopItem")) 1 else 0,
        synced = synced,
    )
}

/**
 * Returns 1 when the package cannot be looked up. versionCode is the legacy int version field.
 */
fun Context.getPackageVersion(pname:String): Int {
    return try {
        val info: PackageInfo = packageManager.getPackageInfo(pname, PackageManager.GET_META_DATA)
        info.versionCode
    } catch (e: Exception) {
        1
    }
}

/**
 * Returns null when the package cannot be looked up.
 */
fun Context.getPackageVersionName(pname:String): String? {
    return try {
        val info: PackageInfo = packageManager.getPackageInfo(pname, PackageManager.GET_META_DATA)
        info.versionName
    } catch (e: Exception) {
        null
    }
}

/**
 * Converts each element with optString and drops empty strings. The order of the rest is kept.
 */
fun JSONArray.toList(): List<String> {
    return if (length() > 0) mutableListOf<String>().also { array ->
        repeat(length()) {
            optString(it)?.takeIf { s: String -> s.isNotEmpty() }?.let(array::add)
        }
    }.toList()
    else listOf()
}

/**
 * Drops empty entries and the exact string "NEW" before uppercasing. The check is case-sensitive,
 * so "new" passes and ends up as "NEW".
 */
fun JSONArray.toListUpper(): List<String> {
    return if (length() > 0) mutableListOf<String>().also { array ->
        repeat(length()) {
            optString(it)?.takeIf { s: String -> s.isNotEmpty() && s != "NEW" }?.let { s: String ->
                array.add(s.uppercase())
            }
        }
    }.toList()
    else listOf()
}

/**
 * optInt yields 0 for elements that are not numeric, and zeros are dropped, so a genuine 0 value
 * is dropped too.
 */
fun JSONArray.toIntList(): List<Int> {
    return if (length() > 0) mutableListOf<Int>().also { array ->
        repeat(length()) {
            optInt(it).takeIf { i: Int -> i != 0 }?.let(array::add)
        }
    }.toList()
    else listOf()
}

/**
 * On API 21 and later, uses obbDir/name unless the device runs exactly API 23 without read
 * permission. In that case it uses getExternalFilesDir, which can return null. The obb path is
 * returned without being created. Before API 21, it uses a hidden folder on external storage and
 * creates it if missing.
 */
fun Context.getAppDir(name: String): File? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File(obbDir, name)
        } else {
            getExternalFilesDir(name)
        }
    } else {
        File(Environment.getExternalStorageDirectory().toString() + "/.cmm_launcher/" + name).also { v ->
            if (!v.exists()) v.mkdirs()
        }
    }
}

/**
 * Each API branch checks connectivity in its own way, and any exception is reported as no network.
 */
val Context.isNetworkAvailable: Boolean get() { return try {
    val manager = (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager) ?: return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // On API 23 and later, only the active network counts, and only when it has a cellular,
        // Wi-Fi or Ethernet transport. Null capabilities fall through to false.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        if (capabilities != null) return (
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        )
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // On API 21 and 22, any connected network is enough.
        manager.allNetworks.forEach { n ->
            if (n != null) {
                val a: NetworkInfo? = manager.getNetworkInfo(n)
                if (a != null && a.isConnected) return true
            }
        }
    } else {
        manager.allNetworkInfo.forEach {
            if (it.state == NetworkInfo.State.CONNECTED) return true
        }
        val activeInfo = manager.activeNetworkInfo
        return activeInfo != null && activeInfo.isConnected
    }
    return false
} catch (e: Exception) {
    false
} }

/**
 * Deletes the downloaded theme directory on the IO dispatcher.
 */
suspend fun DyThemeEntity.deleteDownload(context: Context) = withContext(Dispatchers.IO) {
    val targetFile = DyThemeRepository.getInstance().getDownloadFile(context, this@deleteDownload)
    if (targetFile.exists() && targetFile.isDirectory) {
        targetFile.deleteRecursively()
    }
}

/**
 * Deletes the whole parent directory of the wallpaper file, not just the file, and only when the
 * file itself exists.
 */
suspend fun DyWallpaperEntity.deleteDownload(context: Context) = withContext(Dispatchers.IO) {
    val targetFile = DyWallpaperRepository.getInstance().getDownloadFile(context, this@deleteDownload)
    if (targetFile.exists()) {
        val parent = targetFile.parentFile
        if (parent != null && parent.exists() && parent.isDirectory) {
            parent.deleteRecursively()
        }
    }
}

/**
 * The default preScaleType is evaluated at call time, before the body switches the view to FIT_XY,
 * so it holds the view's original scale type. That type is restored only on success. After a
 * failure the error placeholder stays stretched.
 */
fun <T> RequestBuilder<T>.loadScaleInto(imageView: ImageView, preScaleType: ImageView.ScaleType = imageView.scaleType) {
    imageView.scaleType = ImageView.ScaleType.FIT_XY
    fun onDone() {
        imageView.scaleType = preScaleType
    }
    this@loadScaleInto
        .placeholder(if(ThemeUtils.isDark) { R.drawable.placeholder_dark } else { R.drawable.placeholder_light } )
        .error(if(ThemeUtils.isDark) { R.drawable.placeholder_dark } else { R.drawable.placeholder_light } )
        .listener(object : RequestListener<T> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean): Boolean {
                // Returning false lets Glide still apply the error drawable to the target.
                return false // do not consume
            }
            override fun onResourceReady(resource: T & Any, model: Any, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                onDone()
                return false // do not consume
            }
        }).into(imageView)
}

/**
 * Stretches the placeholder with FIT_XY and switches to CENTER_CROP once the image is ready. After
 * a failure the view stays FIT_XY.
 */
fun <T> RequestBuilder<T>.loadScaleCropInto(imageView: ImageView) {
    imageView.scaleType = ImageView.ScaleType.FIT_XY
    fun onDone() {
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
    }
    this@loadScaleCropInto
        .placeholder(if(ThemeUtils.isDark) { R.drawable.placeholder_dark } else { R.drawable.placeholder_light } )
        .error(if(ThemeUtils.isDark) { R.drawable.placeholder_dark } else { R.drawable.placeholder_light } )
        .listener(object : RequestListener<T> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean): Boolean {
                return false // do not consume
            }
            override fun onResourceReady(resource: T & Any, model: Any, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                // Returning false after changing the scale type lets Glide still set the resource
                // on the view.
                onDone()
                return false // do not consume
            }
        }).into(imageView)
}
