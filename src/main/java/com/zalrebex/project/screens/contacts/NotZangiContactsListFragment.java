/*
 * A contact list that shows only the contacts storage reports as non-Zangi.
 */
package com.zalrebex.project.screens.contacts;

import android.os.Bundle;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.ContactsAdapter;

public class NotZangiContactsListFragment extends ContactsListFragment {

    public NotZangiContactsListFragment() {
        setZangi(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initAdapter();
    }

    /**
     * Replaces the flag-based choice in the superclass. It always loads the non-Zangi list into a
     * plain ContactsAdapter, and runs only once because of the null check.
     */
    @Override
    public void initAdapter() {
        if(mAdapter == null) {
            setListAdapter(mAdapter = new ContactsAdapter(this, getActivity()));
            mAdapter.update(ZangiEngine.getInstance().getStorageService().getNonZangiContacts());
        }
    }
}
