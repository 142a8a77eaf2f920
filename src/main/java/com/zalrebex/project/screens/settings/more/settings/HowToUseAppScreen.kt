/*
 * Gives a FrameLayout the app background and a full-size vertical RecyclerView backed by
 * HowToUseAppAdapter. It also has helpers for two extra views. One is a VoiceRecButton with a mic
 * image. The other is a white ZButton whose tap animates that button to a larger, still-round
 * frame. The frames are built in dp through getDp.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.getDp
import com.zalrebex.project.voice.ui.VoiceRecButton

class HowToUseAppScreen(context: Context) : FrameLayout(context) {
    var adapter: HowToUseAppAdapter? = null
    var recyclerView: RecyclerView? = null
    private lateinit var secButton: ZButton
    /**
     * This must be set by createTestButton before the second button is tapped, because its target
     * reads it and a lateinit read before assignment throws.
     */
    private lateinit var button: VoiceRecButton

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createRecyclerView()
    }

    private fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        adapter = HowToUseAppAdapter(context)
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // Using MATCH_PARENT in both directions makes the list fill the whole frame.
        recyclerView?.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
        this.addView(recyclerView)
    }


    private fun createSecondTestButton() {
        val frame = getSecondButtonFrame()
        secButton = ZButton(frame, context)
        secButton.setBackgroundColor(UIColor.white)
        secButton.addTarget {
            // Half the height as corner radius makes the square button round. It is set before
            // animating so the start state is round too.
            button.layer.cornerRadius = button.frame.size.height / 2
            AnimationManager.animate(2.0f,0.0f,0.6f,6.0f,{
                // The radius is recomputed from the new 150dp height, giving 75dp, so the button
                // stays round at its target size.
                button.setFrame(getButtonAnimatedFrame())
                button.layer.cornerRadius = button.frame.size.height / 2

            })
        }
        this.addView(secButton)
    }

    private fun createTestButton() {
        button = VoiceRecButton(context)
        button.setImage(UIImage(R.drawable.keyboard_mic_active))
        val buttonFrame = getButtonFrame()
        // Every value in this frame is zero, so the button starts with no visible size until it is
        // animated.
        button.frame = buttonFrame
       this.addView(button)
    }

    /**
     * Target frame: 150 by 150 dp at offset (100, 100) dp.
     */
    private fun getButtonAnimatedFrame(): CGRect {
        val cGRect = CGRect()
        cGRect.origin.x = getDp(100f)
        cGRect.origin.y = getDp(100f)
        cGRect.size.width = getDp(150f)
        cGRect.size.height = getDp(150f)
        return cGRect
    }
    /**
     * Frame of 300 by 300 dp at offset (200, 300) dp.
     */
    private fun getButtonAnimatedFrame1(): CGRect {
        val cGRect = CGRect()
        cGRect.origin.x = getDp(200f);
        cGRect.origin.y = getDp(300f)
        cGRect.size.width = getDp(300f)
        cGRect.size.height = getDp(300f)
        return cGRect
    }






    private fun getButtonFrame(): CGRect {
        val cGRect = CGRect()
        cGRect.origin.x = getDp(0f)
        cGRect.origin.y = getDp(0f)
        cGRect.size.width = getDp(0f)
        cGRect.size.height = getDp(0f)
        return cGRect
    }

    /**
     * A 50 by 50 dp square, placed 100 dp from the left and 4.5 dp from the top.
     */
    private fun getSecondButtonFrame(): CGRect {
        val cGRect = CGRect()
        cGRect.origin.x = getDp(100f)
        cGRect.origin.y = getDp(4.5f)
        cGRect.size.width = getDp(50f)
        cGRect.size.height = getDp(50f)
        return cGRect
    }
}
