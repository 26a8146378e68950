package com.welrovan.smart.android.settings.ui

import com.welrovan.smart.android.settings.ThemeSettings

/**
 * Every read falls back to the given default and every write is dropped if ThemeSettings throws,
 * so callers never see an exception.
 */
internal object ThemeAccessor {
    /**
     * This is a getter, so each call fetches ThemeSettings.get() again rather than caching an
     * instance.
     */
    private val ts: ThemeSettings get() = ThemeSettings.get()

    // Enveloppes défensives : en cas d'erreur, on renvoie la valeur par défaut
    // (ou on ignore l'écriture) au lieu de crasher.

    fun getColor(key: String, defaultColor: Int): Int = try { ts.getColor(key, defaultColor) } catch (_: Throwable) { defaultColor }
    /**
     * A failed write is silent, so a later get may still return the old value or the default.
     */
    fun setColor(key: String, value: Int) { try { ts.setColor(key, value) } catch (_: Throwable) {} }

    fun getBool(key: String, defaultV: Boolean): Boolean = try { ts.getBool(key, defaultV) } catch (_: Throwable) { defaultV }
    fun setBool(key: String, value: Boolean) { try { ts.setBool(key, value) } catch (_: Throwable) {} }

    fun getString(key: String, defaultV: String): String = try { ts.getString(key, defaultV) } catch (_: Throwable) { defaultV }
    fun setString(key: String, value: String) { try { ts.setString(key, value) } catch (_: Throwable) {} }
}
