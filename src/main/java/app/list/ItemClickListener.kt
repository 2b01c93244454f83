package app.list

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.content.ClickCallback
import app.content.ThumbnailClickBlock
import app.content.ThumbnailClickListener
import app.model.ListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ItemClickListener(
        private val clickCallback: ClickCallback,
        private val items: List<ListItem>,
        private val holder: ItemAdapter.ItemViewHolder
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // adapterPosition is read at click time rather than captured at bind, so a recycled holder
        // resolves to the item it currently shows. It is RecyclerView.NO_POSITION (-1) while a
        // change is pending, and such a click is ignored.
        val position = holder.adapterPosition
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val clickedItem = items[position]

        clickCallback.controller.binding.contentImage.visibility = View.VISIBLE
        clickCallback.controller.binding.mycontent.visibility = View.VISIBLE

        // A new thumbnail listener replaces the previous one on every click, so the image always
        // acts on the last clicked item.
        val thumbnailClickListener = ThumbnailClickListener(clickCallback.controller, clickedItem)
        clickCallback.controller.binding.contentImage.setOnClickListener(thumbnailClickListener)

        // Runs the item's work in the background, tied to the controller's lifecycle
        clickCallback.controller.lifecycleScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher, off the main thread.
            ThumbnailClickBlock(
                controller = clickCallback.controller,
                item = clickedItem,
            )
        }
    }
}
