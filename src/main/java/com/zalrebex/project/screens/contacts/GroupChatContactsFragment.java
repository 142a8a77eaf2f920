/*
 * A contact list restricted to Zangi contacts, shown through a GroupContactAdapter.
 */
package com.zalrebex.project.screens.contacts;

import android.os.Bundle;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.GroupContactAdapter;

public class GroupChatContactsFragment extends ContactsListFragment {

    public GroupChatContactsFragment() {
        setZangi(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initAdapter();
    }

    /**
     * Hides the inherited mAdapter. The inherited load methods read the superclass field, which
     * this class never sets.
     */
    public GroupContactAdapter mAdapter;

    /**
     * Reached first from the superclass onCreate through dynamic dispatch. It fills the list with
     * Zangi contacts directly and does not reset a search key.
     */
    @Override
    public void initAdapter() {
        if(mAdapter == null) {
            setListAdapter(mAdapter = new GroupContactAdapter(this, getActivity()));
            mAdapter.update(ZangiEngine.getInstance().getStorageService().getZangiContacts());
        }
    }
}
