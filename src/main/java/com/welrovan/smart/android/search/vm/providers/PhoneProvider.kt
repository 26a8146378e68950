/*
 * Produces at most one dial row, built straight from the trimmed query. It has no data to load and
 * needs no permission, so it never asks to reload.
 */
package com.welrovan.smart.android.search.vm.providers

import android.content.Context
import com.welrovan.smart.android.search.model.BaseModel
import com.welrovan.smart.android.search.model.PhoneModel
import com.welrovan.smart.android.search.normalizer.PhoneNormalizer

/** Offers to dial the query when it is a phone number: phone characters with 3 or more digits. */
internal class PhoneProvider : Provider<PhoneModel>() {
    /** Nothing to load: the row comes from the query alone. */
    override suspend fun loadModels(): ArrayList<PhoneModel> = arrayListOf()

    override fun shouldReload(): Boolean = false

    override fun hasPermission(context: Context): Boolean = true

    override suspend fun search(
        query: String,
        normalized: String,
        queryPoints: IntArray,
    ): ArrayList<out BaseModel> {
        val number = query.trim()
        // The pattern alone accepts strings made only of separators, such as "--". The simplified
        // number must also be 3 or more long.
        if (!number.matches(PHONE_NUMBER) || PhoneNormalizer.simplifyPhoneNumber(number).length < 3) {
            return arrayListOf()
        }
        return arrayListOf(PhoneModel().apply {
            phone = number
            name = number
            displayName = number
            // Fixed at 20, the same score a contact found by its number gets.
            relevance = 20
        })
    }

    private companion object {
        val PHONE_NUMBER = Regex("[+]?[0-9 ()\\-./#*]+")
    }
}
