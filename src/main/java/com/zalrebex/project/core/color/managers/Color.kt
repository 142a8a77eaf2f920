package com.zalrebex.project.core.color.managers

import android.content.Context
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.color.colors.IColor
import androidx.core.content.ContextCompat
import app.resources.R

/**
 * There are two ways to get a color. The lazy properties come from the IColor palette, are fixed
 * per instance and are registered with ColorsManger. The get functions below resolve an Android
 * color resource on every call and register nothing.
 */
class Color {

    /**
     * The palette is read from ColorsManger once, when this instance is built. Later changes to
     * ColorsManger.color do not reach this instance. Only a new Color, as made in
     * appApearanceModeDidCahnged, picks them up.
     */
    private var color: IColor = ColorsManger.color

    companion object {
        /**
         * This is a var because a mode change replaces it. Read Color.instance at the point of use
         * instead of storing it, or the colors can go stale.
         */
        var instance: Color = Color()
    }

    // Each color is registered with ColorsManger the first time it is read.
    val black: UIColor by lazy {
        // Registration runs before the value is returned, and at most once per property per
        // instance, since by lazy is synchronized by default. Reading a property from a new
        // instance after a mode change runs this call again with the same property. The empty
        // lambda passed here is the callback argument.
        ColorsManger.addColorToColorsMap(color.black) {}
        color.black
    }


    /**
     * This and every property below follow the same pattern as black: the color is registered on
     * first read, then returned unchanged for the life of this instance.
     */
    val navigationBarLightBlueUIColor: UIColor by lazy {
        ColorsManger.addColorToColorsMap(color.navigationBarLightBlueColor) {}
        color.navigationBarLightBlueColor
    }


    val navigationBarDarkBlueUIColor: UIColor by lazy {
        ColorsManger.addColorToColorsMap(color.navigationBarDarkBlueColor) {}
        color.navigationBarDarkBlueColor
    }

    val tabBarUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.tabBarColor) {}
        color.tabBarColor
    }

    val backgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.backgroundColor) {}
        color.backgroundColor
    }

    val cellBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.cellBackgroundColor) {}
        color.cellBackgroundColor
    }

    val seperatorUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.seperatorColor) {}
        color.seperatorColor
    }

    val conversationToolBarViewColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conversationToolBarViewColor) {}
        color.conversationToolBarViewColor
    }

    val conversationTextViewUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conversationTextViewColor) {}
        color.conversationTextViewColor
    }

    val conversationTextViewPlaceholderColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conversationTextViewPlaceholderColor) {}
        color.conversationTextViewPlaceholderColor
    }

    val conversationTextViewBorderColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conversationTextViewBorderColor) {}
        color.conversationTextViewBorderColor
    }

    val receiveBubbleColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.receiveBubbleColor) {}
        color.receiveBubbleColor
    }

    val sendBubbleColorGreen: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendBubbleColorGreen) {}
        color.sendBubbleColorGreen
    }

    val sendBubbleColorBlue: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendBubbleColorBlue) {}
        color.sendBubbleColorBlue
    }

    val openKeyboardViewUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.openKeyboardViewColor) {}
        color.openKeyboardViewColor
    }

    val headerViewBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.headerViewBackgroundColor) {}
        color.headerViewBackgroundColor
    }

    val inviteButtonBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.inviteButtonBackgroundColor) {}
        color.inviteButtonBackgroundColor
    }

    val saveEditButtonBackground: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.saveEditButtonBackground) {}
        color.saveEditButtonBackground
    }

    val numpadButtonBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.numpadButtonBackgroundColor) {}
        color.numpadButtonBackgroundColor
    }

    val moreVCCellBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.moreVCCellBackgroundColor) {}
        color.moreVCCellBackgroundColor
    }
    val moreVCBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.moreVCBackgroundColor) {}
        color.moreVCBackgroundColor
    }
    val unknownContactViewBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.unknownContactViewBackgroundColor) {}
        color.unknownContactViewBackgroundColor
    }
    val conferenceSettingsBottomViewUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conferenceSettingsBottomViewColor) {}
        color.conferenceSettingsBottomViewColor
    }
    val shareButtonBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.shareButtonBackgroundColor) {}
        color.shareButtonBackgroundColor
    }
    val textSizeSliderUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.textSizeSliderColor) {}
        color.textSizeSliderColor
    }
    val tableViewCellSelectedUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.tableViewCellSelectedColor) {}
        color.tableViewCellSelectedColor
    }
    val inviteButtonHighLightedUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.inviteButtonHighLightedColor) {}
        color.inviteButtonHighLightedColor
    }
    val pinedCellUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.pinedCellColor) {}
        color.pinedCellColor
    }
    val unreadBubbleUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.unreadBubbleColor) {}
        color.unreadBubbleColor
    }
    val secureBubbleUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.secureBubbleColor) {}
        color.secureBubbleColor
    }
    val scrollDownButtonUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.scrollDownButtonColor) {}
        color.scrollDownButtonColor
    }

    val scrollDownButtonBorderUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.scrollDownButtonBorderColor) {}
        color.scrollDownButtonBorderColor
    }

    val gifContainerUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.gifContainerColor) {}
        color.gifContainerColor
    }

    val searchBarUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.searchBarColor) {}
        color.searchBarColor
    }

    val conversationSearchBarUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.conversationSearchBarColor) {}
        color.conversationSearchBarColor
    }

    val placeholderUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.placeholderColor) {}
        color.placeholderColor
    }

    val activityIndicatorUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.activityIndicatorColor) {}
        color.activityIndicatorColor
    }

    val receiveStatusUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.receiveStatusColor) {}
        color.receiveStatusColor
    }

    val sendStatusUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendStatusColor) {}
        color.sendStatusColor
    }

    val openNumpadTitleUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.openNumpadTitleColor) {}
        color.openNumpadTitleColor
    }

    val SMBucketCellPriceLabelTitleUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.SMBucketCellPriceLabelTitleColor) {}
        color.SMBucketCellPriceLabelTitleColor
    }

    val myAppColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.myAppColor) {}
        color.myAppColor
    }

    val redUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.redColor) {}
        color.redColor
    }

    val actionSheetTextUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.actionSheetTextColor) {}
        color.actionSheetTextColor
    }

    val segmentedControllBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.segmentedControllBackgroundColor) {}
        color.segmentedControllBackgroundColor
    }

    val segmentedControllSelectedSegmentUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.segmentedControllSelectedSegmentColor) {}
        color.segmentedControllSelectedSegmentColor
    }

    val linkBackgroundUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.linkBackgroundColor) {}
        color.linkBackgroundColor
    }

    val addGroupMembersCountUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.addGroupMembersCountColor) {}
        color.addGroupMembersCountColor
    }

    val joinConferenceViewUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.joinConferenceViewColor) {}
        color.joinConferenceViewColor
    }

    val textFieldClearButtonUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.textFieldClearButtonColor) {}
        color.textFieldClearButtonColor
    }

    val cleanWhiteUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.cleanWhiteColor) {}
        color.cleanWhiteColor
    }

    val recivedVoiceNoPlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.recivedVoiceNoPlayColor) {}
        color.recivedVoiceNoPlayColor
    }

    val recivedVoicePlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.recivedVoicePlayColor) {}
        color.recivedVoicePlayColor
    }

    val sendedVoiceNoPlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedVoiceNoPlayColor) {}
        color.sendedVoiceNoPlayColor
    }

    val sendedVoicePlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedVoicePlayColor) {}
        color.sendedVoicePlayColor
    }

    val sendedGreenVoiceNoPlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedGreenVoiceNoPlayColor) {}
        color.sendedGreenVoiceNoPlayColor
    }

    val sendedGreenVoicePlayUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedGreenVoicePlayColor) {}
        color.sendedGreenVoicePlayColor
    }

    val sendedGreenVoiceTimerUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedGreenVoiceTimerColor) {}
        color.sendedGreenVoiceTimerColor
    }

    val sendedVoiceTimerUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.sendedVoiceTimerColor) {}
        color.sendedVoiceTimerColor
    }

    val recivedVoiceTimerUIColor: UIColor  by lazy {
        ColorsManger.addColorToColorsMap(color.recivedVoiceTimerColor) {}
        color.recivedVoiceTimerColor
    }

    fun appApearanceModeDidCahnged() {
        // This swaps the shared instance and does not change this one. Lazy values already cached
        // here stay as they were, so code that kept a reference to the old object keeps the old
        // palette. On the new instance, each property registers its color with ColorsManger again
        // on its first read. This works the same whichever instance it is called on, because it
        // always writes the companion field.
        instance = Color()
    }

    /**
     * This uses the same resource as getBackgroundColor and differs only in the Context it
     * resolves against. A fresh UIColor is made on each call, and nothing is cached.
     */
    fun getBackgroudColor(cotext: Context): UIColor {
        return UIColor(ContextCompat.getColor(cotext, R.background_color))
    }

    /**
     * This resolves against MainApplication.mainContext, so it follows that context's
     * configuration and theme, not those of any particular screen. Use getBackgroudColor(context)
     * when the caller's own context should decide.
     */
    fun getBackgroundColor(): UIColor {
        return UIColor(ContextCompat.getColor(MainApplication.mainContext, R.background_color))
    }

    fun getBlackTextColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.color_black_text_color))
    }

    fun getMessageInputEditTextColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.conversation_edit_text_input_background_color))
    }

    /**
     * The resource is read on every call, so the result follows the configuration of the given
     * context. recivedVoiceNoPlayUIColor instead keeps whatever the palette held when this
     * instance was built. The remaining voice getters below follow the same rule.
     */
    fun getRecivedVoiceNoPlayColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.voice_player_not_play_color))
    }

    fun getRecivedVoicePlayColor(context: Context): UIColor {
        return UIColor(ContextCompat.getColor(context, R.voice_player_play_color))
    }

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
     * This also resolves against MainApplication.mainContext. It builds the UIColor with the
     * no-argument constructor and then assigns value, instead of passing the color to the
     * constructor.
     */
    fun getWhite(): UIColor {
        val color = UIColor()
        color.value = ContextCompat.getColor(MainApplication.mainContext, R.color_white)
        return color
    }
}
