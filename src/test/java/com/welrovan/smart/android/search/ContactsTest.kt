/*
 * Checks that ContactsProvider finds contacts by part of a name and by nickname. FakeContacts
 * keeps an in-memory SQLite database and hands each query straight to it, so the provider's
 * projection, selection and sort order run as real SQL. setUp registers the fake and grants
 * READ_CONTACTS. Each test then writes rows into db directly and only afterwards builds the
 * provider and calls init, so whatever init loads already sees them.
 */
package com.welrovan.smart.android.search

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.welrovan.smart.android.search.model.ContactsModel
import com.welrovan.smart.android.search.vm.providers.ContactsProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Contacts come from the contacts provider (here an SQLite table answering its queries). */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    /** Phone rows under data/phones, nickname rows under data; selection and sort order go to SQLite. */
    class FakeContacts : ContentProvider() {
        lateinit var db: SQLiteDatabase

        override fun onCreate(): Boolean {
            // A null path makes the database live only in memory, so each fake starts empty.
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT, display_name TEXT," +
                " data1 TEXT, times_contacted INTEGER, starred INTEGER, is_primary INTEGER, photo_id INTEGER)")
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, mimetype TEXT, data1 TEXT)")
            return true
        }

        /**
         * Only a path ending in /phones selects the phone table. Any other path falls to data, and
         * a null path makes the !! throw.
         */
        private fun table(uri: Uri) = if (uri.path!!.endsWith("/phones")) "phones" else "data"

        /**
         * If the caller asks for a column these tables lack, SQLite throws instead of returning a
         * cursor.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            db.query(table(uri), projection, selection, args, null, null, sortOrder)

        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            db.insert(table(uri), null, values)
            return uri
        }

        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var contacts: FakeContacts

    @Before
    fun setUp() {
        // It is registered under the contacts authority so that resolver queries to contacts URIs
        // reach this fake.
        contacts = Robolectric.setupContentProvider(FakeContacts::class.java, "com.android.contacts")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    /**
     * The lookup key is "key" plus the contact id; for example, contact 2 gets key2. That key is
     * what ties a data row to the contact.
     */
    private fun phone(rowId: Long, contactId: Long, name: String, number: String) {
        contacts.db.insert("phones", null, ContentValues().apply {
            put("_id", rowId); put("contact_id", contactId); put("lookup", "key$contactId")
            put("display_name", name); put("data1", number)
            put("times_contacted", 0); put("starred", 0); put("is_primary", 0); put("photo_id", 0)
        })
    }

    @Test
    fun contactIsFoundByName() = runBlocking {
        phone(1, 1, "Alice Smith", "555 0101")
        phone(2, 2, "Bob Jones", "555 0202")
        // The nickname row has no contact id, only key2, so finding Bobby has to go through the
        // lookup key to Bob's phone row.
        contacts.db.insert("data", null, ContentValues().apply {
            put("lookup", "key2"); put("mimetype", Nickname.CONTENT_ITEM_TYPE); put("data1", "Bobby")
        })
        val provider = ContactsProvider()
        provider.init(app)

        // Braces mark the matched part. "smi" hits only Alice's surname, so Bob Jones is not
        // listed.
        val bySurname = provider.search("smi", "smi", intArrayOf()).map { it as ContactsModel }
        assertEquals(listOf("Alice {Smi}th"), bySurname.map { it.displayName })
        val byNickname = provider.search("bobby", "bobby", intArrayOf()).map { it as ContactsModel }
        assertEquals(listOf("555 0202"), byNickname.map { it.phone })
    }
}
