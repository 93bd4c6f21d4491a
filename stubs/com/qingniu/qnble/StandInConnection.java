package com.qingniu.qnble;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.scale.constant.BroadcastConst;
import com.qingniu.scale.model.BleUser;

/**
 * Stand-in for the connection of one of the maker's services (the device itself is not
 * rebuilt): it keeps the device and user it was started with, broadcasts the connection state
 * with the device's mac when it starts and stops, and takes a command only while it is up,
 * keeping the last one.
 */
public final class StandInConnection<S> {
    private String mac;
    private S device;
    private BleUser user;
    private Object lastRequest;

    public synchronized void start(Context context, String mac, S device, BleUser user) {
        this.mac = mac;
        this.device = device;
        this.user = user;
        this.lastRequest = null;
        sendState(context, mac, BroadcastConst.STATE_CONNECTED);
    }

    public synchronized void stop(Context context) {
        if (device == null) {
            return;
        }
        String stopped = mac;
        mac = null;
        device = null;
        user = null;
        sendState(context, stopped, BroadcastConst.STATE_DISCONNECTED);
    }

    /**
     * @return true, keeping the request, while the connection is up; false otherwise
     */
    public synchronized boolean request(Object request) {
        if (device == null) {
            return false;
        }
        lastRequest = request;
        return true;
    }

    public synchronized S getDevice() {
        return device;
    }

    public synchronized BleUser getUser() {
        return user;
    }

    public synchronized Object getLastRequest() {
        return lastRequest;
    }

    private static void sendState(Context context, String mac, int state) {
        Intent intent = new Intent(BroadcastConst.ACTION_CONNECTION_STATE);
        intent.putExtra(BroadcastConst.EXTRA_MAC, mac);
        intent.putExtra(BroadcastConst.EXTRA_STATE, state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
