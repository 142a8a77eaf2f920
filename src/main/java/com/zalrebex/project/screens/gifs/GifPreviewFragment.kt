/*
 * Shows one GIF as a full-screen, dimmed preview, with a bottom-sheet menu to send, save or delete
 * it. onCreateView reads the GiphyResult from the fragment arguments, then getLinearLayout builds
 * the view, loads the GIF and opens the menu. The menu rows and the stringResources list are
 * filled in the same order, so a tapped index maps back to a string resource that
 * onBottomSheetClick switches on. A menu action, the back key and a tap on the backdrop each end
 * by calling the activity's onBackPressed.
 */
package com.zalrebex.project.screens.gifs

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.interfaces.BottomSheetClickListener
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.contacts.BottomSheetMenu
import com.bumptech.glide.Glide
import java.io.File

class GifPreviewFragment : BaseScreen() {
    private var myBottomSheet: BottomSheetMenu? = null

    private var giphyResult: GiphyResult? = null
    private var delegate: GifPreviewFragmentDelegate? = null

    private var appCompatActivity: AppCompatActivity? = null
    private lateinit var stringResources: ArrayList<Int>

    /**
     * The current chat is read once, when the fragment object is constructed, and the send action
     * dereferences it with !!, so a chat must be open by then.
     */
    private val conversation: Conversation? = Engine.getInstance().messagingService.currChat

    /**
     * Scales by the physical horizontal density xdpi over DENSITY_DEFAULT (160), not by
     * displayMetrics.density; for example 320 dp with xdpi 480 gives round(320 * 3.0) = 960 px.
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        val r: Resources = context.resources
        val px = Math.round(dp * (r.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
        return px
    }

    private fun getLinearLayout(): View {
        val layout = LinearLayout(context)
        val layoutParams: ViewGroup.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.setBackgroundColor(ContextCompat.getColor(context ?: MainApplication.mainContext, R.color.parcent_80_black_transparent_color))
        layout.layoutParams = layoutParams
        layout.isClickable = true
        layout.gravity = Gravity.CENTER
        val imageView = ImageView(context)
        // Needs an attached fragment, because context is forced non-null here.
        val dpToPx = dpToPx(320, context!!)

        // The width wraps the content and the height is fixed at 320 dp, so FIT_CENTER scales the
        // GIF to that height.
        val imageViewLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx)


        imageViewLayoutParams.gravity = Gravity.CENTER
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.isClickable = true
        // Prefer the locally stored GIF file, fall back to the remote URL
        if (giphyResult?.id != null) {
            // The stored file is used only when its path is known and the file exists on disk;
            // when the result has no id, neither branch runs and the image stays empty.
            if (ZangiFileUtils.getGiphyFileStatus(giphyResult?.id!!)?.absolutePath != null && File(ZangiFileUtils.getGiphyFileStatus(giphyResult?.id!!)?.absolutePath).exists()) {
                Glide.with(context!!).asGif().load(File(ZangiFileUtils.getGiphyFileStatus(giphyResult?.id!!)?.absolutePath)).into(imageView)
            } else {
                Glide.with(context!!).asGif().load(giphyResult?.urlGif).into(imageView)
            }
        }

        imageView.layoutParams = imageViewLayoutParams
        layout.addView(imageView)

        appCompatActivity = activity as AppCompatActivity?
        val items = ArrayList<BottomSheetAdapter.BottomSheetAdapterItem>()
        // Rebuilt on each view creation, in step with items, so that list index and menu position
        // stay equal.
        stringResources = ArrayList()

        // Whether the GIF is already in local storage decides the second menu row.
        val giphy = getStorageService().getGifById(giphyResult?.id)
        run {
            // Index 0 is always the send action.
            stringResources.add(0, R.string.send_gif)
            items.add(0, BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_send, R.string.send_gif))
        }

        run {
            // Index 1 is delete for a stored GIF and save otherwise.
            if (giphy != null) {
                stringResources.add(1, R.string.delete_gif)
                items.add(1, BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_delete, R.string.delete_gif))
            } else {
                stringResources.add(1, R.string.save_gif)
                items.add(1, BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_save, R.string.save_gif))
            }

        }

        val itensGrid = BottomSheetAdapter(context, items)

        myBottomSheet = BottomSheetMenu()
        val bundle = Bundle()
        bundle.putBoolean("DimAmountMinValue", true)
        myBottomSheet?.setArguments(bundle)

        myBottomSheet?.setOnItemClickListener(object : BottomSheetClickListener {
            override fun onClick(index: Int) {
                onBottomSheetClick(index)
            }
        })
        myBottomSheet?.adapter = itensGrid
        // The sheet is shown only while the activity is alive and not finishing; appCompatActivity
        // was cast from the same activity above.
        if (activity != null && !activity!!.isFinishing) {
            myBottomSheet?.show(appCompatActivity!!.getSupportFragmentManager(), "")
        }

        return layout
    }


    private fun onBottomSheetClick(index: Int) {
        // Maps the tapped position back to its action; for example, index 1 on a stored GIF yields
        // R.string.delete_gif.
        val tag = stringResources[index]
        when (tag) {
            R.string.delete_gif -> {
                Log.w("GIPHY ", "bottom menu clic ->     delete_gif ")
                Engine.getInstance().messagingService.deleteGif(giphyResult)
            }
            R.string.save_gif -> {
                Log.w("GIPHY ", "bottom menu click ->     save_gif ")
                Engine.getInstance().messagingService.saveGif(giphyResult)
            }
            R.string.send_gif -> {
                // Both branches send to the current chat with the pending reply attached; the
                // fourth argument is false when the GIF is stored locally and true when it is not.
                // The reply is then cleared so it is not attached to a later message.
                if (getStorageService().getGifById(giphyResult?.id) != null) {
                    Log.w("GIPHY ", "bottom menu clic ->     send_gif     ->   giphyResult?.id != null")
                    Engine.getInstance().messagingService.sendGif(giphyResult, conversation!!.conversationJid, conversation!!.isGroup(), false, ConversationManager.mReplyMessage)
                    ConversationManager.mReplyMessage = null
                } else {
                    Log.w("GIPHY ", "bottom menu clic ->     send_gif     ->   giphyResult?.id == null")
                    Engine.getInstance().messagingService.sendGif(giphyResult, conversation!!.conversationJid, conversation!!.isGroup(), true, ConversationManager.mReplyMessage)
                    ConversationManager.mReplyMessage = null
                }
            }
        }
        // Every action closes the preview, and this requires the fragment to still be attached.
        activity!!.onBackPressed()
    }

    fun getDelegate(): GifPreviewFragmentDelegate? {
        return delegate
    }

    fun getGiphyResult(): GiphyResult? {
        return giphyResult
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The argument must be present: a missing value fails the non-null cast. Any value set
        // earlier through setGiphyResult is overwritten here.
        giphyResult = arguments?.get("giphyResult") as GiphyResult
        return getLinearLayout()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The delegate is told only after the fragment's own teardown has run.
        delegate?.gifPreviewDestroyed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view must hold focus for the key listener below to receive the back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Every key-down is consumed, not only back; key-up events return false and pass
                // on.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        val fragment = activity
                        if (fragment != null) {
                            // The fragment is removed first, and back is then forwarded to the
                            // activity.
                            fragment.supportFragmentManager.beginTransaction().remove(this@GifPreviewFragment).commit()
                        }
                        activity?.onBackPressed()
                    }
                    return true
                }
                return false
            }
        })
        view.isClickable = true
        // The ImageView is itself clickable and takes taps on the GIF, so only taps on the dim
        // background reach this listener.
        view.setOnClickListener {
            val fragment = activity
            if (fragment != null) {
                fragment.supportFragmentManager.beginTransaction().remove(this@GifPreviewFragment).commit()
            }
            activity?.onBackPressed()
        }
    }

    fun setDelegate(delegate: GifPreviewFragmentDelegate?) {
        this.delegate = delegate
    }

    /**
     * A value set here is replaced by the "giphyResult" argument when onCreateView runs.
     */
    fun setGiphyResult(giphyResult: GiphyResult?) {
        this.giphyResult = giphyResult
    }

    /**
     * Only gifPreviewDestroyed is invoked in this class, from onDestroy.
     */
    interface GifPreviewFragmentDelegate {
        fun gifPreviewDestroyed()

        fun onGifPreviewFragmentCloseListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
