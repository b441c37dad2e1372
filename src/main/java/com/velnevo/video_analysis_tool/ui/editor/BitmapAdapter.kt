/*
 * Feeds a RecyclerView an effectively endless run of identical rows, each inflated from
 * item_image_controller and showing the first bitmap recolored to tintColor. The list passed in
 * must hold at least one bitmap.
 */
package com.velnevo.video_analysis_tool.ui.editor

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.velnevo.video_analysis_tool.R

internal class BitmapAdapter(
    private val bitmaps: List<Bitmap>,
    private val tintColor: Int
) :
    RecyclerView.Adapter<BitmapAdapter.BitmapViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BitmapViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_image_controller, parent, false)
        return BitmapViewHolder(view)
    }

    /**
     * Reporting Int.MAX_VALUE lets the list scroll on as if it had no end, while only a handful of
     * views are recycled.
     */
    override fun getItemCount(): Int = Int.MAX_VALUE

    override fun onBindViewHolder(holder: BitmapViewHolder, position: Int) {
        // Every position shows element 0. Any other bitmaps in the list are never drawn, and an
        // empty list throws here.
        holder.imageView.setImageBitmap(bitmaps[0])
        // SRC_IN keeps the bitmap's alpha shape and fills it with tintColor, so opaque pixels all
        // take that one color.
        holder.imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
    }

    class BitmapViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.requireViewById(R.id.imageView)
    }
}
