/*
 * Robolectric tests cover the camera jobs reached from an open chat's "+" panel. openCamera signs
 * in, starts the engine, opens the chat and grants camera and storage permissions. It then taps
 * Camera and a row of the bottom-sheet menu, and builds the TakePhotoActivity that the tap
 * started. The tests then play the system camera: one writes a JPEG through the given uri and
 * sends it through the caption and edit screens. The two others answer RESULT_CANCELED and check
 * that the screen finishes with nothing started, with no camera-error toast for video and no file
 * left for the photo.
 */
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
import android.graphics.Color;
import android.view.View;
import android.net.Uri;
import android.provider.MediaStore;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.bottomPanel.ChatGalleryView;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.contacts.BottomSheetMenu;
import com.zalrebex.project.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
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

/** Take a photo with the camera and send it, or back out of the camera, from an open chat's "+" (ChatMediaJobsTest's sign-in and chat). */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    @After
    public void signOut() {
        new ConversationJobsTest().signOut();
    }

    /** Signs in, opens the chat, and taps "+", the panel's Camera and the menu's "Take photo" as a finger does; returns the photo screen that starts the camera. */
    private static ActivityController<TakePhotoActivity> openCamera() throws Exception {
        return openCamera(R.string.take_photo_title);
    }

    /** As openCamera, tapping the menu's row with this title ("Take photo" or "Take video"). */
    private static ActivityController<TakePhotoActivity> openCamera(int rowTitle) throws Exception {
        AppStart.signIn("374", "91000001"); // the uploads' storage takes signed-in users only
        ConversationJobsTest.startEngine();
        ConversationView chat = ChatMediaJobsTest.openChat();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatGalleryView panel = ChatMediaJobsTest.openPlusPanel(chat);
        ChatMediaJobsTest.tapPanelButton(panel, panel.getContext().getString(R.string.camera));
        // The camera menu is looked up under the fragment tag asd in the home activity's fragment
        // manager, and its dialog must be showing.
        BottomSheetMenu menu = (BottomSheetMenu) ConversationJobsTest.home.get().getSupportFragmentManager().findFragmentByTag("asd");
        assertTrue("no camera menu", menu != null && menu.getDialog() != null && menu.getDialog().isShowing());
        View window = menu.getDialog().getWindow().getDecorView();
        AppStart.screenshot(window, "chat-camera-menu");
        // The row is found by its exact title inside the menu's window and must be visible, with a
        // size, before the finger taps it.
        View row = GroupChatJobsTest.findText(window, panel.getContext().getString(rowTitle));
        assertTrue("\"" + panel.getContext().getString(rowTitle) + "\" not shown", row != null && row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
        ChatMediaJobsTest.fingerTap(window, row);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the list's click follows the finger's lift
        // Robolectric records started activities without launching them, so TakePhotoActivity is
        // built from the intent the tap started and taken through setup.
        return Robolectric.buildActivity(TakePhotoActivity.class, GroupChatJobsTest.started(TakePhotoActivity.class)).setup();
    }

    @Test
    public void takePhotoWithTheCameraAndSendIt() throws Exception {
        ActivityController<TakePhotoActivity> photo = openCamera();
        // Once set up, the photo screen has already started the image capture for a result, with
        // no further tap.
        ShadowActivity.IntentForResult camera = shadowOf(photo.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // the host's camera writes the picture through the uri it was given, then answers OK
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data intent is null because a capture given EXTRA_OUTPUT delivers the picture at
        // that uri, not in the result.
        shadowOf(photo.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // the caption screen for this chat hands the picture on to the editor, where Send is tapped
        Intent caption = GroupChatJobsTest.started(ZangiFileGalleryActivity.class);
        // The caption screen's intent must name the chat's peer as the destination.
        assertEquals(ChatMediaJobsTest.PEER, caption.getStringExtra("DESTINATION_NUMBER_KEY"));
        ActivityController<ZangiFileGalleryActivity> gallery = Robolectric.buildActivity(ZangiFileGalleryActivity.class, caption).setup();
        // Each started screen is built by hand, in the order the app starts them: the caption
        // screen first, then the image editor it launches.
        ActivityController<ZangiImageEditActivity> editor = Robolectric.buildActivity(ZangiImageEditActivity.class,
                GroupChatJobsTest.started(ZangiImageEditActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        AppStart.screenshot(editor.get(), "camera-photo-editor");
        View send = GroupChatJobsTest.findText(editor.get().getWindow().getDecorView(), editor.get().getString(R.string.send));
        assertTrue("no Send", send != null && send.isShown() && send.getWidth() > 0 && send.getHeight() > 0);
        send.performClick();

        // ChatMediaJobsTest checks that the photo was sent and is shown in the current
        // conversation screen, saving a screenshot under the given name.
        ChatMediaJobsTest.photoSentAndShown(ConversationManager.INSTANCE.getConversationScreenRef().get(), 1, "chat-camera-photo-sent");
        // Screens are destroyed newest first, the reverse of the order they were built in.
        editor.pause().stop().destroy();
        gallery.pause().stop().destroy();
        photo.pause().stop().destroy();
    }

    @Test
    public void cancelledVideoCaptureClosesWithoutAnError() throws Exception {
        ActivityController<TakePhotoActivity> video = openCamera(R.string.take_video_title);
        ShadowActivity.IntentForResult camera = shadowOf(video.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // An activity started for a result is also listed as a started activity. Popping it here
        // means the assertNull below sees only activities started after the cancel.
        shadowOf(video.get()).getNextStartedActivity(); // the camera

        // the person backs out of the video camera, which answers with no data
        shadowOf(video.get()).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

        assertTrue(video.get().isFinishing());
        // Only the latest toast is compared: a plain cancel of the video capture must not show the
        // camera error text.
        assertFalse("a plain cancel shows the camera error", video.get().getString(R.string.camera_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(video.get()).getNextStartedActivity());
        video.pause().stop().destroy();
    }

    @Test
    public void cancelledCaptureSendsNothingAndLeavesNoFile() throws Exception {
        ActivityController<TakePhotoActivity> photo = openCamera();
        ShadowActivity.IntentForResult camera = shadowOf(photo.get()).getNextStartedActivityForResult();
        // mCurrentPhotoPath is private, so reflection reads the path of the file prepared for the
        // capture before the cancel happens.
        java.lang.reflect.Field path = TakePhotoActivity.class.getDeclaredField("mCurrentPhotoPath");
        path.setAccessible(true);
        File prepared = new File((String) path.get(photo.get()));
        shadowOf(photo.get()).getNextStartedActivity(); // the camera

        // the person backs out of the camera
        shadowOf(photo.get()).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

        assertTrue(photo.get().isFinishing());
        assertNull(shadowOf(photo.get()).getNextStartedActivity());
        // After a cancel the prepared file must be gone, so no photo file is left behind.
        assertFalse(prepared.exists());
        photo.pause().stop().destroy();
    }
}
