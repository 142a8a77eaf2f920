/*
 * Describes one media plugin's state change (plugin id, media type and event type) and announces
 * it. broadcastEvent puts the object into an Intent whose action is ACTION_MEDIA_PLUGIN_EVENT and
 * sends it from the application's main context. The object travels as a Parcelable, so
 * writeToParcel and readFromParcel must keep the same order.
 */
package com.zalrebex.project.core.events;

import android.content.Intent;
import android.os.Parcel;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.media.ZangiMediaType;

/**
 * State change of a media plugin (a video consumer or producer), sent as a broadcast with action
 * ACTION_MEDIA_PLUGIN_EVENT.
 */
public class ZangiMediaPluginEventArgs extends EventArgs {
    private static final String TAG = ZangiMediaPluginEventArgs.class.getCanonicalName();
    /**
     * Built from the class's canonical name, so the action reads
     * com.zalrebex.project.core.events.ZangiMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT.
     */
    public static final String ACTION_MEDIA_PLUGIN_EVENT = TAG + ".ACTION_MEDIA_PLUGIN_EVENT";

    private long mPluginId;
    private ZangiMediaType mMediaType;
    private ZangiMediaPluginEventTypes mEventType;

    public static final Creator<ZangiMediaPluginEventArgs> CREATOR = new Creator<ZangiMediaPluginEventArgs>() {
        @Override
        public ZangiMediaPluginEventArgs createFromParcel(Parcel in) {
            return new ZangiMediaPluginEventArgs(in);
        }

        @Override
        public ZangiMediaPluginEventArgs[] newArray(int size) {
            return new ZangiMediaPluginEventArgs[size];
        }
    };

    public ZangiMediaPluginEventArgs(long pluginId, ZangiMediaType mediaType, ZangiMediaPluginEventTypes eventType) {
        mPluginId = pluginId;
        mMediaType = mediaType;
        mEventType = eventType;
    }

    protected ZangiMediaPluginEventArgs(Parcel in) {
        super(in);
    }

    public static void broadcastEvent(ZangiMediaPluginEventArgs args) {
        Intent intent = new Intent(ACTION_MEDIA_PLUGIN_EVENT);
        // The whole object goes in as a Parcelable under EXTRA_EMBEDDED, written by writeToParcel.
        intent.putExtra(EXTRA_EMBEDDED, args);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    public long getPluginId() {
        return mPluginId;
    }

    public ZangiMediaType getMediaType() {
        return mMediaType;
    }

    public ZangiMediaPluginEventTypes getEventType() {
        return mEventType;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Read in write order: the plugin id as a long, then the media type and the event type by
        // name. A name that matches no constant throws IllegalArgumentException.
        mPluginId = in.readLong();
        mMediaType = Enum.valueOf(ZangiMediaType.class, in.readString());
        mEventType = Enum.valueOf(ZangiMediaPluginEventTypes.class, in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mPluginId);
        dest.writeString(mMediaType.toString());
        dest.writeString(mEventType.toString());
    }
}
