/*
 * Lists discovered peers in a RecyclerView, one row per Model, with each row showing the Model's
 * data text. The first getInstance() call builds the single shared instance. Its constructor
 * registers a status callback on the shared P2PConnectionService that stores the status and
 * rebinds every row. Tapping a row sends a request to that row's peer through the service. On each
 * bind, the stored status decides whether the row's status label is hidden, shows connecting or
 * shows connected. Lists given to setRemotePeer are deduplicated and sorted by data before
 * display.
 */
package com.zalrebex.project.screens.P2PConnection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AdapterForDataTransfer extends RecyclerView.Adapter<AdapterForDataTransfer.ViewHolder> {

    private List<Model> remotePeer = new ArrayList<>();
    private Context context;
    private P2PConnectionService connection;
    /**
     * Last status reported by the service; onCreateViewHolder and the abort branch of
     * onBindViewHolder reset it to CONNECTING.
     */
    private int connected=P2PConnectionService.FLAG_CONNECTION_CONNECTING;
    private static AdapterForDataTransfer adapterForDataTransfer;

    public static AdapterForDataTransfer getInstance() {
        if(adapterForDataTransfer == null ) {
            adapterForDataTransfer = new AdapterForDataTransfer();
        }
        return adapterForDataTransfer;
    }

    private  AdapterForDataTransfer(){
        connection = P2PConnectionService.getInstance();
        // Registered once, since the constructor runs only for the single instance; any status
        // change triggers notifyDataSetChanged, so all visible rows rebind against the new value.
        connection.setConnectionStatus(new P2PConnectionService.ConnectionStatus() {
            @Override
            public void connectionStatus(int connected) {
                AdapterForDataTransfer.this.connected = connected;
                 notifyDataSetChanged();

            }
        });
    }

    private void removeDupliactes(){
        // The TreeSet orders with Model.compare, so Models with equal data collapse to the first
        // one added and the result is sorted by data: data B, A, B becomes A, B.
        Set<Model> noDuplicates = new TreeSet<>(new Model());
        noDuplicates.addAll(remotePeer);
        // Clears and refills the same list object the caller passed to setRemotePeer, so the
        // caller's list is changed too.
        remotePeer.clear();
        remotePeer.addAll(noDuplicates);
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        private TextView textView;
        private LinearLayout linearLayout;
        private  TextView userStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            linearLayout = (LinearLayout)itemView.findViewById(R.id.linearLayoutContainer);
            textView = (TextView)itemView.findViewById(R.id.textViewItem);
            userStatus = (TextView)itemView.findViewById(R.id.userStatus);
        }
    }

    public void disableClick(ViewHolder holder,boolean flag ){
        holder.linearLayout.setClickable(false);
    }

    @Override
    public int getItemCount() {
        return remotePeer.size();
    }

    public List<Model> getRemotePeer() {
        return remotePeer;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setRemotePeer(List<Model> remotePeer) {
        this.remotePeer = remotePeer;
        removeDupliactes();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.textView.setText(remotePeer.get(position).getData());
            // setOnClickListener makes the row clickable again, so each rebind undoes an earlier
            // disableClick until a branch below disables it again.
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connection.sendData(remotePeer.get(position).getRemotePeer(), "2", false);
                    if(AdapterForDataTransfer.this.connected == P2PConnectionService.FLAG_CONNECTION_CONNECTING){
                        holder.userStatus.setVisibility(View.VISIBLE);
                        holder.userStatus.setText(context.getString(R.string.data_transfer_connecting));
                        disableClick(holder,false);
                    }
                }
            });

             // The first row bound while the status is ABORT hides its label and resets the field
             // to CONNECTING, so later rows in the same pass are judged against CONNECTING.
             if(this.connected == P2PConnectionService.FLAG_CONNECTION_ABORT){
                 holder.userStatus.setVisibility(View.GONE);
                 AdapterForDataTransfer.this.connected=P2PConnectionService.FLAG_CONNECTION_CONNECTING;
             } else if (this.connected==P2PConnectionService.FLAG_CONNECTION_CONNECTED){
                 holder.userStatus.setVisibility(View.VISIBLE);
                 holder.userStatus.setText(context.getString(R.string.data_transfer_connected));
                 disableClick(holder,true);
             } else {
                 holder.userStatus.setVisibility(View.GONE);
             }

    }

    @Override
    public AdapterForDataTransfer.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_for_data_transfer, parent, false);
        connected = P2PConnectionService.FLAG_CONNECTION_CONNECTING;
        return new AdapterForDataTransfer.ViewHolder(v);
    }
}
