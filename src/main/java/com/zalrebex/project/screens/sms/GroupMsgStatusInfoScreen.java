/*
 * Lists who has seen and who has received one group message. onCreateView reads the message id
 * from the host activity's intent, loads the list, and registers a receiver that reloads it when a
 * status-change broadcast names the same id. onDestroyView unregisters that receiver. loadInfo
 * runs two storage queries on the background executor and posts one combined list with section
 * headers to the adapter on the main thread.
 */
package com.zalrebex.project.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.adapter.GroupMsgStatusAdapter;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.model.sms.info.MessageStatusInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupMsgStatusInfoScreen extends Fragment {
    private GroupMsgStatusAdapter adapter;
    private String mMsgId;
    private BroadcastReceiver updateStatusReceiver = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_msg_status_info_layout, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        adapter = new GroupMsgStatusAdapter(getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        // The id comes from the activity's intent extras, not from fragment arguments.
        String msgId = getActivity().getIntent().getExtras().getString("com.voltamovement.org.voltasecurecommunications.msg_id");
        mMsgId = msgId;
        loadInfo(msgId);
        updateStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String changedMsgId = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.msg_id");
                // Broadcasts for other messages are ignored. mMsgId is set before the receiver
                // exists, so it is non-null here.
                if (mMsgId.equals(changedMsgId)) {
                    loadInfo(changedMsgId);
                }
            }
        };

        // Registered on the activity, which is why onDestroyView unregisters it there. Each
        // onCreateView registers a new receiver.
        getActivity().registerReceiver(updateStatusReceiver , new IntentFilter("com.voltamovement.org.voltasecurecommunications.GROUP_MSG_STATUS_CHANGE"));
        return view;
    }

    private void loadInfo(final String _msgId) {

        // Seen entries come first, then delivered ones, each preceded by its header. A null or
        // empty list adds no header. With 2 seen and 0 delivered the result is [seen header, s1,
        // s2].
        Runnable runnable = () -> {
            List<MessageStatusInfo> deliveryList = Engine.getInstance().getStorageService().getMsgStatusInfoByMsgIdAndStatus(_msgId, MessageStatus.delivery.getValue());
            List<MessageStatusInfo> seenList = Engine.getInstance().getStorageService().getMsgStatusInfoByMsgIdAndStatus(_msgId, MessageStatus.seen.getValue());

            List<Object> objects = new ArrayList<>();
            if (seenList != null && !seenList.isEmpty()) {
                objects.add(new ListSection(MessageStatus.seen.getValue()));
                objects.addAll(seenList);
            }

            if (deliveryList != null && !deliveryList.isEmpty()) {
                objects.add(new ListSection(MessageStatus.delivery.getValue()));
                objects.addAll(deliveryList);
            }
            // The adapter is only touched on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(objects);
                }
            });

        };
        MainApplication.Companion.getMainExecutor().execute(runnable);
    }



    /**
     * Header row placed in the mixed list ahead of the entries for one MessageStatus value.
     */
    public class ListSection {
        int status;

        ListSection(int _status) {
            this.status = _status;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int _status) {
            this.status = _status;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(updateStatusReceiver);
    }
}
