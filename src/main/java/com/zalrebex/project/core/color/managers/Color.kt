/*
 * Supplies UI colors in two ways: lazily cached properties that draw on the palette
 * `ColorsManger.color` holds when an instance is built, and helper methods that resolve Android
 * color resources through ContextCompat on each call. On first read, each property registers its
 * value and a getter with `ColorsManger.addColorToColorsMap`, then returns the value from the
 * instance's own palette snapshot. The shared instance lives in the companion.
 * `appApearanceModeDidCahnged` swaps it for a fresh one, so reads through `Color.instance` after
 * that come from whatever palette `ColorsManger.color` holds at that moment. The resource helpers
 * keep no state and do not touch the registry.
 */
package com.zalrebex.project.core.color.managers

import android.content.Context
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.color.colors.IColor
import androidx.core.content.ContextCompat
import com.zalrebex.project.R.color as R

class Color {

    /**
     * Snapshot of `ColorsManger.color`, taken once when the instance is constructed, and every
     * lazy property below reads from it. A later change to `ColorsManger.color` is not seen here
     * until a new instance is built. Because each lazy value is also cached after its first read,
     * a property keeps returning the same UIColor for the life of this instance.
     */
    private var color: IColor = ColorsManger.color

    companion object {
        /**
         * Mutable so that `appApearanceModeDidCahnged` can replace it. Code that stored a
         * reference to an earlier instance keeps that instance's snapshot and cached values; only
         * reads made through `Color.instance` after the swap see the new palette.
         */
        var instance: Color = Color()
    }

    // Each color is registered with ColorsManger the first time it is read.
    val black: UIColor by lazy {
        // Registration runs before the value is returned, and at most once per property per
        // instance, since by lazy is synchronized by default. Reading a property from a new
        // instance after a mode change runs this call again with the same property. The lambda
        // reads the color again from the current palette.
        ColorsManger.addColorToColorsMap(color.black) { ColorsManger.color.black }
        color.black
    }


    /**
     * Same pattern as `black`: the first argument is the value from this instance's snapshot. The
     * lambda, whenever invoked, reads `ColorsManger.color` at that moment rather than the
     * snapshot, so it can yield a different value than the one cached in this property.
     */
    val navigationBarLightBlueUIColor: UIColor by lazy {
        ColorsManger.addColorToColorsMap(color.navigationBarLightBlueColor) { ColorsManger.color.navigationBarLightBlueColor }
        color.navigationBarLightBlueColor
    }


    val navigationBarDarkBlueUIColor: UIColor by lazy {
        ColorsManger.addColorToColorsMap(color.navigationBarDarkBlueColor) { ColorsManger.color.navigationBarDarkBlueColor }
        color.navigationBarDarkBlueColor
    }

    val tabBarUIColor: UIColor  by lazy {
        // Passes the named object `TabBarUIColorGetter` as the second argument in place of a
        // lambda. The value this property returns is still taken from the snapshot palette, not
        // from that object.
        ColorsManger.addColorToColorsMap(color.tabBarColor, TabBarUIColorGetter)
        color.tabBarColor
    }

    val backgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.backgroundColor) { ColorsManger.color.backgroundColor }
        color.backgroundColor
    }

    val cellBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.cellBackgroundColor) { ColorsManger.color.cellBackgroundColor }
        color.cellBackgroundColor
    }

    val seperatorUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.seperatorColor, SeperatorUIColorGetter)
        color.seperatorColor
    }

    val conversationToolBarViewColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conversationToolBarViewColor) { ColorsManger.color.conversationToolBarViewColor }
        color.conversationToolBarViewColor
    }

    val conversationTextViewUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conversationTextViewColor) { ColorsManger.color.conversationTextViewColor }
        color.conversationTextViewColor
    }

    val conversationTextViewPlaceholderColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conversationTextViewPlaceholderColor) { ColorsManger.color.conversationTextViewPlaceholderColor }
        color.conversationTextViewPlaceholderColor
    }

    val conversationTextViewBorderColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conversationTextViewBorderColor) { ColorsManger.color.conversationTextViewBorderColor }
        color.conversationTextViewBorderColor
    }

    val receiveBubbleColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.receiveBubbleColor) { ColorsManger.color.receiveBubbleColor }
        color.receiveBubbleColor
    }

    /**
     * The green and blue send bubble colors are two separate palette entries, each registered with
     * its own getter, so each is cached and registered independently of the other.
     */
    val sendBubbleColorGreen: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendBubbleColorGreen, SendBubbleColorGreenGetter)
        color.sendBubbleColorGreen
    }

    val sendBubbleColorBlue: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendBubbleColorBlue, SendBubbleColorBlueGetter)
        color.sendBubbleColorBlue
    }

    val openKeyboardViewUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.openKeyboardViewColor) { ColorsManger.color.openKeyboardViewColor }
        color.openKeyboardViewColor
    }

    val headerViewBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.headerViewBackgroundColor) { ColorsManger.color.headerViewBackgroundColor }
        color.headerViewBackgroundColor
    }

    val inviteButtonBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.inviteButtonBackgroundColor) { ColorsManger.color.inviteButtonBackgroundColor }
        color.inviteButtonBackgroundColor
    }

    val saveEditButtonBackground: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.saveEditButtonBackground, SaveEditButtonBackgroundGetter)
        color.saveEditButtonBackground
    }

    val numpadButtonBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.numpadButtonBackgroundColor) { ColorsManger.color.numpadButtonBackgroundColor }
        color.numpadButtonBackgroundColor
    }

    val moreVCCellBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.moreVCCellBackgroundColor) { ColorsManger.color.moreVCCellBackgroundColor }
        color.moreVCCellBackgroundColor
    }
    val moreVCBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.moreVCBackgroundColor) { ColorsManger.color.moreVCBackgroundColor }
        color.moreVCBackgroundColor
    }
    val unknownContactViewBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.unknownContactViewBackgroundColor, UnknownContactViewBackgroundUIColorGetter)
        color.unknownContactViewBackgroundColor
    }
    val conferenceSettingsBottomViewUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conferenceSettingsBottomViewColor) { ColorsManger.color.conferenceSettingsBottomViewColor }
        color.conferenceSettingsBottomViewColor
    }
    val shareButtonBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.shareButtonBackgroundColor, ShareButtonBackgroundUIColorGetter)
        color.shareButtonBackgroundColor
    }
    val textSizeSliderUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.textSizeSliderColor, TextSizeSliderUIColorGetter)
        color.textSizeSliderColor
    }
    val tableViewCellSelectedUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.tableViewCellSelectedColor, TableViewCellSelectedUIColorGetter)
        color.tableViewCellSelectedColor
    }
    val inviteButtonHighLightedUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.inviteButtonHighLightedColor) { ColorsManger.color.inviteButtonHighLightedColor }
        color.inviteButtonHighLightedColor
    }
    val pinedCellUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.pinedCellColor) { ColorsManger.color.pinedCellColor }
        color.pinedCellColor
    }
    val unreadBubbleUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.unreadBubbleColor, UnreadBubbleUIColorGetter)
        color.unreadBubbleColor
    }
    val secureBubbleUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.secureBubbleColor, SecureBubbleUIColorGetter)
        color.secureBubbleColor
    }
    val scrollDownButtonUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.scrollDownButtonColor, ScrollDownButtonUIColorGetter)
        color.scrollDownButtonColor
    }

    val scrollDownButtonBorderUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.scrollDownButtonBorderColor, ScrollDownButtonBorderUIColorGetter)
        color.scrollDownButtonBorderColor
    }

    val gifContainerUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.gifContainerColor) { ColorsManger.color.gifContainerColor }
        color.gifContainerColor
    }

    /**
     * `searchBarUIColor` registers with a named getter, while `conversationSearchBarUIColor` below
     * uses a lambda; they read different palette entries.
     */
    val searchBarUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.searchBarColor, SearchBarUIColorGetter)
        color.searchBarColor
    }

    val conversationSearchBarUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conversationSearchBarColor) { ColorsManger.color.conversationSearchBarColor }
        color.conversationSearchBarColor
    }

    val placeholderUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.placeholderColor) { ColorsManger.color.placeholderColor }
        color.placeholderColor
    }

    val activityIndicatorUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.activityIndicatorColor) { ColorsManger.color.activityIndicatorColor }
        color.activityIndicatorColor
    }

    val receiveStatusUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.receiveStatusColor) { ColorsManger.color.receiveStatusColor }
        color.receiveStatusColor
    }

    val sendStatusUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendStatusColor, SendStatusUIColorGetter)
        color.sendStatusColor
    }

    val openNumpadTitleUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.openNumpadTitleColor) { ColorsManger.color.openNumpadTitleColor }
        color.openNumpadTitleColor
    }

    val SMBucketCellPriceLabelTitleUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sMBucketCellPriceLabelTitleColor) { ColorsManger.color.sMBucketCellPriceLabelTitleColor }
        color.sMBucketCellPriceLabelTitleColor
    }

    val myAppColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.myAppColor) { ColorsManger.color.myAppColor }
        color.myAppColor
    }

    val redUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.redColor, RedUIColorGetter)
        color.redColor
    }

    val actionSheetTextUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.actionSheetTextColor) { ColorsManger.color.actionSheetTextColor }
        color.actionSheetTextColor
    }

    val segmentedControllBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.segmentedControllBackgroundColor, SegmentedControllBackgroundUIColorGetter)
        color.segmentedControllBackgroundColor
    }

    val segmentedControllSelectedSegmentUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.segmentedControllSelectedSegmentColor, SegmentedControllSelectedSegmentUIColorGetter)
        color.segmentedControllSelectedSegmentColor
    }

    val linkBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.linkBackgroundColor) { ColorsManger.color.linkBackgroundColor }
        color.linkBackgroundColor
    }

    val addGroupMembersCountUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.addGroupMembersCountColor) { ColorsManger.color.addGroupMembersCountColor }
        color.addGroupMembersCountColor
    }

    val joinConferenceViewUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.joinConferenceViewColor) { ColorsManger.color.joinConferenceViewColor }
        color.joinConferenceViewColor
    }

    val textFieldClearButtonUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.textFieldClearButtonColor, TextFieldClearButtonUIColorGetter)
        color.textFieldClearButtonColor
    }

    val cleanWhiteUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.cleanWhiteColor) { ColorsManger.color.cleanWhiteColor }
        color.cleanWhiteColor
    }

    /**
     * The voice player colors exist in two forms. These lazy properties take values from the
     * palette snapshot, while `getRecivedVoiceNoPlayColor` and the related methods below resolve
     * color resources from a Context. This class does not tie the two sources to each other, so
     * they can differ for the same role.
     */
    val recivedVoiceNoPlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.recivedVoiceNoPlayColor) { ColorsManger.color.recivedVoiceNoPlayColor }
        color.recivedVoiceNoPlayColor
    }

    val recivedVoicePlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.recivedVoicePlayColor) { ColorsManger.color.recivedVoicePlayColor }
        color.recivedVoicePlayColor
    }

    val sendedVoiceNoPlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedVoiceNoPlayColor, SendedVoiceNoPlayUIColorGetter)
        color.sendedVoiceNoPlayColor
    }

    val sendedVoicePlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedVoicePlayColor, SendedVoicePlayUIColorGetter)
        color.sendedVoicePlayColor
    }

    val sendedGreenVoiceNoPlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedGreenVoiceNoPlayColor, SendedGreenVoiceNoPlayUIColorGetter)
        color.sendedGreenVoiceNoPlayColor
    }

    val sendedGreenVoicePlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedGreenVoicePlayColor, SendedGreenVoicePlayUIColorGetter)
        color.sendedGreenVoicePlayColor
    }

    /**
     * The three timer colors exist only as palette properties; no resource-based method for them
     * is provided in this class.
     */
    val sendedGreenVoiceTimerUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedGreenVoiceTimerColor, SendedGreenVoiceTimerUIColorGetter)
        color.sendedGreenVoiceTimerColor
    }

    val sendedVoiceTimerUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedVoiceTimerColor, SendedVoiceTimerUIColorGetter)
        color.sendedVoiceTimerColor
    }

    val recivedVoiceTimerUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.recivedVoiceTimerColor, RecivedVoiceTimerUIColorGetter)
        color.recivedVoiceTimerColor
    }

    /**
     * Replaces the companion's instance with a new Color, which snapshots `ColorsManger.color`
     * during construction. The receiver itself is left unchanged and keeps its old snapshot and
     * cached values. Since the snapshot is taken inside this call, `ColorsManger.color` has to
     * hold the new palette before it runs, or the new instance captures the previous one. Calling
     * it on any instance has the same effect, e.g. `Color.instance.appApearanceModeDidCahnged()`.
     */
    fun appApearanceModeDidCahnged() {
        instance = Color()
    }

    /**
     * Resolves the resource through `ContextCompat.getColor` on every call, so the result follows
     * the resource qualifiers of the given context's configuration, such as a night qualifier,
     * rather than the palette snapshot. Nothing is cached or registered with ColorsManger.
     */
    fun getBackgroudColor(cotext: Context): UIColor {
        return UIColor(ContextCompat.getColor(cotext, R.background_color))
    }

    /**
     * Reads the same resource as `getBackgroudColor`, but resolves it against
     * `MainApplication.mainContext` instead of a caller-supplied context, so the result reflects
     * that context's configuration.
     */
    fun getBackgroundColor(): UIColor {
        return UIColor(ContextCompat.getColor(MainApplication.mainContext, R.background_color))
    }

    /**
     * Each helper from here on maps one color resource to a UIColor built from the resolved int.
     * Every call constructs a new object, so two results are never the same instance even when
     * their colors match.
     */
    fun getBlackTextColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.color_black_text_color))
    }

    fun getMessageInputEditTextColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.conversation_edit_text_input_background_color))
    }

    fun getRecivedVoiceNoPlayColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.voice_player_not_play_color))
    }

    fun getRecivedVoicePlayColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.voice_player_play_color))
    }

    /**
     * The sent-voice helpers read resources that share names with the palette properties above,
     * but their values come from the resource table, not from the IColor snapshot.
     */
    fun getSendedGreenVoiceNoPlayColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.sendedGreenVoiceNoPlayColor))
    }

    fun getSendedGreenVoicePlayColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.sendedGreenVoicePlayColor))
    }

    fun getSendedVoiceNoPlayColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.sendedVoiceNoPlayColor))
    }

    fun getSendedVoicePlayColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.sendedVoicePlayColor))
    }

    /**
     * Builds the UIColor with the no-argument constructor and then assigns `value`, unlike the
     * other helpers, which pass the resolved int to the constructor. Like `getBackgroundColor`, it
     * resolves against `MainApplication.mainContext`.
     */
    fun getWhite(): UIColor {
        val color = UIColor()
        color.value = ContextCompat.getColor(MainApplication.mainContext, R.color_white)
        return color
    }
}
