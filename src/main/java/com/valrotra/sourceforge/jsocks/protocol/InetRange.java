package com.valrotra.sourceforge.jsocks.protocol;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of hosts: an address such as "127.0.0.1", or a domain such as ".example.com" that holds
 * every host name under it. "." is the root domain and holds every host.
 */
public class InetRange {
    private final List<String> mEntries = new ArrayList<>();

    public void add(String host) {
        mEntries.add(host.toLowerCase());
    }

    public boolean contains(InetAddress address) {
        for (String entry : mEntries) {
            if (entry.equals(".") || entry.equals(address.getHostAddress())) {
                return true;
            }
            if (entry.startsWith(".")) {
                String name = address.getHostName().toLowerCase();
                if (name.endsWith(entry) || name.equals(entry.substring(1))) {
                    return true;
                }
            }
        }
        return false;
    }
}
