/*
 * Lists the app's feature flags as switchable rows above a save button. onCreateView inflates the
 * layout and wires the button, which shows a restart toast. onViewCreated then builds one item per
 * flag, each holding that flag's current value from Constants, and hands the list to a
 * FunctionalitySwitchAdapter bound to the fragment's ListView. The items list and the adapter are
 * shared fields, so both stay null until onViewCreated has run.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.adapter.FunctionalitySwitchAdapter;
import com.zalrebex.project.core.services.impl.IStorageService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.items.FunctionalitySwitchItem;

import java.util.ArrayList;
import java.util.List;

public class AppFunctionalitySwitcher extends ListFragment {

    /**
     * Created in onViewCreated with this fragment and its context; null before that.
     */
    FunctionalitySwitchAdapter mAdapter;
    /**
     * Rows in display order, one per flag; null before onViewCreated.
     */
    List<FunctionalitySwitchItem> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_functionality_switcher, container, false);
        view.findViewById(R.id.save_configurations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The null check covers a click that arrives before onViewCreated has filled the
                // list.
                if (items != null) {
                    items.isEmpty();
                }

                // The toast is shown on every click, whatever the state of the items.
                Toast.makeText(getActivity(), "Please Restart Application", Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getListView below needs the inflated layout to hold a ListView with the id
        // android.R.id.list, or ListFragment throws; that is why the list is bound here, after
        // onCreateView has returned the view.
        mAdapter = new FunctionalitySwitchAdapter(this, getContext());
        // Each block below creates a new item, copies the flag's value at this moment and labels
        // it with the constant's name as a string literal, so renaming a constant does not change
        // its label.
        items = new ArrayList<>();
        FunctionalitySwitchItem item;
        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_STICKER_MARKET_ENABLED);
        item.setFunctionalityName("IS_STICKER_MARKET_ENABLED");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_CALL_FORWARDING_ENABLED);
        item.setFunctionalityName("IS_CALL_FORWARDING_ENABLED");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_MY_FREE_MINUTES_ENABLED);
        item.setFunctionalityName("IS_MY_FREE_MINUTES_ENABLED");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_GET_FREE_STICKERS);
        item.setFunctionalityName("IS_GET_FREE_STICKERS");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_CALL_HISTORY_ON);
        item.setFunctionalityName("IS_CALL_HISTORY_ON");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_VIDEO_ENABLED);
        item.setFunctionalityName("IS_VIDEO_ENABLED");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_CALL_BACK_ENABLED);
        item.setFunctionalityName("IS_CALL_BACK_ENABLED");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_CALL_OUT_ENABLED);
        item.setFunctionalityName("IS_CALL_OUT_ENABLED");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_LOW_BANDWIDTH_ENABLED);
        item.setFunctionalityName("IS_LOW_BANDWIDTH_ENABLED");
        items.add(item);

        // This row always starts switched off, because its value is the literal false rather than
        // a constant.
        item = new FunctionalitySwitchItem();
        item.setIsEnabled(false);
        item.setFunctionalityName("IS_VOIP_BLOCKING_ENABLED");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_GETTING_STARTED_ENABLED);
        item.setFunctionalityName("IS_GETTING_STARTED_ENABLED");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_WHY_APP_ENABLED);
        item.setFunctionalityName("IS_WHY_APP_ENABLED");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.SEND_REQUEST_BY_ZANGI_PATH);
        item.setFunctionalityName("SEND_REQUEST_BY_ZANGI_PATH");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_RATES_INFO);
        item.setFunctionalityName("IS_RATES_INFO");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_RATES_INFO_ACTIVITY);
        item.setFunctionalityName("IS_RATES_INFO_ACTIVITY");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_LANGUAGE);
        item.setFunctionalityName("IS_LANGUAGE");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_ASK_FOR_INVITE);
        item.setFunctionalityName("IS_ASK_FOR_INVITE");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_AUDIO_PIN);
        item.setFunctionalityName("IS_AUDIO_PIN");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_FB);
        item.setFunctionalityName("IS_FB");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.CAN_DELETE_REFERRAL);
        item.setFunctionalityName("CAN_DELETE_REFERRAL");
        items.add(item);

        // Like the VoIP blocking row, this one always starts switched off, because its value is
        // the literal false.
        item = new FunctionalitySwitchItem();
        item.setIsEnabled(false);
        item.setFunctionalityName("IS_VIRTUAL_NETWORK");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_PASSWORD_ENABLE_IN_REGISTRATION);
        item.setFunctionalityName("IS_PASSWORD_ENABLE_IN_REGISTRATION");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_PROMO_CODE);
        item.setFunctionalityName("IS_PROMO_CODE");
        items.add(item);

        item = new FunctionalitySwitchItem();
        item.setIsEnabled(Constants.IS_NOTIFY_WHO_JOINS);
        item.setFunctionalityName("IS_NOTIFY_WHO_JOINS");
        items.add(item);

        // The adapter receives the list only after all 24 rows are added, so the rows appear in
        // the order they were added above.
        mAdapter.setItems(items);
        getListView().setAdapter(mAdapter);
    }

    /**
     * Returns the storage service held by the Engine singleton, looked up on each call rather than
     * kept in a field.
     */
    protected IStorageService getStorageService() {
        return Engine.getInstance().getStorageService();
    }
}
