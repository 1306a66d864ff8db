package com.selmero.client.logic;

import com.selmero.common.net.service.ClientWorkerDataUpdate;
import com.selmero.common.net.service.ServiceClientIfc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharesSchedulerTest {
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
    private final SharesScheduler scheduler = new SharesScheduler((w, s, f, b) -> calls.add(new Object[]{w, s, f, b}));

    private static List<ClientWorkerDataUpdate> worker(double earned) {
        ClientWorkerDataUpdate w = new ClientWorkerDataUpdate();
        w.machineId = "m1";
        w.btcEarned = earned;
        return Collections.singletonList(w);
    }

    private static ServiceClientIfc.MinedShare share() {
        ServiceClientIfc.MinedShare s = new ServiceClientIfc.MinedShare();
        s.btcCost = 1;
        return s;
    }

    private void awaitCalls(int n) throws InterruptedException {
        for (int i = 0; i < 100 && calls.size() < n; i++) Thread.sleep(20);
        assertEquals(n, calls.size());
    }

    @Test
    void sharesAreSpreadAndBalanceStepsTowardsTotal() throws Exception {
        ServiceClientIfc.FriendsUpdate friends = new ServiceClientIfc.FriendsUpdate();
        friends.friendsOnline = 2;
        friends.btcFriendsEarned = 0.5;

        scheduler.submitStatus(worker(1), Collections.emptyList(), friends, 10);
        awaitCalls(1);
        assertEquals(10.0, scheduler.interpolatedBalanceBtc.get());   // the first status sets the balance at once

        scheduler.submitStatus(worker(2), List.of(share(), share()), friends, 12);
        awaitCalls(3);
        Object[] first = calls.get(1), second = calls.get(2);
        assertEquals(11.0, (double) first[3]);
        assertEquals(12.0, (double) second[3]);
        assertEquals(1, ((List<?>) first[1]).size());
        assertEquals(1, ((List<?>) second[1]).size());
        // the other devices and friends earn once, with the first step
        assertEquals(2.0, ((List<ClientWorkerDataUpdate>) first[0]).get(0).btcEarned);
        assertEquals(0.0, ((List<ClientWorkerDataUpdate>) second[0]).get(0).btcEarned);
        assertEquals(2, ((ServiceClientIfc.FriendsUpdate) second[2]).friendsOnline);
        assertTrue(((ServiceClientIfc.FriendsUpdate) second[2]).btcFriendsEarned == 0);
        assertEquals(12.0, scheduler.interpolatedBalanceBtc.get());
    }
}
