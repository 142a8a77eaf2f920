/*
 * Builds the chat attachment picker: a grid of six actions and a tap handler that dispatches on
 * grid position. Items are added in a fixed order of camera, video, gallery, file, audio and
 * location, which must match the position constants. When
 * CallingFragmentActivity.chatScreenButtonsState is true, the camera and video cells get another
 * drawable and taps on them do nothing. Video also requires that VideoConverter is not busy.
 * Gallery and location go to handlers inherited from BaseScreen; file and audio open the file
 * gallery with a different DestinationType each.
 */
package com.zalrebex.project.screens.sms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrebex.project.R;
import com.zalrebex.project.adapter.CustomGridViewAdapter;
import com.zalrebex.project.core.utils.videoconvert.VideoConverter;
import com.zalrebex.project.items.ConversationGridItem;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType;

import java.util.ArrayList;

public class FileTransfrFragment extends BaseScreen {

    private final static String TAG = FileTransfrFragment.class.getSimpleName();
    CustomGridViewAdapter customGridAdapter;
    ArrayList<ConversationGridItem> gridArray = new ArrayList<>();
    GridView smileGridView;
    /**
     * Position constants: camera 0, video 1, gallery 2, file 3, audio 4, location 5. Their values
     * match the order of the add calls in onCreateView, not the order they are declared in.
     */
    private static final int GALLERY = 2;
    private static final int TAKE_VIDEO = 1;
    private static final int OPEN_CAMERA = 0;
    private static final int OPEN_FILE = 3;
    private static final int AUDIO = 4;
    private static final int LOCATION = 5;

    /**
     * Registers the screen id and type with BaseScreen when the fragment is created.
     */
    public FileTransfrFragment() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.FILE_TANS_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.file_transfer_functional, container, false);

        // Six icons are decoded from resources on every onCreateView.
        Bitmap itemImage1 = BitmapFactory.decodeResource(getResources(), R.drawable.conversation_photo);
        Bitmap itemImage2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_video);
        Bitmap itemImage3 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_document);
        Bitmap itemImage4 = BitmapFactory.decodeResource(getResources(), R.drawable.conversation_gallery);
        Bitmap itemImage5 = BitmapFactory.decodeResource(getResources(), R.drawable.conversation_location);
        Bitmap itemImage6 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_music);

        // gridArray is an instance field that outlives the view, so without clearing it a
        // recreated view would show every item twice.
        gridArray.clear();

        // The flag picks only the camera and video background drawables; the click handler checks
        // the same flag again to ignore taps.
        if (CallingFragmentActivity.chatScreenButtonsState) {
            gridArray.add(new ConversationGridItem(itemImage1, getString(R.string.camera_title), R.drawable.camera_disable_enable_button_conversation_screen));
            gridArray.add(new ConversationGridItem(itemImage2, " " + getString(R.string.take_video_title) + "  ", R.drawable.camera_disable_enable_button_conversation_screen));
        } else {
            gridArray.add(new ConversationGridItem(itemImage1, getString(R.string.camera_title), R.drawable.camera_button_conversation_screen));
            gridArray.add(new ConversationGridItem(itemImage2, " " + getString(R.string.take_video_title) + "  ", R.drawable.video_button_conversation_screen));
        }

        // Gallery is added before file and audio so that it sits at position 2.
        gridArray.add(new ConversationGridItem(itemImage4, " " + getString(R.string.gallery_title) + "  ", R.drawable.gallery_button_conversation_screen));

        gridArray.add(new ConversationGridItem(itemImage3, getString(R.string.file_title), R.drawable.file_button_conversation_screen));
        gridArray.add(new ConversationGridItem(itemImage6, " " + getString(R.string.audio_title) + " ", R.drawable.audio_button_conversation_screen));
        gridArray.add(new ConversationGridItem(itemImage5, " " + getString(R.string.location_title_grid) + " ", R.drawable.location_button_conversation_screen));

        // The adapter takes gridArray, so the position passed to onItemClick indexes that list
        // directly.
        smileGridView = (GridView) v.findViewById(R.id.chat_fiutcher_grid);

        customGridAdapter = new CustomGridViewAdapter(getActivity(), R.layout.conversation_func_grid_row, gridArray);
        smileGridView.setAdapter(customGridAdapter);

        smileGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                switch (position) {
                    case OPEN_CAMERA:
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            takePhotoclickListener();
                        }

                        break;
                    case TAKE_VIDEO:
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            // While a conversion is running, recording is refused and an info
                            // message is shown instead.
                            if (!VideoConverter.getInstance().isConverting()) {
                                takeVideoClickListener();
                            } else {
                                showInfoMessage(R.string.is_on_another_process);
                            }
                        }
                        break;
                    case GALLERY:
                        galleryOnClickListener();
                        break;
                    case OPEN_FILE:
                        // Document and audio differ only in the DestinationType passed; the last
                        // argument is null in both.
                        getScreenService().openZangiFileGalleryActivity(getActivity(), DestinationType.SELECT_DOCUMENT, null);
                        break;
                    case AUDIO:
                        getScreenService().openZangiFileGalleryActivity(getActivity(), DestinationType.SELECT_MEDIA_FILE, null);
                        break;
                    case LOCATION:
                        locationClickListener();
                        break;

                }
            }
        });
        return v;
    }
}
