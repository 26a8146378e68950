/*
 * Scores the contacts that the base Provider keeps in items against a query and returns copies
 * made for that query; loading is handed to LoadContactsModelsTask. Each search walks a snapshot
 * taken under the items lock, so a reload during the search cannot change the list being walked.
 */
package com.welrovan.smart.android.search.vm.providers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.welrovan.smart.android.search.model.BaseModel
import com.welrovan.smart.android.search.model.ContactsModel
import com.welrovan.smart.android.search.normalizer.PhoneNormalizer
import com.welrovan.smart.android.search.vm.loader.LoadContactsModelsTask

/** Contacts with a phone number from the ContactsContract provider; needs READ_CONTACTS. */
class ContactsProvider : Provider<ContactsModel>() {

    override fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    override suspend fun loadModels(): ArrayList<ContactsModel> = LoadContactsModelsTask.load(context)

    override suspend fun search(
        query: String,
        normalized: String,
        queryPoints: IntArray,
    ): ArrayList<out BaseModel> {
        val models = arrayListOf<BaseModel>()
        if (normalized.isEmpty()) return models
        // Digits are matched against numbers only when the query is all phone characters.
        val digits = if (query.matches(PHONE_CHARS)) PhoneNormalizer.simplifyPhoneNumber(query) else ""

        val localItems = synchronized(items) { ArrayList(items) }
        for (contact in localItems) {
            val name = contact.nameNormalized ?: ""
            val at = name.indexOf(normalized)
            // The first match wins: name start scores 50, a word start after a space 40, a
            // nickname prefix 30, two or more digits inside the number 20, and any other name hit
            // 10. For example, "an" in "maria angel" is found at index 6, after a space, so it
            // scores 40.
            val relevance = when {
                at == 0 -> 50
                at > 0 && name[at - 1] == ' ' -> 40
                contact.nickname.startsWith(normalized) -> 30
                digits.length >= 2 && contact.phoneSimplified.contains(digits) -> 20
                at > 0 -> 10
                else -> 0
            }
            if (relevance == 0) continue

            // A copy carries this query's highlight, so the loaded list stays untouched.
            val result = contact.cloneForResult()
            result.normalize()
            // With no name match (a nickname or number hit), nothing is highlighted and the plain
            // name is shown.
            if (at >= 0) result.setDisplayNameHighlightRegion(at, at + normalized.length)
            else result.displayName = result.name
            // A starred contact gets 5 more, which lifts it within its tier but never past the
            // next tier, 10 higher.
            result.relevance = relevance + if (contact.starred) 5 else 0
            models.add(result)
        }
        return models
    }

    private companion object {
        val PHONE_CHARS = Regex("[+0-9 ()\\-.]+")
    }
}
