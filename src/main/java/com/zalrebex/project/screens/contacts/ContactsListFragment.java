/*
 * A list screen of address-book contacts that fills a ContactsAdapter from the engine's storage
 * service and opens a contact's info screen when a row is tapped. onCreate builds the shared
 * AvatarLoader, sized to the theme's list row height, and then calls initAdapter. initAdapter
 * picks the full list or the Zangi-only list from the isZangi flag, so setZangi must run before
 * onCreate. The scroll listener and onPause switch the loader's pause state so avatars are not
 * decoded during flings.
 */
package com.zalrebex.project.screens.contacts;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;

import com.zalrebex.project.AbstractZangiActivity;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.ContactsAdapter;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.screens.utils.AvatarLoader;

import java.util.List;

public class ContactsListFragment extends ListFragment {

    private static final String TAG = ContactsListFragment.class.getSimpleName();

    private boolean isZangi = false;
    private AvatarLoader mImageLoader;
    private boolean fromGiftFragment;

    /**
     * Resolves the theme's listPreferredItemHeight and converts it to pixels with the display
     * metrics, truncating the fraction; a 64dp row at density 1.5 gives 96. The result sizes the
     * avatar loader.
     */
    private int getListPreferredItemHeight() {
        TypedValue typedValue = new TypedValue();
        try {
            getActivity().getTheme().resolveAttribute(
                    android.R.attr.listPreferredItemHeight, typedValue, true);
        } catch (Exception e) {
            getActivity().getTheme().resolveAttribute(
                    android.R.attr.listPreferredItemHeight, typedValue, true);
        }
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return (int)typedValue.getDimension(metrics);
    }

    public AvatarLoader getImageLoader() {
        return mImageLoader;
    }

    public ContactsAdapter mAdapter;

    /**
     * Builds the adapter only once. If setAdapter already supplied one, nothing is created or
     * attached here, and a second call such as the one from a subclass's onCreate is a no-op.
     */
    public void initAdapter() {
        if(mAdapter == null) {
            setListAdapter(mAdapter = new ContactsAdapter(this, getActivity()));
            if(isZangi) loadZangiContacts();
            else loadAllContacts();
        }
    }

    /**
     * Clears any search key before replacing the data, so the whole stored list is shown
     * unfiltered. Does nothing until initAdapter has run; the two loaders below follow the same
     * pattern.
     */
    public void loadAllContacts() {
        if(mAdapter == null) {
            return;
        }
        mAdapter.setSearchKey("");
        mAdapter.update(ZangiEngine.getInstance().getStorageService().getContactsList());
    }

    public void loadNotZangiContacts() {
        if(mAdapter == null) {
            return;
        }
        mAdapter.setSearchKey("");
        mAdapter.update(ZangiEngine.getInstance().getStorageService().getNonZangiContacts());
    }

    /**
     * Has no null check, so it needs initAdapter to have run, which onCreate does.
     */
    public void updateList(List<Contact> list, String searchKey) {
        mAdapter.update(list, searchKey);
    }

    public void loadZangiContacts() {
        if(mAdapter == null) {
            return;
        }
        mAdapter.setSearchKey("");
        mAdapter.update(ZangiEngine.getInstance().getStorageService().getZangiContacts());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Avatar loading is paused only while the list flings and resumes on idle or touch
                // scrolling.
                if (scrollState == SCROLL_STATE_FLING) {
                    mImageLoader.setPauseWork(true);
                } else {
                    mImageLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is already attached in onCreate, and the row height is needed here to size
        // the loader before the adapter can request avatars.
        mImageLoader = AvatarLoader.getInstance(getActivity(), getListPreferredItemHeight(), R.drawable.chat_default_avatar);

        initAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_list_fragment, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the pause so the shared loader is not left frozen if the fragment stops
        // mid-fling.
        mImageLoader.setPauseWork(false);
    }

    /**
     * Looks up the tapped Contact by position and re-reads it from storage by identifier. It then
     * stores that contact and its id in ContactsManagerHelper, with recent info off, before
     * starting the contact info activity. When forMessaging is true the click stops after the
     * lookup.
     */
    private AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            Contact contact = (Contact) getListAdapter().getItem(position);
            if(forMessaging) {
                return;
            }
            ContactsManagerHelper.INSTANCE.setRecentInfo(false);
            ContactsManagerHelper.INSTANCE.setZangiCurrentContact(ZangiEngine.getInstance().getStorageService().getContactByIdentifire(contact.getIdentifire()));
            ContactsManagerHelper.INSTANCE.setZangiCurrentContactId(contact.getIdentifire());
            AbstractZangiActivity.startContactInfoACtivity(getContext(), false);


        }

    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaches whatever listener the field holds at this moment, so
        // setmOnItemListViewClickListener only takes effect if it is called before the view is
        // created.
        getListView().setOnItemClickListener(mOnItemListViewClickListener);
        getListView().setVisibility(View.VISIBLE);
    }
    private boolean forMessaging;

    /**
     * Assigns the field without calling setListAdapter, so the ListView keeps its current adapter.
     * A non-null value also stops initAdapter from building one.
     */
    public void setAdapter(ContactsAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    public void setImageLoader(AvatarLoader mImageLoader) {
        this.mImageLoader = mImageLoader;
    }

    public void setmOnItemListViewClickListener(AdapterView.OnItemClickListener mOnItemListViewClickListener) {
        this.mOnItemListViewClickListener = mOnItemListViewClickListener;
    }

    public void setZangi(boolean zangi) {
        isZangi = zangi;
    }
}
