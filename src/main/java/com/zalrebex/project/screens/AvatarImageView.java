/*
 * Shows the avatar for an id and keeps it current while attached. loadAvatar cancels any earlier
 * task and shows the default for an empty id. It serves a memory-cache hit directly; otherwise it
 * posts an AwatarWorkerTask that holds weak references to the view and context. The task checks
 * its cancel flag before work, after work and on the main thread, so only the latest load reaches
 * the view. With observers on, a contact or profile change drops the cached entry and reloads.
 */
package com.zalrebex.project.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.managers.AvatarManager;
import com.zalrebex.project.core.managers.AvatarSizeType;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.utils.CacheManager;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.screens.groupcall.AvatarAndNameImage;
import com.zalrebex.project.screens.utils.InitialsAvatarBitmap;
import com.zalrebex.project.utils.DispatchQueue;
import com.zalrebex.project.utils.ProjectUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/**
 * Round avatar of a contact, a number or a group. The bitmap comes from the memory cache, else
 * from the stored avatar file, else it is drawn from the initials; the work runs on one queue.
 * Cache keys are the id followed by the pixel size, as AvatarManager removes them.
 */
public class AvatarImageView extends AppCompatImageView {
    /**
     * Static, so every instance, and outside callers through getQueue, post to this same queue.
     */
    public static final DispatchQueue queue = new DispatchQueue("AvatarImageView");

    /**
     * Last bitmap given to setBitmapToView; showing the default resource does not change it.
     */
    protected Bitmap bitmap;
    /**
     * The pending load, kept so the next loadAvatar can cancel it before its result lands on this
     * view.
     */
    protected Companion.AwatarWorkerTask task;
    private AvatarSizeType avatarSizeType = AvatarSizeType.SMALL;
    private int defaultImageResId = R.drawable.ic_default_contact_avatar;
    /**
     * Copied into each task item; false keeps the bitmaps this view decodes out of the memory
     * cache.
     */
    private boolean cache = true;
    private boolean observers;
    /**
     * Remembered with group so the observer can reload the same avatar.
     */
    private String avatarId;
    private boolean group;

    public AvatarImageView(Context context) {
        super(context);
    }

    public static DispatchQueue getQueue() {
        return queue;
    }

    public AvatarSizeType getAvatarSizeType() {
        return avatarSizeType;
    }

    public void setAvatarSizeType(AvatarSizeType avatarSizeType) {
        this.avatarSizeType = avatarSizeType;
    }

    public int getDefaultImageResId() {
        return defaultImageResId;
    }

    public void setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

    private int gravity = android.view.Gravity.NO_GRAVITY;

    public int getGravity() {
        return gravity;
    }

    /** Gravity.CENTER keeps the image at its own size in the middle; any other value fits it to the view. */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        setScaleType(gravity == android.view.Gravity.CENTER ? ScaleType.CENTER_INSIDE : ScaleType.FIT_CENTER);
    }

    /** With observers on, the avatar reloads when contacts or profiles change. */
    public void setObservers(boolean observers) {
        this.observers = observers;
    }

    public void setBitmapToView(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
    }

    public void loadAvatar(String avatarId) {
        loadAvatar(avatarId, false);
    }

    public void loadAvatar(String avatarId, boolean isGroup) {
        this.avatarId = avatarId;
        this.group = isGroup;
        // Cancelling first stops a slow earlier load for another id from overwriting the one about
        // to start.
        if (task != null) {
            task.cancel();
            task = null;
        }
        // A null or empty id shows the default, and no task is started.
        if (avatarId == null || avatarId.isEmpty()) {
            setImageResource(defaultImageResId);
            return;
        }
        // The key is the id with the pixel size appended; with id "123" and a size of 64 it is
        // "12364", the same key the worker stores under.
        Bitmap cached = CacheManager.INSTANCE.getBitmapFromMemCache(avatarId + AvatarManager.INSTANCE.getAvatarSize(avatarSizeType));
        if (cached != null) {
            setBitmapToView(cached);
            return;
        }
        // The default shows while the worker runs, so the view does not keep an earlier contact's
        // picture meanwhile.
        setImageResource(defaultImageResId);
        Companion.AwatarWorkerTaskItem item = new Companion.AwatarWorkerTaskItem();
        item.avatarId = avatarId;
        item.group = isGroup;
        item.sizeType = avatarSizeType;
        item.setCache(cache);
        // Weak references let the view and its context be collected while the task waits in the
        // queue.
        item.imageView = new WeakReference<>(this);
        item.context = new WeakReference<>(getContext());
        task = new Companion.AwatarWorkerTask(item);
        queue.postRunnable(task);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (observers) {
            // Added on each attach, and removed by removeObserver(this) on every detach.
            NotificationCenter.INSTANCE.addObserver(this, obj -> {
                if (avatarId != null) {
                    // The cache entry is dropped first; otherwise loadAvatar would return the old
                    // bitmap straight from memory.
                    AvatarManager.INSTANCE.removeAvatarFromCachManager(avatarId);
                    loadAvatar(avatarId, group);
                }
                return Unit.INSTANCE;
            }, NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, NotificationCenter.NotificationType.PROFILE_CHANGED);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onDetachedFromWindow();
    }

    /** The stored avatar file of a contact, number or group. */
    public static String getContactsAvatarDir(String id, AvatarSizeType sizeType, boolean isGroup) {
        return AvatarManager.INSTANCE.getContactsAvatarDir(id, sizeType);
    }

    /**
     * Draws the initials of the saved contact (by identifier, else by number) at the size of the
     * type; a group gets the group picture. Null when there is no name to draw.
     */
    public static Bitmap makeContactAvatar(Context context, String number, String identifier, boolean isGroup, AvatarSizeType sizeType) {
        // Both branches scale to a square with this many pixels on each side.
        int size = AvatarManager.INSTANCE.getAvatarSize(sizeType);
        if (isGroup) {
            Bitmap groupBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.group_chat_default_avatar);
            // decodeResource can return null; then nothing is scaled, and the worker falls back to
            // the default drawable.
            return groupBitmap == null ? null : Bitmap.createScaledBitmap(groupBitmap, size, size, true);
        }
        Contact contact = null;
        // The identifier lookup comes first; the number lookup runs only when it finds nothing.
        if (identifier != null) {
            contact = ZangiEngine.getInstance().getStorageService().getContactByIdentifire(identifier);
        }
        if (contact == null && number != null) {
            contact = ContactsManager.INSTANCE.getContactByNumber(number);
        }
        // An unknown contact gives null, so the caller decides what to show instead.
        if (contact == null) {
            return null;
        }
        // Null first or last names become empty strings before the tile is drawn.
        Bitmap tile = new InitialsAvatarBitmap(context, false).getLetterTile(
                contact.getFirstName() == null ? "" : contact.getFirstName(),
                contact.getLastName() == null ? "" : contact.getLastName(), contact.getIdentifire());
        return tile == null ? null : Bitmap.createScaledBitmap(tile, size, size, true);
    }

    public static class Companion {
        /** Initials of a display name, as a round tile. */
        public static Bitmap getLetterBitmap(Context context, String displayName) {
            // A null or blank name gives no tile.
            if (displayName == null || displayName.trim().isEmpty()) {
                return null;
            }
            // Example: " Ann  Lee Smith " is trimmed and split on runs of whitespace into Ann, Lee
            // and Smith, so the tile gets Ann and Smith; a single word gets an empty last name.
            String[] parts = displayName.trim().split("\\s+");
            String last = parts.length > 1 ? parts[parts.length - 1] : "";
            return new InitialsAvatarBitmap(context, false).getLetterTile(parts[0], last, displayName);
        }

        public static Bitmap getCroppedBitmap(Bitmap bitmap) {
            return ProjectUtils.getCroppedBitmap(bitmap);
        }

        public static class AwatarWorkerTaskItem {
            public String avatarId;
            public boolean group;
            public WeakReference<Context> context;
            public AvatarSizeType sizeType = AvatarSizeType.SMALL;
            public boolean crop = true;
            public WeakReference<AvatarImageView> imageView;
            public AvatarAndNameImage.AvatarListenerInCall callBackInCall;
            private boolean cache = true;

            public boolean getCache() {
                return cache;
            }

            public boolean isCache() {
                return cache;
            }

            public void setCache(boolean cache) {
                this.cache = cache;
            }
        }

        /**
         * Resolves one avatar off the main thread and hands it to the view or to the in-call
         * listener on the main thread, unless cancelled meanwhile.
         */
        public static class AwatarWorkerTask implements Runnable {
            private final AwatarWorkerTaskItem item;
            /**
             * Atomic because cancel and run can be called from different threads.
             */
            private final AtomicBoolean cancelled = new AtomicBoolean(false);

            public AwatarWorkerTask(AwatarWorkerTaskItem item) {
                this.item = item;
            }

            public void cancel() {
                cancelled.set(true);
            }

            @Override
            public void run() {
                // A task cancelled while still queued does no work.
                if (cancelled.get() || item.avatarId == null) {
                    return;
                }
                // If the context has been collected, the main application context is used, so
                // initials and the default can still be drawn.
                Context context = item.context != null ? item.context.get() : null;
                if (context == null) {
                    context = MainApplication.Companion.getMainContext();
                }
                // This is the same key loadAvatar builds, so an entry cached here is found by the
                // next view with this id and size.
                String key = item.avatarId + AvatarManager.INSTANCE.getAvatarSize(item.sizeType);
                Bitmap result = CacheManager.INSTANCE.getBitmapFromMemCache(key);
                boolean isDefault = false;
                if (result == null) {
                    result = BitmapFactory.decodeFile(getContactsAvatarDir(item.avatarId, item.sizeType, item.group));
                    if (result == null) {
                        // The avatar id is passed as both number and identifier, so either lookup
                        // can find the contact.
                        result = makeContactAvatar(context, item.avatarId, item.avatarId, item.group, item.sizeType);
                    }
                    // Only bitmaps made here are cropped and cached; a cache hit is used as
                    // stored.
                    if (result != null && item.crop) {
                        result = getCroppedBitmap(result);
                    }
                    if (result != null && item.cache) {
                        CacheManager.INSTANCE.addBitmapToMemoryCache(key, result);
                    }
                }
                // Marked as default so a view shows its own defaultImageResId; the in-call
                // listener gets this decoded bitmap with noAvatar true.
                if (result == null) {
                    isDefault = true;
                    result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_contact_avatar);
                }
                // Checked again after the slow decoding, so a load cancelled meanwhile is dropped
                // before it reaches the main thread.
                if (cancelled.get() || result == null) {
                    return;
                }
                final Bitmap bitmap = result;
                final boolean noAvatar = isDefault;
                MainApplication.Companion.getMainHandler().post(() -> {
                    // Cancel can also arrive while the post waits in the main handler.
                    if (cancelled.get()) {
                        return;
                    }
                    // When an in-call listener is set it gets the result, and the view is not
                    // updated.
                    if (item.callBackInCall != null) {
                        item.callBackInCall.updateAvatar(bitmap, noAvatar);
                    } else if (item.imageView != null && item.imageView.get() != null) {
                        if (noAvatar) {
                            item.imageView.get().setImageResource(item.imageView.get().getDefaultImageResId());
                        } else {
                            item.imageView.get().setBitmapToView(bitmap);
                        }
                    }
                });
            }
        }
    }
}
