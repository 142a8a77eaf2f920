package com.zalrebex.project.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zalrebex.project.core.services.IBaseService;
import com.zalrebex.project.screens.register.RegistrationActivity;
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType;

/**
 * Opens the app's screens and keeps which one is current, with the arguments handed between them.
 */
public interface IScreenService extends IBaseService {
    boolean showFragment(String fragmentName);

    boolean showFragment(Class<?> clss);

    boolean showFragment(Class<?> clss, Bundle params);

    boolean showFragment(Class<?> clss, String screen_id);

    boolean showFragmentFromSplash(Class<?> clss, Intent _intent, Activity act);

    boolean showFragment(Class<?> clss, Intent _intent, Activity act, Boolean toRight);

    boolean showFragment(Class<?> clss, Activity act, Intent _intent, int flag);

    String getCurrentScreen(int number);

    void setCurrentScreen(String fragmentName);

    void setProgressInfoText(String text);

    void runOnUiThread(Runnable r);

    boolean showCallScreen();

    boolean bringToFront(int action, String[]... params);

    void startRegistrationScreen(RegistrationActivity.StackEnum key);

    void checkEmailIsSuccessAndShowHomeScreen();

    void setArguments(Bundle arguments);

    Bundle getArguments();

    boolean isActionHandled();

    void setActionHandled(boolean handle);

    void removeLastScreen();

    void openZangiFileGalleryActivity(Activity _activity, DestinationType _type, Bundle _args);

    void openZangiFileGalleryActivityForResult(Activity _activity, DestinationType _type, int _requestCode, Bundle _args);

    void openZangiFileGalleryActivityForResult(Fragment _fragment, DestinationType _type, int _requestCode, Bundle _args);

    void openZangiImageEditActivity(Activity _activity, Bundle _args);

    void openZangiImageEditActivityForResult(Activity _activity, int _requestCode, Bundle _args);

    void openZangiImageGalleryActivityForResult(Activity _activity, Fragment _fragment, int _requestCode, Bundle _args);
}
