package com.welrovan.smart.android.dytheme

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.fragment.DyListAdapter
import com.welrovan.smart.android.dytheme.model.DySectionItem
import com.welrovan.smart.android.dytheme.vm.DyThemeVM
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** H1 (data side): the hub's sections, categories and trending row from the catalogue, then infinite scroll; the list's notifications. */
@RunWith(RobolectricTestRunner::class)
class HubListTest {
    private val env = ThemeTestEnv()

    @After
    fun tearDown() = env.close()

    private fun idleUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("$what timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun sectionsThenNextPagesOnScroll() {
        val vm = DyThemeVM()
        var loaded: Boolean? = null
        vm.init(env.context, TagType.Theme) { loaded = it }
        idleUntil("init") { loaded != null }
        assertEquals(true, loaded)
        val sections = vm.sections.value!!
        // The top items of the catalogue (installed themes may join them in front).
        assertTrue(sections[0].items.map { it.name }.containsAll(listOf("Midnight Glow", "Neon City")))
        assertEquals(listOf("Dark Minimal", "Cartoon Pop", "Ocean Deep"), sections[1].items.map { it.name })
        assertEquals(setOf("Abstract", "Landscape", "Cartoon", "New"), vm.categories.value!!.map { it.name }.toSet())
        assertEquals(5, vm.trendingList.value!!.size)

        assertTrue(vm.canLoadMore())
        vm.loadMore(env.context)
        idleUntil("page 2") { vm.recentItems.value != null }
        assertEquals(listOf("Retro Wave", "Paper White", "Neon City"), vm.recentItems.value!!.map { it.name })
        vm.loadMore(env.context)
        idleUntil("page 3") { vm.recentItems.value!!.size == 2 }
        assertFalse(vm.canLoadMore())
    }

    @Test
    fun listAdapterNotifiesWhereRowsComeAndGo() { // S8, S9
        val adapter = DyListAdapter<String>(env.context, 2, {}, { it }, { "" }, { it }, {})
        adapter.setSections(listOf(DySectionItem(R.string.dy_section_top, 0, listOf("a", "b")), DySectionItem(R.string.dy_explore_all, 3, listOf("c"))))
        val events = mutableListOf<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { events += "+$positionStart,$itemCount" }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { events += "-$positionStart,$itemCount" }
        })
        // Rows: header 0, a 1, b 2, header 3, c 4; the next page follows c.
        adapter.appendItems(listOf("d", "e"))
        adapter.setLoading(true)
        adapter.setLoading(false)
        assertEquals(listOf("+5,2", "+7,1", "-7,1"), events)
    }
}
