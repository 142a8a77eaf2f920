/*
 * Shows a fixed usage guide as a RecyclerView list of headings, body paragraphs and screenshots.
 * The adapter builds its whole list once, at construction, from string and drawable resources, so
 * the entries and their order are set from the start. Each entry's HowToUseAppEnum type maps
 * through its ordinal to a view type. onCreateViewHolder builds a bare TextView or ImageView for
 * that type, and onBindViewHolder casts itemView back to the same class. Text rows are styled at
 * once, while image rows load their drawable on a background thread and post it back to the main
 * thread.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.getDp
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.onGlobalThread
import com.zalrebex.project.items.ViewHolder

/**
 * The context supplies strings, colors and drawables and is the parent context of every row view
 * created here.
 */
class HowToUseAppAdapter(var context: Context): RecyclerView.Adapter<ViewHolder>() {
    /**
     * Filled during construction by createDataSource, which reads context, so context must already
     * be set; as a constructor property it is. Assigning a new list later calls no notify method,
     * so the RecyclerView is not told of the change.
     */
    var list: List<HowToUseAppModel> = createDataSource()

    /**
     * Appends entries in display order. Headings use isBold true and 20f text, and body paragraphs
     * use false and 17f. Image entries set only type and imageId and leave text at its default.
     * The result holds 21 entries, 4 of them images.
     */
    private fun createDataSource(): List<HowToUseAppModel> {
        val list = ArrayList<HowToUseAppModel>()

        val whatIsZangiNumber = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.what_is_your_zangi_number_text)
            isBold = true
            textSize =20f
        }
        list.add(whatIsZangiNumber)

        val youDontNeedToProvide = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            isBold = false
            textSize =17f
            text = context.resources.getString(R.string.you_dont_need_to_provide_your_personal_mobile_number_text)
        }
        list.add(youDontNeedToProvide)

        val whereToFindZangiNumber = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.where_to_find_your_zangi_number_text)
            isBold = true
            textSize =20f
        }
        list.add(whereToFindZangiNumber)

        val alwaysFindZangiNumber = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            isBold = false
            textSize =17f
            text = context.resources.getString(R.string.you_can_always_find_your_zangi_number_text)
        }
        list.add(alwaysFindZangiNumber)

        val connectingWithFriendModel = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.connecting_with_friends_text)
            isBold = true
            textSize =20f
        }
        list.add(connectingWithFriendModel)

        val method1Model = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.method_1_text)
            isBold = true
            textSize =20f
        }
        list.add(method1Model)

        val howToShareZangiNumberModel = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.how_to_share_zangi_number_text)
            isBold = true
            textSize =20f
        }
        list.add(howToShareZangiNumberModel)

        val goToSettingsYourZangitNumberModel = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            isBold = false
            textSize =17f
            text = context.resources.getString(R.string.go_to_settings_your_zangi_number_text)
        }
        list.add(goToSettingsYourZangitNumberModel)

        // Positions 8, 12, 16 and 20 are the only image entries, and each comes right after a body
        // paragraph.
        val image3Model = HowToUseAppModel().apply {
            type = HowToUseAppEnum.IMAGE_TYPE
            imageId = R.drawable.how_to_use_app_image_3
        }
        list.add(image3Model)

        val method2Model = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.method_2_text)
            isBold = true
            textSize =20f
        }
        list.add(method2Model)

        val howToConnectWithFriendModel = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.how_to_connect_with_friends_text)
            isBold = true
            textSize =20f
        }
        list.add(howToConnectWithFriendModel)

        val goToContactsModel = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            isBold = false
            textSize =17f
            text = context.resources.getString(R.string.go_to_contacts_tap_on_invite_friends_text)
        }
        list.add(goToContactsModel)

        val image5Model = HowToUseAppModel().apply {
            type = HowToUseAppEnum.IMAGE_TYPE
            imageId = R.drawable.how_to_use_app_image_5
        }
        list.add(image5Model)

        val method3Model = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.method_3_text)
            isBold = true
            textSize =20f
        }
        list.add(method3Model)

        val howToCallYourFriendModel = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.how_to_call_your_friend_by_dialing_their_zangi_number_text)
            isBold = true
            textSize =20f
        }
        list.add(howToCallYourFriendModel)

        val ifYouKnowYourFriendsZangiNumberModel = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            isBold = false
            textSize =17f
            text = context.resources.getString(R.string.if_you_know_your_friends_zangi_number_text)
        }
        list.add(ifYouKnowYourFriendsZangiNumberModel)

        val image1Model = HowToUseAppModel().apply {
            type = HowToUseAppEnum.IMAGE_TYPE
            imageId = R.drawable.how_to_use_app_image_1
        }
        list.add(image1Model)

        val method4Model = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.method_4_text)
            isBold = true
            textSize =20f
        }
        list.add(method4Model)

        val howToCallAZangiNumberModel = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.how_to_call_a_zangi_number_by_adding_the_number_text)
            isBold = true
            textSize =20f
        }
        list.add(howToCallAZangiNumberModel)

        val testGoToContacts = HowToUseAppModel().apply {
            type = HowToUseAppEnum.TEXT_TYPE
            text = context.resources.getString(R.string.go_to_contacts_tap_on_the_contacts_name_to_open_their_contact_info_text)
            isBold = false
            textSize =17f
        }
        list.add(testGoToContacts)

        val imageModel = HowToUseAppModel().apply {
            type = HowToUseAppEnum.IMAGE_TYPE
            imageId = R.drawable.how_to_use_app_image_4
        }
        list.add(imageModel)

        return list
    }

    /**
     * Counts whatever list currently holds, which is 21 for the list built at construction.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Returns the enum ordinal, so IMAGE_TYPE is 0 and TEXT_TYPE is 1. Reordering the constants
     * changes these numbers, but create and bind stay consistent because both compare against
     * ordinal.
     */
    override fun getItemViewType(position: Int): Int {
        return when(list[position].type) {
            HowToUseAppEnum.IMAGE_TYPE -> HowToUseAppEnum.IMAGE_TYPE.ordinal
            HowToUseAppEnum.TEXT_TYPE -> HowToUseAppEnum.TEXT_TYPE.ordinal
            else -> super.getItemViewType(position)
        }
    }

    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Recomputes the view type from list rather than reading holder.itemViewType; the two
        // agree while the list is unchanged.
        val type = getItemViewType(position)
        when (type) {
            HowToUseAppEnum.IMAGE_TYPE.ordinal -> {
                // The cast holds because onCreateViewHolder creates an ImageView for this same
                // view type.
                val imageView = holder.itemView as ImageView
                // Clearing first keeps a recycled ImageView from showing its previous drawable
                // while the new one loads.
                imageView.setImageDrawable(null)
                // Load the drawable off the main thread, then set it on the main thread
                onGlobalThread {
                    // The lambda captures position, so this reads the entry the holder was bound
                    // to, even if the holder has been rebound by the time the task runs.
                    val drawable = ContextCompat.getDrawable(context, list[position].imageId)
                    mainThread {
                        // Drops a stale result. For example, a holder is bound to 8, scrolled away
                        // and rebound to 16 before the load finishes; adapterPosition is then 16,
                        // so the drawable for 8 is discarded. The check also fails when
                        // adapterPosition is NO_POSITION.
                        if (holder.adapterPosition == position) {
                            imageView.setImageDrawable(drawable)
                        }
                    }
                }
            }
            HowToUseAppEnum.TEXT_TYPE.ordinal -> {
                val textView = holder.itemView as TextView
                // The color is set again on each bind, even though onCreateViewHolder already sets
                // it.
                textView.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
                textView.text = list[position].text
                // TextView.textSize is in sp, so the 20f headings and 17f paragraphs scale with
                // the user's font size setting.
                textView.textSize = list[position].textSize

                // Both branches set the typeface so that a recycled view that showed a heading
                // does not stay bold for a paragraph.
                if (list[position].isBold) {
                    textView.setTypeface(Typeface.DEFAULT_BOLD)
                } else {
                    textView.setTypeface(Typeface.DEFAULT)
                }
            }
        }
    }

    /**
     * Views are built in code with no layout inflation, and parent is not used for the two known
     * types.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        when (viewType) {
            HowToUseAppEnum.IMAGE_TYPE.ordinal -> {
                val imageView = ImageView(context)
                // Image rows take full width and a fixed height from getDp(705), whatever the
                // drawable's own size. The default scale type fits the drawable inside that box.
                val height = getDp(705)
                imageView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height).apply {
                    bottomMargin = getDp(10)
                }
                return ViewHolder(imageView)
            }
            HowToUseAppEnum.TEXT_TYPE.ordinal -> {
                return ViewHolder(TextView(context).apply {
                    // Multi-line, so long paragraphs wrap instead of being cut to one line.
                    isSingleLine = false
                    setEms(18)
                    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = getDp(6)
                        topMargin = getDp(16)
                        leftMargin = getDp(8)
                        rightMargin = getDp(8)
                        gravity = Gravity.LEFT
                    }
                    setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
                })
            }
            else -> {
                return super.createViewHolder(parent, viewType) as ViewHolder
            }
        }
    }

}
