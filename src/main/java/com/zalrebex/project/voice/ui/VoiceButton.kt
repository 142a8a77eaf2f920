/*
 * Shows a microphone icon centred inside a view. Both constructors create the image view. Its
 * frame takes the image's natural size and is positioned against the button's frame as it is at
 * construction time. No layout override appears, so a later resize does not re-centre the icon.
 */
package com.zalrebex.project.voice.ui

import android.content.Context
import com.zalrebex.project.R
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.UIViewContentMode
import com.zalrebex.project.core.ZFramework.ZImageView
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGRect

class VoiceButton : ZView
{
    private lateinit var voiceImageView: ZImageView
    
    constructor(context: Context) : super(context)
    {
        createVoiceImageView()
    }
    
    private fun createVoiceImageView()
    {
        val image = UIImage(R.drawable.keyboard_mic)
        voiceImageView = ZImageView(getContext())
        voiceImageView.image = image
        voiceImageView.setFrame(getVoiceImageViewFrame())
        voiceImageView.isHidden = false
        voiceImageView.contentMode = UIViewContentMode.center
        addView(voiceImageView)
    }
    
    private fun getVoiceImageViewFrame(): CGRect
    {
        // Only valid after the image has been assigned in createVoiceImageView; otherwise the
        // force-unwrap throws.
        val image = voiceImageView.image!!
        val frame = CGRect()
        frame.size.width = image.size.width
        frame.size.height = image.size.height
        frame.origin.y = (getFrame().height - image.size.height) / 2
        // This simplifies to (W - w) / 2. For a 50-wide view and a 24-wide image: 50 - 24 - 13 =
        // 13, the same as (50 - 24) / 2.
        frame.origin.x = getFrame().width - image.size.width - ((getFrame().width - image.size.width) / 2)
        return frame
    }
    
    constructor(frame: CGRect, context: Context) : super(frame, context)
    {
        createVoiceImageView()
    }
}
