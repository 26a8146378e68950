/*
 * Decides whether a component should appear in search by hiding the app's own components and two
 * user-managed lists. Excluded-from-search entries come from SearchSettings and hidden apps come
 * from AppSettings. Both are cached as ComponentNames in companion-level sets that every instance
 * shares. Each constructor reloads both caches from storage, and the companion functions change
 * the persisted lists and the caches together, mostly through AppExecutors.
 */
package com.welrovan.smart.android.config

import android.content.ComponentName
import android.content.Context

import com.welrovan.smart.android.AppFilter
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.SearchSettings

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Because the sets live in the companion, constructing a new filter clears and reloads them for
 * every existing instance too.
 */
class SearchAppFilter(context: Context) : AppFilter() {
    init {
        protectedComponents.clear()
        hiddenAppsComponents.clear()

        val excludeApps = SearchSettings.get(context).excludeAppInSearch()
        for (app in excludeApps) {
            // unflattenFromString returns null for a malformed string, and such entries are
            // skipped rather than failing.
            val cn = ComponentName.unflattenFromString(app)
            if (cn != null) {
                protectedComponents.add(cn)
            }
        }

        val hiddenApps = AppSettings.get(context).hiddenAppsList
        for (app in hiddenApps) {
            val cn = ComponentName.unflattenFromString(app)
            if (cn != null) {
                hiddenAppsComponents.add(cn)
            }
        }
    }

    override fun shouldShowApp(app: ComponentName): Boolean {
        // The app's own components are hidden unless the class name contains "ThemesActivity". For
        // example, "com.welrovan.smart.android/.ThemesActivity" passes this check.
        if (
            "com.welrovan.smart.android" == app.packageName
            && !app.className.contains("ThemesActivity")
        ) {
            return false
        }

        // A match needs both the package and the class name to be equal, so other activities of
        // the same package stay visible.
        for (cn in protectedComponents) {
            if (cn.packageName == app.packageName && cn.className == app.className) {
                return false
            }
        }

        for (cn in hiddenAppsComponents) {
            if (cn.packageName == app.packageName && cn.className == app.className) {
                return false
            }
        }
        return true
    }

    companion object {
        private val protectedComponents = CopyOnWriteArraySet<ComponentName>()
        private val hiddenAppsComponents = CopyOnWriteArraySet<ComponentName>()

        @JvmStatic
        fun addToExcluded(context: Context, cn: ComponentName, runnable: Runnable) {
            // Read-modify-write of the persisted exclusion list. Because it goes through a set, an
            // already excluded component is not duplicated.
            AppExecutors.executeInSequence({
                val excludeApps = SearchSettings.get(context).excludeAppInSearch().toMutableSet()
                excludeApps.add(cn.flattenToString())
                SearchSettings.get().excludeAppInSearch(context, excludeApps.toList())
                protectedComponents.add(cn)
            }, runnable)
        }

        @JvmStatic
        fun removePackageOnUninstall(context: Context, pkg: String) {
            AppExecutors.executeOnIoThread(Runnable {
                // Storage is rewritten only when some cached excluded component belongs to pkg.
                // The cache is then rebuilt from the filtered persisted list rather than edited in
                // place.
                if (protectedComponents.any {
                        it.getPackageName().equals(pkg)
                    }) {
                    val excludeApps =
                        SearchSettings.get(context).excludeAppInSearch().filter {
                            // A malformed entry unflattens to null, and null.equals(pkg) is false,
                            // so such entries are kept.
                            ComponentName.unflattenFromString(it)?.getPackageName()
                                .equals(pkg).not()
                        }
                    SearchSettings.get(context).excludeAppInSearch(context, excludeApps)
                    protectedComponents.clear()
                    for (app in excludeApps) {
                        val cn = ComponentName.unflattenFromString(app)
                        if (cn != null) {
                            protectedComponents.add(cn)
                        }
                    }
                }
                if (hiddenAppsComponents.any{
                        it.getPackageName().equals(pkg)
                    }) {
                    hiddenAppsComponents.clear()
                    val hiddenApps = AppSettings.get(context).hiddenAppsList.filter {
                        ComponentName.unflattenFromString(it)?.getPackageName()
                            .equals(pkg).not()
                    }
                    // The filtered result is copied into a new ArrayList before it is written
                    // back.
                    AppSettings.get(context).hiddenAppsList =  ArrayList<String  >(hiddenApps)

                    for (app in hiddenApps) {
                        val cn = ComponentName.unflattenFromString(app)
                        if (cn != null) {
                            hiddenAppsComponents.add(cn)
                        }
                    }
                }
            })
        }
        @JvmStatic
        fun clearExcludedApps(c: Context?, hiddenList: java.util.ArrayList<String?>) {
            if (c == null) {
                return
            }
            // The cache is emptied at once on the calling thread. The given list is written later
            // on the IO thread and is not loaded into the cache.
            protectedComponents.clear()
            AppExecutors.executeOnIoThread(Runnable {
                SearchSettings.get().excludeAppInSearch(c, hiddenList)
            })
        }
        @JvmStatic
        fun setExcludedApps(c: Context?, hiddenList: java.util.ArrayList<String?>, runnable: Runnable) {
            if (c == null) {
                return
            }
            AppExecutors.executeInSequence(Runnable {
                protectedComponents.clear()
                SearchSettings.get().excludeAppInSearch(c, hiddenList)
                for (app in hiddenList) {
                    // A null entry in hiddenList throws here because of the non-null assertion.
                    val cn = ComponentName.unflattenFromString(app!!)
                    if (cn != null) {
                        protectedComponents.add(cn)
                    }
                }
            }, runnable)
        }
        @JvmStatic
        fun addToHidden(context: Context, cn: ComponentName, runnable: Runnable) {
            AppExecutors.executeInSequence({
                val appSetting = AppSettings.get(context)
                // Adds to the list returned by the getter and then assigns it back, so the change
                // is persisted through the setter.
                val hiddenApps = appSetting.hiddenAppsList
                hiddenApps.add(cn.flattenToString())
                appSetting.hiddenAppsList = hiddenApps
                hiddenAppsComponents.add(cn)
            }, runnable)
        }
        @JvmStatic
        fun setHiddenApps(context: Context, hiddenList: ArrayList<String>, runnable: Runnable) {
            AppExecutors.executeInSequence({
                // Replaces the whole hidden set: the cache is cleared, the list persisted, and the
                // cache rebuilt from the same list.
                hiddenAppsComponents.clear()
                AppSettings.get(context).hiddenAppsList = hiddenList
                for (app in hiddenList) {
                    val cn = ComponentName.unflattenFromString(app)
                    if (cn != null) {
                        hiddenAppsComponents.add(cn)
                    }
                }
            }, runnable)
        }
    }
}
