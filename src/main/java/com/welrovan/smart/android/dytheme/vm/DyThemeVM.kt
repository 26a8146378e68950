/*
 * Theme list view model bound to the shared theme repository; printItems writes all item ids and
 * the names of downloaded items to standard output.
 */
package com.welrovan.smart.android.dytheme.vm

import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository

class DyThemeVM : DyViewModelX<DyThemeEntity>(DyThemeRepository.getInstance()) {
    override fun printItems(prefix: String, items: List<DyThemeEntity>) {
        println("$prefix Items-> ${items.map { it.id }.toList().joinToString()} - Downloaded ${items.filter { it.isDownloaded }.map { it.name }.toList().joinToString()} ")
    }
}
