package com.selmero.common.net.service;

/**
 * One of the user's devices, as the server reports it
 */
public class ClientWorkerDataUpdate {
    /**
     * All fields are public and bound directly from JSON. A missing btcEarned stays 0.0.
     */
    public String machineId;
    public String computerName;
    public String ipAddress;
    public double btcEarned;
}
