/*
 * Builds an ImageView in code, a fitted picture on black, that closes the screen when tapped.
 * loadImage picks the picture: the group folder when FiledUid is given, otherwise the profile
 * found by number. If no picture is found, only the black background shows.
 */
package com.zalrebex.project.screens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;

import java.io.File;

/**
 * Shows a profile picture full screen: a group's picture when the "FiledUid" extra names the
 * group's folder, else the picture of the profile whose number comes under PROFILE_IMAGE_KEY.
 * A tap closes the screen.
 */
public class ProfileImageActivity extends AppModeNotifierActivity {

    public static final String PROFILE_IMAGE_KEY = "com.voltamovement.org.voltasecurecommunications.PROFILE_IMAGE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);
        Bitmap bitmap = loadImage();
        // A null bitmap leaves the black background showing.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private Bitmap loadImage() {
        String filedUid = getIntent().getStringExtra("FiledUid");
        // FiledUid wins when both extras are present.
        if (filedUid != null) {
            String dir = PathManager.INSTANCE.getGROUP_CHAT_DIR() + filedUid;
            File image = new File(dir + "/image.png");
            // image.png is used if the file exists, otherwise avatar.png; decodeFile gives null
            // when neither decodes.
            return BitmapFactory.decodeFile(image.exists() ? image.getPath() : dir + "/avatar.png");
        }
        String number = getIntent().getStringExtra(PROFILE_IMAGE_KEY);
        // A missing number or an unknown profile gives no picture.
        Profile profile = number == null ? null : Engine.getInstance().getZangiProfileService().getUserProfile(number);
        if (profile == null) {
            return null;
        }
        // The profile's image file is tried first and its avatar file second.
        Bitmap bitmap = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(profile.getKey()));
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(profile.getKey()));
        }
        return bitmap;
    }
}
