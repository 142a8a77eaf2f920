/*
 * Hands out icons and backgrounds loaded from app resources and keeps each one after its first
 * load, so repeated reads reuse one object instead of loading or rasterizing the resource again.
 * Values come from three paths: lazy delegates that load once and are never dropped, nullable
 * backing fields filled by getters on first read, and a few functions with no cache at all.
 * Resources are either kept as Drawables from ContextCompat or AppCompatResources, or drawn once
 * into an ARGB_8888 Bitmap by the getBitmapFromVectorDrawable overloads, which return null instead
 * of throwing. The block that init queues through addObservers sets most backing fields back to
 * null, so the getter for each one rebuilds it on its next read. Every cached value is a single
 * instance handed to all callers.
 */
package com.zalrebex.project.managers

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build.VERSION.SDK_INT

import androidx.appcompat.content.res.AppCompatResources

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R

/**
 * Global manager that caches Drawables/Bitmaps created from resources.
 */
object DrawableManager {
    init {
        addObservers()
    }

    // Category tabs
    val emijiTabRecentDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_sma_tab_recent) }

    /**
     * Each lazy value here and in the groups below is loaded on first read and then kept for the
     * object's lifetime; addObservers never touches them. With Kotlin's default lazy mode the
     * first load is synchronized, and a null from ContextCompat.getDrawable is stored like any
     * other value, so it is not retried.
     */
    val emijiTab1Drawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_sma_tab_face_nature) }
    val emijiTab2Drawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_sma_tab_objects) }
    val emijiTab3Drawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_sma_tab_cars) }
    val emijiTab4Drawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_sma_tab_shapes) }
    val emijiTab5Drawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_sma_tab_flag) }
    val emijiTab6Drawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_sma_tab_sport) }
    val emijiTab7Drawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_sma_tab_music) }
    val emijiTab8Drawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_sma_tab_office) }

    // Bottom-bar toggle icons
    val unselectedSmilesDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_type_smiles) }
    val selectedSmilesDrawable:   Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_type_smiles_selected) }
    val unselectedGifsDrawable:   Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.aa_ic_gif_unselected) }
    val selectedGifsDrawable:     Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.aa_ic_gif_selected) }
    val unselectedStickerDrawable:Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_type_sticker) }
    val selectedStickerDrawable:  Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_type_sticker_selected) }
    val deleteDrawable:            Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.aa_ic_search_close) }
    val unselectedSearchDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_search_not_selected) }
    val selectedSearchDrawable:   Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_search_selected) }
    /**
     * Rasterizes the resource through getBitmapFromVectorDrawable and wraps the Bitmap with the
     * application resources. bottomSheetEmotionsButtonDrawable renders the same resource into a
     * separate instance that, unlike this one, the reset clears.
     */
    val emotionsButtonDrawable:   BitmapDrawable? by lazy { BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.ic_stickerpanel_emoji)) }

    // Selected-item background
    val selectedBackground: Drawable by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.selected_state_red)!! }

    // Contact info panel icons
    val contactInfoCallButtonDrawable:      Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_cont_tab_read) }
    /**
     * The contact info icons are resolved against MainApplication.mainContext, not a caller's
     * context, and are loaded by ContextCompat without the AppCompat fallback used in
     * addContactDrawable. If loading throws, the exception leaves that read and the lazy value
     * stays unset, so the next read tries again.
     */
    val contactInfoVideoCallButtonDrawable: Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_video_green_icon_3_or_180_copy) }
    val contactInfoChatButtonDrawable:      Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_chat_button_icon) }
    val contactInfoOutButtonDrawable:       Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.invite_friend_from_conact_info_panel) }

    // Chat-media / thumbnail icons
    val blurThumbDrawable:  Drawable? by lazy { ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.blur_thumbnail) }

    /**
     * Filled by editedMessageBitmap, which renders through the font-scaled overload; this field is
     * in the reset list.
     */
    private var cachedEditedMessageBitmap: Bitmap? = null


    /* =========================================================
       BOTTOM SHEET / EMOJI KEYBOARD
       ========================================================= */

    private var cachedBottomSheetMicIconGray: Bitmap? = null

    /**
     * Queues one block through MainApplication.mainHandler that sets the listed cache fields to
     * null. init calls this when the object is first used, so a value cached before the block runs
     * is dropped once and rebuilt by its getter. The eight cache fields left off the list,
     * cachedTxtOvalDrawable, cachedBottomSheetMicIconGrayDrawable, cachedCircleVoiceIcon,
     * cachedMusicPlay, cachedCancelMusic, cachedMessageErrorIcon, cachedThumbBitmap and
     * cachedTrashDrawable, keep their value. A new cache field is reset only if it is added to
     * this block.
     */
    fun addObservers() {
        // The block runs when the handler reaches it, not during this call, so reads made just
        // after startup may be served from fields that the block then clears.
        MainApplication.mainHandler.post {
            // Drops the cached resources so they are created again on next access
            cachedAddContactDrawable = null
            cachedAppDrawableInPremium = null
            cachedBottomSheetCenterContainerDrawable = null
            cachedBottomSheetEmotionsButtonDrawable = null
            cachedBottomSheetMicIconGray = null
            cachedBottomSheetMicIconWhite = null
            cachedBottomSheetOpenMenuContainerDrawable = null
            cachedBottomSheetSendButtonBlue = null
            cachedBottomSheetSendButtonBlueLeft = null
            cachedBottomSheetSendButtonWhite = null
            cachedBottomSheetShapeDrawable = null
            cachedBubbleIncomingShapeDrawable = null
            cachedBubbleOutgoingShapeDrawable = null
            cachedBubbleVoiceOutgoingShapeDrawable = null
            cachedCancelBackground = null
            cachedCancelIconDrawable = null
            cachedCancelMediaDrawable = null
            cachedCancelSelectedDrawable = null
            cachedChannelDrawable = null
            cachedChatGalleryItemBackground = null
            cachedChatGalleryUnSelectedIcon = null
            cachedCheckBoxChecked = null
            cachedCheckBoxEnabled = null
            cachedCheckBoxUnChecked = null
            cachedClearGifButton = null
            cachedContactBackground = null
            cachedCreateContactsDrawable = null
            cachedCreateGroupDrawable = null
            cachedCreateLocationDrawable = null
            cachedCreateShareDrawable = null
            cachedDefaultAvatarDrawable = null
            cachedDeleteVoiceFileDrawable = null
            cachedDownloadMediaDrawable = null
            cachedEditFloatingBtnIcon = null
            cachedEditedMessageBitmap = null
            cachedFavoriteDrawable = null
            cachedFileBackground = null
            cachedFilesOpenDrawable = null
            cachedForwardIcon = null
            cachedGalleryFloatingDrawable = null
            cachedGifBackgroundDrawable = null
            cachedGifMediaDrawable = null
            cachedGroupIconDrawable = null
            cachedInfoTextBackgroundDrawable = null
            cachedInviteFriendDrawable = null
            cachedItemForgroundTranspatent = null
            cachedLinkBackgroundDrawable = null
            cachedLocationBackground = null
            cachedOpenKeyBoardDrawable = null
            cachedPauseVoiceFileDrawable = null
            cachedPermissionBtnBackground = null
            cachedPlayMediaDrawable = null
            cachedPlayVideoDrawable = null
            cachedPlayVoiceFileDrawable = null
            cachedSeenBitmap = null
            cachedSelectedStateBackground = null
            cachedSendBtnBackgroundDrawable = null
            cachedSendMessageDrawable = null
            cachedServerDeliveredBitmap = null
            cachedServerDeliveredWhiteBitmap = null
            cachedSmallBubbleForVoiceDrawable = null
            cachedSmallBubbleIncomingDrawable = null
            cachedSmallBubbleOutgoingDrawable = null
            cachedStatusEmptyBitmap = null
            cachedStatusViewBackground = null
            cachedTakePhotoBackground = null
            cachedTakePhotoBtnIcon = null
            cachedTimeLayoutDrawable = null
            cachedTrashImageDrawable = null
            cachedUploadDownloadBackgroundDrawableDrawable = null
            cachedUploadMediaDrawable = null
            cachedUserDeliveredBitmap = null
        }
    }

    private var cachedBottomSheetMicIconWhite: Bitmap? = null

    private var cachedBottomSheetSendButtonBlue: Bitmap? = null

    private var cachedBottomSheetSendButtonBlueLeft: Bitmap? = null

    private var cachedBottomSheetSendButtonWhite: Bitmap? = null

    /**
     * Drawable form of the keyboard_mic resource, kept apart from the Bitmap in
     * cachedBottomSheetMicIconGray; the reset leaves it set.
     */
    private var cachedBottomSheetMicIconGrayDrawable: Drawable? = null
    private var cachedAddContactDrawable: Drawable? = null
    private var cachedChannelDrawable: Drawable? = null
    private var cachedCreateGroupDrawable: Drawable? = null
    private var cachedGroupIconDrawable: Drawable? = null
    private var cachedFavoriteDrawable: Drawable? = null
    private var cachedInviteFriendDrawable: Drawable? = null
    private var cachedOpenKeyBoardDrawable: Drawable? = null
    private var cachedSmallBubbleForVoiceDrawable: Drawable? = null
    private var cachedItemForgroundTranspatent: Drawable? = null
    /**
     * Holds a Bitmap, filled by txtOvalDrawable; the reset leaves it set.
     */
    private var cachedTxtOvalDrawable: Bitmap? = null
    private var cachedAppDrawableInPremium: Drawable? = null
    private var cachedDefaultAvatarDrawable: Drawable? = null

    /**
     * The return is non-null or the read throws. The field is filled on the first successful read
     * and returned from then on, until the reset clears it.
     */
    val addContactDrawable: Drawable
        get() {
            if (cachedAddContactDrawable == null) {
                // If ContextCompat throws, loading switches to getDrawableFromVectorDrawable,
                // which goes through AppCompatResources and returns null instead of throwing. If
                // ContextCompat returns null without throwing, the fallback is skipped.
                cachedAddContactDrawable = try {
                    ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_add_contact_blue)
                } catch (e: Exception) {
                    getDrawableFromVectorDrawable(R.drawable.ic_add_contact_blue)
                }
            }
            // If both paths left the field null, this throws a NullPointerException, and the next
            // read starts the load again.
            return cachedAddContactDrawable!!
        }

    /**
     * Same load-then-fallback steps and the same !! rule as addContactDrawable, for
     * ic_channel_ello.
     */
    val channelDrawable: Drawable
        get() {
            if (cachedChannelDrawable == null) {
                cachedChannelDrawable = try {
                    ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_channel_ello)
                } catch (e: Exception) {
                    getDrawableFromVectorDrawable(R.drawable.ic_channel_ello)
                }
            }
            return cachedChannelDrawable!!
        }

    /**
     * Same steps as addContactDrawable, for ic_baseline_groups_24.
     */
    val createGroupDrawable: Drawable
        get() {
            if (cachedCreateGroupDrawable == null) {
                cachedCreateGroupDrawable = try {
                    ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.ic_baseline_groups_24)
                } catch (e: Exception) {
                    getDrawableFromVectorDrawable(R.drawable.ic_baseline_groups_24)
                }
            }
            return cachedCreateGroupDrawable!!
        }

    /**
     * Rasterized at the resource's intrinsic size and wrapped in a BitmapDrawable. The
     * BitmapDrawable object is built whatever the bitmap call returns, so the field is filled on
     * the first read even when rendering gave null.
     */
    val groupIconDrawable: Drawable?
        get() {
            return cachedGroupIconDrawable?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.group_icon)).apply { cachedGroupIconDrawable = this }
        }

    /**
     * Loads a new Drawable from the caller's context on every call; nothing is cached, so each
     * caller gets its own object.
     */
    fun getFavoriteDrawable(context: Context): Drawable? {
        return ContextCompat.getDrawable(context, R.drawable.ic_favorite_user_cont_tab)
    }

    /**
     * Same as getFavoriteDrawable for the invite resource: a new object per call, from the
     * caller's context.
     */
    fun getInviteFriendDrawable(context: Context): Drawable? {
        return ContextCompat.getDrawable(context, R.drawable.ic_invite_frand_heart_cont_tab)
    }

    /**
     * Rasterized once at intrinsic size and wrapped, so bounds larger than the bitmap stretch its
     * pixels instead of redrawing the vector.
     */
    val openKeyBoardDrawable: Drawable?
        get() = cachedOpenKeyBoardDrawable?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.ic_chat_keyboard)).apply { cachedOpenKeyBoardDrawable = this }

    /**
     * When ContextCompat returns null, apply still runs with a null receiver and stores null, so
     * the load is tried again on every read until it succeeds. The same holds for every getter
     * below built on ?: and apply whose load can return null.
     */
    val smallBubbleForVoiceDrawable: Drawable?
        get() = cachedSmallBubbleForVoiceDrawable?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.conversation_small_bubble_for_voice).apply { cachedSmallBubbleForVoiceDrawable = this }


    val itemForgroundTranspatent: Drawable?
        get() = cachedItemForgroundTranspatent?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.item_forground_black_transparency).apply { cachedItemForgroundTranspatent = this }


    /**
     * Returns the Bitmap rendered from premium_text_icon; a null result is stored as null and
     * retried on the next read.
     */
    val txtOvalDrawable: Bitmap?
        get() = cachedTxtOvalDrawable?: getBitmapFromVectorDrawable(R.drawable.premium_text_icon).apply { cachedTxtOvalDrawable = this }

    /**
     * Kept as a Drawable rather than a Bitmap, so it scales to whatever bounds the caller sets; a
     * null from getDrawableFromVectorDrawable is retried on the next read.
     */
    val appDrawableInPremium: Drawable?
        get() = cachedAppDrawableInPremium ?: getDrawableFromVectorDrawable(R.drawable.ic_zangi).apply { cachedAppDrawableInPremium = this }

    val defaultAvatarDrawable: Drawable?
        get() = cachedDefaultAvatarDrawable?: getDrawableFromVectorDrawable(R.drawable.ic_default_contact_avatar).apply { cachedDefaultAvatarDrawable = this }

    /* =========================================================
       LAYOUT / SHAPE BACKGROUNDS
       ========================================================= */

    private var cachedBubbleOutgoingShapeDrawable: Drawable? = null

    private var cachedBubbleIncomingShapeDrawable: Drawable? = null

    private var cachedBubbleVoiceOutgoingShapeDrawable: Drawable? = null

    private var cachedSmallBubbleOutgoingDrawable: Drawable? = null

    private var cachedSmallBubbleIncomingDrawable: Drawable? = null

    private var cachedBottomSheetShapeDrawable: Drawable? = null

    private var cachedBottomSheetCenterContainerDrawable: Drawable? = null

    private var cachedBottomSheetOpenMenuContainerDrawable: Drawable? = null

    private var cachedBottomSheetEmotionsButtonDrawable: Drawable? = null

    private var cachedLocationBackground: Drawable? = null

    private var cachedInfoTextBackgroundDrawable: Drawable? = null

    private var cachedSelectedStateBackground: Drawable? = null

    private var cachedContactBackground: Drawable? = null

    private var cachedTimeLayoutDrawable: Drawable? = null


    /* =========================================================
       Info Message Type
       ========================================================= */

    private var cachedPlayMediaDrawable: Drawable? = null
    private var cachedUploadMediaDrawable: Drawable? = null
    private var cachedDownloadMediaDrawable: Drawable? = null
    private var cachedSendMessageDrawable: Bitmap? = null
    private var cachedTakePhotoBtnIcon: Bitmap? = null
    private var cachedGalleryFloatingDrawable: Bitmap? = null
    private var cachedEditFloatingBtnIcon: Bitmap? = null

    private var cachedDeleteVoiceFileDrawable: Bitmap? = null

    private var cachedLinkBackgroundDrawable: Drawable? = null

    private var cachedSendBtnBackgroundDrawable: Drawable? = null

    private var cachedPlayVoiceFileDrawable: Bitmap? = null
    private var cachedPauseVoiceFileDrawable: Bitmap? = null

    private var cachedCancelIconDrawable: Drawable? = null

    /**
     * These three are filled by getters that call mutate() right after storing the instance; the
     * reset leaves all three set.
     */
    private var cachedCircleVoiceIcon: Drawable? = null
    private var cachedMusicPlay: Drawable? = null
    private var cachedCancelMusic: Drawable? = null
    private var cachedCancelMediaDrawable: Drawable? = null

    private var cachedServerDeliveredBitmap: Bitmap? = null

    private var cachedServerDeliveredWhiteBitmap: Bitmap? = null

    private var cachedUserDeliveredBitmap: Bitmap? = null

    private var cachedSeenBitmap: Bitmap? = null

    /**
     * Filled by messageErrorIcon, which uses the unscaled overload; the reset leaves it set.
     */
    private var cachedMessageErrorIcon: Bitmap? = null

    private var cachedUploadDownloadBackgroundDrawableDrawable: Drawable? = null

    /**
     * Filled by thumbBitmap; the reset leaves it set.
     */
    private var cachedThumbBitmap: Bitmap? = null

    /* =========================================================
       Chat Gallery
       ========================================================= */

    private var cachedTrashDrawable: Bitmap? = null
    private var cachedCancelSelectedDrawable: Drawable? = null
    private var cachedChatGalleryUnSelectedIcon: Bitmap? = null
    private var cachedChatGalleryItemBackground: Drawable? = null
    private var cachedClearGifButton: Drawable? = null
    private var cachedStatusEmptyBitmap: Bitmap? = null

    private var cachedPlayVideoDrawable: Drawable? = null
    private var cachedTakePhotoBackground: Drawable? = null
    private var cachedStatusViewBackground: Drawable? = null
    private var cachedCheckBoxUnChecked: Bitmap? = null

    private var cachedCheckBoxChecked: Bitmap? = null

    private var cachedCheckBoxEnabled: Bitmap? = null

    private var cachedGifMediaDrawable: Drawable? = null

    private var cachedForwardIcon: Bitmap? = null
    private var cachedGifBackgroundDrawable: Drawable? = null

    /* =========================================================
       File
       ========================================================= */

    private var cachedFileBackground: Drawable? = null

    private var cachedFilesOpenDrawable: Bitmap? = null

    private var cachedTrashImageDrawable: Drawable? = null

    private var cachedPermissionBtnBackground: Drawable? = null

    private var cachedCancelBackground: Drawable? = null

    private var cachedCreateShareDrawable: Bitmap? = null
    private var cachedCreateContactsDrawable: Bitmap? = null
    private var cachedCreateLocationDrawable: Bitmap? = null

    /* =========================================================
       BOTTOM SHEET getters
       ========================================================= */

    val bottomSheetMicIconGray: Bitmap?
        get() = cachedBottomSheetMicIconGray?: getBitmapFromVectorDrawable(R.drawable.keyboard_mic).apply { cachedBottomSheetMicIconGray = this }

    /**
     * Same keyboard_mic resource as bottomSheetMicIconGray, but kept as a scalable Drawable in its
     * own field, so the two getters return separate objects.
     */
    val bottomSheetMicIconGrayDrawable: Drawable?
        get() = cachedBottomSheetMicIconGrayDrawable?: getDrawableFromVectorDrawable(R.drawable.keyboard_mic).apply { cachedBottomSheetMicIconGrayDrawable = this }

    /**
     * The bottom sheet Bitmap getters each render one resource at intrinsic size through the
     * one-argument overload. The result is stored even when it is null.
     */
    val bottomSheetMicIconWhite: Bitmap?
        get() = cachedBottomSheetMicIconWhite?: getBitmapFromVectorDrawable(R.drawable.ic_mic_icon_white).apply { cachedBottomSheetMicIconWhite = this }

    val bottomSheetSendButtonBlue: Bitmap?
        get() = cachedBottomSheetSendButtonBlue?: getBitmapFromVectorDrawable(R.drawable.ic_send_blue).apply { cachedBottomSheetSendButtonBlue = this }

    val bottomSheetSendButtonBlueLeft: Bitmap?
        get() = cachedBottomSheetSendButtonBlueLeft?: getBitmapFromVectorDrawable(R.drawable.ic_send_blue_left).apply { cachedBottomSheetSendButtonBlueLeft = this }

    val bottomSheetSendButtonWhite: Bitmap?
        get() = cachedBottomSheetSendButtonWhite?: getBitmapFromVectorDrawable(R.drawable.ic_send_white).apply { cachedBottomSheetSendButtonWhite = this }

    /* =========================================================
       LAYOUT BACKGROUNDS getters
       ========================================================= */


    val bubbleOutgoingShapeDrawable: Drawable?
        get() = cachedBubbleOutgoingShapeDrawable?:ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.conversation_bubble_outgoing_shape).apply { cachedBubbleOutgoingShapeDrawable = this }

    /**
     * Shape backgrounds are kept as Drawables from ContextCompat rather than rendered to Bitmaps.
     * One instance serves every caller, so bounds, alpha or a color filter that one view sets on
     * it apply to every view holding it.
     */
    val bubbleIncomingShapeDrawable: Drawable?
        get() = cachedBubbleIncomingShapeDrawable?:ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.conversation_bubble_incoming_shape).apply { cachedBubbleIncomingShapeDrawable = this }

    val bubbleVoiceOutgoingShapeDrawable: Drawable?
        get() = cachedBubbleVoiceOutgoingShapeDrawable?:ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.conversation_bubble_voice_outgoing_shape).apply { cachedBubbleVoiceOutgoingShapeDrawable = this }

    val smallBubbleOutgoingDrawable: Drawable?
        get() = cachedSmallBubbleOutgoingDrawable?:ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.conversation_small_bubble_outgoing).apply { cachedSmallBubbleOutgoingDrawable = this }

    val smallBubbleIncomingDrawable: Drawable?
        get() = cachedSmallBubbleIncomingDrawable?:ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.conversation_small_bubble_incoming).apply { cachedSmallBubbleIncomingDrawable = this }

    val bottomSheetShapeDrawable: Drawable?
        get() = cachedBottomSheetShapeDrawable?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.bottom_sheet_background).apply { cachedBottomSheetShapeDrawable = this }

    /**
     * Same try-then-fallback load as addContactDrawable, but without !!: a null from both paths is
     * returned, and the next read tries again.
     */
    val bottomSheetCenterContainerDrawable: Drawable?
        get() {
            if (cachedBottomSheetCenterContainerDrawable == null) {
                cachedBottomSheetCenterContainerDrawable = try {
                    ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.conversation_edit_text_input_background)
                } catch (e: Exception) {
                    getDrawableFromVectorDrawable(R.drawable.conversation_edit_text_input_background)
                }
            }
            return cachedBottomSheetCenterContainerDrawable
        }

    /**
     * Rendered to a Bitmap at intrinsic size and wrapped; as with groupIconDrawable, the field is
     * filled on the first read even if rendering failed.
     */
    val bottomSheetOpenMenuContainerDrawable: Drawable?
        get() = cachedBottomSheetOpenMenuContainerDrawable?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.ic_plus_action)).apply { cachedBottomSheetOpenMenuContainerDrawable = this }

    /**
     * Kept apart from the lazy emotionsButtonDrawable: same resource, another instance, and the
     * reset clears only this one.
     */
    val bottomSheetEmotionsButtonDrawable: Drawable?
        get() = cachedBottomSheetEmotionsButtonDrawable?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.ic_stickerpanel_emoji)).apply { cachedBottomSheetEmotionsButtonDrawable = this }

    /**
     * chatGalleryItemBackground also loads selected_state_background, into its own field, so the
     * two getters return different objects.
     */
    val selectedStateBackground: Drawable?
        get() = cachedSelectedStateBackground?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.selected_state_background).apply { cachedSelectedStateBackground = this }

    val locationBackground: Drawable?
        get() = cachedLocationBackground?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.location_background).apply { cachedLocationBackground = this }

    val timeLayoutDrawable: Drawable?
        get() = cachedTimeLayoutDrawable?:ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.conversation_item_time_layout_background).apply { cachedTimeLayoutDrawable = this }

    /* =========================================================
       Info Message Type getters
       ========================================================= */

    val contactBackground: Drawable?
        get() = cachedContactBackground?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.contact_background).apply { cachedContactBackground = this }

    /**
     * Loaded through AppCompatResources without rasterizing, so no intrinsic size is needed.
     */
    val infoTextBackgroundDrawable: Drawable?
        get() = cachedInfoTextBackgroundDrawable?:getDrawableFromVectorDrawable(R.drawable.compressing_backround).apply { cachedInfoTextBackgroundDrawable = this }

    /**
     * play_button is rendered to a fixed-size Bitmap here, while playVideoDrawable keeps it as a
     * ContextCompat Drawable; the two never share an instance.
     */
    val playMediaDrawable: Drawable?
        get() = cachedPlayMediaDrawable?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.play_button)).apply { cachedPlayMediaDrawable = this }

    val uploadMediaDrawable: Drawable?
        get() = cachedUploadMediaDrawable?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.uploadl_media_button)).apply { cachedUploadMediaDrawable = this }

    val downloadMediaDrawable: Drawable?
        get() = cachedDownloadMediaDrawable?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.download_media_button)).apply { cachedDownloadMediaDrawable = this }

    val sendMessageDrawable: Bitmap?
        get() = cachedSendMessageDrawable?: getBitmapFromVectorDrawable(R.drawable.ic_send_big).apply { cachedSendMessageDrawable = this }

    val takePhotoBackground: Drawable?
        get() = cachedTakePhotoBackground?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.take_photo_background).apply { cachedTakePhotoBackground = this }

    val takePhotoBtnIcon: Bitmap?
        get() = cachedTakePhotoBtnIcon ?: getBitmapFromVectorDrawable(R.drawable.ic_send_camera).apply { cachedTakePhotoBtnIcon = this }

    val galleryFloatingDrawable: Bitmap?
        get() = cachedGalleryFloatingDrawable?:getBitmapFromVectorDrawable(R.drawable.ic_send_gallery).apply { cachedGalleryFloatingDrawable = this }

    val editFloatingBtnIcon: Bitmap?
        get() = cachedEditFloatingBtnIcon?: getBitmapFromVectorDrawable(R.drawable.ic_send_preview).apply { cachedEditFloatingBtnIcon = this }

    val deleteVoiceFileDrawable: Bitmap?
        get() = cachedDeleteVoiceFileDrawable?: getBitmapFromVectorDrawable(R.drawable.ic_delete_voice).apply { cachedDeleteVoiceFileDrawable = this }

    val linkBackgroundDrawable: Drawable?
        get() = cachedLinkBackgroundDrawable?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.link_shape).apply { cachedLinkBackgroundDrawable = this }

    val sendBtnBackgroundDrawable: Drawable?
        get() = cachedSendBtnBackgroundDrawable?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.send_button_background).apply { cachedSendBtnBackgroundDrawable = this }

    val playVoiceFileDrawable: Bitmap?
        get() = cachedPlayVoiceFileDrawable?: getBitmapFromVectorDrawable(R.drawable.ic_play_voice).apply { cachedPlayVoiceFileDrawable = this }

    val pauseVoiceFileDrawable: Bitmap?
        get() = cachedPauseVoiceFileDrawable?: getBitmapFromVectorDrawable(R.drawable.ic_pause_voice).apply { cachedPauseVoiceFileDrawable = this }

    val cancelIconDrawable: Drawable?
        get() = cachedCancelIconDrawable?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.ic_cancel_icon)).apply { cachedCancelIconDrawable = this }

    /**
     * The instance is stored first and mutate() is called on it afterwards. mutate() returns the
     * same object, so the cached reference is the mutated one, and later tint or alpha changes
     * stay in its own state. The reset leaves this field set.
     */
    val circleVoiceIcon: Drawable?
        get() = cachedCircleVoiceIcon?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.circle_voice_icons_bg)).apply {
            cachedCircleVoiceIcon = this
            mutate()
        }

    /**
     * Same store-then-mutate steps as circleVoiceIcon, for music_play.
     */
    val musicPlay: Drawable?
        get() = cachedMusicPlay?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.music_play)).apply {
            cachedMusicPlay = this
            mutate()
        }

    val cancelMediaDrawable: Drawable?
        get() = cachedCancelMediaDrawable?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.cancel_media_button)).apply { cachedCancelMediaDrawable = this }

    /**
     * Same store-then-mutate steps as circleVoiceIcon, for cancel_music.
     */
    val cancelMusic: Drawable?
        get() = cachedCancelMusic?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.cancel_music)).apply {
            cachedCancelMusic = this
            mutate()
        }

    /**
     * The four delivery status Bitmaps use the overload that takes a Boolean. That overload
     * shrinks the drawn icon inside a full-size bitmap when FONT_SCALE_SIZE is below 1. The scale
     * is read once, when the bitmap is first built; a later change shows only after the field is
     * cleared.
     */
    val serverDeliveredBitmap: Bitmap?
        get() = cachedServerDeliveredBitmap?: getBitmapFromVectorDrawable(R.drawable.status_sent, true).apply { cachedServerDeliveredBitmap = this }

    val serverDeliveredWhiteBitmap: Bitmap?
        get() = cachedServerDeliveredWhiteBitmap?: getBitmapFromVectorDrawable(R.drawable.white_status_sent, true).apply { cachedServerDeliveredWhiteBitmap = this }

    val userDeliveredBitmap: Bitmap?
        get() = cachedUserDeliveredBitmap?: getBitmapFromVectorDrawable(R.drawable.status_delivered, true).apply { cachedUserDeliveredBitmap = this }

    val seenBitmap: Bitmap?
        get() = cachedSeenBitmap?: getBitmapFromVectorDrawable(R.drawable.status_seen, true).apply { cachedSeenBitmap = this }

    /**
     * Unlike the status icons, this one uses the unscaled overload, and the reset leaves it set.
     */
    val messageErrorIcon: Bitmap?
        get() = cachedMessageErrorIcon?: getBitmapFromVectorDrawable(R.drawable.ic_message_error).apply { cachedMessageErrorIcon = this }


    val uploadDownloadBackgroundDrawableDrawable: Drawable?
        get() = cachedUploadDownloadBackgroundDrawableDrawable?: getDrawableFromVectorDrawable(R.drawable.media_mb_background).apply { cachedUploadDownloadBackgroundDrawableDrawable = this }

    /* =========================================================
       Chat Gallery getters
       ========================================================= */

    val thumbBitmap: Bitmap?
        get() = cachedThumbBitmap?: getBitmapFromVectorDrawable(R.drawable.thumbnail).apply { cachedThumbBitmap = this }

    /**
     * deletet_file is rendered to a Bitmap here, while trashImageDrawable keeps the same resource
     * as a Drawable in another field; only that field is in the reset list.
     */
    val trashDrawable: Bitmap?
        get() = cachedTrashDrawable?: getBitmapFromVectorDrawable(R.drawable.deletet_file).apply { cachedTrashDrawable = this }

    val cancelSelectedDrawable: Drawable?
        get() = cachedCancelSelectedDrawable?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.ic_close_action)).apply { cachedCancelSelectedDrawable = this }

    val chatGalleryUnSelectedIcon: Bitmap?
        get() = cachedChatGalleryUnSelectedIcon?: getBitmapFromVectorDrawable(R.drawable.not_selected_image).apply { cachedChatGalleryUnSelectedIcon = this }

    val chatGalleryItemBackground: Drawable?
        get() = cachedChatGalleryItemBackground?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.selected_state_background).apply { cachedChatGalleryItemBackground = this }

    val clearGifButton: Drawable?
        get() = cachedClearGifButton?: BitmapDrawable(MainApplication.mainContext.resources, getBitmapFromVectorDrawable(R.drawable.ic_clear_search)).apply { cachedClearGifButton = this }

    val statusEmptyBitmap: Bitmap?
        get() = cachedStatusEmptyBitmap?: getBitmapFromVectorDrawable(R.drawable.status_empty).apply { cachedStatusEmptyBitmap = this }

    /**
     * Same resource as playMediaDrawable, kept as a scalable ContextCompat Drawable instead of a
     * Bitmap.
     */
    val playVideoDrawable: Drawable?
        get() = cachedPlayVideoDrawable?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.play_button).apply { cachedPlayVideoDrawable = this }

    val statusViewBackground: Drawable?
        get() = cachedStatusViewBackground?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.message_date_background).apply { cachedStatusViewBackground = this }

    /**
     * The three checkbox Bitmaps come from three resources and are cached and reset independently.
     */
    val checkBoxUnChecked: Bitmap?
        get() = cachedCheckBoxUnChecked?: getBitmapFromVectorDrawable(R.drawable.ic_checkbox_unchecked).apply { cachedCheckBoxUnChecked = this }

    val checkBoxChecked: Bitmap?
        get() = cachedCheckBoxChecked?: getBitmapFromVectorDrawable(R.drawable.ic_selected_check_box).apply { cachedCheckBoxChecked = this }

    val checkBoxEnabled: Bitmap?
        get() = cachedCheckBoxEnabled?: getBitmapFromVectorDrawable(R.drawable.ic_selected_enable_check_box).apply { cachedCheckBoxEnabled = this }

    val gifBackgroundDrawable: Drawable?
        get() = cachedGifBackgroundDrawable?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.gif_background).apply { cachedGifBackgroundDrawable = this }

    val gifMediaDrawable: Drawable?
        get() = cachedGifMediaDrawable?: getDrawableFromVectorDrawable(R.drawable.ic_gif_icon).apply { cachedGifMediaDrawable = this }

    val forwardIcon: Bitmap?
        get() = cachedForwardIcon?: getBitmapFromVectorDrawable(R.drawable.ic_share_from_chat).apply { cachedForwardIcon = this }

    /* =========================================================
       File getters
       ========================================================= */

    val fileBackground: Drawable?
        get() = cachedFileBackground?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.file_background).apply { cachedFileBackground = this }


    val filesOpenDrawable: Bitmap?
        get() = cachedFilesOpenDrawable?: getBitmapFromVectorDrawable(R.drawable.ic_send_file).apply { cachedFilesOpenDrawable = this }

    val trashImageDrawable: Drawable?
        get() = cachedTrashImageDrawable?: getDrawableFromVectorDrawable(R.drawable.deletet_file).apply { cachedTrashImageDrawable = this }

    val permissionBtnBackground: Drawable?
        get() = cachedPermissionBtnBackground?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.app_color_button).apply { cachedPermissionBtnBackground = this }

    val cancelBackground: Drawable?
        get() = cachedCancelBackground?: ContextCompat.getDrawable(MainApplication.mainContext, R.drawable.cancel_background).apply { cachedCancelBackground = this }

    val createShareDrawable: Bitmap?
        get() = cachedCreateShareDrawable?: getBitmapFromVectorDrawable(R.drawable.ic_action_share).apply { cachedCreateShareDrawable = this }

    val createContactsDrawable: Bitmap?
        get() = cachedCreateContactsDrawable?: getBitmapFromVectorDrawable(R.drawable.ic_send_contact).apply { cachedCreateContactsDrawable = this }

    val createLocationDrawable: Bitmap?
        get() = cachedCreateLocationDrawable?: getBitmapFromVectorDrawable(R.drawable.ic_send_location).apply { cachedCreateLocationDrawable = this }

    /**
     * Renders through the font-scaled overload like the status icons. Inside apply, this is the
     * new Bitmap, so the object's field is named through the this@DrawableManager label.
     */
    val editedMessageBitmap: Bitmap?
        get() = cachedEditedMessageBitmap?: getBitmapFromVectorDrawable(R.drawable.ic_edited_message, true).apply { this@DrawableManager.cachedEditedMessageBitmap = this }

    /* =========================================================
       Internal helpers
       ========================================================= */

    fun getBitmapFromVectorDrawable(context: Context?, drawableId: Int): Bitmap? {
        // Renders a resource into a new ARGB_8888 Bitmap at its intrinsic size, using the given
        // context or MainApplication.mainContext when the context is null. Any exception,
        // including the one !! raises for a missing drawable, ends in a null return. If the call
        // passes a literal null as the first argument, Kotlin picks the Activity? overload as the
        // more specific one, and that overload returns null instead of falling back to
        // mainContext.
        return try {
            var drawable = AppCompatResources.getDrawable(context ?: MainApplication.mainContext, drawableId)!!
            // Below API 21 the drawable is wrapped by DrawableCompat and mutated, so this instance
            // gets its own state; from 21 on it is used as returned.
            drawable = if (SDK_INT < 21) {
                DrawableCompat.wrap(drawable).mutate()
            } else {
                drawable
            }
            // The size comes from intrinsicWidth and intrinsicHeight, already in pixels: a 24dp
            // vector on a 3.0 density screen gives 72 x 72, which at 4 bytes per pixel is 20,736
            // bytes. A drawable with no intrinsic size reports -1, so createBitmap throws
            // IllegalArgumentException and the catch returns null.
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // Bounds must be set before draw; matching them to the bitmap makes the drawable fill
            // it exactly.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Same rendering as the context overload, always with MainApplication.mainContext; the
     * one-argument cached getters above call this one.
     */
    fun getBitmapFromVectorDrawable(drawableId: Int): Bitmap? {
        return try {
            var drawable = AppCompatResources.getDrawable(MainApplication.mainContext, drawableId)!!
            drawable = if (SDK_INT < 21) {
                DrawableCompat.wrap(drawable).mutate()
            } else {
                drawable
            }
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the loaded drawable itself rather than a Bitmap, so a drawable without an intrinsic
     * size still loads. Any failure returns null.
     */
    private fun getDrawableFromVectorDrawable(drawableId: Int): Drawable? {
        return try {
            var drawable = AppCompatResources.getDrawable(MainApplication.mainContext, drawableId)!!
            drawable = if (SDK_INT < 21) {
                DrawableCompat.wrap(drawable).mutate()
            } else {
                drawable
            }
            drawable
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Loads through the given Activity; a null Activity returns null at once, with no fallback to
     * MainApplication.mainContext.
     */
    fun getBitmapFromVectorDrawable(activity: Activity?, drawableId: Int): Bitmap? {
        return try {
          activity?: return null
            var drawable = AppCompatResources.getDrawable(activity, drawableId)!!
            drawable = if (SDK_INT < 21) {
                DrawableCompat.wrap(drawable).mutate()
            } else {
                drawable
            }
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    // Draws the icon scaled down when the configured font scale is below 1
    private fun getBitmapFromVectorDrawable(drawableId: Int, colorFilterFlag: Boolean): Bitmap? {
        // Loads the drawable and sizes the bitmap like the other overloads; only the bounds depend
        // on the font scale.
        return try {
            var drawable = AppCompatResources.getDrawable(MainApplication.mainContext, drawableId)!!
            drawable = if (SDK_INT < 21) {
                DrawableCompat.wrap(drawable).mutate()
            } else {
                drawable
            }
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // A failure while getting the configuration service or reading the value is caught
            // below and returns null, so the status icon getters retry on their next read.
            val configurationService = Engine.getInstance().configurationService
            // If FONT_SCALE_SIZE has no stored value, 1 is used, which is the full-size case.
            val fontSize = configurationService.getFloat("FONT_SCALE_SIZE", 1F)
            if (fontSize < 1) {
                // Example: a 48 x 48 bitmap with scale 0.85 gets bounds 0 to 40 on each axis (48 *
                // 0.85 = 40.8, truncated), so the icon is drawn in the top-left 40 x 40 and the
                // remaining pixels stay transparent. The bitmap itself keeps its full size.
                drawable.setBounds(0, 0, (canvas.width * fontSize).toInt(), (canvas.height * fontSize).toInt())
            } else {
                // A scale of 1 or more draws at full size, so the icon is never enlarged past its
                // intrinsic size.
                drawable.setBounds(0, 0, canvas.width, canvas.height)
            }

            drawable.draw(canvas)
            bitmap
        } catch (e: Exception) {
            null
        }
    }
}
