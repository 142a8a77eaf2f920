/*
 * Lists a fixed set of server hosts. When the user picks one, it is saved as the RTMP host
 * setting, the engine is restarted so the new host takes effect, and the screen goes back. The
 * list is rebuilt each time the view is created.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.adapter.ServersListAdapter;
import com.zalrebex.project.items.ServersItem;
import com.zalrebex.project.screens.BaseScreen;

import java.util.ArrayList;

public class ServerFragment extends BaseScreen {

    private final static String TAG = ScreenTabMore.class.getCanonicalName();

    private ListView serversList;
    private ServersListAdapter serversListAdapter;

    private ArrayList<ServersItem> serversNames;
    private ServersItem item;

    public ServerFragment() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.ABOUT_T);
    }

    /**
     * On Create View function Add content from xml file
     *
     * @param inflater           it is LayoutInflater object from widget
     * @param container          it is ViewGroup object from widget
     * @param savedInstanceState it is Bundle object from widget
     * @return this function return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retval = inflater.inflate(R.layout.server_list_fragment, container, false);
        // The adapter is attached empty and filled below with update, followed by
        // notifyDataSetChanged so the list redraws.
        serversList = retval.findViewById(R.id.server_list);

        serversListAdapter = new ServersListAdapter(getActivity());
        serversList.setAdapter(serversListAdapter);

        serversNames = new ArrayList<>();
        // Entries keep this order. The clicked position indexes straight into serversNames, so the
        // list and the adapter's data must stay in the same order.
        String[] servCastArray = {"127.0.0.1", "192.168.0.135", "zms-us1.host-a.example", "vzgo.host-a.example", "smstest.host-a.example", "media.example", "zvc7.host-a.example", "zvx1.host-b.example", "zvx2.host-b.example", "203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4", "203.0.113.5", "203.0.113.6", "203.0.113.7", "aws0.host-a.example", "aws.host-a.example", "aws1.host-a.example", "aws2.host-a.example", "aws3.host-a.example", "aws4.host-a.example", "aws5.host-a.example", "aws6.host-a.example", "aws7.host-a.example", "aws8.host-a.example", "aws9.host-a.example", "aws10.host-a.example"};
        for (String servCastName : servCastArray) {
            item = new ServersItem();
            item.setServerName(servCastName);
            serversNames.add(item);
        }

        serversListAdapter.update(serversNames);
        serversListAdapter.notifyDataSetChanged();

        serversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen host is saved before the engine is stopped and started again, so the
                // restart picks up the new value. The engine is always stopped before it is
                // started, and back() closes the screen afterwards.
                BaseScreen.getConfigurationService().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", serversNames.get(position).getServerName(), true);
                Engine.getInstance().stop();
                Engine.getInstance().start();

                back();
            }
        });

        return retval;
    }
}
