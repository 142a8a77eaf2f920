/*
 * Shows the media messages exchanged with one or more numbers in a four-column grid, and lets the
 * user open, select, delete and search them. onCreateView reads the numbers from the host
 * activity's intent and starts a GetSharedMediaTask. That task fetches each number's conversation
 * files off the main thread, drops voice messages, hands the rest to the adapter on the UI thread
 * and stores the same list in the SharedMediaManager singleton. Search, deselection and
 * download-complete notifications read that singleton list back instead of querying storage again.
 * Selection lives in the adapter's selected list and is handed to the hosting SharedMediaActivity
 * after each toggle; the host's selectedItemsCount decides whether a tap opens an item or toggles
 * it.
 */
package com.zalrebex.project.screens.shared.media;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.enums.SharedMediaTypes;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.interfaces.SharedMediaDelegate;
import com.zalrebex.project.items.ILoadingView;
import com.zalrebex.project.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.shared.media.adapter.SharedMediaAdapter;
import com.zalrebex.project.screens.shared.media.utils.SharedMediaManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Must be hosted by SharedMediaActivity, because click handling casts getActivity() to it; as a
 * SharedMediaDelegate the host can drive deselection, deletion and the empty-state view.
 */
public class SharedMediaFragment extends BaseScreen implements SharedMediaDelegate {

    private final String TAG = SharedMediaFragment.class.getCanonicalName();
    private SharedMediaAdapter sharedMediaAdapter;
    private  GetSharedMediaTask getSharedMediaTask;
    private SharedMediaTypes anEnum;
    private String[] numbersArray;
    private LinearLayout noMediaLayout;
    private static final String MESSAGE_LIST_KEY = "LIST";
    /**
     * Request code for the gallery browser; onActivityResult only acts on results that carry this
     * code.
     */
    private final int DELETE_ITEM_REQUEST_CODE = 123;
    private ProgressBar progressBar;
    /**
     * Starts true and is overwritten by the permission check in onCreateView; the background task
     * publishes data only while this is true.
     */
    private boolean hasPermission = true;
    /**
     * Set by the task once data reaches the adapter, so a late permission grant reloads only when
     * nothing has been shown yet.
     */
    private boolean isDataLoaded = false;


    public SharedMediaFragment(){
        setScreenId(TAG);
        setScreenType(BaseScreen.SCREEN_TYPE.SHARED_MEDIA_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_media_fragment, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.items_tumbnails_recycle);
        progressBar = view.findViewById(R.id.progressBarSharedMedia);

        // The grant callback reads the fields anEnum and numbersArray at the time it runs; both
        // are assigned further down this method.
        hasPermission = ZangiPermissionUtils.hasPermission(getActivity(), 1007, true, (permissions, result) -> {
            if (result) {
                hasPermission = true;
                if (!isDataLoaded) {
                    getSharedMedia(anEnum, numbersArray, null);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recyclerView.setNestedScrollingEnabled(true);
        }

        noMediaLayout = view.findViewById(R.id.no_media_layout);
        Intent intent = getActivity().getIntent();
        numbersArray = intent.getStringArrayExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA);
        // With MEDIA, setHasMenu below turns the options menu off; only FILE enables the search
        // menu.
        anEnum = SharedMediaTypes.MEDIA;

        setHasMenu(anEnum);

        sharedMediaAdapter = new SharedMediaAdapter(MainApplication.Companion.getMainContext(), new BaseClickListeners() {
            @Override
            public void OnClickListener(View view, int position) {
                itemClickFunctionality(position);
            }

            @Override
            public void OnLongClickListener(View view, int position) {
                itemLongClickFunctionality(position);
            }

            @Override
            public void inviteOnClick(Contact contact, ILoadingView cell) {

            }
        });
        // The adapter holds the activity weakly, so it does not keep a finished activity
        // reachable.
        sharedMediaAdapter.activity = new WeakReference<>(getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(sharedMediaAdapter);
        // First load, with no search key.
        getSharedMedia(anEnum, numbersArray, null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every cell each time the screen returns to the foreground.
        sharedMediaAdapter.notifyDataSetChanged();
    }

    /**
     * Each call replaces the stored task, so onDestroy cancels only the most recent one; the
     * thread pool executor keeps it from queueing behind other AsyncTasks on the default serial
     * executor.
     */
    private void getSharedMedia(SharedMediaTypes anEnum, String[] numbersArray, String searchKey) {
        getSharedMediaTask = new GetSharedMediaTask(anEnum, numbersArray, searchKey);
        getSharedMediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With no selection active, a tap opens the item: images and videos go to the gallery browser,
     * voice and file messages open through the file utilities, and any other type does nothing.
     * With a selection active, the tap toggles the item instead.
     */
    public void itemClickFunctionality(int position) {
        ZangiMessage message = sharedMediaAdapter.getItem(position);
        if (((SharedMediaActivity) getActivity()).selectedItemsCount == 0) {
            switch (message.getMessageType()) {
                case image:
                case video:
                    String chatJid = message.getChat();
                    // The gallery gets the parent's chat when the parent exists, e.g. parentId 42
                    // found in storage uses that message's chat; parentId 0 or a missing parent
                    // keeps the message's own chat.
                    if(message.getParentId() > 0) {
                        ZangiMessage parentMessage =  BaseScreen.getStorageService().getMessageByDbID(message.getParentId());
                        if(parentMessage != null) {
                            chatJid = parentMessage.getChat();
                        }
                    }
                    String messageId = message.getMsgId();
                    Intent intent = new Intent(getActivity(), ApplicationGalleryBrowser.class);
                    intent.putExtra("message_jid", chatJid);
                    intent.putExtra("message_id", messageId);
                    intent.putExtra("reverse_order", true);
                    // The browser reports deleted message ids back through onActivityResult under
                    // this request code.
                    startActivityForResult(intent, DELETE_ITEM_REQUEST_CODE);
                    break;
                case voice:
                case file:
                    // Incoming files open with their full file info, while outgoing ones pass only
                    // the file type.
                    if (message.isIncoming()) {
                        ZangiFileUtils.openDocumentByFileInfo(message.getFilePath(), message.getZangiFileInfo(), getActivity());
                    } else {
                        ZangiFileUtils.openDocument(message.getFilePath(), message.getZangiFileInfo().getFileType(), getActivity());
                    }
                    break;
            }
        } else {
            updateSelect(position, message);
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Removes the ids deleted in the gallery from the adapter; when the IS_LAST_MESSAGE flag
        // is set, the spinner is hidden and the empty layout shown.
        if (resultCode == Activity.RESULT_OK && requestCode == DELETE_ITEM_REQUEST_CODE && data != null) {
            ArrayList<String> messageIdList = data.getStringArrayListExtra("result");
            sharedMediaAdapter.removeMessages(messageIdList);
            if (data.getBooleanExtra("IS_LAST_MESSAGE", false)) {
                progressBar.setVisibility(View.GONE);
                showOrHideNoMediaLayout(true);
            }
        }
    }

    /**
     * Stops at the first image or video; an empty list returns false, which callers turn into
     * showing the empty layout.
     */
    private boolean hasImageOrVideo(List<ZangiMessage> currientContactFileMessages) {
        boolean result = false;

        for (ZangiMessage message : currientContactFileMessages) {
            if (message.getMessageType() == MessageType.video || message.getMessageType() == MessageType.image) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public void removeAllSelects() {
        // The old list is captured before being replaced by an empty one, so the loop below can
        // still redraw each previously selected cell.
        List<ZangiMessage> messages = sharedMediaAdapter.getSelectedMssagesList();
        sharedMediaAdapter.setSelectedMssagesList(new ArrayList<>());
        for (int i = 0; i < messages.size(); i++) {
            int position = sharedMediaAdapter.getItemPosition(messages.get(i).getMsgId());
            sharedMediaAdapter.notifyItemChanged(position);
        }
        // The empty state is judged from the manager's list, not from the adapter.
        showOrHideNoMediaLayout(!hasImageOrVideo(SharedMediaManager.INSTANCE.getSharedMediaList()));
    }

    @Override
    public void showOrHideNoMediaLayout(boolean isMedia) {
        if (isMedia) {
            noMediaLayout.setVisibility(View.VISIBLE);
        } else {
            noMediaLayout.setVisibility(View.GONE);
        }
    }

    public void itemLongClickFunctionality(int position) {
        ZangiMessage message = sharedMediaAdapter.getItem(position);
        updateSelect(position, message);
    }

    public void addSelectedMsgId(ZangiMessage mes) {
        sharedMediaAdapter.getSelectedMssagesList().add(mes);
    }

    public void removeSelectedMsgId(ZangiMessage mes) {
        sharedMediaAdapter.getSelectedMssagesList().remove(mes);
    }

    /**
     * Membership is tested with contains, so a second tap on the same message removes it. Only the
     * touched cell is redrawn, and the adapter's selected list is then passed to the host.
     */
    private void updateSelect(int position, ZangiMessage message) {
        if (sharedMediaAdapter.getSelectedMssagesList().contains(message)) {
            removeSelectedMsgId(message);
        } else {
            addSelectedMsgId(message);
        }
        sharedMediaAdapter.notifyItemChanged(position);
        ((SharedMediaActivity) getActivity()).setMediaMessageList(sharedMediaAdapter.getSelectedMssagesList());
    }

    @Override
    public void deleteAllSelectedItems() {
        // Selected messages are removed from both the adapter data and the manager list. The
        // selection list is not cleared here, and the adapter is then redrawn.
        List<ZangiMessage> messages = sharedMediaAdapter.getSelectedMssagesList();
        sharedMediaAdapter.getData().removeAll(messages);
        SharedMediaManager.INSTANCE.getSharedMediaList().removeAll(messages);
        sharedMediaAdapter.notifyDataSetChanged();
    }

    private void updateAdapterItem(Intent data) {
        String id = data.getStringExtra("msgId");
        sharedMediaAdapter.updateItem(id);
    }

    @Override
    public void setAndNotifyDataChange(List<ZangiMessage> currientContactFileMessages, String search) {
        progressBar.setVisibility(View.GONE);
        if (sharedMediaAdapter.getItemCount() > 0) {
            showOrHideNoMediaLayout(!hasImageOrVideo(currientContactFileMessages));
        } else {
            showOrHideNoMediaLayout(true);
        }

    }

    @Override
    public void notifyAllDataChanged() {
        // Reuses the cached manager list rather than reloading from storage.
        List<ZangiMessage> sharedMediaList = SharedMediaManager.INSTANCE.getSharedMediaList();
        setAndNotifyDataChange(sharedMediaList, "");
    }



    /**
     * FILE enables the options menu; any other type, or null, disables it.
     */
    private void setHasMenu(SharedMediaTypes anEnum) {
        if (anEnum != null) {
            switch (anEnum) {
                case FILE:
                    setHasOptionsMenu(true);
                    break;
                default:
                    setHasOptionsMenu(false);
                    break;
            }
        } else {
            setHasOptionsMenu(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The observer re-evaluates the empty state from the cached list when a download
        // completes; the Kotlin callback must return Unit. onDestroy removes it again.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.FILE_DOWNLOAD_COMPLETE, o -> {
            notifyAllDataChanged();
            return Unit.INSTANCE;
        });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onDestroy();

        // Any exception from cancelling, including one raised when no task was ever started, is
        // only printed so teardown continues.
        try {
            getSharedMediaTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Lets the search field stretch across the whole toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        if (searchEditFrame != null) {

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
            // Zeroing the left and right margins and padding lets the text box fill the expanded
            // search view.
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            searchAutoComplete.setLayoutParams(layoutParams);
        }

        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchAutoComplete.setHint(R.string.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke filters the manager's full list; the result only drives the
                // empty-state view. Returning false leaves the SearchView's default handling in
                // place.
                SharedMediaManager sharedMediaManager = SharedMediaManager.INSTANCE;
                List<ZangiMessage> data = sharedMediaManager.getSharedMediaList();
                List<ZangiMessage> searching = sharedMediaManager.getSearchedListByKey(data, newText);
                setAndNotifyDataChange(searching, newText);
                return false;
            }
        });

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * An inner class, so it can reach the fragment's adapter, flags and activity; its parameters
     * are fixed when it is constructed.
     */
    public class GetSharedMediaTask extends AsyncTask<Void, Void, List<ZangiMessage>> {

        private final SharedMediaTypes anEnum;
        private final String[] numbersArray;
        private final String searchKey;

        GetSharedMediaTask(final SharedMediaTypes anEnum, final String[] numbersArray, final String searchKey) {
            this.anEnum = anEnum;
            this.numbersArray = numbersArray;
            this.searchKey = searchKey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... voids) {
            List<ZangiMessage> currientContactFileMessages = new ArrayList<>();
            for (String s : numbersArray) {
                if (s.toLowerCase().startsWith("gid")) {
                    currientContactFileMessages.addAll(Engine.getInstance().getStorageService().getConversationFiles(s, searchKey, anEnum));
                } else {
                    currientContactFileMessages.addAll(Engine.getInstance().getStorageService().getConversationFiles(s, searchKey, anEnum));
                }
            }

            // Calls getZangiFileInfo on every message while still on the worker thread, before any
            // of them reach the UI.
            for (ZangiMessage mes : currientContactFileMessages) {
                mes.getZangiFileInfo();
            }

            // Checked after the storage work; a cancelled task returns null, and AsyncTask then
            // calls onCancelled instead of onPostExecute.
            if (isCancelled()) return null;

            android.util.Log.i("ABCDER", "set Data " + currientContactFileMessages.size());

            // The adapter and the manager get the same voice-free list, and isDataLoaded is set
            // even when no activity is attached to show it.
            if (sharedMediaAdapter != null && hasPermission) {
                isDataLoaded = true;
                List<ZangiMessage> withoutVoice = removeVoiceMessagesFromSharedMedia(currientContactFileMessages);
                // Data is handed to the adapter and redrawn on the UI thread.
                Activity activity = getActivity();
                // A detached fragment has no activity, so the UI update is skipped while the
                // manager list below is still set.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        sharedMediaAdapter.setData(withoutVoice);
                        sharedMediaAdapter.notifyDataSetChanged();
                    });
                }

                SharedMediaManager sharedMediaManager = SharedMediaManager.INSTANCE;
                sharedMediaManager.setSharedMediaList(withoutVoice);
            }

            // Returns the list with voice messages still included; onPostExecute uses it only for
            // the empty-state check, e.g. two voice and one image keep the layout hidden because
            // an image is present.
            return currientContactFileMessages;
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> currientContactFileMessages) {
            super.onPostExecute(currientContactFileMessages);
            // Guards against a task cancelled after doInBackground finished.
            if (isCancelled()) return;

            setAndNotifyDataChange(currientContactFileMessages, "");
        }

        /**
         * Copies into an array and walks it by index, keeping order: [image, voice, file] becomes
         * [image, file]; an empty input gives an empty list.
         */
        private List<ZangiMessage> removeVoiceMessagesFromSharedMedia(List<ZangiMessage> currientContactFileMessages) {
            int count = currientContactFileMessages.size();
            ZangiMessage[] mess = new ZangiMessage[count];
            currientContactFileMessages.toArray(mess);
            List<ZangiMessage> withoutVoice = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ZangiMessage m = mess[i];
                if (m.getMessageType() != MessageType.voice) {
                    withoutVoice.add(m);
                }
            }
            return withoutVoice;
        }
    }
}
