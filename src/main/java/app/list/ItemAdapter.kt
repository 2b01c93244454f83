/*
 * Shows each ListItem's title as one row of a RecyclerView. Every row holder receives the shared
 * callback and the same list, which go to its click listener; binding only sets the title text.
 */
package app.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.content.ClickCallback
import app.model.ListItem

class ItemAdapter(
        private val items: List<ListItem>,
        private val clickCallback: ClickCallback,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The click listener is attached once when the holder is created, so recycling and rebinding a
     * holder changes only its title.
     */
    class ItemViewHolder(
            itemView: View,
            clickCallback: ClickCallback,
            items: List<ListItem>,
            ) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.list_title)

        init {
            // Click Listener
            itemView.setOnClickListener(ItemClickListener(clickCallback, items, this))
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns ItemViewHolder.
        val itemHolder: ItemViewHolder = holder as ItemViewHolder
        val currentItem: ListItem = items[position]

        itemHolder.titleView.text = currentItem.title
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
        return ItemViewHolder(v, clickCallback, items)
    }
}
