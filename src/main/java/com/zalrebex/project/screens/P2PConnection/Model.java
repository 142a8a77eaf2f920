package com.zalrebex.project.screens.P2PConnection;

import transport.core.ConnectionBuilder;

import java.util.Comparator;

/**
 * Also serves as its own Comparator. The no-argument constructor gives an empty instance to pass
 * to a TreeSet.
 */
public class Model implements Comparator<Model> {

    private ConnectionBuilder remotePeer;
    private String data;

    public Model(ConnectionBuilder remotePeer, String data) {
        this.remotePeer = remotePeer;
        this.data = data;
    }

    public Model() {
    }

    public String getData() {
        return data;
    }

    public ConnectionBuilder getRemotePeer() {
        return remotePeer;
    }


    // Only equality of the data matters; used to drop duplicate peers
    @Override
    public int compare(Model o1, Model o2) {

        // getData() of o1 must be non-null.
        if (o1.getData().equals(o2.getData())) {
            return 0;
        }
        return 1;
    }

    public Model(ConnectionBuilder remotePeer) {
        this.remotePeer = remotePeer;
    }
}
