/*
 * Draws one row of the contacts list as a hand-laid-out FrameLayout. Each row has an avatar and a
 * name, plus optional parts: an alphabet letter header with a divider line, an invite label, a
 * search-result text, a tap-to-select hint, a check box, a progress spinner, an info icon and the
 * signed-in user's own number. Most optional children are built lazily by getters and added once.
 * onMeasure picks the row height from the isPersonalContact, isSingleLetter and isInviteFreand
 * flags and measures only the children that exist. onLayout sends right-to-left rows to isLeft and
 * all others to isRight, and the two methods mirror each other. A caller fills the row through one
 * of the configureItem overloads, and notification observers kept only while attached refresh the
 * user's own row.
 */
package com.zalrebex.project.items

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.isShow
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.widget.CustomCheckBox
import com.zalrebex.project.utils.SimpleTextView

/**
 * The constructor needs the screen kind, which decides in init whether a check box is built, so
 * the view can only be made in code with these two arguments and not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class ContactTabAdapterItem(
    context: Context,
    forWhichScreen: ScreenTabContacts.ForWhichScreen
) : FrameLayout(context), ILoadingView {

    companion object {
        const val TAG = "ContactTabAdapterItem"

    }

    /**
     * Number this row stands for. configureItem(Boolean) sets it to the user's number for the
     * personal row and to empty otherwise, and the PROFILE_CHANGED observer compares the broadcast
     * number with it.
     */
    private var fullNumber = ""

    lateinit var imageView: AvatarImageView
    var checkBox: CustomCheckBox? = null
    lateinit var textView: SimpleTextView
    private var _progressBar: ProgressBar? = null
    /**
     * Setting true turns the row into a bare letter header: the getters create the letter and
     * divider if needed and show them, while name, avatar and label are hidden. Visibility work
     * runs only when the value actually changes. Setting false shows the name and avatar again but
     * leaves the header and divider as they are and the label hidden.
     */
    var isSingleLetter = false
        set(value) {
            if (field != value) {
                if (value) {
                    getLetterTextView().visibility = (VISIBLE)
                    getSeperatorLineView().visibility = (VISIBLE)
                    textView.visibility = (GONE)
                    imageView.visibility = (GONE)
                    mLabelTextView?.visibility = (GONE)
                } else {
                    textView.visibility = (VISIBLE)
                    imageView.visibility = (VISIBLE)
                }
            }
            field = value
        }
    var viewType = 0
    /**
     * Only setIsInviteFreand sets this, and nothing here clears it. When true, a 10dp strip is
     * measured and drawn at the top, 10dp is added to the height, and the avatar is pinned 15dp
     * from the top.
     */
    private var isInviteFreand = false
    var mTvTapToSelect: SimpleTextView? = null
    /**
     * Set by configureItem(Boolean). It picks the fixed 50dp height, the 12dp upward shift of the
     * name in onLayout, the oversized avatar bounds, and whether PROFILE_IMAGE_CHANGE reloads the
     * avatar.
     */
    private var isPersonalContact = false
    var personalNumberTextView: TextView? = null
    /**
     * Recomputed at the start of every onLayout: 12dp for the personal row, else 0. It is
     * subtracted from the name's top so the name sits higher, above the own-number text.
     */
    var personalNumberTextViewTopMargin = 0
    var infoImageView: ImageView? = null
    var infoImageViewBackLayout: FrameLayout? = null

    /**
     * Used both as the avatar's maximum box and as the width reserved for the avatar when the text
     * widths are worked out.
     */
    private val IMAGE_HEIGHT = getDp(40)
    /**
     * The 20dp height is multiplied by the font scale, and the product is truncated to whole
     * pixels.
     */
    private val TEXT_VIEW_HEIGHT = (getDp(20) * Engine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
    private val LABEL_TEXT_VIEW_HEIGHT = getDp(14)
    private val LEFT_MARGIN = getDp(16)
    private val LETTER_LEFT_MARGIN = getDp(14)
    private val progressBarWidthHeight = getDp(24)

    /**
     * Read once when the row is built and never reassigned here, so every later layout uses the
     * direction that held at construction.
     */
    private var isRtl = OrientationManager.isRtl()

    /**
     * Observers are registered on attach. onDetachedFromWindow calls removeObserver with this same
     * object, so a detached row stops reacting to profile notifications.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PROFILE_IMAGE_CHANGE, { o: Any? ->
            if (isPersonalContact) {
                // The cache key is a fixed prefix joined with the middle avatar size. That entry
                // is evicted before configurePersonalAvatar reloads the picture, and only the
                // personal row does this.
                var key =
                    "com.voltamovement.org.voltasecurecommunications.PROFILE_IMAGE_KEY" + AvatarManager.getAvatarSize(AvatarSizeType.MIDDLE)
                CacheManager.removeFromCache(key)
                configurePersonalAvatar()
            }
        })
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PROFILE_CHANGED, { o: Any? ->
            val intent = o as? Intent
            if (intent?.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER") == fullNumber && fullNumber == AppUserManager.userNumber) {
                // Re-running configureItem(true) rebuilds the name from the current profile,
                // restores bold type and reloads the avatar.
                configureItem(true)
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        personalNumberTextViewTopMargin = if (isPersonalContact) {
            getDp(12)
        } else {
            0
        }
        // isLeft places right-to-left rows with the avatar at the right edge, and isRight places
        // the mirror image. The changed flag is not consulted, so every pass repositions all
        // children.
        if (isRtl) {
            isLeft(left, top, right, bottom)
        } else {
            isRight(left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height rule: the personal row is 50dp; a letter-only header is 30dp; an ordinary row is
        // 48dp, or 58dp when a visible letter header sits above it; invite rows add 10dp. For
        // example, an invite row with a visible header is 58 + 10 = 68dp. The width is taken
        // straight from the spec.
        var height = 0

        val width = MeasureSpec.getSize(widthMeasureSpec)

        if (!isPersonalContact) {
            if (isSingleLetter) {
                height += getDp(30)
            } else {
                if (this.mLetterTextView != null && this.mLetterTextView!!.visibility == VISIBLE) {
                    height += getDp(58)
                } else {
                    height += getDp(48)
                }
            }
        } else {
            height += getDp(50)

        }

        if (isInviteFreand) {
            topWhiteDividerView?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getDp(10), MeasureSpec.EXACTLY))
            height += getDp(10)
        }

        if (checkBox != null) {
            checkBox!!.measure(checkBox!!.widthHeight, checkBox!!.widthHeight)
        }

        // The letter header is capped at its painted text width and fixed at 14dp high, the same
        // height as the label.
        this.mLetterTextView?.measure(MeasureSpec.makeMeasureSpec(this.mLetterTextView!!.textWidthPaint.toInt(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(LABEL_TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY))

        // The divider gets the width left after the letter and two side margins. For example, 1080
        // - 60 - 2 * 48 = 924px for a 60px letter when getDp(16) is 48. Its height is the
        // horizontal_line_height dimension.
        mSeperatorLineView?.measure(
            MeasureSpec.makeMeasureSpec(
                width - (this.mLetterTextView?.measuredWidth
                    ?: 0) - (LEFT_MARGIN * 2), MeasureSpec.AT_MOST
            ),
            MeasureSpec.makeMeasureSpec(
                context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height),
                MeasureSpec.EXACTLY
            )
        )
        // Avatar, label and texts are measured only for full rows. A letter-only header leaves
        // them at their last measured size, and they are GONE then.
        if (!isSingleLetter) {
            imageView.measure(
                MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST)
            )
            mLabelTextView?.measure(
                MeasureSpec.makeMeasureSpec(
                    this.mLabelTextView!!.textWidthPaint.toInt(), MeasureSpec.AT_MOST
                ),
                MeasureSpec.makeMeasureSpec(LABEL_TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY)
            )
            // A visible search text takes the name's place and its width budget. With a label, the
            // budget removes the avatar, four margins, and the label's painted width plus 5dp.
            // Without a label, it removes the avatar, the check box (or 0) and three margins. For
            // example, 1080 - 120 - 60 - 144 = 756px for a 60px box when getDp(40) is 120 and
            // getDp(16) is 48.
            if (this.mSearchTextView != null && this.mSearchTextView!!.isShow()) {
                if (mLabelTextView != null) {
                    this.mSearchTextView!!.measure(
                        MeasureSpec.makeMeasureSpec(
                            width - IMAGE_HEIGHT - (LEFT_MARGIN * 4) - (mLabelTextView!!.textWidthPaint + getDp(
                                5
                            )), MeasureSpec.AT_MOST
                        ),
                        MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY)
                    )
                } else {
                    this.mSearchTextView!!.measure(
                        MeasureSpec.makeMeasureSpec(
                            width - IMAGE_HEIGHT - (checkBox?.widthHeight
                                ?: 0) - (LEFT_MARGIN * 3), MeasureSpec.AT_MOST
                        ),
                        MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY)
                    )
                }
            } else {
                // The same two width budgets apply to the name when no search text is showing.
                if (mLabelTextView != null) {
                    textView.measure(
                        MeasureSpec.makeMeasureSpec(
                            width - IMAGE_HEIGHT - (LEFT_MARGIN * 4) - (mLabelTextView!!.textWidthPaint + getDp(
                                5
                            )), MeasureSpec.AT_MOST
                        ),
                        MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY)
                    )
                } else {
                    textView.measure(
                        MeasureSpec.makeMeasureSpec(
                            width - IMAGE_HEIGHT - (checkBox?.widthHeight
                                ?: 0) - (LEFT_MARGIN * 3), MeasureSpec.AT_MOST
                        ),
                        MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY)
                    )
                    // The hint shares the name's width budget and is capped at 15dp high. It is
                    // measured only when visible on a non-invite row, which is the same condition
                    // the layout methods use to place it.
                    if (mTvTapToSelect != null && mTvTapToSelect!!.visibility == VISIBLE && !isInviteFreand) {
                        mTvTapToSelect?.measure(
                            MeasureSpec.makeMeasureSpec(
                                width - IMAGE_HEIGHT - (checkBox?.widthHeight
                                    ?: 0) - (LEFT_MARGIN * 3), MeasureSpec.AT_MOST
                            ),
                            MeasureSpec.makeMeasureSpec(getDp(15), MeasureSpec.AT_MOST)
                        )
                    }
                }
            }
            mPersonalSimpleTextView?.measure(textView.measuredWidth, textView.measuredHeight)
        }

        // This checks the backing field instead of calling getProgressBar, so measuring never
        // creates the spinner; only startAnimation does.
        if (_progressBar != null) {
            getProgressBar().measure(progressBarWidthHeight, progressBarWidthHeight)
        }

        personalNumberTextView?.measure(100, 100)

        infoImageViewBackLayout?.measure(getDp(65), getDp(65))
        infoImageView?.measure(getDp(25), getDp(25))

        setMeasuredDimension(width, height)
    }

    /**
     * Loads the signed-in user's avatar into the row. The chat id comes from the profile key,
     * written without the plus sign, using the current zip code. With no profile or no id, it
     * shows the invalid-number toast and returns, leaving the avatar as it was. An unknown chat
     * gets a local single-chat Conversation for this lookup. System-message conversations show the
     * bundled icon bitmap with the background cleared. Other conversations load by the first
     * contact's identifier, or by the conversation jid and group flag when the conversation has no
     * contacts.
     */
    private fun configurePersonalAvatar() {
        imageView.visibility = VISIBLE
        imageView.setAvatarSizeType(AvatarSizeType.MIDDLE)

        val zangiProfileService = Engine.getInstance().zangiProfileService
        val profile = zangiProfileService.myProfile
        var chatId: String? = null
        if (profile != null) {
            chatId = ZangiEngineUtils.getE164WithoutPlus(profile.key, ZangiEngineUtils.getZipCode(), false)
        }

        Log.i(TAG, "!!!!!Start conversation with $chatId")
        if (chatId == null) {
            Toast.makeText(context, R.string.invalid_number, Toast.LENGTH_SHORT).show()
            return
        }
        var conversationItem: Conversation? =
            Engine.getInstance().storageService.getConversationItemByChat(chatId)
        if (conversationItem == null) {
            conversationItem = Conversation()
            conversationItem.createSingleChat(chatId)
        }
        if (conversationItem.isSystemMessage) {
            imageView.setBackgroundResource(0)
            val bitmap = BitmapFactory.decodeResource(
                context.resources, R.drawable.zangi_icon
            )
            imageView.setBitmapToView(bitmap)
        } else {
            // contactNumber must be non-null here, because the !! throws otherwise.
            if (!conversationItem.contactNumber!!.contacts.isEmpty()) {
                val contact = conversationItem.contactNumber!!.contacts[0]
                imageView.loadAvatar(contact.identifire)
            } else {
                imageView.loadAvatar(
                    conversationItem.conversationJid,
                    conversationItem.isGroup()
                )
            }
        }
    }

    /**
     * Always built once in init and kept hidden until configureItem(true) shows it. Its text, the
     * user's number with a plus added when needed and passed through getAndChangeNumberIfNeeded,
     * is assigned only here.
     */
    private fun createPersonalNumberTextView() {
        personalNumberTextView = TextView(context)
        personalNumberTextView?.setTextColor(ContextCompat.getColor(context, R.color.contact_tab_title_color))
        personalNumberTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        personalNumberTextView?.visibility = GONE
        val number: String =
            ContactsManager.getNumberWithPlusIfNeeded(AppUserManager.userNumber, AppUserManager.isHaveEmail, null)
        personalNumberTextView?.text = ContactsManager.getAndChangeNumberIfNeeded(number)
        personalNumberTextView?.textDirection = TEXT_DIRECTION_ANY_RTL
        addView(personalNumberTextView)
    }

    /**
     * The text size is 16 times the font-scale setting, truncated. For example, a scale of 1.3
     * gives 20.8, so the size is 20.
     */
    private fun createTextView() {
        textView = SimpleTextView(context)
        textView.textColor = ContextCompat.getColor(context, R.color.contact_name_color)

        val scaleSize = (16 * Engine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        textView.textSize = scaleSize

        addView(textView)
    }

    /**
     * Creates the spinner on first use, hidden, and adds it as a child. Later calls return the
     * same instance.
     */
    private fun getProgressBar(): ProgressBar {
        if (_progressBar == null) {
            _progressBar = ProgressBar(context)
            _progressBar!!.visibility = GONE
            addView(_progressBar!!)
        }
        return _progressBar!!
    }

    /**
     * Built hidden and added once, and configureItem decides its visibility. RTL rows replace the
     * START gravity with END so the hint aligns with right-aligned names.
     */
    private fun getTvTapToSelect(): SimpleTextView {
        if (mTvTapToSelect == null) {
            mTvTapToSelect = SimpleTextView(context)
            mTvTapToSelect?.textSize = 14
            mTvTapToSelect?.gravity = Gravity.START

            if (isRtl) {
                mTvTapToSelect?.gravity = Gravity.END
            }
            mTvTapToSelect?.textColor = ContextCompat.getColor(context, R.color.app_gray_3)
            mTvTapToSelect?.text = context.resources.getString(R.string.tap_to_select)
            mTvTapToSelect?.visibility = GONE
            addView(mTvTapToSelect)
        }
        return mTvTapToSelect!!
    }

    /**
     * Right-to-left placement. The letter header sits at the right edge, and the divider runs from
     * the left margin toward it. The avatar hugs the right edge, the invite label sits at the
     * left, and the name ends beside the avatar. When a header shows, every vertical position
     * below it is shifted down by moveY.
     */
    private fun isLeft(left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left
        // layout intials chat
        var layoutWidth = LEFT_MARGIN
        // The letter's top is a fixed 16 pixels, not dp, and the divider is centred against it.
        // For example, a 42px letter and a 3px line give 16 + 39 / 2 = 35.
        var layoutHeight = 16

        var offset =
            (this.mLetterTextView?.measuredHeight ?: 0) - context.resources.getDimensionPixelOffset(
                R.dimen.horizontal_line_height
            )
        layoutHeight += offset / 2

        mSeperatorLineView?.layout(
            LEFT_MARGIN,
            layoutHeight,
            LEFT_MARGIN + mSeperatorLineView!!.measuredWidth - (this.mLetterTextView?.measuredHeight
                ?: 0),
            layoutHeight + mSeperatorLineView!!.measuredHeight
        )

        layoutWidth =
            width - (this.mLetterTextView?.measuredWidth ?: 0) - LEFT_MARGIN

        this.mLetterTextView?.layout(
            layoutWidth,
            16,
            layoutWidth + this.mLetterTextView!!.measuredWidth,
            16 + this.mLetterTextView!!.measuredHeight
        )
        // A letter-only header stops here after placing the letter and divider. The avatar and
        // texts keep their old bounds but are GONE in that state.
        if (isSingleLetter) return

        // moveY pushes the avatar and text down by the header height less 3dp, for example 42 - 9
        // = 33px at 3x density. imageLayoutHeight then centres the avatar and adds that shift, for
        // example (174 - 120) / 2 + 33 = 60 for a 58dp row.
        val moveY = if (this.mLetterTextView != null && this.mLetterTextView!!.visibility == VISIBLE) (this.mLetterTextView?.measuredHeight
            ?: 0) - getDp(3) else 0

        var imageLayoutHeight = moveY
        layoutHeight = (height - imageView.measuredHeight) / 2
        imageLayoutHeight += layoutHeight

        // Invite rows draw the 10dp strip across the top and pin the avatar at 15dp instead of
        // centring it.
        if (isInviteFreand) {
            topWhiteDividerView?.layout(0, 0, width, getDp(10))
            imageLayoutHeight = getDp(15)
        }

        layoutWidth = width - imageView.measuredWidth - LEFT_MARGIN
        // The personal avatar gets bounds larger than measured: 5dp more to the left and top, and
        // 50dp more to the right and bottom.
        if (isPersonalContact) {
            imageView.layout(
                layoutWidth - getDp(5),
                imageLayoutHeight - getDp(5),
                layoutWidth + imageView.measuredWidth + getDp(50),
                imageLayoutHeight + imageView.measuredHeight + getDp(50)
            )
        } else {
            imageView.layout(
                layoutWidth,
                imageLayoutHeight,
                layoutWidth + imageView.measuredWidth,
                imageLayoutHeight + imageView.measuredHeight
            )

        }

        // The label is centred vertically, raised 6dp, and its bottom extended 10dp past its
        // measured height. In this mirrored layout it sits at the left edge.
        layoutHeight = ((height - (mLabelTextView?.measuredHeight ?: 0)) / 2) - getDp(6)

        layoutWidth = LETTER_LEFT_MARGIN
        mLabelTextView?.layout(layoutWidth, layoutHeight, layoutWidth + mLabelTextView!!.measuredWidth, layoutHeight + mLabelTextView!!.measuredHeight + getDp(10))
        // The search text's right edge stops two margins plus the avatar width short of the row's
        // right edge. END gravity keeps its text flush right, and the check box goes to the left
        // margin.
        if (mSearchTextView != null && mSearchTextView!!.isShow()
        ) {
            layoutHeight = ((height - textView.textHeightPaint) / 2) + moveY
            layoutWidth =
                width - mSearchTextView!!.measuredWidth - LEFT_MARGIN * 2.toInt()
            layoutWidth -= imageView.measuredWidth

            mSearchTextView!!.gravity = Gravity.END
            mSearchTextView!!.layout(layoutWidth, layoutHeight, layoutWidth + mSearchTextView!!.measuredWidth, layoutHeight + textView.textHeightPaint + getDp(3))

            if (checkBox != null) {
                checkBox!!.layout(left + LEFT_MARGIN, layoutHeight, left + LEFT_MARGIN + checkBox!!.widthHeight, layoutHeight + checkBox!!.widthHeight)
            }
        } else {

            layoutHeight = ((height - textView.textHeightPaint) / 2) + moveY
            layoutWidth = width - textView.measuredWidth - LEFT_MARGIN * 2.toInt()
            layoutWidth -= imageView.measuredWidth

            // With a second line shown, the name and that line are centred together as a pair. The
            // second line then starts one measured name height lower.
            if (mPersonalSimpleTextView != null && mPersonalSimpleTextView!!.isShow()
            ) {
                layoutHeight = ((height - textView.textHeightPaint - getPersonalSimpleTextView().textHeightPaint) / 2) + moveY
                textView.layout(layoutWidth, layoutHeight - personalNumberTextViewTopMargin, layoutWidth + textView.measuredWidth, layoutHeight + textView.textHeightPaint + getDp(5) - personalNumberTextViewTopMargin)
                if (checkBox != null) {
                    checkBox!!.layout(left + LEFT_MARGIN, layoutHeight, left + LEFT_MARGIN + checkBox!!.widthHeight, layoutHeight + checkBox!!.widthHeight)
                }
                layoutHeight += textView.measuredHeight
                getPersonalSimpleTextView().layout(
                    layoutWidth,
                    layoutHeight,
                    layoutWidth + getPersonalSimpleTextView().measuredWidth,
                    layoutHeight + getPersonalSimpleTextView().measuredHeight
                )
            } else {
                if (isInviteFreand) {
                    layoutHeight += getDp(5)
                }
                // With the hint showing, the name's top lines up with the avatar's top, and the
                // check box is centred on the row. The hint starts 2dp below the name's painted
                // height.
                if (mTvTapToSelect != null && mTvTapToSelect!!.visibility == VISIBLE && !isInviteFreand) {
                    offset = getDp(2)
                    textView.layout(layoutWidth, imageLayoutHeight - personalNumberTextViewTopMargin, layoutWidth + textView.measuredWidth, imageLayoutHeight + textView.textHeightPaint - personalNumberTextViewTopMargin)
                    layoutHeight = (height - textView.textHeightPaint) / 2
                    if (checkBox != null) {
                        checkBox!!.layout(left + LEFT_MARGIN, layoutHeight, left + LEFT_MARGIN + checkBox!!.widthHeight, layoutHeight + checkBox!!.widthHeight)
                    }
                    layoutHeight = offset + imageLayoutHeight
                    layoutHeight += textView.textHeightPaint
                    mTvTapToSelect?.layout(layoutWidth, layoutHeight, layoutWidth + mTvTapToSelect!!.measuredWidth, layoutHeight + offset + mTvTapToSelect!!.measuredHeight )
                } else {
                    // Here the name's left edge is chosen so its painted text ends two margins
                    // plus the avatar width from the right. If that start falls left of the
                    // label's width, it is clamped. For example, with no label and a negative
                    // start, it becomes 3 * LEFT_MARGIN - 2 * LEFT_MARGIN = LEFT_MARGIN.
                    layoutWidth = width - IMAGE_HEIGHT - LEFT_MARGIN * 2.toInt() - textView.textWidthPaint
                    if (layoutWidth < (mLabelTextView?.textWidthPaint
                            ?: 0)
                    ) {
                        layoutWidth =
                            LEFT_MARGIN * 3 + (mLabelTextView?.textWidthPaint
                                ?: -LEFT_MARGIN * 2)
                    }
                    textView.layout(layoutWidth, layoutHeight - personalNumberTextViewTopMargin, layoutWidth + textView.textWidthPaint, layoutHeight + textView.textHeightPaint + getDp(6) - personalNumberTextViewTopMargin)
                    if (checkBox != null) {
                        checkBox?.layout(left + LEFT_MARGIN, layoutHeight, left + LEFT_MARGIN + checkBox!!.widthHeight, layoutHeight + checkBox!!.widthHeight)
                    }
                }
            }
        }

        // Right-aligns the own-number text with the name's painted right edge, using the width of
        // its first text line. getLayout()!! throws if that TextView has no text layout yet. Its
        // top is 10dp below whatever layoutHeight the branch above left, and it is 40dp tall.
        personalNumberTextView?.layout(
            layoutWidth + textView.textWidthPaint - personalNumberTextView!!.getLayout()!!.getLineWidth(
                0
            ).toInt(),
            layoutHeight + getDp(10),
            layoutWidth + textView.textWidthPaint,
            layoutHeight + getDp(20) + getDp(30)
        )

        // The transparent back layout spans from LEFT_MARGIN - 18dp to LEFT_MARGIN + 43dp across
        // and from -30dp to 75dp down. This gives a touch area well beyond the 25dp icon and
        // beyond the row's own top.
        infoImageViewBackLayout?.layout(
            LEFT_MARGIN - getDp(18),
            getDp(10) - getDp(40),
            LEFT_MARGIN + getDp(25) + getDp(18),
            getDp(35) + getDp(40)
        )
        // The info icon is a 25dp square at the left margin, from 12dp to 37dp down.
        infoImageView?.layout(
            LEFT_MARGIN,
            getDp(12),
            LEFT_MARGIN + getDp(25),
            getDp(37)
        )
        // The spinner is centred vertically and placed 20dp in from the left edge.
        if (_progressBar != null) {
            layoutWidth = getDp(20)
            layoutHeight = (measuredHeight - progressBarWidthHeight) / 2
            getProgressBar().layout(layoutWidth, layoutHeight, layoutWidth + progressBarWidthHeight, layoutHeight + progressBarWidthHeight)
        }
    }

    /**
     * Left-to-right placement, the mirror of isLeft. The letter is at the left margin, and the
     * divider follows it. The avatar sits at the left margin, and the label is at the right edge.
     * The name starts after the avatar and two margins, and the check box, info icon and spinner
     * sit at the right.
     */
    private fun isRight(left: Int, top: Int, right: Int, bottom: Int) {
        var layoutWidth: Int
        val height = bottom - top
        val width = right - left

        // layout intials chat
        layoutWidth = LEFT_MARGIN
        this.mLetterTextView?.layout(
            layoutWidth,
            16,
            layoutWidth + this.mLetterTextView!!.measuredWidth,
            16 + this.mLetterTextView!!.measuredHeight
        )
        var offset =
            (this.mLetterTextView?.measuredHeight
                ?: 0) - context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)
        // The divider is centred against the letter drawn at y = 16. For example, a 42px letter
        // and a 3px line give 16 + 39 / 2 = 35.
        val moveTop = 16 + offset / 2
        offset = LEFT_MARGIN
        // The divider starts one and a half margins after the letter, and its right end reaches
        // half a margin past its measured width.
        layoutWidth = (this.mLetterTextView?.measuredWidth ?: 0) + LEFT_MARGIN + LEFT_MARGIN / 2
        mSeperatorLineView?.layout(
            layoutWidth,
            moveTop,
            offset / 2 + layoutWidth + mSeperatorLineView!!.measuredWidth,
            moveTop + mSeperatorLineView!!.measuredHeight
        )

        if (isSingleLetter) return

        // Same downward shift as in isLeft: the header height less 3dp, or 0 when no header is
        // visible.
        val moveY = if (this.mLetterTextView != null && this.mLetterTextView!!.visibility == VISIBLE) this.mLetterTextView!!.measuredHeight - getDp(3) else 0

        var imageLayoutHeight = moveY
        var layoutHeight = (height - imageView.measuredHeight) / 2
        imageLayoutHeight += layoutHeight


        if (isInviteFreand) {
            topWhiteDividerView?.layout(0, 0, width, getDp(10))
            imageLayoutHeight = getDp(15)
        }


        if (isPersonalContact) {
            imageView.layout(
                LEFT_MARGIN - getDp(5),
                imageLayoutHeight - getDp(5),
                LEFT_MARGIN + imageView.measuredWidth + getDp(50),
                imageLayoutHeight + imageView.measuredHeight + getDp(50)
            )
        } else {
            imageView.layout(LEFT_MARGIN, imageLayoutHeight, LEFT_MARGIN + imageView.measuredWidth, imageLayoutHeight + imageView.measuredHeight)
        }

        layoutHeight = ((height - (mLabelTextView?.measuredHeight ?: 0)) / 2) - getDp(6)

        // The label is right-aligned, LETTER_LEFT_MARGIN in from the right edge, with the same
        // vertical rule as isLeft.
        layoutWidth = width - (mLabelTextView?.measuredWidth ?: 0) - LETTER_LEFT_MARGIN
        mLabelTextView?.layout(layoutWidth, layoutHeight, layoutWidth + mLabelTextView!!.measuredWidth, layoutHeight + mLabelTextView!!.measuredHeight + getDp(10))

        if (mSearchTextView != null && mSearchTextView!!.isShow()
        ) {
            // The search text starts after the avatar and two margins, and the check box is
            // aligned to the right margin at the same top.
            layoutHeight = ((height - textView.textHeightPaint) / 2) + moveY
            layoutWidth = LEFT_MARGIN * 2 + imageView.measuredWidth
            mSearchTextView!!.layout(layoutWidth, layoutHeight, layoutWidth + mSearchTextView!!.measuredWidth, layoutHeight + textView.textHeightPaint + getDp(2))
            if (checkBox != null) {
                checkBox?.layout(right - LEFT_MARGIN - checkBox!!.widthHeight, layoutHeight, right - LEFT_MARGIN, layoutHeight + checkBox!!.widthHeight)
            }
        } else {
            layoutHeight = ((height - textView.textHeightPaint) / 2) + moveY
            layoutWidth = imageView.measuredWidth + (LEFT_MARGIN * 2)
            if (mPersonalSimpleTextView != null && mPersonalSimpleTextView!!.isShow()
            ) {
                // The name and the second line are centred as a pair, and the second line starts
                // one measured name height lower.
                layoutHeight = ((height - textView.textHeightPaint - getPersonalSimpleTextView().textHeightPaint) / 2) + moveY
                textView.layout(layoutWidth - personalNumberTextViewTopMargin, layoutHeight, layoutWidth + textView.measuredWidth, layoutHeight + textView.textHeightPaint + getDp(5) - personalNumberTextViewTopMargin)
                if (checkBox != null) {
                    checkBox?.layout(
                        right - LEFT_MARGIN - checkBox!!.widthHeight,
                        layoutHeight,
                        right - LEFT_MARGIN,
                        layoutHeight + checkBox!!.widthHeight
                    )
                }
                layoutHeight += textView.measuredHeight
                getPersonalSimpleTextView().layout(
                    layoutWidth,
                    layoutHeight,
                    layoutWidth + getPersonalSimpleTextView().measuredWidth,
                    layoutHeight + getPersonalSimpleTextView().measuredHeight
                )
            } else {

                if (isInviteFreand) {
                    layoutHeight += getDp(5)
                }

                // With the hint showing, the name's top lines up with the avatar's top, and the
                // check box is centred on the row. The hint starts 2dp below the name, and its
                // bottom gets 2dp added twice.
                if (mTvTapToSelect != null && mTvTapToSelect!!.visibility == VISIBLE && !isInviteFreand) {
                    offset = getDp(2)
                    textView.layout(layoutWidth, imageLayoutHeight - personalNumberTextViewTopMargin, layoutWidth + textView.measuredWidth, imageLayoutHeight + textView.textHeightPaint + getDp(6) - personalNumberTextViewTopMargin)
                    layoutHeight = (height - textView.textHeightPaint) / 2
                    if (checkBox != null) {
                        checkBox!!.layout(
                            right - LEFT_MARGIN - checkBox!!.widthHeight,
                            layoutHeight,
                            right - LEFT_MARGIN,
                            layoutHeight + checkBox!!.widthHeight
                        )
                    }
                    layoutHeight = offset + imageLayoutHeight
                    layoutHeight += textView.textHeightPaint
                    mTvTapToSelect?.layout(
                        layoutWidth,
                        layoutHeight,
                        layoutWidth + mTvTapToSelect!!.measuredWidth,
                        layoutHeight + offset + mTvTapToSelect!!.measuredHeight + offset
                    )
                } else {
                    textView.layout(
                        layoutWidth,
                        layoutHeight - personalNumberTextViewTopMargin,
                        layoutWidth + textView.measuredWidth,
                        layoutHeight + textView.textHeightPaint + getDp(6) - personalNumberTextViewTopMargin
                    )
                    if (checkBox != null) {
                        checkBox?.layout(
                            right - LEFT_MARGIN - checkBox!!.widthHeight,
                            layoutHeight,
                            right - LEFT_MARGIN,
                            layoutHeight + checkBox!!.widthHeight
                        )
                    }
                }
            }
        }

        // Unlike isLeft, the own-number text starts at the name's left edge, and its right edge is
        // fixed at 300dp.
        personalNumberTextView?.layout(
            layoutWidth,
            layoutHeight + getDp(10),
            getDp(300),
            layoutHeight + getDp(20) + getDp(30)
        )
        // The back layout and info icon are mirrored to the right edge with the same sizes as in
        // isLeft.
        infoImageViewBackLayout?.layout(
            width - getDp(25) - LEFT_MARGIN - getDp(18),
            getDp(10) - getDp(40),
            width - LEFT_MARGIN + getDp(18),
            getDp(35) + getDp(40)
        )
        infoImageView?.layout(
            width - getDp(25) - LEFT_MARGIN,
            getDp(12),
            width - LEFT_MARGIN,
            getDp(37)
        )
        // The spinner is centred vertically and placed 20dp in from the right edge.
        if (_progressBar != null) {
            layoutWidth = getDp(20)
            layoutHeight = (measuredHeight - progressBarWidthHeight) / 2
            getProgressBar().layout(measuredWidth - progressBarWidthHeight - layoutWidth, layoutHeight, measuredWidth - layoutWidth, layoutHeight + progressBarWidthHeight)
        }
    }

    /**
     * Base setup shared with configureItem(Boolean). It sets the name and avatar drawable and
     * resets fullNumber to empty, so callers that need a number must assign it afterwards.
     * Selectable rows get a check box, created if missing and unchecked. Non-selectable rows hide
     * the hint and any check box. The hint getter runs in both branches, so the hint view always
     * exists after this call.
     */
    fun configureItem(text: CharSequence, drawable: Drawable, isSelectable: Boolean) {
        textView.text = text

        if (isSelectable) {
            if (checkBox == null) {
                createCheckBox()
            }

            checkBox?.isCheked = false
            // The hint takes on this row's own current visibility.
            getTvTapToSelect().visibility = visibility

        } else {
            getTvTapToSelect().visibility = GONE
            checkBox?.visibility = GONE
        }

        imageView.setImageDrawable(drawable)
        fullNumber = ""
    }

    /**
     * Created by createView in init, but measured and laid out only for invite rows.
     */
    private var topWhiteDividerView: View? = null

    /**
     * Each of these is null until its getter below creates it. onMeasure and the layout methods
     * check for null, so parts that were never created take no space.
     */
    var mLetterTextView: SimpleTextView? = null
    var mLabelTextView: SimpleTextView? = null
    var mSeperatorLineView: View? = null
    var mSearchTextView: TextView? = null
    var mSelectedImageView: ImageView? = null
    private var mPersonalSimpleTextView: SimpleTextView? = null

    /**
     * Creates the second text line on first use, with gray 13-size text and END gravity for RTL
     * rows, and adds it as a child. The layout methods call it only once the field is already set.
     */
    private fun getPersonalSimpleTextView(): SimpleTextView {
        if (mPersonalSimpleTextView == null) {
            mPersonalSimpleTextView = SimpleTextView(context)
            mPersonalSimpleTextView?.setId(R.id.number)
            mPersonalSimpleTextView?.textColor = ContextCompat.getColor(context, R.color.app_gray_2)
            mPersonalSimpleTextView?.textSize = 13
            if (isRtl) {
                mPersonalSimpleTextView?.gravity = Gravity.END
            }
            addView(mPersonalSimpleTextView)
        }
        return mPersonalSimpleTextView!!
    }


    /**
     * Builds the invite label lazily, with the invite string, a ripple background and offsetY 11.
     * startAnimation hides it, and stopAnimation shows it again only when the invite-friends
     * constant is on.
     */
    fun getLabelTextView(): SimpleTextView {
        if (mLabelTextView == null) {
            mLabelTextView = SimpleTextView(context)
            mLabelTextView?.offsetY = 11f
            mLabelTextView?.setBackground(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.invite_button_rect_ripple_background
                )
            )
            mLabelTextView?.textColor = ContextCompat.getColor(context, R.color.tab_icon_active_color)
            mLabelTextView?.textSize = 14
            mLabelTextView?.textSize = 14
            mLabelTextView?.text = context.resources.getString(R.string.invite)
            addView(mLabelTextView)
        }
        return mLabelTextView!!
    }

    /**
     * Builds the bold, non-clickable 12-size letter header. RTL rows get START gravity.
     */
    fun getLetterTextView(): SimpleTextView {
        if (mLetterTextView == null) {
            mLetterTextView = SimpleTextView(context)
            mLetterTextView?.setId(R.id.abc_letter)
            mLetterTextView?.textColor = ContextCompat.getColor(context, R.color.contact_tab_title_color)
            mLetterTextView?.textSize = 12
            mLetterTextView?.typeface = Typeface.DEFAULT_BOLD
            mLetterTextView?.setClickable(false)
            if (isRtl) {
                mLetterTextView?.gravity = Gravity.START
            }
            addView(mLetterTextView)
        }
        return mLetterTextView!!
    }

    /**
     * The search text is a single line, ellipsized at the end. The measure and layout methods use
     * it only while isShow() reports it shown.
     */
    fun getSearchTextView(): TextView {
        if (mSearchTextView == null) {
            mSearchTextView = TextView(context)
            mSearchTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            mSearchTextView?.gravity = Gravity.START
            mSearchTextView?.maxLines = 1
            mSearchTextView?.ellipsize = TextUtils.TruncateAt.END
            mSearchTextView?.setTextColor(ContextCompat.getColor(context, R.color.contact_name_color))
            addView(mSearchTextView)
        }
        return mSearchTextView!!
    }

    /**
     * Creates the selection mark on first use and adds it as a child. Later calls return the same
     * view.
     */
    fun getSelectedImageView(): ImageView {
        if (mSelectedImageView == null) {
            mSelectedImageView = ImageView(context)
            mSelectedImageView?.id = R.id.selected_image
            mSelectedImageView?.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.roaming_set
                )
            )
            addView(mSelectedImageView)
        }
        return mSelectedImageView!!
    }

    /**
     * Creates the divider line on first use, coloured with divider_color and not clickable. Its
     * thickness comes from onMeasure.
     */
    fun getSeperatorLineView(): View {
        if (mSeperatorLineView == null) {
            mSeperatorLineView = View(context)
            mSeperatorLineView?.id = R.id.contact_item_divider
            mSeperatorLineView?.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
            mSeperatorLineView?.isClickable = false
            addView(mSeperatorLineView)
        }
        return mSeperatorLineView!!
    }

    /**
     * The box is neither clickable nor focusable, so touches go to the row itself. Each call adds
     * a new box, which is why configureItem calls this only when checkBox is null.
     */
    fun createCheckBox() {
        checkBox = CustomCheckBox(context)
        checkBox!!.isClickable = false
        checkBox!!.isFocusable = false
        checkBox!!.isFocusableInTouchMode = false
        checkBox!!.visibility = VISIBLE
        addView(checkBox)
    }

    /**
     * imageView is lateinit and read by measure, layout and the isSingleLetter setter, so init
     * creates it before anything else.
     */
    fun createImageView() {
        imageView = AvatarImageView(context)

        imageView.setDefaultImageResId(R.drawable.ic_default_contact_avatar)
        addView(imageView)
    }

    fun createInfoImageView() {
        infoImageView = ImageView(context)
        infoImageView?.setScaleType(ImageView.ScaleType.CENTER)
        infoImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_infoicon_drawable))
        infoImageView?.visibility = GONE
        addView(infoImageView)
    }

    /**
     * The empty listener makes this transparent area clickable, so taps inside its enlarged bounds
     * are consumed here and do not fall through to the row.
     */
    fun createInfoImageViewBackLayout() {
        infoImageViewBackLayout = FrameLayout(context)
        infoImageViewBackLayout?.setBackgroundColor(0)
        infoImageViewBackLayout?.setOnClickListener { }
        infoImageViewBackLayout?.visibility = GONE
        addView(infoImageViewBackLayout)
    }

    fun createView() {
        topWhiteDividerView = View(context)
        topWhiteDividerView?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        addView(topWhiteDividerView)
    }

    /**
     * A one-way switch that does not request a layout. The new height and divider apply on the
     * next measure pass.
     */
    fun setIsInviteFreand() {
        isInviteFreand = true
    }

    /**
     * Creates the spinner if needed and swaps it in for the invite label while loading.
     */
    override fun startAnimation() {
        getProgressBar().visibility = VISIBLE
        mLabelTextView?.visibility = GONE
    }


    /**
     * Hides the spinner only if it exists. The label comes back only when the invite-friends
     * constant is on, and is created by neither call.
     */
    override fun stopAnimation() {
        _progressBar?.visibility = GONE

        mLabelTextView?.visibility =
            if (Constants.HAS_INVITE_FRIENDS) VISIBLE else GONE
    }

    /**
     * Builds the name from the profile. For example, first name "Ann" with no last name gives "Ann
     * " trimmed to "Ann", and with no names at all the result is empty, so the "you" string is
     * used. isPersonalContact is stored after the base configureItem, because that call resets
     * fullNumber and onMeasure reads the flag.
     */
    fun configureItem(isPersonalContact: Boolean) {
        var nameSurname: CharSequence = ""
        if (AppUserManager.userProfile != null) {
            nameSurname =
                ((AppUserManager.userProfile!!.firstName ?: "") + " " + (AppUserManager.userProfile!!
                    .lastName ?: "")).trim()
        }
        if (nameSurname.isEmpty()) {
            nameSurname = context.resources.getString(R.string.you)
        }

        val drawable = ContextCompat.getDrawable(context, R.drawable.chat_default_avatar)
        configureItem(nameSurname, drawable!!, false)
        this.isPersonalContact = isPersonalContact
        if (isPersonalContact) {
            fullNumber = AppUserManager.userNumber ?: ""

            textView.typeface = Typeface.DEFAULT_BOLD

            infoImageView?.visibility = VISIBLE
            infoImageViewBackLayout?.visibility = VISIBLE
            // The info views exist only when the how-to-use constant was on in init, so the
            // null-safe calls do nothing otherwise.
            personalNumberTextView?.visibility = VISIBLE

            configurePersonalAvatar()
        } else {
            fullNumber = ""
            // Non-personal rows drop these references, so measure and layout skip them. The views
            // stay added as children, and a later call with true finds the references null and
            // shows none of them.
            infoImageView = null
            personalNumberTextView = null
            infoImageViewBackLayout = null
        }
        // The flag change can move the height between 48dp and 50dp and changes the text offsets,
        // so a new measure and layout pass is requested.
        requestLayout()
    }


    /**
     * Creation order matters: the avatar and name views must exist before any measure or configure
     * call. The check box is built only for the SINGLE_CHAT, GROUP_INFO and GROUP_CALL screens,
     * and the info views only when the how-to-use constant is on.
     */
    init {
        createImageView()
        createTextView()
        createView()
        if (forWhichScreen === ScreenTabContacts.ForWhichScreen.SINGLE_CHAT
            || forWhichScreen === ScreenTabContacts.ForWhichScreen.GROUP_INFO
            || forWhichScreen === ScreenTabContacts.ForWhichScreen.GROUP_CALL
        ) {
            createCheckBox()
        }

        if (Constants.IS_HOW_TO_USE_ZANGI_ENABLED) {
            createInfoImageView()
            createInfoImageViewBackLayout()
        }

        // The own-number view is created for every row but stays GONE unless configureItem(true)
        // shows it.
        createPersonalNumberTextView()
    }
}
