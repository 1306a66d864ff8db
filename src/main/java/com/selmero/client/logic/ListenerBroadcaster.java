package com.selmero.client.logic;

import com.selmero.client.ui.FXUtils;
import com.selmero.common.net.service.ClientWorkerDataUpdate;
import com.selmero.common.net.service.ServiceClientIfc;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the status updates to the listeners on the FX thread. Listeners are held weakly: their owners keep them.
 */
public class ListenerBroadcaster implements Listener {
    /**
     * Copy-on-write: the loop walks a snapshot, so adds during a broadcast don't disturb it.
     */
    private final List<WeakReference<Listener>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Only a weak reference is kept. A listener with no other strong reference is collected and
     * silently stops getting updates.
     */
    public void addWeak(Listener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    @Override
    public void submitStatus(List<ClientWorkerDataUpdate> workers, List<ServiceClientIfc.MinedShare> thisWorkerUpdate,
                             ServiceClientIfc.FriendsUpdate friendsUpdate, double totalBalance) {
        // Drops the entries whose listeners were collected.
        listeners.removeIf(ref -> ref.get() == null);
        for (WeakReference<Listener> ref : listeners) {
            // This local strong reference keeps the listener alive until its FX task has run.
            Listener listener = ref.get();
            if (listener != null) {
                FXUtils.runLater(() -> listener.submitStatus(workers, thisWorkerUpdate, friendsUpdate, totalBalance));
            }
        }
    }
}
