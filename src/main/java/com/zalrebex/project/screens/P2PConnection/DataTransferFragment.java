/*
 * Shows the peer-selection screen: it binds the shared P2PConnectionService to the hosting
 * activity, checks a permission, opens the connection and attaches the shared
 * AdapterForDataTransfer to the list. If Wi-Fi is off, a dialog that cannot be cancelled offers
 * Wi-Fi settings or closes the screen. A listener on the service passes peer list updates to the
 * adapter, asks the user to accept or decline an incoming transfer and reports a version error.
 * onDestroy stops the service and detaches the listener, the adapter and the context from the
 * shared singletons.
 */
package com.zalrebex.project.screens.P2PConnection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;

import transport.core.ConnectionBuilder;

import java.util.ArrayList;

public class DataTransferFragment extends BaseScreen {

     private Context context;
     private RecyclerView recyclerView;
     private P2PConnectionService connection;
     public AdapterForDataTransfer adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.data_transfer_layout, container, false);
        context = view.getContext();
        recyclerView = view.findViewById(R.id.recyclerViewForSearch);
        connection = P2PConnectionService.getInstance();
         connection.setActivity(getActivity());

        // Finishes the activity when the permission callback reports a refusal, and also right
        // away when the check returns false; in that case the rest of onCreateView still runs in
        // this call.
        boolean hasPermission = ZangiPermissionUtils.hasPermission(context, 1013, true, (list, result) -> {
            if (!result) {
                getActivity().finish();
            }
        });
        if (!hasPermission) {
            getActivity().finish();
        }

        // The adapter is a static singleton that outlives this fragment; its context must be set
        // before the RecyclerView creates holders, because inflation and the status strings read
        // it.
        adapter=AdapterForDataTransfer.getInstance();
        adapter.setContext(context);
        // Opened before the Wi-Fi check, so it runs whether or not the Wi-Fi dialog is shown.
        connection.openConnection();

        if(!ProjectUtils.isWifiTurnedOn(context)){

            AlertDialog.Builder alertDialogBuilder =  AlertDialogUtils.getAlertDialog(context);
            alertDialogBuilder.setTitle(getString(R.string.data_transfer_wifi_is_off));
            alertDialogBuilder.setMessage(getString(R.string.data_transfer_wifi_is_off_text));
            alertDialogBuilder.setCancelable(false);
            // Starts the Wi-Fi settings screen and finishes this activity in the same click.
            alertDialogBuilder.setPositiveButton(getString(R.string.data_transfer_settings).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                   startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                   getActivity().finish();
                }
            });

            alertDialogBuilder.setNegativeButton(getString(R.string.data_transfer_cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getActivity().finish();
                }
            });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            // Resizing the window after show() sets the dialog width from
            // AlertDialogUtils.getAlertSize() while the height wraps its content; every dialog
            // here repeats the same show, resize and register steps.
            alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
            AlertDialogUtils.setCurrentDialog(alert);
        }

        // Replaces any listener set earlier on the shared service; onDestroy sets it back to null.
        connection.setOnRemotePeer(new P2PConnectionService.onRemotePeer() {
            @Override
            public void onRemotePeerListUpdate(ArrayList<Model> remotePeers) {
                // The list received here is deduplicated in place, and all rows rebind.
                adapter.setRemotePeer(remotePeers);
            }

            // Asks the user about an incoming transfer from remotePeer, with dataToSend appended
            // to the message. The answer goes back to the same peer as the code 1 on confirm or 0
            // on cancel, and the dialog cannot be dismissed without choosing.
            @Override
            public void onConfirmReceiveData(ConnectionBuilder remotePeer,String dataToSend) {

                AlertDialog.Builder alertDialogBuilder = AlertDialogUtils.getAlertDialog(DataTransferFragment.this.context);
                alertDialogBuilder.setTitle(getString(R.string.data_transfer_alert_title));

                // The Armenian text needs the ablative suffix after the sender
                if(getString(R.string.data_transfer_alert_text).equals("Խնդրում ենք հաստատել տվյալների փոխանցումը")){
                    dataToSend+="-ից";
                    alertDialogBuilder.setMessage(getString(R.string.data_transfer_alert_text) + " " +dataToSend);
                }else {
                    alertDialogBuilder.setMessage(getString(R.string.data_transfer_alert_text) + " " +dataToSend);
                }
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(getString(R.string.data_transfer_alert_Confirmation).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        connection.sendData(remotePeer, "1", false);

                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.data_transfer_cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        connection.sendData(remotePeer, "0", false);

                    }
                });

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
                alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
                AlertDialogUtils.setCurrentDialog(alert);

            }

            // Cancelable dialog: the positive button opens a web address with ACTION_VIEW and
            // leaves this screen open, while the negative button finishes the activity.
            @Override
            public void onVersionError() {
                AlertDialog.Builder alertDialogBuilder = AlertDialogUtils.getAlertDialog(DataTransferFragment.this.context);
                alertDialogBuilder.setTitle(getString(R.string.data_transfer_older_version_alert_title));
                alertDialogBuilder.setMessage(getString(R.string.data_transfer_older_version_alert_text));
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton(getString(R.string.data_transfer_older_version_alert_button_text).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.autostart_ok_btn).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                });
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
                alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
                AlertDialogUtils.setCurrentDialog(alert);

            }
        });

        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service before clearing its listener; clearing the adapter's context after
        // detaching it keeps the singleton from holding this fragment's context.
        connection.stop();
        connection.setOnRemotePeer(null);
        connection=null;
        recyclerView.setAdapter(null);
        adapter.setContext(null);
    }
}
