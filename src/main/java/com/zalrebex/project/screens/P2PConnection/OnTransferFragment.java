/*
 * Shows the progress of one data transfer in either direction. The direction, contact number,
 * remote peer and total length come through the setters, which must run before onCreateView reads
 * them. It registers three callbacks on the shared P2PConnectionService. A connection-time error
 * shows an interruption dialog. An upload/download listener turns each count into a percent of
 * transferArrayLength through P2PUtils.getPercent. A download-complete callback shows the
 * completion dialog. When download progress reaches 100, the screen sends finish to the remote
 * peer and shows the completion dialog. onDestroy disconnects any incoming connection, stops the
 * service and posts a conversation refresh.
 */
package com.zalrebex.project.screens.P2PConnection;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.P2PUtils;

import transport.core.Connection;
import transport.core.ConnectionBuilder;

public class OnTransferFragment extends BaseScreen {

    private boolean isIncoming;
    private TextView mainTextViewOnTransferData;
    private ProgressBar dataTransferProgressBar;
    private TextView exportImportDataTextView;
    private TextView progressTextView;
    /**
     * Denominator for every P2PUtils.getPercent call; it is set through setTransferArrayLength
     * before progress arrives.
     */
    private int transferArrayLength;
    private ConnectionBuilder remotePeer;
    private P2PConnectionService p2PConnectionService;
    private Context context;
    private String contactNumber;
    /**
     * Upload percent from the previous onUpload call. In the suffixed-label branch, the label
     * shows the larger of this value and the new percent: a previous 40 and a new 35 shows 40,
     * then stores 35.
     */
    private int uploadIndex;

    /**
     * Shows the completion dialog unless the fragment is detached; it is reached from the download
     * listener at 100% and from onDownloadComplete. OK finishes the activity, and
     * UPDATE_ALL_CONVERSATIONS is posted as soon as the dialog is shown.
     */
    private void alertDialog(){

        if(getActivity() == null ) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder =  AlertDialogUtils.getAlertDialog(context);
        alertDialogBuilder.setTitle(getString(R.string.data_transfer_title));
        alertDialogBuilder.setMessage(getString(R.string.data_transfer_complete_text));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(getString(R.string.autostart_ok_btn).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getActivity().finish();
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alert);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_ALL_CONVERSATIONS, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.on_transfer_fragment, container, false);
        dataTransferProgressBar = (ProgressBar)view.findViewById(R.id.data_transfer_progress_bar);
        exportImportDataTextView = (TextView)view.findViewById(R.id.exportImportDataTextView);
        progressTextView = (TextView) view.findViewById(R.id.progressTextView);
        context=view.getContext();

        // Sets the bar's scale to 100, the value the download check treats as complete.
        dataTransferProgressBar.setMax(100);
        mainTextViewOnTransferData= (TextView) view.findViewById(R.id.mainTextViewOnTransferData);

        // Reads isIncoming and contactNumber, so setIncoming and setContactNumber must run before
        // the view is created.
        if(isIncoming){
            exportImportDataTextView.setText(getString(R.string.data_transfer_on_transfer_importing_data));
            mainTextViewOnTransferData.setText(getString(R.string.data_transfer_on_transfer_text_download)+" "+contactNumber);
        }else {
            exportImportDataTextView.setText(getString(R.string.data_transfer_on_transfer_exporting_data));
            mainTextViewOnTransferData.setText(getString(R.string.data_transfer_on_transfer_text_upload)+" "+contactNumber);
        }

        p2PConnectionService= P2PConnectionService.getInstance();

        // Runs when the service reports a connection-time error. A detached fragment skips it;
        // otherwise it shows a dialog whose OK finishes the activity and posts a conversation
        // refresh.
        p2PConnectionService.setConnectionTimeError(() -> {

            if(getActivity() == null ) {
                return;
            }

            AlertDialog.Builder alertDialogBuilder = AlertDialogUtils.getAlertDialog(context);
            alertDialogBuilder.setTitle(getString(R.string.data_transfer_Wi_Fi_connection_iterapted));
            alertDialogBuilder.setMessage(getString(R.string.data_transfer_Wi_Fi_connection_iterapted_text));
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton(getString(R.string.autostart_ok_btn).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getActivity().finish();
                }
            });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
            AlertDialogUtils.setCurrentDialog(alert);
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_ALL_CONVERSATIONS, null);
        });

       // Initial label before any progress callback arrives.
       progressTextView.setText(String.valueOf(0) + "% " +getString(R.string.data_transfer_progress) + " " + String.valueOf(100) +"%");

        p2PConnectionService.setUploadDownloadListener(new UploadDownloadListener() {
            // Updates the label and the bar from the download count; the percent is recomputed
            // from the same arguments for each use.
            @Override
            public void onDownload(int downloading) {

                if(getActivity() == null ) {
                    return;
                }

                // The Armenian text needs the ablative suffix after the total
                if(getString(R.string.data_transfer_progress).equals("-ը")){
                    progressTextView.setText(String.valueOf(P2PUtils.getPercent(downloading, transferArrayLength)) +"% " + getString(R.string.data_transfer_progress) + " " + String.valueOf(100) +"%-ից");
                }else {
                    progressTextView.setText(String.valueOf(P2PUtils.getPercent(downloading, transferArrayLength))+"% " + getString(R.string.data_transfer_progress) + " " + String.valueOf(100) +"%");
                }
                dataTransferProgressBar.setProgress(P2PUtils.getPercent(downloading, transferArrayLength));

                // Completion acts only when remotePeer was set: it sends finish to that peer and
                // shows the completion dialog; without a peer it only logs.
                if(P2PUtils.getPercent(downloading, transferArrayLength)==100){
                    if(remotePeer!=null){
                        p2PConnectionService.sendData(remotePeer, "finish", false);
                        Log.i("P2PLog","Sending Finish");
                        alertDialog();
                    }
                    Log.i("P2PLog","onDownload EmojiListener "+P2PUtils.getPercent(downloading, transferArrayLength));

                }
            }

            // Upload progress never sends finish or shows a dialog here; only the label and the
            // bar change.
            @Override
            public void onUpload(int uploading) {
                if(getActivity() == null ) {
                    return;
                }

                if(getString(R.string.data_transfer_progress).equals("-ը")){
                    progressTextView.setText( (uploadIndex < P2PUtils.getPercent(uploading, transferArrayLength)? String.valueOf(P2PUtils.getPercent(uploading, transferArrayLength)): String.valueOf(uploadIndex)) + "% " + getString(R.string.data_transfer_progress) + " " + String.valueOf(100) +"%-ից");
                }else {
                    progressTextView.setText( String.valueOf(P2PUtils.getPercent(uploading, transferArrayLength)) +"% " + getString(R.string.data_transfer_progress) + " " + String.valueOf(100) +"%");
                }
                // Stored after the label is built, so the comparison above uses the previous
                // call's percent.
                uploadIndex=P2PUtils.getPercent(uploading, transferArrayLength);
                dataTransferProgressBar.setProgress(P2PUtils.getPercent(uploading, transferArrayLength));

            }
        });

        p2PConnectionService.setOnDownloadComplete(new P2PConnectionService.onDownloadComplete() {
            @Override
            public void onDownloadComplete() {

                alertDialog();
                Log.i("P2PLog","onDownload Complete");

            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects the service's incoming connection, when one exists, before stopping the
        // service.
        Connection incomingConnection = p2PConnectionService.incomingConnection;
        if (incomingConnection != null) {
            incomingConnection.disconnect();
        }
        p2PConnectionService.stop();
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_ALL_CONVERSATIONS, null);
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public void setIncoming(boolean incoming) {
        isIncoming = incoming;
    }

    public void setRemotePeer(ConnectionBuilder remotePeer) {
        this.remotePeer = remotePeer;
    }

    /**
     * The total that progress counts are measured against; a value set after progress begins
     * changes only later percents.
     */
    public void setTransferArrayLength(int transferArrayLength) {
        this.transferArrayLength = transferArrayLength;
    }
}
