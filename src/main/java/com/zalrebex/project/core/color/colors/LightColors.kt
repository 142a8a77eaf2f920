/*
 * Supplies the color values for the light appearance by implementing IColor, with one read-only
 * property per screen element. Every property uses a custom getter, so each read calls
 * UIColor(...) again with the same four float literals. The exceptions are black and white, which
 * return UIColor.black and UIColor.white. The class keeps no state, so every instance gives the
 * same values and reads need no particular order.
 */
package com.zalrebex.project.core.color.colors

import com.zalrebex.project.core.ZFramework.UIColor

class LightColors : IColor {
    override val black: UIColor
        get() = UIColor.black

    override val receiveStatusColor: UIColor
        get() = UIColor(0.627451f, 0.6666667f, 0.6862745f, 1.0f)

    /**
     * The three received-voice colors share the same first three components. Play and timer are
     * equal, and the no-play variant differs from them only by its 0.7 last component.
     */
    override val recivedVoicePlayColor: UIColor
        get() = UIColor(0.30588236f, 0.6431373f, 0.9882353f, 1.0f)

    override val recivedVoiceTimerColor: UIColor
        get() = UIColor(0.30588236f, 0.6431373f, 0.9882353f, 1.0f)

    override val recivedVoiceNoPlayColor: UIColor
        get() = UIColor(0.30588236f, 0.6431373f, 0.9882353f, 0.7f)

    override val sMBucketCellPriceLabelTitleColor: UIColor
        get() = UIColor(0.56078434f, 0.56078434f, 0.56078434f, 1.0f)

    override val backgroundColor: UIColor
        get() = UIColor(1.0f, 1.0f, 1.0f, 1.0f)

    /**
     * This has the same first three components as backgroundColor, with a last component of 0.9998
     * instead of 1.0, so the two values are not identical.
     */
    override val scrollDownButtonColor: UIColor
        get() = UIColor(1.0f, 1.0f, 1.0f, 0.9998f)

    override val scrollDownButtonBorderColor: UIColor
        get() = UIColor(0.8784314f, 0.8784314f, 0.9019608f, 1.0f)

    override val saveEditButtonBackground: UIColor
        get() = UIColor(0.9490196f, 0.9490196f, 0.9490196f, 1.0f)

    override val searchBarColor: UIColor
        get() = UIColor(0.9137255f, 0.9137255f, 0.9137255f, 1.0f)

    /**
     * This matches searchBarColor except for the last component, which is 0.99998 against 1.0.
     */
    override val conversationSearchBarColor: UIColor
        get() = UIColor(0.9137255f, 0.9137255f, 0.9137255f, 0.99998f)

    override val segmentedControllBackgroundColor: UIColor
        get() = UIColor(0.90588236f, 0.90588236f, 0.9098039f, 1.0f)

    override val segmentedControllSelectedSegmentColor: UIColor
        get() = UIColor(1.0f, 1.0f, 1.0f, 0.9996f)

    override val cellBackgroundColor: UIColor
        get() = UIColor(1.0f, 1.0f, 1.0f, 0.99f)

    override val activityIndicatorColor: UIColor
        get() = UIColor(0.6666667f, 0.6666667f, 0.6666667f, 1.0f)

    override val placeholderColor: UIColor
        get() = UIColor(0.5764706f, 0.5764706f, 0.5764706f, 1.0f)

    /**
     * navigationBarDarkBlueColor and navigationBarLightBlueColor have equal first three
     * components, and so do tabBarColor, conversationToolBarViewColor and unreadBubbleColor. Only
     * the last component (0.9998, 1.0, 0.9996, 0.9995, 0.9994) tells them apart.
     */
    override val navigationBarDarkBlueColor: UIColor
        get() = UIColor(0.96862745f, 0.96862745f, 0.96862745f,0.9998f)

    override val navigationBarLightBlueColor: UIColor
        get() = UIColor(0.96862745f, 0.96862745f, 0.96862745f, 1.0f)

    override val textFieldClearButtonColor: UIColor
        get() = UIColor(0.8f, 0.8f, 0.8f, 1.0f)

    override val tabBarColor: UIColor
        get() = UIColor(0.96862745f, 0.96862745f, 0.96862745f, 0.9996f)

    /**
     * Its first three components, all 1.0, are shared with receiveBubbleColor, gifContainerColor
     * and cellBackgroundColor. The last components differ: 0.9995, 0.9999, 0.9997 and 0.99.
     */
    override val cleanWhiteColor: UIColor
        get() = UIColor(1.0f, 1.0f, 1.0f, 0.9995f)

    override val sendBubbleColorGreen: UIColor
        get() = UIColor(0.88235295f, 1.0f, 0.7764706f, 1.0f)

    override val sendBubbleColorBlue: UIColor
        get() = UIColor(0.8392157f, 0.9607843f, 0.99607843f, 1.0f)

    override val redColor: UIColor
        get() = UIColor(1.0f, 0.0f, 0.0f, 1.0f)

    override val myAppColor: UIColor
        get() = UIColor(0.0f, 0.49019608f, 0.98039216f, 1.0f)

    override val conferenceSettingsBottomViewColor: UIColor
        get() = UIColor(0.9647059f, 0.9647059f, 0.96862745f, 1.0f)

    override val gifContainerColor: UIColor
        get() = UIColor(1.0f, 1.0f, 1.0f, 0.9997f)

    /**
     * The green sent-voice play and timer colors are equal. Unlike the received and blue sent
     * groups, the no-play color changes its first three components as well as using a 0.7 last
     * component.
     */
    override val sendedGreenVoicePlayColor: UIColor
        get() = UIColor(0.44705883f, 0.6862745f, 0.27058825f, 1.0f)

    override val sendedGreenVoiceTimerColor: UIColor
        get() = UIColor(0.44705883f, 0.6862745f, 0.27058825f, 1.0f)

    override val sendedGreenVoiceNoPlayColor: UIColor
        get() = UIColor(0.6f, 0.7882353f, 0.44313726f, 0.7f)

    /**
     * The blue sent-voice colors share the same first three components. Their last components are
     * 1.0, 0.999994 and 0.7, so play and timer are not equal here, unlike the green group.
     */
    override val sendedVoicePlayColor: UIColor
        get() = UIColor(0.20784314f, 0.4862745f, 0.94509804f, 1.0f)

    override val sendedVoiceTimerColor: UIColor
        get() = UIColor(0.20784314f, 0.4862745f, 0.94509804f, 0.999994f)

    override val sendedVoiceNoPlayColor: UIColor
        get() = UIColor(0.20784314f, 0.4862745f, 0.94509804f, 0.7f)

    override val secureBubbleColor: UIColor
        get() =UIColor(0.89411765f, 0.9254902f, 0.9607843f, 1.0f)

    override val actionSheetTextColor: UIColor
        get() = UIColor(0.36862746f, 0.36862746f, 0.36862746f, 1.0f)

    override val headerViewBackgroundColor: UIColor
        get() = UIColor(0.972549f, 0.9764706f, 0.98039216f, 1.0f)

    override val conversationToolBarViewColor: UIColor
        get() = UIColor(0.96862745f, 0.96862745f, 0.96862745f, 0.9995f)

    override val tableViewCellSelectedColor: UIColor
        get() = UIColor(0.8980392f, 0.89411765f, 0.91764706f, 1.0f)

    override val openNumpadTitleColor: UIColor
        get() = UIColor(0.5882353f, 0.5921569f, 0.59607846f, 1.0f)

    override val numpadButtonBackgroundColor: UIColor
        get() = UIColor(0.9411765f, 0.9411765f, 0.9607843f, 1.0f)

    override val sendStatusColor: UIColor
        get() = UIColor(0.5686275f, 0.5686275f, 0.5686275f, 1.0f)

    override val pinedCellColor: UIColor
        get() = UIColor(0.9647059f, 0.9647059f, 0.9647059f, 1.0f)

    override val receiveBubbleColor: UIColor
        get() = UIColor(1.0f, 1.0f, 1.0f, 0.9999f)

    override val unreadBubbleColor: UIColor
        get() = UIColor(0.96862745f, 0.96862745f, 0.96862745f, 0.9994f)

    override val joinConferenceViewColor: UIColor
        get() = UIColor(0.92156863f, 0.92941177f, 0.92941177f, 1.0f)

    override val inviteButtonBackgroundColor: UIColor
        get() = UIColor(0.95686275f, 0.95686275f, 0.95686275f, 1.0f)

    /**
     * This has the same first three components as saveEditButtonBackground, with 0.999 rather than
     * 1.0 as the last component.
     */
    override val shareButtonBackgroundColor: UIColor
        get() = UIColor(0.9490196f, 0.9490196f, 0.9490196f, 0.999f)

    override val unknownContactViewBackgroundColor: UIColor
        get() = UIColor(0.9411765f, 0.9411765f, 0.9647059f, 1.0f)

    override val linkBackgroundColor: UIColor
        get() = UIColor(0.96f, 0.96f, 0.97f, 1.0f)

    override val seperatorColor: UIColor
        get() = UIColor(0.8392157f, 0.8392157f, 0.87058824f, 1.0f)

    override val moreVCBackgroundColor: UIColor
        get() = UIColor(0.9490196f, 0.9490196f, 0.95686275f, 1.0f)

    /**
     * Equal in every component to backgroundColor.
     */
    override val moreVCCellBackgroundColor: UIColor
        get() = UIColor(1.0f, 1.0f, 1.0f, 1.0f)

    override val openKeyboardViewColor: UIColor
        get() = UIColor(0.88235295f, 0.88235295f, 0.88235295f, 1.0f)

    override val conversationTextViewColor: UIColor
        get() = UIColor(1.0f, 1.0f, 1.0f, 0.999997f)

    override val conversationTextViewBorderColor: UIColor
        get() = UIColor(0.85882354f, 0.8627451f, 0.8745098f, 1.0f)

    override val conversationTextViewPlaceholderColor: UIColor
        get() = UIColor(0.78039217f, 0.78039217f, 0.79607844f, 1.0f)

    /**
     * Like black, this returns the shared UIColor constant rather than building a value from
     * literals.
     */
    override val white: UIColor
        get() = UIColor.white

    override val inviteButtonHighLightedColor: UIColor
        get() = UIColor(0.79607844f, 0.79607844f, 0.79607844f, 1.0f)
}
