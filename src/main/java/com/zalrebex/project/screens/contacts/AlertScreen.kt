/*
 * Builds, entirely in code, a vertical panel of tappable action rows under a title, for acting on
 * a contact. The init block adds the title, a create-new-contact row and a block/unblock row in
 * that order. The add-to-existing row appears only when a caller invokes createExistingLayout, and
 * because addView appends, it lands below the block row. Each row's click listener forwards to the
 * nullable delegate, so clicks before a delegate is assigned do nothing. isBlocked picks the block
 * or unblock label once, during construction.
 */
package com.zalrebex.project.screens.contacts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.dp

/**
 * The suppression is needed because the only constructor takes extra arguments, so the view cannot
 * be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class AlertScreen(context: Context, val title: String, private var isBlocked: Boolean) : LinearLayout(context) {

    private lateinit var tvTitle: TextView

    private lateinit var layouCreateNewContact : LinearLayout
    private lateinit var createNewContactTextView: TextView
    private lateinit var createNewContactImage: ImageView

    /**
     * The add-to-existing fields stay uninitialized until createExistingLayout runs, and reading
     * them earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var layoutAddToExisting : LinearLayout
    private lateinit var existingImage: ImageView
    private lateinit var existingText: TextView

    private lateinit var blockContactLayout: LinearLayout
    private lateinit var blockContactImage: ImageView
    private lateinit var blockContactText: TextView

    /**
     * Every row listener calls through this with a safe call, so it can be set or replaced at any
     * time after construction.
     */
    var delegate: ALertScreenDelegate? = null

    init {
        orientation = VERTICAL
        // These margins take effect only if the container this panel is added to keeps these
        // layout params.
        this.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = 24.dp
            leftMargin = 24.dp
            rightMargin = 24.dp
            bottomMargin = 12.dp
        }
        // The order of these calls fixes the top-to-bottom order of the rows, because each one
        // appends to this vertical LinearLayout.
        createTitle()
        createNewContactLayout()
        createBlockContactLayout()
    }

    private fun createTitle() {
        tvTitle = TextView(context);
        tvTitle.text = title
        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvTitle.gravity = Gravity.NO_GRAVITY
        // setTextSize with a bare float uses scaled pixels (sp), so the title follows the user's
        // font-size setting.
        tvTitle.setTextSize(20f)
        tvTitle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        tvTitle.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = 16.dp
            topMargin = 24.dp
            leftMargin = 24.dp
            rightMargin = 24.dp
        }

        addView(tvTitle)
    }

    private fun createNewContactLayout() {
        layouCreateNewContact = LinearLayout(context);
        layouCreateNewContact.orientation = HORIZONTAL
        layouCreateNewContact.setOnClickListener {
            delegate?.clcickCreateNewConatc()
        }
        // Each row has a fixed height of 54dp, and its icon and label are centered vertically
        // inside that height.
        layouCreateNewContact.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 54.dp).apply {
            leftMargin = 24.dp
            rightMargin = 24.dp
        }

        createNewContactImageView()
        createNewContactText()

        addView(layouCreateNewContact)
    }

    private fun createNewContactImageView() {
        createNewContactImage = ImageView(context);
        createNewContactImage.setImageResource(R.drawable.ic_action_create_new_contact)
        createNewContactImage.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.CENTER_VERTICAL }
        layouCreateNewContact.addView(createNewContactImage)
    }

    private fun createNewContactText() {
        createNewContactTextView = TextView(context);
        createNewContactTextView.text = context.getString(R.string.create_new_contact)
        createNewContactTextView.gravity = Gravity.CENTER_VERTICAL
        createNewContactTextView.setTextSize(16f)
        createNewContactTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        createNewContactTextView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = 16.dp
            rightMargin = 16.dp
            gravity = Gravity.CENTER_VERTICAL
        }
        layouCreateNewContact.addView(createNewContactTextView)
    }

    /**
     * Public and not called from init, so the row is optional; each call appends one more row and
     * reassigns the fields, leaving any earlier row still on screen and clickable.
     */
    fun createExistingLayout() {
        layoutAddToExisting = LinearLayout(context);
        layoutAddToExisting.orientation = HORIZONTAL
        layoutAddToExisting.setOnClickListener {
            delegate?.clcikAddToExistingContact()
        }
        layoutAddToExisting.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 54.dp).apply {
            leftMargin = 24.dp
            rightMargin = 24.dp
        }

        createExistingImageView()
        createExistingText()

        addView(layoutAddToExisting)
    }

    private fun createExistingImageView() {
        existingImage = ImageView(context);
        existingImage.setBackgroundResource(R.drawable.ic_action_add_to_existing_)
        existingImage.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.CENTER_VERTICAL }
        layoutAddToExisting.addView(existingImage)
    }

    private fun createExistingText() {
        existingText = TextView(context);
        existingText.text = context.getString(R.string.add_to_existing_contact)
        existingText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        existingText.setTextSize(16f)
        existingText.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = 16.dp
            rightMargin = 16.dp
            gravity = Gravity.CENTER_VERTICAL
        }
        layoutAddToExisting.addView(existingText)
    }

    private fun createBlockContactLayout() {
        blockContactLayout = LinearLayout(context);
        blockContactLayout.orientation = HORIZONTAL
        // Unlike the other rows, this one has a 12dp bottom margin, spacing it from whatever
        // follows.
        blockContactLayout.setOnClickListener {
            delegate?.clcikBlockContact()
        }

        blockContactLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 54.dp).apply {
            leftMargin = 24.dp
            rightMargin = 24.dp
            bottomMargin = 12.dp
        }

        createBlockContactImageView()
        createBlockContactTtext()

        addView(blockContactLayout)
    }

    private fun createBlockContactImageView() {
        blockContactImage = ImageView(context);
        blockContactImage.setBackgroundResource(R.drawable.ic_action_block_contact_)
        blockContactImage.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.CENTER_VERTICAL }
        blockContactLayout.addView(blockContactImage)
    }

    private fun createBlockContactTtext() {
        blockContactText = TextView(context);
        // isBlocked is read only here, so the label is fixed at construction and will not follow
        // later changes in blocked state.
        if (isBlocked) {
            blockContactText.text = context.getString(R.string.unblock_contact)
        } else {
            blockContactText.text = context.getString(R.string.block_contact)
        }
        blockContactText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        blockContactText.setTextSize(16f)
        blockContactText.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = 16.dp
            rightMargin = 16.dp
            gravity = Gravity.CENTER_VERTICAL
        }
        blockContactLayout.addView(blockContactText)
    }



    /**
     * There is one callback per action row, each fired on the main thread from that row's click
     * listener.
     */
    interface ALertScreenDelegate {
        fun clcikBlockContact()
        fun clcickCreateNewConatc()
        fun clcikAddToExistingContact()
    }

}
