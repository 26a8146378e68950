/*
 * Turns a StatusBarNotification into an NTBean, or null when it is skipped or any step throws.
 * shouldPostedNotification first tries plain text through getContent. When there is no text, it
 * marks the bean custom and takes RemoteViews from getContentViewKt. On API 23+, text
 * notifications also get content, time and icons. The tap intent comes from contentIntent first.
 * On API 31+ it can fall back to the first mutable action intent, and otherwise to the package's
 * launch intent from getMainIntent.
 */
@file:JvmName("NTBeanKt")

package com.welrovan.smart.android.screenlock

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.widget.RemoteViews

fun Notification.getContent(): String? {
    // Below API 23, or with neither text key present, this returns null. The caller then treats
    // the notification as custom.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (extras.containsKey(Notification.EXTRA_TEXT) || extras.containsKey(
            Notification.EXTRA_BIG_TEXT
        ))
    ) {
        // Big text wins over short text. For example, with EXTRA_TEXT "Hi" and EXTRA_BIG_TEXT " Hi
        // there ", the result is "Hi there".
        return (extras.get(Notification.EXTRA_BIG_TEXT)
            ?: extras.get(Notification.EXTRA_TEXT))?.toString()?.trim()
    }
    return null
}

fun StatusBarNotification.shouldPostedNotification(context: Context, appName: String): NTBean? {
    try {
        // Minimum-priority notifications produce no bean.
        if (notification.priority == Notification.PRIORITY_MIN) return null
        // Uses the notification's when only if EXTRA_SHOW_WHEN is true, otherwise 0. The value is
        // stored as postTime.
        val time = if (notification.extras.containsKey(Notification.EXTRA_SHOW_WHEN) && notification.extras
                .getBoolean(Notification.EXTRA_SHOW_WHEN, false)
        ) notification.`when` else 0L
        val content = notification.getContent()
        // A missing title falls back to the app name.
        val title = notification.extras.get(Notification.EXTRA_TITLE)?.toString() ?: appName
        // Remote views are fetched only when there is no text to show.
        val rv = if (content == null) getContentViewKt(notification, context) else null
        var bean = NTBean(
            isCustom = content == null,
            packageName = packageName,
            cancelable = isClearable,
            mKey = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) key else tag),
            pIntent = notification.contentIntent,
            mId = id,
            isSensitive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notification.visibility == Notification.VISIBILITY_SECRET else false,
            viewSmall = rv,
            appName = appName,
            title = title,
            postTime = time
        )
        // Applies the same SHOW_WHEN rule to time, so time and postTime end up equal here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !bean.isCustom && content != null) {
            bean = bean.copy(
                content = content,
                time = if (notification.extras.containsKey(Notification.EXTRA_SHOW_WHEN) && notification.extras
                        .getBoolean(Notification.EXTRA_SHOW_WHEN, false)
                ) notification.`when` else 0L,
                largeIcon = notification.getLargeIcon()?.loadDrawable(context),
                appIcon = notification.smallIcon?.loadDrawable(context)
            )
        }
        // On API 31+ the first action's intent is borrowed only if mutable; otherwise the app's
        // launch intent below is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && bean.pIntent == null && !notification.actions.isNullOrEmpty()) {
            val actionPending = notification.actions[0].actionIntent
            if (actionPending != null && !actionPending.isImmutable) {
                // Returning early skips the launch-intent fallback below.
                return bean.copy(pIntent = actionPending)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bean.pIntent == null) {
            // Reached only if no intent has been found yet. The result can still be null when
            // getMainIntent fails.
            bean = bean.copy(pIntent = context.getMainIntent(bean.packageName))
        }
        return bean
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}


/**
 * The request code is elapsedRealtime truncated to Int. Calls made at different moments therefore
 * normally get distinct PendingIntents, rather than FLAG_UPDATE_CURRENT overwriting an earlier
 * one. Any exception yields null.
 */
fun Context.getMainIntent(pack: String): PendingIntent? {
    return try {
        val intent: Intent? = packageManager.getLaunchIntentForPackage(pack)
        PendingIntent.getActivity(
            this@getMainIntent,
            SystemClock.elapsedRealtime().toInt(),
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
    } catch (e: Exception) {
        null
    }
}

/**
 * Prefers the notification's own contentView. On API 24+ it rebuilds the view through
 * recoverBuilder; below that it returns null.
 */
private fun getContentViewKt(notification: Notification, context: Context): RemoteViews? {
    try {
        return if (notification.contentView != null) {
            notification.contentView
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Notification.Builder.recoverBuilder(context, notification).createContentView()
        } else {
            null
        }
    } catch (e: Exception) {
        // A failure here leaves the bean's viewSmall null; it does not drop the whole
        // notification.
        return null
    }
}
