/*
 * Produces round avatar bitmaps for group chats, keyed by group ID, through the ImageLoader base
 * class. processBitmap first tries a saved avatar image in the group's folder. If that file is
 * missing or can't be decoded, it draws an initials tile from the group's name. reloadImage drops
 * a group's entry from the shared memory cache.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.project.Engine;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.File;

public class GroupChatAvatarLoader extends ImageLoader {
	private final String TAG = GroupChatAvatarLoader.class.getSimpleName();

	String zipCode = null;

	public GroupChatAvatarLoader(Context context, int defResid) {
		super(context, true);
		setImageFadeIn(true);
		setLoadingImage(defResid);
		zipCode = ZangiEngineUtils.getZipCode();
	}

	/**
	 * Only the first two space-separated words are used; for "Team Alpha Beta", this gives "Team"
	 * and "Alpha". A one-word name gets an empty last name.
	 */
	private Bitmap loadContactInitialsBitmap(String fName, long extId) {
		InitialsAvatarBitmap avatarBitmap = new InitialsAvatarBitmap(mContext, true);
		String[] nName = fName.split(" ");
		String name = nName[0];
		String lastName = "";
		if (nName.length > 1) {
			lastName = nName[1];
		}
		return ProjectUtils.getCroppedBitmap(avatarBitmap.getLetterTile(name, lastName, extId));
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		try {
			String groupId = (String) data;
			String path = PathManager.INSTANCE.getGROUP_CHAT_DIR() + groupId + "/avatar.png";
			Conversation conversationItem = Engine.getInstance().getStorageService().getConversationItemByChat(groupId);
			ZangiGroup group = conversationItem.getZangiGroup();
			File file = new File(path);
			// Goes to the initials fallback when the file exists but decoding or circle cropping
			// yields null.
			if (file.exists()) {
				Bitmap mBitmap = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
				mBitmap = ZangiFileUtils.CircleBitmap(mBitmap, 0);
				if (mBitmap != null) {
					return mBitmap;
				} else {
					if (group != null) {
						if (!ZangiStringUtils.isNullOrEmpty(group.getFiledName())) {
							return loadContactInitialsBitmap(group.getFiledName(), conversationItem.getConversationFildId());
						}
					}
				}
			} else {
				// With no group or an empty name there is nothing to draw, so control reaches the
				// null return.
				if (group != null) {
					if (!ZangiStringUtils.isNullOrEmpty(group.getFiledName())) {
						return loadContactInitialsBitmap(group.getFiledName(), conversationItem.getConversationFildId());
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}
	
	/**
	 * Removes only the memory-cache entry stored under chatId, so a later lookup for that key
	 * misses the cache.
	 */
	public void reloadImage(String chatId) {
		ImageLoader.mImageCache.removeFromCache(chatId);
	}

}
