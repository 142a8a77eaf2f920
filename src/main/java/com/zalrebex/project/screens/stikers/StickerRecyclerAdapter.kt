/*
 * A RecyclerView adapter that lists sticker packs with an avatar, name, price, a purchased marker
 * and an optional "get free stickers" link. Each bind asks ZangiStickerService whether the pack's
 * bucket is downloaded. That answer picks where the avatar file is read from, or a download of
 * avatar.png is started and the image is cleared. The purchase marker and the free link depend on
 * the item's free and purchased flags, Constants.IS_GET_FREE_STICKERS and two invite and share
 * settings in the configuration service. Row taps go to a DelegateItemClick that must be set
 * before any tap. The free link opens StickerMarketActivity after storing the pack id.
 */
package com.zalrebex.project.screens.stikers

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.StickerMarketActivity
import com.zalrebex.project.core.model.http.StickerListItem
import com.zalrebex.project.core.services.ZangiStickerService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiFileUtils

import java.io.File

open class StickerRecyclerAdapter(
    private val mContext: Context,
    private val mStickersList: ArrayList<StickerListItem>
) :
    RecyclerView.Adapter<StickerRecyclerAdapter.StickerViewHolder>() {
    /**
     * The density name is read once and appended to the pack id to form the download key.
     */
    private val screenDensity: String = ZangiFileUtils.getDensityName(mContext)

    var delegate: DelegateItemClick? = null

    interface DelegateItemClick {
        fun onClick(position: Int)
    }

    fun getItem(position: Int): StickerListItem {
        return mStickersList[position]
    }


    override fun getItemCount(): Int {
        return mStickersList.size
    }

    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
        val groupInfo = mStickersList[position]
        // A missing bucket is handled the same way as one that is not downloaded.
        val bucket = zangiStickerService.getBucketByKey(groupInfo.stickerPackageId.toInt())
        if (bucket != null && bucket.isDownloaded) {
            // Downloaded packs read their avatar from the downloaded-bucket path, while the other
            // packs use getBucketAvatarPath.
            val file = File(zangiStickerService.getDownloadedBucketAvatarPath(groupInfo.stickerPackageId.toString() + ""))
            if (file.exists()) {
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                holder.stickerAvatar.setImageBitmap(bitmap)
            } else {
                val key = groupInfo.stickerPackageId.toString() + screenDensity
                // When the avatar file is missing, a download is requested under the key id plus
                // density. The image is cleared so a recycled row does not keep another pack's
                // avatar.
                Engine.getInstance().zangiStickerService.downloadSingleSticker(key, "avatar.png", "")
                holder.stickerAvatar.setImageBitmap(null)
            }
        } else {
            val file = File(zangiStickerService.getBucketAvatarPath(groupInfo.stickerPackageId.toString() + ""))
            if (file.exists()) {
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                // A file that exists but does not decode is treated like a missing one, so the
                // download is requested again.
                if (bitmap == null) {
                    val key = groupInfo.stickerPackageId.toString() + screenDensity
                    Engine.getInstance().zangiStickerService.downloadSingleSticker(key, "avatar.png", "")
                    holder.stickerAvatar.setImageBitmap(null)
                } else {
                    holder.stickerAvatar.setImageBitmap(bitmap)
                }
            } else {
                val key = groupInfo.stickerPackageId.toString() + screenDensity
                Engine.getInstance().zangiStickerService.downloadSingleSticker(key, "avatar.png", "")
                holder.stickerAvatar.setImageBitmap(null)
            }
        }
        holder.groupName.text = groupInfo.name


        // The free and purchased flags must be non-null here, because !! throws otherwise. The
        // purchased marker appears only when the pack's bucket exists and is downloaded.
        if (groupInfo.free!!) {
            holder.groupPrice.text = mContext.getText(R.string.free_title)
            val bucket1 = zangiStickerService.getBucketByKey(groupInfo.stickerPackageId.toInt())
            if (bucket1 != null) {
                if (bucket1.isDownloaded) {
                    holder.groupPurchaseStatus.visibility = View.VISIBLE
                } else {
                    holder.groupPurchaseStatus.visibility = View.GONE
                }
            } else {
                holder.groupPurchaseStatus.visibility = View.GONE
            }
        } else {
            // Paid packs show the price text from the item instead of the free label.
            holder.groupPrice.text = groupInfo.price
            if (groupInfo.purchased!!) {
                val bucket1 = zangiStickerService.getBucketByKey(groupInfo.stickerPackageId.toInt())
                if (bucket1 != null) {
                    if (bucket1.isDownloaded) {
                        holder.groupPurchaseStatus.visibility = View.VISIBLE
                    } else {
                        holder.groupPurchaseStatus.visibility = View.GONE
                    }
                } else {
                    holder.groupPurchaseStatus.visibility = View.GONE
                }
            }
        }

        if (Constants.IS_GET_FREE_STICKERS) {
            if (!groupInfo.free!! && !groupInfo.purchased!!) {
                val inviteAvailable = Engine.getInstance().configurationService.getInt(Constants.STICKER_INVITE_AVAILABLE, 0)
                val shareAvailable = Engine.getInstance().configurationService.getInt(Constants.STICKER_SHARE_AVAILABLE, 0)
                // The link is offered when either setting equals 1. It replaces the purchased
                // marker, which is hidden in that case.
                if (inviteAvailable == 1 || shareAvailable == 1) {
                    holder.getFreeStickers.visibility = View.VISIBLE
                    holder.groupPurchaseStatus.visibility = View.GONE
                } else {
                    holder.getFreeStickers.visibility = View.GONE
                }
            } else {
                holder.getFreeStickers.visibility = View.GONE
            }
        } else {
            holder.getFreeStickers.visibility = View.GONE
        }

        holder.getFreeStickers.setOnClickListener {
            // The pack id and screen state 4 are stored for the market screen to read.
            // FLAG_ACTIVITY_NEW_TASK lets mContext start the activity even when it is not an
            // Activity context.
            Engine.getInstance().configurationService.putInt(Constants.STICKERS_GROUP_ID, mStickersList[position].stickerPackageId)
            val intent = Intent(mContext, StickerMarketActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Engine.getInstance().screenService.arguments.putInt("com.voltamovement.org.voltasecurecommunications.STICKERS_SCREEN_STATE", 4)
            mContext.startActivity(intent)
        }

        // The position is captured at bind time. The delegate must be assigned before a row is
        // tapped, because !! throws on null.
        holder.itemView.setOnClickListener { delegate!!.onClick(position) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.stickers_resualt_list_item, parent, false)
        return StickerViewHolder(view)
    }

    inner class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var stickerAvatar: ImageView

        var groupName: TextView
        var groupPrice: TextView
        var getFreeStickers: TextView
        var groupPurchaseStatus: ImageView

        init {
            stickerAvatar = itemView.findViewById<View>(R.id.sticker_avatar) as ImageView
            groupName = itemView.findViewById<View>(R.id.sticker_group_name) as TextView
            groupPrice = itemView.findViewById<View>(R.id.sticker_group_priice) as TextView
            getFreeStickers = itemView.findViewById<View>(R.id.get_free_stickers) as TextView
            groupPurchaseStatus = itemView.findViewById<View>(R.id.sticker_group_purchased_status) as ImageView
        }
    }

    companion object {

        /**
         * Each access fetches the service from the Engine singleton again rather than caching it.
         */
        protected val zangiStickerService: ZangiStickerService
            get() = Engine.getInstance().zangiStickerService
    }
}
