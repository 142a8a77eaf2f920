/*
 * Resolves a circular avatar as the decode step of an ImageLoader subclass. The input may be a
 * String identifier, tried as a stored contact and then as a profile, a Contact, or a Uri whose
 * file path is decoded directly. For a contact it tries the profile avatar file named by its
 * picture suffix, then the contact's image URI and provider photo, and last a tile of initials.
 * Profiles follow the same avatar-then-initials order. Any exception ends in null.
 */
package com.zalrebex.project.screens.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.contactutils.Utils;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.IOException;
import java.io.InputStream;

public class ContactAvatarAndInitialLoder extends ImageLoader {
    private final String TAG = ContactAvatarAndInitialLoder.class.getSimpleName();
    String zipCode;

    public ContactAvatarAndInitialLoder(Context context, int imageResId) {
        super(context, true);
        setImageFadeIn(true);
        setLoadingImage(imageResId);
        zipCode = ZangiEngineUtils.getZipCode();
    }

    /**
     * Tries the contact's image URI through MediaStore first. It then opens the provider photo
     * stream for the identifier parsed as a long, with high resolution off. A non-numeric
     * identifier throws NumberFormatException, which the catch in processBitmap turns into null.
     * Any photo found is cropped to a circle.
     */
    private Bitmap getContactPhoto(Contact contact) {
        Bitmap photo = null;
        Uri imageUri = contact.getImageUri();
        if (imageUri != null) {
            try {
                photo = MediaStore.Images.Media.getBitmap(MainApplication.Companion.getMainContext().getContentResolver(), imageUri);
            } catch (Exception e) {
                Log.e(TAG,e.getMessage());
            }
        }
        if (photo == null) {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(MainApplication.Companion.getMainContext().getContentResolver(),
                    ContentUris.withAppendedId(uri, Long.valueOf(contact.getIdentifire())), false);
            if (photoDataStream != null) {
                photo = BitmapFactory.decodeStream(photoDataStream);
                try {
                    photoDataStream.close();
                } catch (IOException e) {
                    Log.i(TAG, e.getMessage(), e);
                }
            }
        }

        if (photo != null) {
            photo = ZangiFileUtils.CircleBitmap(photo, 0);
        }
        return photo;
    }

    /**
     * Draws a letter tile from the two names and the identifier, then crops it with
     * getCroppedBitmap.
     */
    private Bitmap loadContactInitialsBitmap(String name, String secondName, String contactNumber) {
        return ProjectUtils.getCroppedBitmap(new InitialsAvatarBitmap(mContext, true).getLetterTile(name, secondName, contactNumber));
    }

    /**
     * Removes the entry for number from the static mImageCache when that cache exists; otherwise
     * does nothing.
     */
    public static void removeBitmapFromCache(String number) {
        if (mImageCache != null) {
            mImageCache.removeFromCache(number);
        }
    }

    @Override
    protected Bitmap processBitmap(Object data) {

        try {
            Contact c = null;
            // A String is tried first as a contact identifier; if no contact matches, the else
            // branch below tries it as a profile key.
            if (data instanceof String) {
                c = ZangiEngine.getInstance().getStorageService().getContactByIdentifire((String) data);
            } else if (data instanceof Contact) {
                c = (Contact) data;
            } else if (data instanceof Uri) {

                // A Uri skips all contact data: its file path is decoded and circled.
                Bitmap bitmap = BitmapFactory.decodeFile(((Uri) data).getPath(), new BitmapFactory.Options());
                Bitmap circleBitmap = ZangiFileUtils.CircleBitmap(bitmap, 0);
                return circleBitmap;
            }

            if (c != null) {

                String ppName = c.getPpUriSuffix();
                Bitmap bitmap = null;
                // An avatar file named by the picture suffix takes priority over every other
                // source.
                if (ppName != null && !ppName.isEmpty()) {
                    bitmap = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(ppName), new BitmapFactory.Options());
                }
                if(bitmap != null) {
                    bitmap = ZangiFileUtils.CircleBitmap(bitmap, 0);
                }
                if (bitmap != null) {
                    return bitmap;
                } else {
                    bitmap = getContactPhoto(c);
                    if (bitmap != null) {
                        return bitmap;
                    } else {
                        // No initials avatar when the name is the user's own number
                        if (Utils.isNumber(c.getFirstName().replace("+", ""))) {
                            // The numeric first name is turned into E.164 without a plus, using
                            // the current zip code. If that number contains the profile key, when
                            // there is no picture suffix, or contains the suffix itself, null is
                            // returned and no tile is drawn.
                            String e164WithoutPlus = ZangiEngineUtils.getE164WithoutPlus((c.getFirstName()), ZangiEngineUtils.getZipCode(), false);
                            if (TextUtils.isEmpty(c.getPpUriSuffix())) {
                                Profile profile = Engine.getInstance().getZangiProfileService().getUserProfile(c.getIdentifire());
                                if (profile != null && !TextUtils.isEmpty(e164WithoutPlus) && !TextUtils.isEmpty(profile.getKey()) && e164WithoutPlus.contains(profile.getKey())) {
                                    return null;
                                }
                            } else {
                                if (!TextUtils.isEmpty(e164WithoutPlus) && !TextUtils.isEmpty(c.getPpUriSuffix()) && e164WithoutPlus.contains(c.getPpUriSuffix())) {
                                    return null;
                                }
                            }
                        }
                        String firstName = "";
                        String lastName = "";
                        // Tile names: first and last name when both are present, otherwise the
                        // first two space-separated words of a non-numeric display name. For
                        // example, "Ann Lee Smith" gives Ann and Lee.
                        if (!TextUtils.isEmpty(c.getFirstName()) && !TextUtils.isEmpty(c.getLastName())) {
                            firstName = c.getFirstName();
                            lastName = c.getLastName();
                        } else if (!TextUtils.isEmpty(c.getName()) && !Utils.isNumber(c.getName().replace("+", ""))) {
                            String[] arr = c.getName().split(" ");
                            firstName = arr.length > 0 ? arr[0] : "";
                            lastName = arr.length > 1 ? arr[1] : "";
                        }

                        // When both parts are empty, bitmap stays null, so a contact known only by
                        // a number gets no tile.
                        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                            bitmap = loadContactInitialsBitmap(firstName, lastName, c.getIdentifire());
                        }
                    }
                }
                return bitmap;
            } else {
                // Reached for a String with no stored contact, or for data of an unhandled type,
                // which finds no profile and ends in null.
                String identifire = "";
                Profile profile = null;
                if (data instanceof String) {
                    identifire = (String) data;
                    profile = Engine.getInstance().getZangiProfileService().getUserProfile((String) data);
                }
                if (profile != null) {
                    Bitmap bitmap = null;
                    // The avatar file is looked up by profile key and decoded only when the
                    // profile has a non-empty image value.
                    if (!TextUtils.isEmpty(profile.getImg())) {
                        bitmap = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(profile.getKey()), new BitmapFactory.Options());
                    }
                    if (bitmap == null) {
                        String firstName = "";
                        String lastName = "";
                        // Same naming rule as for contacts, but the fallback splits the first name
                        // and skips empty words. "Ann  Lee" with a double space splits into Ann,
                        // an empty word and Lee, so lastName stays empty.
                        if (!TextUtils.isEmpty(profile.getFirstName()) && !TextUtils.isEmpty(profile.getLastName())) {
                            firstName = profile.getFirstName();
                            lastName = profile.getLastName();
                        } else if (!TextUtils.isEmpty(profile.getFirstName())) {
                            String[] arr = profile.getFirstName().split(" ");
                            firstName = arr.length > 0 && !TextUtils.isEmpty(arr[0]) ? arr[0] : "";
                            lastName = arr.length > 1 && !TextUtils.isEmpty(arr[1]) ? arr[1] : "";
                        }

                        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                            bitmap = loadContactInitialsBitmap(firstName, lastName, identifire);
                        }
                    }
                    // The profile result is circled after selection, so an initials tile passes
                    // through both getCroppedBitmap and CircleBitmap.
                    if(bitmap != null) {
                        bitmap = ZangiFileUtils.CircleBitmap(bitmap, 0);
                    }
                    return bitmap;
                }

            }
        } catch (Exception e) {
            // Any exception, from a cast, a lookup or a decode, is logged and ends in null.
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Same circular shader decode as AvatarLoader's: the URI is opened read-only and decoded
     * sampled toward width by height. Only the inscribed circle of radius half the width is kept.
     * Returns null on a null descriptor or on any exception, and closes the descriptor in finally.
     */
    protected Bitmap getContactBitmapImage(Uri displayImageUri, int height, int width) {
        AssetFileDescriptor afd = null;
        try {
            afd = MainApplication.Companion.getMainContext().getContentResolver().openAssetFileDescriptor(displayImageUri, "r");
            if (afd != null) {
                Bitmap bm = decodeSampledBitmapFromDescriptor(afd.getFileDescriptor(), width, height);
                Bitmap result = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);

                BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Paint paint = new Paint();
                paint.setShader(shader);
                Canvas c = new Canvas(result);
                c.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2, bm.getWidth() / 2, paint);
                return result;
            }
        } catch (Exception e) {
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    Log.i(TAG, e.getMessage(), e);
                }
            }
        }
        return null;
    }
}
