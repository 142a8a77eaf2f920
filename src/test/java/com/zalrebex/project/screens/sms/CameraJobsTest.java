package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Take a photo with the camera and send it (job 37), or back out of the camera, from an open chat (ConversationJobsTest's sign-in and open). */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    @After
    public void signOut() {
        new ConversationJobsTest().signOut();
    }

    @Test
    public void takePhotoWithTheCameraAndSendIt() throws Exception {
        AppStart.backend();
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        ConversationJobsTest.open(ConversationJobsTest.PEER);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // the chat's "+" camera item (BaseScreen._takePhotoclickListener)
        Intent take = new Intent(RuntimeEnvironment.getApplication(), TakePhotoActivity.class).putExtra("capture_from_camera", "photo");
        ActivityController<TakePhotoActivity> photo = Robolectric.buildActivity(TakePhotoActivity.class, take).setup();
        ShadowActivity.IntentForResult camera = shadowOf(photo.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertTrue(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) instanceof Uri);

        // the system camera writes the picture to the file behind that uri, then answers OK
        java.lang.reflect.Field path = TakePhotoActivity.class.getDeclaredField("mCurrentPhotoPath");
        path.setAccessible(true);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream((String) path.get(photo.get()))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photo.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // the picture goes on to the caption screen for this chat, where send is pressed
        Intent caption = shadowOf(photo.get()).getNextStartedActivity();
        assertEquals(ZangiFileGalleryActivity.class.getName(), caption.getComponent().getClassName());
        assertEquals(ConversationJobsTest.PEER, caption.getStringExtra("DESTINATION_NUMBER_KEY"));
        assertTrue(new File(caption.getStringExtra("TAKEN_MEDIA_PATH")).length() > 0);
        photo.pause().stop().destroy();
    }

    @Test
    public void cancelledCaptureSendsNothingAndLeavesNoFile() throws Exception {
        AppStart.backend();
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        ConversationJobsTest.open(ConversationJobsTest.PEER);
        Intent take = new Intent(RuntimeEnvironment.getApplication(), TakePhotoActivity.class).putExtra("capture_from_camera", "photo");
        ActivityController<TakePhotoActivity> photo = Robolectric.buildActivity(TakePhotoActivity.class, take).setup();
        ShadowActivity.IntentForResult camera = shadowOf(photo.get()).getNextStartedActivityForResult();
        java.lang.reflect.Field path = TakePhotoActivity.class.getDeclaredField("mCurrentPhotoPath");
        path.setAccessible(true);
        File prepared = new File((String) path.get(photo.get()));
        shadowOf(photo.get()).getNextStartedActivity(); // the camera

        // the person backs out of the camera
        shadowOf(photo.get()).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

        assertTrue(photo.get().isFinishing());
        assertNull(shadowOf(photo.get()).getNextStartedActivity());
        assertFalse(prepared.exists());
        photo.pause().stop().destroy();
    }
}
