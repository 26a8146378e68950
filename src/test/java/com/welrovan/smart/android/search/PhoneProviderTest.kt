/*
 * Checks PhoneProvider on its own. It calls init against the test application, then runs one
 * search with a number-like query and one with a word, both inside runBlocking.
 */
package com.welrovan.smart.android.search

import com.welrovan.smart.android.search.model.PhoneModel
import com.welrovan.smart.android.search.vm.providers.PhoneProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A typed phone number is offered for dialling; words are not. */
@RunWith(RobolectricTestRunner::class)
class PhoneProviderTest {

    @Test
    fun phoneNumberIsOffered() = runBlocking {
        val provider = PhoneProvider()
        provider.init(RuntimeEnvironment.getApplication())

        val found = provider.search("+44 20 7946", "+44 20 7946", intArrayOf())
        // single() fails unless exactly one result comes back. That result must keep the number as
        // typed, with the plus sign and spaces included.
        assertEquals("+44 20 7946", (found.single() as PhoneModel).phone)
        assertTrue(provider.search("cam", "cam", intArrayOf()).isEmpty())
    }
}
