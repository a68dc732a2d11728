package com.bratavan.core

import android.support.v7.widget.RecyclerView

/**
 * RecyclerView adapter over an ItemList: headerCount() cells come before the items and footerCount()
 * cells after them. The list is followed between startListening() and stopListening().
 */
abstract class ItemAdapter<T>(val items: ItemList<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemList.Listener<T> {

    open fun headerCount() = 0

    open fun footerCount() = 0

    override fun getItemCount() = headerCount() + items.list.size + footerCount()

    fun startListening() = items.addListener(this)

    fun stopListening() = items.removeListener(this)

    fun refreshItems() = notifyDataSetChanged()

    override fun onItemAdded(item: T, index: Int) = notifyItemInserted(index + headerCount())

    override fun onItemChanged(item: T, index: Int) = notifyItemChanged(index + headerCount())

    override fun onItemRemoved(item: T, index: Int) = notifyItemRemoved(index + headerCount())

    override fun onItemMoved(snapshot: T, fromIndex: Int, toIndex: Int) = notifyItemMoved(fromIndex + headerCount(), toIndex + headerCount())

    override fun onDataChanged() {}

    override fun onLoadStarted() = notifyDataSetChanged()

    override fun onLoadFinished() {}
}
