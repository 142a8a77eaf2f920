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
        voiceImageView.setImage(image)
        voiceImageView.setFrame(getVoiceImageViewFrame())
        voiceImageView.setHidden(false)
        voiceImageView.setContentMode(UIViewContentMode.center)
        addView(voiceImageView)
    }
    
    // Callable only after the image is set, because the image size is force-unwrapped.
    private fun getVoiceImageViewFrame(): CGRect
    {
        val image = voiceImageView.getImage()!!
        val frame = CGRect()
        frame.getSize().setWidth(image.getSize().getWidth())
        frame.getSize().setHeight(image.getSize().getHeight())
        frame.getOrigin().setY((getFrame().getHeight() - image.getSize ().getHeight()) / 2)
        // Centers horizontally: W - w - (W - w) / 2 equals (W - w) / 2. With W = 48 and w = 24, x
        // = 12. This is computed once at construction, from the frame at that moment.
        frame.getOrigin().setX(getFrame().getWidth() - image.getSize ().getWidth() - ((getFrame().getWidth() - image.getSize().getWidth()) / 2))
        return frame
    }
    
    constructor(frame: CGRect, context: Context) : super(frame, context)
    {
        createVoiceImageView()
    }
}
