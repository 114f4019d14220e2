package com.valrotra.sourceforge.jsocks.server;

import com.valrotra.sourceforge.jsocks.protocol.InetRange;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lets clients in by where they come from: each range names the users it lets in, or null for
 * any user.
 */
public class IdentAuthenticator {
    private final List<InetRange> mRanges = new ArrayList<>();
    private final List<Set<String>> mUsers = new ArrayList<>();

    public void add(InetRange range, Set<String> users) {
        mRanges.add(range);
        mUsers.add(users);
    }

    public boolean allows(InetAddress client, String user) {
        for (int i = 0; i < mRanges.size(); i++) {
            if (mRanges.get(i).contains(client) && (mUsers.get(i) == null || mUsers.get(i).contains(user))) {
                return true;
            }
        }
        return false;
    }
}
