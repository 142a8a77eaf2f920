/*
 * Bottom-sheet dialog that plays one YouTube video. newInstance stores the listener and video key,
 * which must be in place before the view is created. onCreateView embeds a YouTube player
 * fragment, initialized with an API key from the project URL config, and loads the video once it
 * is ready. The sheet dismisses itself on init failure or when no key was given. Every dismissal
 * notifies the listener, and onStart dims the background behind the sheet.
 */
package com.zalrebex.project.screens

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.R
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

class YoutubePlayerFragment : BottomSheetDialogFragment() {

    companion object {
        const val Tag = "YoutubePlayerFragment"

        /**
         * Sets fields directly. The listener may be null, and then dismissal notifies no one.
         */
        fun newInstance(listener: YoutubePlayerDismissListener?, videoKey: String): YoutubePlayerFragment {
            val instance = YoutubePlayerFragment()
            instance.dismissDelegate = listener
            instance.videoKey = videoKey
            return instance
        }
    }

    private var dismissDelegate: YoutubePlayerFragment.YoutubePlayerDismissListener? = null
    /**
     * Dim strength for the window behind the dialog, on the 0 to 1 dimAmount scale, applied in
     * onStart.
     */
    private var dimAmountMinValue = 0.2f
    private var youtubeFr: YouTubePlayerSupportFragment? = null
    private var videoKey: String? = null
    var x: Boolean = false

    interface YoutubePlayerDismissListener {
        fun disMiss()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.youtube_fr, container, false)
        if (videoKey != null) {
            youtubeFr = YouTubePlayerSupportFragment.newInstance()
            if (youtubeFr != null) {
                // The API key is looked up by the ordinal of the config enum entry.
                youtubeFr!!.initialize(ProjectWrapper.getUrlByType(UrlConfigType.YOUTUBE_PLAYER_API_KEY.ordinal), object : YouTubePlayer.OnInitializedListener {
                    override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
                        dismiss()
                    }

                    override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer, wasRestored: Boolean) {
                        player.loadVideo(videoKey)

                    }
                })
            }
            // commitAllowingStateLoss lets this child transaction run even after state has been
            // saved. The change may then be lost on restore.
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.fr_container, youtubeFr!!).commitAllowingStateLoss()

        } else {
            // With no video key the sheet closes at once, but the inflated view is still returned.
            dismiss()
        }
        return rootView
    }

    /**
     * Runs after any dismissal, including init failure and a missing key, so the listener hears of
     * each one.
     */
    override fun onDismiss(di: DialogInterface) {
        super.onDismiss(di)
        if (dismissDelegate != null) {
            dismissDelegate!!.disMiss()
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        // The dialog and its window must exist by onStart, or the !! throws.
        val window = dialog!!.window
        val windowParams = window!!.attributes
        windowParams.dimAmount = this.dimAmountMinValue
        windowParams.flags = windowParams.flags or 2
        window.attributes = windowParams
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
