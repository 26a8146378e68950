package com.welrovan.smart.android.utils

import android.os.Parcel
import android.os.Parcelable

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

open class NotificationData: Parcelable {
    @JvmField
    val packageName: String
    /**
     * Sets passed in by the caller are kept and not copied, so changes through either reference
     * are shared.
     */
    val keys: MutableSet<String> // Backed by ConcurrentHashMap unless supplied by the caller

    @JvmOverloads
    constructor(packageName: String, keys: MutableSet<String>? = null) {
        this.packageName = packageName
        this.keys = keys ?: Collections.newSetFromMap(ConcurrentHashMap()) // Thread-safe set
    }

    /**
     * Starts with a concurrent set and adds the single key, so getNumber is 1 afterwards.
     */
    constructor(packageName: String, key: String) : this(packageName, Collections.newSetFromMap(ConcurrentHashMap())) {
        keys.add(key)
    }

    // Parcelable support
    protected constructor(parcel: Parcel) {
        // A missing package name becomes an empty string, because the property is non-null.
        packageName = parcel.readString() ?: ""
        keys = Collections.newSetFromMap(ConcurrentHashMap()) // Thread-safe set
        // Reads keys in the order writeToParcel wrote them: package name first, then the key list;
        // both sides must keep that order.
        parcel.createStringArrayList()?.let { keys.addAll(it) } // Read keys into the set
    }

    /**
     * Adds a key to the set.
     * @param key The key to add.
     * @return True if the key was added, false if it already exists.
     */
    fun addKey(key: String): Boolean {
        return keys.add(key)
    }

    /**
     * Adds multiple keys to the set.
     * @param toAdd The keys to add.
     * @return True if at least one key was added.
     */
    fun addKeys(toAdd: Set<String>): Boolean {
        return keys.addAll(toAdd)
    }

    /**
     * Removes the specified keys from the set.
     * @param toRemove The keys to remove.
     * @return True if at least one key was removed.
     */
    fun removeKeys(toRemove: Set<String>): Boolean {
        return keys.removeAll(toRemove)
    }

    /**
     * Clears all keys from the set.
     */
    fun clearKeys() {
        keys.clear()
    }

    /**
     * Checks if the key set is empty.
     * @return True if there are no keys in the set.
     */
    fun isEmpty(): Boolean {
        return keys.isEmpty()
    }

    /**
     * Gets the number of keys in the set.
     * @return The size of the key set.
     */
    fun getNumber(): Int {
        return keys.size
    }

    // Parcelable implementation
    override        fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(packageName)
        // The set is copied to a list first because Parcel writes string lists, not sets; order
        // follows the set's iteration.
        dest.writeStringList(keys.toList()) // Write keys as a list
    }

    override        fun describeContents(): Int {
        return 0
    }

    /**
     * Calculates the number of keys excluding keys containing "234" or "237".
     * @return The count of keys that do not contain "234" or "237".
     */
    fun getOwnNumber(): Int {
        // The snapshot keeps the total and the excluded count from the same contents while other
        // threads change the set.
        val keyList = keys.toList()
        // A key containing both substrings is counted once, so the result never goes below zero.
        val excludedKeysCount = keyList.count { key ->
            key.contains("234") || key.contains("237")
        }
        return keyList.size - excludedKeysCount
    }

    companion object CREATOR : Parcelable.Creator<NotificationData> {
        override    fun createFromParcel(parcel: Parcel): NotificationData {
            return NotificationData(parcel)
        }

        override    fun newArray(size: Int): Array<NotificationData?> {
            return arrayOfNulls(size)
        }
    }
}
