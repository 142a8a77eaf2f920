// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), never published to a registry.
// There is no YouTube service here: once started, the fragment reports SERVICE_MISSING.
package com.google.android.youtube.player;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener listener;

    public static YouTubePlayerSupportFragment newInstance() { return new YouTubePlayerSupportFragment(); }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) { this.listener = listener; }

    @Override
    public void onStart() {
        super.onStart();
        if (listener != null) listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
        listener = null;
    }
}
