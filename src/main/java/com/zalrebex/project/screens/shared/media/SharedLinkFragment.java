/*
 * Shows the link messages from the conversations whose numbers the hosting activity passes in its
 * intent, and lets the user open, select, delete and search them. onCreateView builds the list and
 * starts a background task that queries storage for each number. The task stores the combined
 * result in the SharedMediaManager singleton and hands a reversed copy to the adapter on the main
 * thread. Search filtering and notifyAllDataChanged read back the manager's list, while the
 * adapter holds the displayed rows and the current selection. Search mode and search text live in
 * the listener given to setDelegate, which must be set before the options menu is built because
 * the menu code reads it without a null check.
 */
package com.zalrebex.project.screens.shared.media;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.enums.SharedMediaTypes;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.links.MessageLink;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.interfaces.SharedMediaDelegate;
import com.zalrebex.project.interfaces.SharedMediaTabsSearchListener;
import com.zalrebex.project.items.ILoadingView;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.contacts.CustomLayoutManager;
import com.zalrebex.project.screens.shared.media.adapter.SharedLinkAdapter;
import com.zalrebex.project.screens.shared.media.utils.SharedMediaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Link tab of the shared media screen, acting as the SharedMediaDelegate that SharedMediaActivity
 * drives for select-all clearing, deletion and refreshes.
 */
public class SharedLinkFragment extends BaseScreen implements SharedMediaDelegate {

    /**
     * Serves both as this screen's id and as the log tag.
     */
    private final String TAG = SharedLinkFragment.class.getCanonicalName();

    private SharedLinkAdapter sharedLinkAdapter;
    /**
     * Only the most recently started task is kept, so onDestroy cancels only that one.
     */
    private GetSharedMediaLinkTask getSharedMediaLinkTask;
    private SharedMediaTabsSearchListener delegate;

    private LinearLayout no_link_layout;
    /**
     * Fixed to LINK by the constructor; it selects both the storage query and whether a menu is
     * shown.
     */
    private SharedMediaTypes sharedMediaType;
    private String[] numbersArray;
    /**
     * Scrolling is turned off while a search query is applied and turned back on in
     * setAndNotifyDataChange.
     */
    private CustomLayoutManager layoutManager;

    public SharedLinkFragment() {
        sharedMediaType = SharedMediaTypes.LINK;
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.SHARED_MEDIA_FRAGMENT);
    }

    public class GetSharedMediaLinkTask extends AsyncTask<Void, Void, List<ZangiMessage>> {

        /**
         * The inputs are captured at construction, so later changes to the fragment's fields do
         * not affect a task already running.
         */
        private final SharedMediaTypes sharedMediaType;
        private final String[] numbersArray;
        private final String searchKey;

        GetSharedMediaLinkTask(SharedMediaTypes sharedMediaType, String[] numbers, String key) {
            super();
            this.sharedMediaType = sharedMediaType;
            this.numbersArray = numbers;
            this.searchKey = key;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... params) {
            List<ZangiMessage> zangiMessages = new ArrayList<ZangiMessage>();
            // A task cancelled before it starts returns null. AsyncTask then calls onCancelled
            // instead of onPostExecute, so null never reaches the adapter.
            if (this.isCancelled()) {
                return null;
            }

            // Results are concatenated in the order of the numbers, with each conversation's files
            // kept in storage order.
            for (String phone : numbersArray) {
                phone.toLowerCase().startsWith("gid");

                List<ZangiMessage> zangiFiles = Engine.getInstance().getStorageService().getConversationFiles(phone, searchKey, sharedMediaType);
                zangiMessages.addAll(zangiFiles);
            }
            // The manager keeps a copy in storage order, and only the returned list is reversed.
            // For example, storage rows [A, B, C] leave the manager holding [A, B, C] and the
            // adapter showing [C, B, A].
            SharedMediaManager.INSTANCE.setSharedLinkList(new ArrayList<ZangiMessage>(zangiMessages));
            Collections.reverse(zangiMessages);
            return zangiMessages;
        }

        /**
         * Runs on the main thread. The cancel check stops a task cancelled during its background
         * work from touching views of a destroyed fragment.
         */
        @Override
        protected void onPostExecute(List<ZangiMessage> result) {
            super.onPostExecute(result);
            if (this.isCancelled()) {
                return;
            }

            // An empty key clears any search text held by the adapter for the freshly loaded list.
            setAndNotifyDataChange(result, "");
        }
    }

    /**
     * The thread pool executor lets this query run in parallel instead of queuing behind other
     * AsyncTasks on the default serial executor.
     */
    private void getSharedMedia(SharedMediaTypes sharedMediaType, String[] numberArray, String key) {
        getSharedMediaLinkTask = new GetSharedMediaLinkTask(sharedMediaType, numberArray, key);
        getSharedMediaLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only LINK and FILE get the search menu, and null or any other type hides it. With the type
     * fixed to LINK, the menu is shown here.
     */
    private void setHasMenu(SharedMediaTypes type) {
        if (type != null) {
            switch (type) {
                case LINK:
                case FILE:
                    setHasOptionsMenu(true);
                    break;
                default:
                    setHasOptionsMenu(false);
            }
        } else {
            setHasOptionsMenu(false);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.shared_media_link_fragment, container, false);

        // Must exist before the task finishes, because setAndNotifyDataChange calls
        // setScrollEnabled on it.
        layoutManager = new CustomLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        // Routes taps and long presses by adapter position to the open and select logic below.
        // Invites do not apply to links, so that callback is empty.
        BaseClickListeners baseClickListeners = new BaseClickListeners() {
            @Override
            public void OnClickListener(View view, int position) {
                itemClickFunctionality(position);
            }

            @Override
            public void OnLongClickListener(View view, int position) {
                itemLongClickFunctionality(position);
            }

            @Override
            public void inviteOnClick(Contact contact, ILoadingView loadingView) {

            }
        };
        sharedLinkAdapter = new SharedLinkAdapter(getActivity(), baseClickListeners);
        no_link_layout = rootView.findViewById(R.id.no_link_layout);

        RecyclerView mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setAdapter(sharedLinkAdapter);
        mRecyclerView.setHasFixedSize(true);

        // Touching the list hides the keyboard. Returning false leaves the event unconsumed, so
        // the RecyclerView still scrolls.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyPad(v);
                return false;
            }
        });

        numbersArray = getActivity().getIntent().getStringArrayExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA);
        setHasMenu(sharedMediaType);

        // A null key asks storage for every link without a filter.
        String searchKey = null;
        getSharedMedia(sharedMediaType, numbersArray, searchKey);

        return rootView;
    }

    /**
     * Toggles membership in the adapter's selection list, which uses the messages' equals. It then
     * redraws only that row and hands the same list to the activity so the activity's selection
     * state can follow it.
     */
    private void updateSelect(int position, ZangiMessage zangiMessage) {
        if (sharedLinkAdapter.getSelectedMssagesList().contains(zangiMessage)) {
            removeSelectedMsgId(zangiMessage);
        } else {
            addSelectedMsgId(zangiMessage);
        }
        sharedLinkAdapter.notifyItemChanged(position);
        ((SharedMediaActivity)
                getActivity()).setLinkMessageList(sharedLinkAdapter.getSelectedMssagesList());
    }

    private DialogInterface.OnCancelListener cancelListener = (dialog) -> {
        back();
    };

    /**
     * Swaps in an empty selection before redrawing so that rebound rows appear unselected. The old
     * list is kept to find each row to redraw by message id. For example, with two selected
     * messages at positions 3 and 7, only those two rows are refreshed.
     */
    @Override
    public void removeAllSelects() {
        List<ZangiMessage> sharedLinkList = sharedLinkAdapter.getSelectedMssagesList();
        sharedLinkAdapter.setSelectedMssagesList(new ArrayList<ZangiMessage>());
        for (int i = 0; i < sharedLinkList.size(); i++) {
            int pos = sharedLinkAdapter.getItemPosition(sharedLinkList.get(i).getMsgId());
            sharedLinkAdapter.notifyItemChanged(pos);
        }
        showOrHideNoMediaLayout(sharedLinkAdapter.getItemCount() == 0);
    }


    public void addSelectedMsgId(ZangiMessage message) {
        sharedLinkAdapter.getSelectedMssagesList().add(message);
    }

    public void removeSelectedMsgId(ZangiMessage message) {
        sharedLinkAdapter.getSelectedMssagesList().remove(message);
    }

    @Override
    public void deleteAllSelectedItems() {
        // The selection list itself is not emptied here.
        List<ZangiMessage> selectedMessageList = sharedLinkAdapter.getSelectedMssagesList();
        // Removes the selection from both the adapter data and the shared manager list, then
        // redraws the list.
        sharedLinkAdapter.getData().removeAll(selectedMessageList);
        SharedMediaManager.INSTANCE.getSharedLinkList().removeAll(selectedMessageList);
        sharedLinkAdapter.notifyDataSetChanged();
    }


    /**
     * With nothing selected in the activity, a tap opens the message's first link with
     * ACTION_VIEW, which is usually handled by a browser. Once at least one item is selected, taps
     * toggle selection instead, so a long press starts selection mode.
     */
    public void itemClickFunctionality(int position) {
        ZangiMessage message = sharedLinkAdapter.getItem(position);
        if (((SharedMediaActivity) getActivity()).selectedItemsCount == 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((MessageLink) message.getMessageLinks().get(0)).getUri()));
            getActivity().startActivity(browserIntent);
        } else {
            updateSelect(position, message);
        }
    }

    public void itemLongClickFunctionality(int position) {
        ZangiMessage message = sharedLinkAdapter.getItem(position);
        updateSelect(position, message);
    }

    /**
     * Reloads the full unfiltered list kept by the manager, in the manager's order, with no search
     * key.
     */
    @Override
    public void notifyAllDataChanged() {
        List<ZangiMessage> search = SharedMediaManager.INSTANCE.getSharedLinkList();
        setAndNotifyDataChange(search, "");
    }

    @Override
    public void setAndNotifyDataChange(List<ZangiMessage> messageList, String key) {
        sharedLinkAdapter.searchKey = key;
        sharedLinkAdapter.setData(messageList);
        showOrHideNoMediaLayout(sharedLinkAdapter.getItemCount() == 0);
        sharedLinkAdapter.notifyDataSetChanged();
        layoutManager.setScrollEnabled(true);
    }

    public void setDelegate(SharedMediaTabsSearchListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void showOrHideNoMediaLayout(boolean isEmpty) {
        if (isEmpty) {
            no_link_layout.setVisibility(View.VISIBLE);
        } else {
            no_link_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Removes the SearchView's default width cap so the field can stretch across the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // Zeroes the side margins of the edit frame and applies the same layout params to the text
        // field, then strips its horizontal padding so the text sits flush.
        if (searchEditFrame != null) {
            LinearLayout.LayoutParams searchEditFrameParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
            searchEditFrameParams.setMargins(0, searchEditFrameParams.topMargin, 0, searchEditFrameParams.bottomMargin);
            searchEditText.setLayoutParams(searchEditFrameParams);
        }
        int horizontalPadding = 0;
        int verticalPadding = searchEditText.getPaddingTop();
        searchEditText.setPadding(horizontalPadding, verticalPadding, 0, searchEditText.getPaddingBottom());
        searchEditText.setTextColor(getResources().getColor(R.color.color_white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchEditText.setHint(R.string.search);
        // Tabs share one search state, so only the tab tagged "Link" reacts. Losing focus clears
        // the adapter's key and leaves search mode, and gaining focus enters it.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (delegate.getCurrentFragmentTag().equals("Link")) {
                    if (!hasFocus) {
                        sharedLinkAdapter.searchKey = "";
                        sharedLinkAdapter.notifyDataSetChanged();
                        delegate.changeSearchMode(false);
                    } else {
                        delegate.changeSearchMode(true);
                    }
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behavior,
                // since filtering already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Scrolling stays off until setAndNotifyDataChange installs the filtered list.
                layoutManager.setScrollEnabled(false);

                if (newText != null)
                    delegate.setSearchText(newText);
                // Filtering always starts from the manager's full list, not from the rows on
                // screen, so deleting characters widens the results again. For example, going from
                // "ab" back to "a" shows every match for "a".
                List<ZangiMessage> messageList = SharedMediaManager.INSTANCE.getSharedLinkList();
                List<ZangiMessage> newList = SharedMediaManager.INSTANCE.getSearchedListByKey(messageList, newText);
                setAndNotifyDataChange(newList, newText);
                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Restores an active search, for example after switching tabs. The search view is expanded
        // and the saved text is set without submitting, which still fires onQueryTextChange and
        // refilters.
        if (delegate.getSearchMode()) {
            searchView.setIconified(false);
            searchView.setQuery(delegate.getSearchText(), false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // cancel(true) may interrupt the worker thread and stops onPostExecute from running
            // after the fragment is gone.
            getSharedMediaLinkTask.cancel(true);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        Log.d(TAG, "onDestroy");
    }
}
