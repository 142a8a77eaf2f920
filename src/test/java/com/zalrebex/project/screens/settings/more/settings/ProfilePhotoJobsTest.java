/*
 * A Robolectric test runs the profile-photo job on My account from end to end. It writes a small
 * red PNG into the app's external files, opens the account screen and taps Edit, Add and Choose
 * photo. It then answers the gallery's result with that file and waits until the avatar changes.
 * Finally it ends editing and waits until the backend's storage holds the avatar file and the
 * user's profile names an image.
 */
package com.zalrebex.project.screens.settings.more.settings;

import static com.zalrebex.project.screens.settings.more.settings.AccountJobsTest.findText;
import static com.zalrebex.project.screens.settings.more.settings.AccountJobsTest.open;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A new profile photo picked on My account is shown there and reaches the backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the photo decodes through the shadowed BitmapFactory
public class ProfilePhotoJobsTest {

    @Test
    public void newProfilePhotoFromTheGalleryIsShownAndReachesTheBackend() throws Exception {
        AppStart.signIn("1", "2025550144");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "IMG_0060.png"); // in the phone's gallery
        // A 64 by 48 bitmap filled red and stored as PNG at quality 100 gives a real image file
        // for the app to decode and crop.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<BaseFragmentActivity> account = open(ScreenMyAccount.class);
        View screen = account.get().getWindow().getDecorView();
        ImageView avatar = account.get().findViewById(R.id.account_icon_id);
        // Kept for a reference comparison: the avatar counts as changed only when a different
        // Drawable object is set.
        Drawable before = avatar.getDrawable();

        // Edit, then the photo's "Add" and "Choose photo"
        account.get().toolbar.getMenu().performIdentifierAction(R.id.edit_profile, 0);
        ShadowLooper.idleMainLooper();
        View add = findText(screen, account.get().getString(R.string.string_add));
        assertTrue(add.isShown() && add.getWidth() > 0);
        add.performClick();
        ShadowLooper.idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Index 1, the second choice, must read Choose photo; the click passes 1 as both the
        // position and the id.
        assertEquals(account.get().getString(R.string.choose_photo), choices.getAdapter().getItem(1).toString());
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();

        // the gallery answers the picked photo; it is cropped and shown
        ShadowActivity.IntentForResult gallery = shadowOf(account.get()).getNextStartedActivityForResult();
        // The chooser starts the gallery activity for a result. The test plays the gallery,
        // answering RESULT_OK with the photo's path as an extra.
        assertEquals(ZangiFileGalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        shadowOf(account.get()).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.voltamovement.org.voltasecurecommunications.PHOTO_URI", photo.getPath()));
        TextView editPhoto = account.get().findViewById(R.id.edit_photo);
        // Waits until the avatar holds a new drawable and the edit-photo label reads the edit
        // text, which together show the cropped photo is in place.
        assertTrue("photo not shown", waitFor(() -> avatar.getDrawable() != before
                && account.get().getString(R.string.my_account_photo_edit).contentEquals(editPhoto.getText())));

        // Done: the profile names the photo at the backend, and the photo is in its storage
        account.get().toolbar.getMenu().performIdentifierAction(R.id.edit_profile, 0);
        // The avatar is expected in the backend's data directory under files/sampleprofile/ and
        // the full number, country code 1 followed by 2025550144.
        File stored = new File(AppStart.backend().dataDir(), "files/sampleprofile/12025550144/avatar");
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        // Both must hold: the stored file is not empty, and the profile fetched from the backend
        // names an image.
        assertTrue("not at the backend", waitFor(() -> stored.length() > 0
                && !TextUtils.isEmpty(http.getUserProfile("12025550144", false).getBody().getImg())));
        account.pause().stop().destroy();
    }
}
