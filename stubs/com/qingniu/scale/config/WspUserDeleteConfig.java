package com.qingniu.scale.config;

import com.qingniu.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's scale library (not available): the user slots to delete on the next
 * connection of a user-managed scale.
 */
public final class WspUserDeleteConfig {
    private static final WspUserDeleteConfig INSTANCE = new WspUserDeleteConfig();
    private List<VisitUser> deleteUser = new ArrayList<>();

    private WspUserDeleteConfig() {
    }

    public static WspUserDeleteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized List<VisitUser> getDeleteUser() {
        return deleteUser;
    }

    public synchronized void setDeleteUser(List<VisitUser> deleteUser) {
        this.deleteUser = deleteUser;
    }
}
