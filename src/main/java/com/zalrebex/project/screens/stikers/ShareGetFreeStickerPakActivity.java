package com.zalrebex.project.screens.stikers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.project.R;

/**
 * Share step of the "share to get a free sticker pack" offer. The pack id comes as a String extra
 * under Constants.SHARING_STICKER_ID; this opens the system share sheet with the invite text and
 * closes.
 */
public class ShareGetFreeStickerPakActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friends_to_connect));
        startActivity(Intent.createChooser(send, null));
        finish();
    }
}
