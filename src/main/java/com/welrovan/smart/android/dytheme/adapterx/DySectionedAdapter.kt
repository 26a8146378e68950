package com.welrovan.smart.android.dytheme.adapterx

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welrovan.smart.android.core.R
import com.welrovan.smart.android.core.widget.LoadingView
import com.welrovan.smart.android.dytheme.model.DySectionItem
import com.welrovan.smart.android.dytheme.R as DyR

abstract class DySectionedAdapter<T>(
    private val context: Context,
    private val spanCount: Int,
    private val onReloadTap: () -> Unit = {},
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val TYPE_CENTER_EMPTY = 0
        const val TYPE_CENTER_LOADING = 1
        const val TYPE_SECTION_HEADER = 2
        const val TYPE_ITEM = 3
        const val TYPE_ENDLESS_SCROLL_ITEM = 4
        const val TYPE_FOOTER_ERROR = 5
    }

    private var isLoading = false // Controls the visibility of the loading progress bar in endless scroll
    protected val sections = mutableListOf<DySectionItem<T>>() // List of sections containing items
    private var emptyText = "" // Text displayed when there are no items to show
    private var errorText = "" // Text displayed in the error footer
    private var centerLoading = true // Determines if centerLoading is currently active
    abstract val itemLayoutId: Int

    // Abstract methods to be implemented by subclasses for creating and binding item views
    abstract fun onCreateItem(view: View): ItemViewHolder<T>
    abstract fun onBindItem(holder: ItemViewHolder<T>, item: T,isLeft:Boolean,isRight:Boolean)
    abstract fun  updateItemUUID(uuid:String,downloaded:T)

    // Sets the sections to be displayed, removing duplicates and updating the list accordingly
    fun setSections(sections: List<DySectionItem<T>>): Boolean {
        // The old size is taken before clearing, so it can tell whether a previously filled list
        // was just emptied.
        val lastTotal = this.sections.size
        this.sections.clear()
       // Each section's item list is copied so that later appends do not change the caller's
       // lists.
       val items:List<DySectionItem<T>> =  sections.map {
            it.copy(items = it.items.toList())
        }
        val curr =removeDuplicatesAndMerge(items)
        if (curr.isNotEmpty()) {
            centerLoading = false // Disable centerLoading if new sections are available
            this.sections.addAll(curr)
            notifyDataSetChanged() // Notify RecyclerView of the data change
            // The return value reports whether centre loading is active. It is false once there is
            // content.
            return false
        } else {
            if (lastTotal > 0) {
                centerLoading = true // Show center loading again when previous sections were cleared
                notifyDataSetChanged()
                return true

            }
        }
        // If both the old and new lists are empty, the current centre-loading state is returned
        // without any notify.
        return this.centerLoading
    }

    // Appends additional items to the last section, or creates a new section if none exists
   open fun appendItems(items: List<T>) {
        if (items.isNotEmpty()) {
            // Only the last section whose index equals TYPE_ITEM receives the appended items.
            // Sections with other index values are never extended here.
            val lastSectionIndex = sections.indexOfLast { it.index == TYPE_ITEM }

            if (lastSectionIndex >= 0) {
                // Append items to the last section
                val lastSection = sections[lastSectionIndex]
                val updatedItems = lastSection.items.toMutableList().apply { addAll(items) }
                val updatedSection = lastSection.copy(items = updatedItems)

                sections[lastSectionIndex] = updatedSection
                // The new items start right after the old last item of that section.
                notifyItemRangeInserted(sections.take(lastSectionIndex + 1).sumOf { it.items.size + 1 } - items.size, items.size)
            } else {
                // Create a new section if there are no previous sections of type ITEM
                val newSection = DySectionItem(R.string.dy_explore_all, TYPE_ITEM, items.toList())
                sections.add(newSection)
                centerLoading = false
                notifyDataSetChanged() // Notify RecyclerView of data change
            }
        }
    }

    fun addSection(section: DySectionItem<T>) {
        this.sections.add(section)
        notifyDataSetChanged()
    }

    // Determines the view type for each item, considering loading and error states
    override fun getItemViewType(position: Int): Int {
        if (centerLoading) {
            return TYPE_CENTER_LOADING
        }
        if (sections.isEmpty()) {
            Log.e("getItemViewType"," NOW the catch " + emptyText)
        }
        // Show empty view if there are no sections
        if (sections.isEmpty()) {
            return TYPE_CENTER_EMPTY
        }

        // Show loading footer or regular item based on position and loading/error state
        return when {
            // The error check comes before the loading check, so a set error text always wins the
            // last row even while isLoading is true.
            position == itemCount - 1 && errorText.isNotEmpty() -> TYPE_FOOTER_ERROR
            position == itemCount - 1 && isLoading -> TYPE_ENDLESS_SCROLL_ITEM
            isHeader(position) -> TYPE_SECTION_HEADER
            else -> TYPE_ITEM
        }
    }

    // Determines the total number of items including loading footer if applicable
    override fun getItemCount(): Int {
        // A single placeholder row stands in for the whole list while centre loading is on or
        // there are no sections. Its type is then picked by getItemViewType.
        if (sections.isEmpty() || centerLoading ) {
            return 1
        }

        // Calculate the total number of items across all sections
        val totalItems = sections.sumOf { it.items.size + 1 } // +1 for section headers
        // One extra trailing row is added when loading or an error is set. The error takes
        // precedence for that row in getItemViewType.
        return if (isLoading || errorText.isNotEmpty()) totalItems + 1 else totalItems
    }

    // Creates the appropriate ViewHolder based on the viewType
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_SECTION_HEADER -> SectionHeaderViewHolder(
                LayoutInflater.from(context).inflate(DyR.layout.item_section_container, parent, false)
            )

            TYPE_ENDLESS_SCROLL_ITEM ->  EndlessScrollViewHolder(
                LayoutInflater.from(context)
                    .inflate(DyR.layout.adapter_item_dyloading, parent, false)
                    .also {
                        it.findViewById<LoadingView>(DyR.id.loading_view).setColor(
                        0xFF4360FF.toInt()
                    )
                    }
            )
            TYPE_FOOTER_ERROR->
                EndlessScrollViewHolder(
                    LayoutInflater.from(context).inflate(
                        DyR.layout.adapter_item_dyempty_footer, parent, false
                    )
                )
            TYPE_CENTER_LOADING -> EndlessScrollViewHolder(
                LayoutInflater.from(context)
                    .inflate(DyR.layout.adapter_item_dyloading_center, parent, false)
                    .also {
                        it.findViewById<LoadingView>(DyR.id.loading_view).setColor(
                            0xFF4360FF.toInt()
                        )
                    }
            )
            TYPE_CENTER_EMPTY -> EndlessScrollViewHolder(
                LayoutInflater.from(context).inflate(
                    DyR.layout.adapter_item_dyempty, parent, false
                )
            )
            else -> onCreateItem(
                LayoutInflater.from(context).inflate(
                    itemLayoutId, parent, false
                )
            )
        }
    }

    // Binds the data to the corresponding ViewHolder based on its type
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Handle error footer and empty state layouts
        if (holder.itemViewType == TYPE_FOOTER_ERROR) {
            val emptyTextView = holder.itemView.findViewById<TextView>(DyR.id.tv_error_txt)
            emptyTextView?.text = errorText
            // Tapping the error footer calls onReloadTap, the same action as tapping the empty
            // placeholder.
            holder.itemView.setOnClickListener { onReloadTap.invoke() }
            return
        }
        if (holder.itemViewType == TYPE_CENTER_EMPTY) {
            val emptyTextView = holder.itemView.findViewById<TextView>(DyR.id.tv_empty_txt)
            emptyTextView?.text = emptyText
            holder.itemView.setOnClickListener { onReloadTap.invoke() }
            return
        }
        // This guards the index lookups below, since the placeholder rows already returned above.
        if (sections.isNotEmpty()) {
            // Bind regular item or header
            when (holder) {

                // Section Header Binding
                is SectionHeaderViewHolder -> {
                    // Bind section title
                    val (sectionIndex, _) = findSectionAndRelativePosition(position)
                    val section = sections[sectionIndex]
                    holder.bind(section.title)
                }

                // Endless Scroll ViewHolder (No action needed)
                is EndlessScrollViewHolder -> {
                    // Only displays the loading indicator
                }

                // Normal Item Binding
                is ItemViewHolder<*> -> {
                    // Get the section index and relative position
                    val (sectionIndex, relativePosition) = findSectionAndRelativePosition(position)

                    // Determine the column position of the item within the grid
                    val isLeftColumn = relativePosition % spanCount == 0
                    // With spanCount 1, both the left and right flags are true for every item.
                    val isRightColumn = relativePosition % spanCount == spanCount - 1

                    val section = sections[sectionIndex]
                    val itemData = section.items[relativePosition]

                    // Call the onBindItem method to bind the item data to the ViewHolder
                    onBindItem(
                        holder as ItemViewHolder<T>,
                        itemData,
                        isLeftColumn,
                        isRightColumn
                    )
                }
            }

        }
    }

    // Finds the section and relative position within that section based on the overall position
    private fun findSectionAndRelativePosition(position: Int): Pair<Int, Int> {
        var accumulated = 0

        sections.forEachIndexed { index, section ->
            // Check if the position falls within the current section
            when {
                // With sections of sizes [3,2], position 0 gives (0,-1), position 2 gives (0,1),
                // position 4 gives (1,-1) and position 6 gives (1,1).
                position == accumulated -> {
                    // If position is exactly the same as accumulated, this is the header
                    return Pair(index, -1) // -1 means header
                }

                // The check uses <= because the header takes the slot at accumulated, so items run
                // from accumulated+1 to accumulated+size.
                position <= accumulated + section.items.size -> {
                    // Return the index within the section's items (0-based)
                    return Pair(index, position - accumulated - 1)
                }
            }

            // Move to the next section's position
            accumulated += section.items.size + 1 // +1 for the section header
        }

        // If no section contains the position, throw an exception
        throw IndexOutOfBoundsException("Invalid adapter position: $position")
    }


    // Checks if the given position corresponds to a section header
    private fun isHeader(position: Int): Boolean {
        var accumulated = 0
        sections.forEach { section ->
            if (position == accumulated) return true // Position corresponds to a header
            accumulated += section.items.size + 1 // Move past the current section
            // Once the position is past the header but before the next one, it lies inside this
            // section's items. Returning early avoids scanning the later sections.
            if (position < accumulated) return false // Position is within the current section's items
        }
        // The trailing loading or error row also falls through to here, but getItemViewType
        // resolves that row before calling this.
        return false // Default to false if position is out of bounds
    }

    //set loading for endless scroll
    fun setLoading(isLoading: Boolean) {
        try {
            // While an error is shown, the footer row stays the error row, so loading changes are
            // ignored.
            if (errorText.isNotEmpty()){
                return
            }
            // The count is read before the flag changes: a grown count inserted the loading row at
            // the old end, a shrunk one removed it from the new end.
            val currItem = itemCount
            this.isLoading = isLoading
            if (itemCount > currItem) notifyItemInserted(currItem) else if (itemCount < currItem) notifyItemRemoved(itemCount)
        } catch (e: Exception) {
            notifyDataSetChanged()
        }
    }

    open fun update() {
        notifyDataSetChanged()

    }

    // Updates the text for empty placeholders
    fun setEmptyPlaceHolderText(emptyText: String) {
        // No notify is sent here, so a new empty text appears only after the next bind.
        this.emptyText = emptyText

    }

    //Updates the text for error placeholders
    fun  setErrorPlaceHolderText(errorText: String) {
        this.errorText = errorText
        // An error ends centre loading so the sections and the error footer become visible.
        // Clearing the error text does not turn centre loading back on.
        if (this.errorText.isNotEmpty()){
            centerLoading = false
        }
        notifyDataSetChanged()

    }

    // ViewHolder for regular items
    open class ItemViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * ViewHolder for the loading, empty and error placeholder rows.
     */
    class EndlessScrollViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * ViewHolder for section headers.
     * This class binds the header text to the corresponding UI elements.
     * The layout is shared by all sections, and the title is the only thing that changes.
     */
    open class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(title: Int) {
            itemView.findViewById<TextView>(DyR.id.section_title).setText(title)
        }
    }

    // Drop empty sections and merge sections that share the same index
    private fun removeDuplicatesAndMerge(items: List<DySectionItem<T>>): List<DySectionItem<T>> {
        // Sections with no items are dropped, and sections sharing an index are merged in
        // first-seen order under the first title. Input [A(idx 3,[a]), B(idx 3,[b])] becomes one
        // section A with [a,b].
        return items
            .filter { it.items.isNotEmpty() } // Only include sections with items
            .groupBy { it.index } // Group sections by their index
            .map { (index, sectionsWithTitle) ->
                DySectionItem(
                    title = sectionsWithTitle.first().title, // Use the first title encountered
                    index = index,
                    items = sectionsWithTitle.flatMap { it.items }, // Merge all items
                )
            }
    }
    fun updateLoading(loading: Boolean) {
        // This skips a redundant refresh when loading is false and the state already matches
        // "loading only if empty."
        if (centerLoading == sections.isEmpty() && !loading){
            return
        }
        // Centre loading stays on while there are no sections, even when loading is false.
        centerLoading = sections.isEmpty() || loading
        notifyDataSetChanged()
    }

    fun isStillLoading():Boolean{
        return centerLoading
    }

    fun setLoadingCallbackDone() {
        centerLoading = false
        notifyDataSetChanged()
    }

}
