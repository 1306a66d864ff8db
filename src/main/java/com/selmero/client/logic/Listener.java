package com.selmero.client.logic;

import com.selmero.common.net.service.ClientWorkerDataUpdate;
import com.selmero.common.net.service.ServiceClientIfc;

import java.util.List;

/**
 * Receives the status updates of the Computta server
 */
public interface Listener {
    /**
     * totalBalance is in BTC. SharesScheduler also feeds it into interpolatedBalanceBtc.
     */
    void submitStatus(List<ClientWorkerDataUpdate> workers, List<ServiceClientIfc.MinedShare> thisWorkerUpdate,
                      ServiceClientIfc.FriendsUpdate friendsUpdate, double totalBalance);
}
