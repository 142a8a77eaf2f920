/*
 * Shows the document messages shared in one or more conversations, whose numbers come from the
 * host activity's intent. GetSharedDocumentTask loads the files for each number from storage in
 * the background, caches the combined list in SharedMediaManager and then shows it. Searching
 * filters that cached list and replaces the adapter data, while focus changes switch the
 * delegate's search mode. A tap opens the document, or toggles its selection once the activity has
 * selected items, and the selected list is passed back to SharedMediaActivity. The delegate must
 * be set before the options menu is created, because the menu code calls it without a null check.
 */
package com.zalrebex.project.screens.shared.media;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.enums.SharedMediaTypes;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.interfaces.SharedMediaDelegate;
import com.zalrebex.project.interfaces.SharedMediaTabsSearchListener;
import com.zalrebex.project.items.ILoadingView;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.contacts.CustomLayoutManager;
import com.zalrebex.project.screens.shared.media.adapter.SharedDocumentAdapter;
import com.zalrebex.project.screens.shared.media.utils.SharedMediaManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharedDocumentFragment extends BaseScreen implements SharedMediaDelegate {
    /**
     * Used both as the screen id and as the log tag.
     */
    private final String TAG = SharedDocumentFragment.class.getCanonicalName();
    private SharedDocumentAdapter sharedDocumentAdapter;
    /**
     * Kept so that onDestroy can cancel a load that is still running.
     */
    private GetSharedDocumentTask getSharedDocumentTask;
    /**
     * Always FILE in this fragment; it is passed to the storage query to choose which message
     * files are returned.
     */
    private SharedMediaTypes mediaType = SharedMediaTypes.FILE;
    private CustomLayoutManager layoutManager;
    private LinearLayout noDocumentLayout;
    private String[] numbersArray;
    /**
     * Tab host that tracks the current tab, the search mode and the search text across tabs. It is
     * read in onCreateOptionsMenu and in the search listeners.
     */
    private SharedMediaTabsSearchListener delegate;

    public SharedDocumentFragment() {
        super();
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.SHARED_MEDIA_FRAGMENT);
    }

    /**
     * Runs on AsyncTask's thread pool, so this load does not wait behind other tasks on the
     * default serial executor.
     */
    private void getSharedMedia(final SharedMediaTypes mediaType, final String[] numbersArray, final String searchKey) {
        getSharedDocumentTask = new GetSharedDocumentTask(mediaType, numbersArray, searchKey);
        getSharedDocumentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles membership in the adapter's selected list and redraws only that row. The full
     * selected list is then handed to the host, which must be a SharedMediaActivity.
     */
    private void updateSelect(int position, ZangiMessage zangiMessage) {
        if (sharedDocumentAdapter.getSelectedMssagesList().contains(zangiMessage)) {
            removeSelectedMsgId(zangiMessage);
        } else {
            addSelectedMsgId(zangiMessage);
        }
        sharedDocumentAdapter.notifyItemChanged(position);
        ((SharedMediaActivity) getActivity()).setDocumentMessagesList(sharedDocumentAdapter.getSelectedMssagesList());
    }

    /**
     * Adds without a duplicate check, so updateSelect checks contains first.
     */
    public void addSelectedMsgId(ZangiMessage zangiMessage) {
        sharedDocumentAdapter.getSelectedMssagesList().add(zangiMessage);
    }

    @Override
    public void deleteAllSelectedItems() {
        // The selected list is read before removal, so the same messages leave both collections.
        List<ZangiMessage> selectedMssagesList = sharedDocumentAdapter.getSelectedMssagesList();
        // Removes the entries from both the adapter data and the shared cache, so a later search
        // over the cache cannot bring them back. The adapter is then redrawn.
        sharedDocumentAdapter.getData().removeAll(selectedMssagesList);
        SharedMediaManager.INSTANCE.getSharedDocumentList().removeAll(selectedMssagesList);
        sharedDocumentAdapter.notifyDataSetChanged();
    }

    /**
     * With nothing selected, a tap opens the file. A missing extension is appended for the
     * existence check: path ".../abc" with type "pdf" becomes ".../abc.pdf", while ".../abc.pdf"
     * is left as is. If that file exists, openDocument gets the stored path and type. Otherwise
     * the document is opened through its file info.
     */
    public void itemClickFunctionality(int position) {
        ZangiMessage zangiMessage = sharedDocumentAdapter.getItem(position);
        if (((SharedMediaActivity) getActivity()).selectedItemsCount == 0){
            String fileType = zangiMessage.getZangiFileInfo().getFileType();
            String filePath = zangiMessage.getFilePath();
            if (!TextUtils.isEmpty(fileType) && !TextUtils.isEmpty(filePath) && !filePath.endsWith(fileType)) {
                filePath = filePath + "." + fileType;
            }
            File file = new File(filePath);
            if (file.exists()) {
                ZangiFileUtils.openDocument(zangiMessage.getFilePath(), zangiMessage.getZangiFileInfo().getFileType(), getActivity());
            } else {
                ZangiFileUtils.openDocumentByFileInfo(null, zangiMessage.getZangiFileInfo(), getActivity());
            }
        } else {
            updateSelect(position, zangiMessage);
        }
    }

    /**
     * A long press toggles selection whatever the current count, and is how the first item gets
     * selected.
     */
    public void itemLongClickFunctionality(int position) {
        ZangiMessage zangiMessage = sharedDocumentAdapter.getItem(position);
        updateSelect(position, zangiMessage);
    }

    @Override
    public void notifyAllDataChanged() {
        setAndNotifyDataChange(SharedMediaManager.INSTANCE.getSharedDocumentList(), "");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);
        // Get the SearchView and set the searchable configuration
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Lets the search field take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        final SearchView.SearchAutoComplete searchTextView = searchView.findViewById(R.id.search_src_text);
        LinearLayout searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // The edit frame's layout params are reused for the text view with the left and right
        // margins set to 0.
        if (searchEditFrame != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
            lp.setMargins(0, lp.topMargin, 0, lp.bottomMargin);
            searchTextView.setLayoutParams(lp);
        }

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Several tabs share the activity's menu, so focus changes are handled only while
                // the "Document" tab is current.
                if (!delegate.getCurrentFragmentTag().equals("Document")) {
                    return;
                }

                // Losing focus clears the highlight key in the adapter and leaves search mode.
                if (!hasFocus) {
                    sharedDocumentAdapter.searchKey = "";
                    sharedDocumentAdapter.notifyDataSetChanged();

                    delegate.changeSearchMode(false);
                } else {
                    delegate.changeSearchMode(true);
                }
            }
        });

        searchTextView.setPadding(0, searchTextView.getPaddingTop(), 0, searchTextView.getPaddingBottom());
        searchTextView.setTextColor(getResources().getColor(R.color.color_white));
        searchTextView.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchTextView.setHint(R.string.search);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Scrolling stays off while the data is swapped and is turned back on at the end
                // of setAndNotifyDataChange.
                layoutManager.setScrollEnabled(false);
                if (newText != null) {
                    delegate.setSearchText(newText);
                }
                SharedMediaManager manager = SharedMediaManager.INSTANCE;
                // Each search filters the full cached list, not the list on screen, so shortening
                // or deleting the text brings earlier entries back.
                List<ZangiMessage> currentChatMessages = manager.getSharedDocumentList();
                List<ZangiMessage> searchedList = manager.getSearchedListByKey(currentChatMessages, newText);
                setAndNotifyDataChange(searchedList, newText);
                // Returning false leaves the SearchView's default handling of the text change in
                // place.
                return false;
            }
        });

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        // When the menu is rebuilt in search mode, the field is reopened with the saved text,
        // without submitting it.
        if (delegate.getSearchMode()) {
            searchView.setIconified(false);
            searchView.setQuery(delegate.getSearchText(), false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_media_document_fragment, container, false);
        noDocumentLayout = (LinearLayout) view.findViewById(R.id.no_document_layout);
        layoutManager = new CustomLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        boolean isRtl = OrientationManager.INSTANCE.isRtl();
        sharedDocumentAdapter = new SharedDocumentAdapter(getActivity(), new BaseClickListeners() {
            @Override
            public void OnClickListener(View view, int position) {
                itemClickFunctionality(position);
            }

            @Override
            public void OnLongClickListener(View view, int position) {
                itemLongClickFunctionality(position);
            }

            @Override
            public void inviteOnClick(Contact contact, ILoadingView item) {

            }
        }, isRtl);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(sharedDocumentAdapter);
        recyclerView.setHasFixedSize(true);
        Intent intent = getActivity().getIntent();
        numbersArray = intent.getStringArrayExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA);

        setHasOptionsMenu(true);
        getSharedMedia(mediaType, numbersArray, null);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The try also absorbs the NullPointerException raised when no load was ever started.
        try {
            getSharedDocumentTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void removeAllSelects() {
        List<ZangiMessage> oldSelectedList = sharedDocumentAdapter.getSelectedMssagesList();
        ArrayList<ZangiMessage> zangiMessages = new ArrayList<>();
        sharedDocumentAdapter.setSelectedMssagesList(zangiMessages);
        for (int i = 0; i < oldSelectedList.size(); i++) {
            int position = sharedDocumentAdapter.getItemPosition(oldSelectedList.get(i).getMsgId());
            sharedDocumentAdapter.notifyItemChanged(position);
        }
        showOrHideNoMediaLayout(sharedDocumentAdapter.getItemCount() == 0);
    }

    /**
     * The parameter is a message, not an id, and is removed by equality from the adapter's
     * selected list.
     */
    public void removeSelectedMsgId(ZangiMessage msgId) {
        sharedDocumentAdapter.getSelectedMssagesList().remove(msgId);
    }

    @Override
    public void setAndNotifyDataChange(List<ZangiMessage> currentContactFileMessages, String newText) {
        sharedDocumentAdapter.setData(currentContactFileMessages);
        sharedDocumentAdapter.searchKey = newText;
        showOrHideNoMediaLayout(sharedDocumentAdapter.getItemCount() == 0);
        sharedDocumentAdapter.notifyDataSetChanged();
        layoutManager.setScrollEnabled(true);
    }

    public void setDelegate(SharedMediaTabsSearchListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void showOrHideNoMediaLayout(boolean show) {
        if (show) {
            noDocumentLayout.setVisibility(View.VISIBLE);
        } else {
            noDocumentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Captures its query parameters when it is created. As an inner class it calls back into the
     * fragment from onPostExecute.
     */
    public class GetSharedDocumentTask extends AsyncTask<Void, Void, List<ZangiMessage>> {
        private final String[] numbersArray;
        private final SharedMediaTypes mediaType;
        private final String searchKey;

        GetSharedDocumentTask(final SharedMediaTypes mediaType, final String[] numbersArray, final String searchKey) {
            this.mediaType = mediaType;
            this.numbersArray = numbersArray;
            this.searchKey = searchKey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... params) {
            List<ZangiMessage> list = new ArrayList<>();
            // Returns null when cancelled before the work starts. AsyncTask does not call
            // onPostExecute for a cancelled task.
            if (isCancelled()) {
                return null;
            }
            // The results for each number are appended in the order of the array, so files from
            // several conversations end up in one list.
            for (String number: numbersArray) {
                number.toLowerCase().startsWith("gid");
                List<ZangiMessage> zangiMessageList = Engine.getInstance().getStorageService().getConversationFiles(number, searchKey, mediaType);
                list.addAll(zangiMessageList);
            }
            // Caches the combined list. Search, notifyAllDataChanged and deleteAllSelectedItems
            // all work from this cache.
            SharedMediaManager.INSTANCE.setSharedDocumentList(list);
            return list;
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> currentContactFileMessages) {
            super.onPostExecute(currentContactFileMessages);
            if (isCancelled()) {
                Log.d(TAG, "stopped");
            } else {
                setAndNotifyDataChange(currentContactFileMessages, "");
            }
        }
    }
}
