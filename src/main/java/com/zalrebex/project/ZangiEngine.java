/*
 * Holds the one engine that the app reaches through getInstance once setsInstance has stored it,
 * and brings its services up in two phases: start runs the services needed before sign-in, and
 * start2 runs messaging after sign-in. stop shuts signalling, messaging, media routing, sound,
 * network and storage in that order and clears both phase flags. Static fields keep what the whole
 * process shares: the data folder and assets given to initialize, and the clock offsets to the
 * server. Most getters hand out the singleton of a service class, while the messaging service is
 * created lazily and kept per engine.
 */
package com.zalrebex.project;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.widget.ImageView;

import com.zalrebex.project.core.endtoend.services.CryptManager;
import com.zalrebex.project.core.services.BlockContactService;
import com.zalrebex.project.core.services.ConversationBackgroundService;
import com.zalrebex.project.core.services.IBaseService;
import com.zalrebex.project.core.services.IHttpRegistrationService;
import com.zalrebex.project.core.services.ISignalingService;
import com.zalrebex.project.core.services.IZangiAsyncTasksService;
import com.zalrebex.project.core.services.IZangiConfigurationService;
import com.zalrebex.project.core.services.IZangiMuteService;
import com.zalrebex.project.core.services.IZangiNetworkService;
import com.zalrebex.project.core.services.IZangiProfileService;
import com.zalrebex.project.core.services.IZangiRecentService;
import com.zalrebex.project.core.services.IZangiSoundService;
import com.zalrebex.project.core.services.ZangiMediaRoutingService;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.core.services.impl.BackgroundServiceImpl;
import com.zalrebex.project.core.services.impl.BlockContactServiceImpl;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.services.impl.ConversationsCache;
import com.zalrebex.project.core.services.impl.HttpRegistrationServiceImpl;
import com.zalrebex.project.core.services.impl.IStorageService;
import com.zalrebex.project.core.services.impl.MessagingService;
import com.zalrebex.project.core.services.impl.SignalingService;
import com.zalrebex.project.core.services.impl.StorageService;
import com.zalrebex.project.core.services.impl.ZangiAsyncTasksService;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiMediaRoutingServiceImpl;
import com.zalrebex.project.core.services.impl.ZangiMessagingService;
import com.zalrebex.project.core.services.impl.ZangiMuteService;
import com.zalrebex.project.core.services.impl.ZangiNetworkService;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.services.impl.ZangiRecentService;
import com.zalrebex.project.core.services.impl.ZangiSoundService;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.project.core.utils.NotificationCenter;

/**
 * Base of Engine: owns the services (each a process-wide singleton), starts and stops them in
 * order, and keeps the activities, the background flag and the clock offsets to the server.
 */
public abstract class ZangiEngine {
    /**
     * Null until setsInstance runs; getInstance returns it unchecked, so a caller that comes
     * earlier gets null.
     */
    protected static ZangiEngine sInstance;

    private static String sDataFolder;
    private static AssetManager sAssets;
    /** Device clock minus server clock, in ms, taken at the last registration: added to a server time, it gives the device's time. */
    private static long sServerTimeDelta;
    /**
     * A copy of sServerTimeDelta taken when calculateClientNetworkTimeDelta runs, so it keeps that
     * value even if a later registration changes sServerTimeDelta.
     */
    private static long sNetworkSyncTimeDelta;

    /**
     * Protected so a subclass can set it directly; setBackGroundMode writes it under the engine's
     * lock, but isBackGroundMode reads it without one.
     */
    protected boolean mBackGroundMode;
    /**
     * Volatile so isStarted, which takes no lock, sees the value that start and stop write while
     * holding the lock.
     */
    private volatile boolean mStarted;
    /**
     * Volatile for the same reason as mStarted: ismStarted2 reads it without the lock.
     */
    private volatile boolean mStarted2;
    private boolean emojiBackPressed;
    protected Activity mMainActivity;
    /**
     * The same object that getContactsManager returns.
     */
    protected ContactsManager mZangiContactService = ContactsManager.INSTANCE;
    private Activity currentActivity;
    private ImageView avatarImageView;
    /**
     * Unlike the other services this one belongs to the engine instance; getMessagingService
     * creates it on the first call.
     */
    private ZangiMessagingService messagingService;

    public static ZangiEngine getInstance() {
        return sInstance;
    }

    public static void setsInstance(ZangiEngine instance) {
        sInstance = instance;
    }

    public static void initialize(String dataFolder, AssetManager assets) {
        sDataFolder = dataFolder;
        sAssets = assets;
    }

    /**
     * Example: a device clock of 1000500 ms and a serverTime of 1000000 give a delta of 500. A
     * zero or negative serverTime leaves the earlier delta, which is 0 before the first valid
     * time.
     */
    public static void calculateClientServerTimeDelta(long serverTime) {
        if (serverTime > 0) {
            sServerTimeDelta = System.currentTimeMillis() - serverTime;
        }
    }

    /**
     * Copies the delta as it stands, so calculateClientServerTimeDelta has to run first for the
     * copy to hold the new value.
     */
    public static void calculateClientNetworkTimeDelta() {
        sNetworkSyncTimeDelta = sServerTimeDelta;
    }

    public static long getNetworkSyncTimeDelta() {
        return sNetworkSyncTimeDelta;
    }

    /**
     * First phase: the services that work before sign-in, storage first, then the network and
     * the signalling that registers with the server.
     */
    public synchronized boolean start() {
        // A second call returns true without starting anything again. The flag is set below even
        // when a service failed, so a failed start is not retried until stop clears it.
        if (mStarted) {
            return true;
        }
        // The services start in this order: configuration, storage, network, sound, media routing,
        // then signalling.
        IBaseService[] services = {getConfigurationService(), getStorageService(), getNetworkService(),
                getSoundService(), getZangiMediaRoutingService(), getSignallingService()};
        boolean ok = true;
        for (IBaseService service : services) {
            // The non-short-circuit &= makes every service get its start call even after one has
            // returned false; the result is false if any one failed.
            ok &= service.start();
        }
        mStarted = true;
        return ok;
    }

    /**
     * Second phase, once the user is signed in (at launch or on REGISTRATION_OK): messaging
     * starts and ENGINE_START_2 is posted, once.
     */
    public synchronized boolean start2() {
        // Because the flag is set before messaging starts, a nested call made during that start
        // returns true here at once.
        if (mStarted2) {
            return true;
        }
        // set first: messaging's start posts SEND_LOGIN_ACTION, whose observer calls start2 again
        mStarted2 = true;
        // The returned result reflects only messaging's start, and ENGINE_START_2 is posted
        // whether or not that start succeeded.
        boolean ok = getMessagingService().start();
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.ENGINE_START_2, null);
        return ok;
    }

    public synchronized boolean stop() {
        // Calling stop before start does nothing and returns true.
        if (!mStarted) {
            return true;
        }
        // Signalling stops first and storage last, which is the reverse of start's order with
        // messaging added second; the configuration service gets no stop call here.
        IBaseService[] services = {getSignallingService(), getMessagingService(), getZangiMediaRoutingService(),
                getSoundService(), getNetworkService(), getStorageService()};
        boolean ok = true;
        for (IBaseService service : services) {
            ok &= service.stop();
        }
        // Both flags are cleared so that the next start and start2 run their services again.
        mStarted = false;
        mStarted2 = false;
        return ok;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean ismStarted2() {
        return mStarted2;
    }

    public boolean isBackGroundMode() {
        return mBackGroundMode;
    }

    public synchronized void setBackGroundMode(boolean backgroundMode) {
        mBackGroundMode = backgroundMode;
    }

    public boolean isEmojiBackPressed() {
        return emojiBackPressed;
    }

    public void setEmojiBackPressed(boolean emojiBackPressed) {
        this.emojiBackPressed = emojiBackPressed;
    }

    public Activity getMainActivity() {
        return mMainActivity;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mMainActivity = mainActivity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public ImageView getAvatarImageView() {
        return avatarImageView;
    }

    public void setAvatarImageView(ImageView avatarImageView) {
        this.avatarImageView = avatarImageView;
    }

    /**
     * Taken from MainApplication rather than from mMainActivity, so it does not depend on which
     * activity has been stored.
     */
    public Context getMainContext() {
        return MainApplication.Companion.getMainContext();
    }

    public IStorageService getStorageService() {
        return StorageService.INSTANCE;
    }

    public IZangiConfigurationService getConfigurationService() {
        return ZangiConfigurationService.getInstance();
    }

    /**
     * Synchronized so that two threads making the first call at the same time get the same
     * instance.
     */
    public synchronized ZangiMessagingService getMessagingService() {
        if (messagingService == null) {
            messagingService = new ZangiMessagingService();
        }
        return messagingService;
    }

    /**
     * This is a different service from getMessagingService: it returns the MessagingService
     * singleton and is not part of start or stop.
     */
    public MessagingService getMessageService() {
        return MessagingService.INSTANCE;
    }

    public ConversationsCache getConversationService() {
        return ConversationsCache.INSTANCE;
    }

    public ZangiMediaRoutingService getZangiMediaRoutingService() {
        return ZangiMediaRoutingServiceImpl.getInstance();
    }

    public IZangiProfileService getZangiProfileService() {
        return ZangiProfileServiceImpl.getInstance();
    }

    public ISignalingService getSignallingService() {
        return SignalingService.INSTANCE;
    }

    public IZangiNetworkService getNetworkService() {
        return ZangiNetworkService.INSTANCE;
    }

    public BlockContactService getZangiBlockContactService() {
        return BlockContactServiceImpl.getInstance();
    }

    public IZangiSoundService getSoundService() {
        return ZangiSoundService.getInstance();
    }

    public IZangiRecentService getRecentService() {
        return ZangiRecentService.getInstance();
    }

    public ZangiStickerService getZangiStickerService() {
        return ZangiStickerServiceImpl.getInstance();
    }

    public IZangiMuteService getZangiMuteService() {
        return ZangiMuteService.getInstance();
    }

    public ConversationBackgroundService getZangiBackgroundService() {
        return BackgroundServiceImpl.Companion.getInstance();
    }

    public IZangiAsyncTasksService getAsyncTasksService() {
        return ZangiAsyncTasksService.getInstance();
    }

    public IHttpRegistrationService getRegistrationService() {
        return HttpRegistrationServiceImpl.getInstance();
    }

    public ContactsManager getContactsManager() {
        return ContactsManager.INSTANCE;
    }

    public CryptManager getCryptManager() {
        return CryptManager.INSTANCE;
    }
}
