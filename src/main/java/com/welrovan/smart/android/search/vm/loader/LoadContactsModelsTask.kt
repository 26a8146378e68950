/*
 * Loads the device's contacts that have phone numbers and turns them into search models, running
 * on the IO dispatcher. Phone rows are read from the contacts provider in pages ordered by contact
 * id and row id, and each row becomes one ContactsModel filed under its lookup key in a map shared
 * by every step. Nicknames from the data table are then attached to the models already in that
 * map. Finally each lookup-key group is reduced to its primary number or to its distinct numbers,
 * and each surviving entry is normalized.
 */
package com.welrovan.smart.android.search.vm.loader

import android.content.Context
import android.provider.ContactsContract
import com.welrovan.smart.android.search.model.ContactsModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LoadContactsModelsTask {
    /**
     * Phone rows per query; a contact whose rows cross a page boundary is finished by a follow-up
     * query, so one page can read more rows than this in total.
     */
    private const val BATCH_SIZE = 200

    /**
     * The order of steps matters: nicknames can only attach to groups the phone pass created, and
     * merging keeps those same model objects. With no phone rows the result is an empty list.
     */
    suspend fun load(context: Context): ArrayList<ContactsModel> = withContext(Dispatchers.IO) {
        val result = ArrayList<ContactsModel>()
        val grouped = HashMap<String, MutableList<ContactsModel>>()

        loadAllContactsSerial(context, grouped)
        loadNicknames(context, grouped)
        mergeGroupedContacts(grouped, result)

        // Only the entries that survived merging are normalized.
        for (contact in result) contact.normalize()
        result
    }

    suspend fun loadAllContactsSerial(context: Context, grouped: HashMap<String, MutableList<ContactsModel>>) =
        withContext(Dispatchers.IO) {
            // Page through the phone rows until a page no longer advances the contact id
            var lastId = 0L
            while (true) {
                val newLastId = loadContactsPage(context, lastId, BATCH_SIZE, grouped)
                // A page returns the last contact id it read, or its input id when the cursor is
                // null or empty; for example lastId 57 followed by an empty page returns 57, which
                // ends the loop.
                if (newLastId <= lastId) break
                lastId = newLastId
            }
        }

    // With afterRowId >= 0, reads only the rows of contact lastContactId that follow that row id.
    private fun loadContactsPage(
        context: Context,
        lastContactId: Long,
        pageSize: Int,
        grouped: HashMap<String, MutableList<ContactsModel>>,
        afterRowId: Long = -1L
    ): Long {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED,
            ContactsContract.CommonDataKinds.Phone.STARRED,
            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID
        )

        // The first branch starts a fresh page after the last contact; the second continues inside
        // one contact past a given row.
        val selection = if (afterRowId < 0) "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} > ?"
        else "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ? AND ${ContactsContract.CommonDataKinds.Phone._ID} > ?"
        val selectionArgs = if (afterRowId < 0) arrayOf(lastContactId.toString())
        else arrayOf(lastContactId.toString(), afterRowId.toString())
        // LIMIT is appended to the sort order, capping each page at pageSize phone rows; a full
        // page first reads the rest of its last contact's rows, then the next query asks for higher ids.
        val sortOrder = "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} ASC, " +
            "${ContactsContract.CommonDataKinds.Phone._ID} ASC LIMIT $pageSize"

        val cursor = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        ) ?: return lastContactId

        cursor.use {
            val idCol = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val rowCol = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID)
            val lookUpCol = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY)
            val nameCol = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numCol = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val timesCol = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED)
            val starCol = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.STARRED)
            val priCol = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)
            val photoCol = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_ID)

            // Starting at the input id makes an empty page report no progress.
            var maxId = lastContactId
            var rows = 0
            var lastRowId = afterRowId
            while (it.moveToNext()) {
                // These are updated before the null-lookup skip, so skipped rows still count
                // toward the page size and still move the paging position forward.
                maxId = it.getLong(idCol)
                lastRowId = it.getLong(rowCol)
                rows++
                val lookup = it.getString(lookUpCol) ?: continue
                // Missing names and numbers become empty strings, capped at 128 and 64 characters.
                val name = it.getString(nameCol)?.take(128) ?: ""
                val phone = it.getString(numCol)?.take(64) ?: ""
                // A null or non-positive photo id counts as no photo.
                val hasPhoto = !it.isNull(photoCol) && it.getLong(photoCol) > 0

                val model = ContactsModel(maxId, lookup).apply {
                    this.phone = phone
                    timesContacted = it.getInt(timesCol)
                    starred = it.getInt(starCol) != 0
                    primary = it.getInt(priCol) != 0
                    this.name = name
                    this.hasPhoto = hasPhoto
                }
                // One lookup key can collect several phone rows, one model per number.
                grouped.getOrPut(lookup) { ArrayList(1) }.add(model)
            }
            // Example with pageSize 200: if row 200 belongs to contact 57, the follow-up reads
            // contact 57's rows with _ID above that row, and recurses again if that read is also
            // full. Its return value is not used, because the contact id stays 57.
            if (rows == pageSize) loadContactsPage(context, maxId, pageSize, grouped, lastRowId)
            return maxId
        }
    }

    /**
     * Reads every nickname row in the data table and copies it onto the models loaded for the same
     * lookup key.
     */
    private fun loadNicknames(context: Context, grouped: HashMap<String, MutableList<ContactsModel>>) {
        val projection = arrayOf(ContactsContract.Data.LOOKUP_KEY, ContactsContract.CommonDataKinds.Nickname.NAME)
        val selection =
            ContactsContract.Data.MIMETYPE + "=?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)

        val cursor = context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        ) ?: return

        cursor.use {
            val lookUpCol = it.getColumnIndexOrThrow(ContactsContract.Data.LOOKUP_KEY)
            val nickCol = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Nickname.NAME)

            while (it.moveToNext()) {
                val lookup = it.getString(lookUpCol) ?: continue
                val nick = it.getString(nickCol)?.take(64) ?: continue

                // Rows whose lookup key has no phone group are dropped; when a contact has several
                // nicknames, the one read last overwrites the rest on every model of the group.
                grouped[lookup]?.forEach { contact ->
                    contact.nickname = nick
                }
            }
        }
    }

    private fun mergeGroupedContacts(
        grouped: HashMap<String, MutableList<ContactsModel>>,
        result: ArrayList<ContactsModel>
    ) {
        // Result order follows HashMap iteration, not contact id order.
        for (group in grouped.values) {
            // Prefer the primary number; otherwise keep one entry per distinct number
            val primary = group.firstOrNull { it.primary }
            // Only the first primary row is kept, and all other numbers of that contact are left
            // out.
            if (primary != null) {
                result.add(primary)
            } else {
                val seen = HashSet<String>()
                for (contact in group) {
                    // Dashes and plus signs are kept, so "(555) 123.4567" and "555 1234567" both
                    // become "5551234567" and only the first is added, while "555-1234567" counts
                    // as distinct.
                    val normalized = contact.phone.replace(" ", "")
                        .replace("(", "").replace(")", "").replace(".", "")
                    if (seen.add(normalized)) {
                        result.add(contact)
                    }
                }
            }
        }
    }
}
