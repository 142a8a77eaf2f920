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


    // Orders peers by their data; equal data marks a duplicate peer, which is dropped
    @Override
    public int compare(Model o1, Model o2) {

        // getData() of both must be non-null.
        return o1.getData().compareTo(o2.getData());
    }

    public Model(ConnectionBuilder remotePeer) {
        this.remotePeer = remotePeer;
    }
}
