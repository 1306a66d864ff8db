/*
 * Mutable settings with public fields for choosing among proxies. Each Entry holds an address
 * together with a connection limit, a failure limit and a time value, and currentEntry marks a
 * position in the entries list.
 */
package com.selmero.common.net.selector;

import java.util.List;

public class AdvancedProxySelectorConfig {
    public static class Entry {
        public String proxyAddress;
        public int maxConnections;
        public int maxFailedConnections;
        public long maxTime;

        public Entry(String proxyAddress, int maxConnections, int maxFailedConnections, long maxTime) {
            this.proxyAddress = proxyAddress;
            this.maxConnections = maxConnections;
            this.maxFailedConnections = maxFailedConnections;
            this.maxTime = maxTime;
        }

        /**
         * Leaves the address null and every number 0.
         */
        public Entry() {
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "proxyAddress='" + proxyAddress + '\'' +
                    ", maxConnections=" + maxConnections +
                    ", maxFailedConnections=" + maxFailedConnections +
                    ", maxTime=" + maxTime +
                    '}';
        }
    }

    public List<Entry> entries;
    /**
     * Starts at 0 in both constructors.
     */
    public int currentEntry;

    /**
     * With this constructor, entries stays null until it is assigned.
     */
    public AdvancedProxySelectorConfig() {
    }

    public AdvancedProxySelectorConfig(List<Entry> entries) {
        this.entries = entries;
    }

    @Override
    public String toString() {
        return "Config{" +
                "entries=" + entries +
                ", currentEntry=" + currentEntry +
                '}';
    }
}
