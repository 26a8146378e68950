package com.welrovan.smart.android.dytheme.fragment

import android.view.View
import androidx.core.view.isGone
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fills the header's category row of [fragment]'s [view] with [categories]; the row is gone when there are none. */
suspend fun updateCategoriesLoad(categories: List<DyCategoryEntity>, view: View, fragment: BaseSectionListFragment<*>) =
    withContext(Dispatchers.Main) {
        val row = view.findViewById<RecyclerView>(R.id.recyclerViewCategories)
        row.isGone = categories.isEmpty()
        if (row.layoutManager == null) {
            row.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        }
        row.adapter = fragment.CategoryAdapter(categories)
    }
