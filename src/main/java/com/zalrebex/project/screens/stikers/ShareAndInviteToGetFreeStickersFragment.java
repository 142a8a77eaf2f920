/*
 * Offers two ways to get a free sticker group, whose id comes from the STICKERS_GROUP_ID
 * configuration value. Each action row is visible only when its configuration flag equals 1, and
 * this is checked in onCreateView and again in every onResume. The share row opens
 * ShareGetFreeStickerPakActivity with the group id as a string extra. The invite row stores 5 in
 * the activity args and opens StickerMarketActivity. The group avatar is read from a local file,
 * or a download is requested when no file exists.
 */
package com.zalrebex.project.screens.stikers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.StickerMarketActivity;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.BaseScreen;

import java.io.File;

public class ShareAndInviteToGetFreeStickersFragment extends BaseScreen{
    private static String TAG = ShareAndInviteToGetFreeStickersFragment.class.getCanonicalName();
    private RelativeLayout shareGetStickersRelLayout;
    private RelativeLayout sendInviteRoGetFreeStickerRelLayout;
    private ImageView bucketAvatar;
    private int groupId;

    /**
     * The screen id is the class's canonical name, held in TAG.
     */
    public ShareAndInviteToGetFreeStickersFragment(){
        super();
        this.setScreenType(SCREEN_TYPE.STICKER_SHARE);
        this.setScreenId(TAG);
    }

    /**
     * Reads groupId when the row is clicked, so it sends the value set in onCreateView.
     * FLAG_ACTIVITY_NEW_TASK is added before starting the activity.
     */
    private View.OnClickListener shareGetStickersRelLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ShareGetFreeStickerPakActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Constants.SHARING_STICKER_ID, String.valueOf(groupId));
            getActivity().startActivity(intent);
        }
    };

    /**
     * The value 5 goes into getActivityArgs under a fixed key rather than into the intent, which
     * carries no extras.
     */
    private View.OnClickListener sendInviteRoGetFreeStickerRelLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), StickerMarketActivity.class);
            getActivityArgs().putInt("com.voltamovement.org.voltasecurecommunications.STICKERS_SCREEN_STATE", 5);
            getActivity().startActivity(intent);
        }
    };

    /**
     * Needs groupId to be set first, which is why onCreateView reads it before calling here. If
     * the service already has a bucket for the id, only the downloaded-bucket avatar path is
     * tried, and a missing file there leaves the image unset. Otherwise the plain avatar path is
     * tried, and if that file is missing a download is requested. The id for that request is
     * groupId followed by the density name, and this method does not set the image in that case.
     */
    private void getBucketAvatar(){
        File destination;
        if (Engine.getInstance().getZangiStickerService().getBucketByKey(groupId) != null) {
            destination = new File(getStickerService().getDownloadedBucketAvatarPath(groupId+""));
            if(destination.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(destination.getAbsolutePath());
                bucketAvatar.setImageBitmap(bitmap);
            }
        } else{
            destination = new File(getStickerService().getBucketAvatarPath(groupId+""));
            if(destination.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(destination.getAbsolutePath());
                bucketAvatar.setImageBitmap(bitmap);
            }else {
                getStickerService().downloadSingleSticker(groupId + ZangiFileUtils.getDensityName(getActivity()), "avatar.png", "");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_and_invite_to_get_free_stickers, container, false);
        shareGetStickersRelLayout = (RelativeLayout) rootView.findViewById(R.id.share_facefook_sticker);
        sendInviteRoGetFreeStickerRelLayout = (RelativeLayout) rootView.findViewById(R.id.send_invite_get_free);
        bucketAvatar = (ImageView) rootView.findViewById(R.id.bucket_avatar_image_view);

        // A flag that is absent reads as 0, which hides the row.
        if(getConfigurationService().getInt(Constants.STICKER_SHARE_AVAILABLE, 0) == 1) {
            shareGetStickersRelLayout.setVisibility(View.VISIBLE);
        }else{
            shareGetStickersRelLayout.setVisibility(View.GONE);
        }

        if(getConfigurationService().getInt(Constants.STICKER_INVITE_AVAILABLE, 0) == 1) {
            sendInviteRoGetFreeStickerRelLayout.setVisibility(View.VISIBLE);
        }else {
            sendInviteRoGetFreeStickerRelLayout.setVisibility(View.GONE);
        }

        shareGetStickersRelLayout.setOnClickListener(shareGetStickersRelLayoutClickListener);
        sendInviteRoGetFreeStickerRelLayout.setOnClickListener(sendInviteRoGetFreeStickerRelLayoutClickListener);

        // Defaults to 0 when the key is absent. The click listeners attached above read this field
        // only when clicked, so setting it after attaching them still works.
        groupId = getConfigurationService().getInt(Constants.STICKERS_GROUP_ID,0);

        getBucketAvatar();

        return rootView;
    }

    /**
     * Reapplies both visibility flags so that a configuration change made while the screen was
     * away shows when it returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getConfigurationService().getInt(Constants.STICKER_SHARE_AVAILABLE, 0) == 1) {
            shareGetStickersRelLayout.setVisibility(View.VISIBLE);
        }else{
            shareGetStickersRelLayout.setVisibility(View.GONE);
        }

        if(getConfigurationService().getInt(Constants.STICKER_INVITE_AVAILABLE, 0) == 1) {
            sendInviteRoGetFreeStickerRelLayout.setVisibility(View.VISIBLE);
        }else {
            sendInviteRoGetFreeStickerRelLayout.setVisibility(View.GONE);
        }
    }
}
