/*
 * Per-connection state bound to a TcpTextChannel, with subclasses supplying message handling and
 * the JsonRpcHandler. The channel calls init() when it becomes active, which stores the handler
 * built by initImpl() and releases a latch so other threads can block in waitForInit(). When the
 * socket closes, the channel calls onDisconnect(). That method notifies the handler, sets a
 * disconnected flag under the object lock, and then calls onDisconnectImpl().
 * executeIfNotDisconnected takes the same lock, so queued work either finishes before the flag
 * flips or is skipped afterwards.
 */
package com.selmero.common.net;

import com.selmero.common.util.JsonRpcHandler;
import com.selmero.common.util.RunnableEx;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class Session {

    protected TcpTextChannel channel;
    protected JsonRpcHandler jsonRpcHandler;
    private boolean disconnected;
    /**
     * One-shot latch: init() counts it down once, and waitForInit() blocks on it.
     */
    private CountDownLatch initLatch = new CountDownLatch(1);

    public Session(TcpTextChannel channel) {
        this.channel = channel;
    }

    public void init() {
        // The handler is assigned before the latch opens, so a thread returning from waitForInit()
        // sees it set.
        jsonRpcHandler = initImpl();
        initLatch.countDown();
    }

    /**
     * Carry out all initialization which may authenticate request
     * @return rpc handler to be used for processing
     */
    protected abstract JsonRpcHandler initImpl();

    public void waitForInit() {
        try {
            // Waits at most 10 seconds. On timeout the count is still 1, which becomes a
            // RuntimeException. On interrupt the interrupt flag is restored and the method returns
            // without that check.
            initLatch.await(10, TimeUnit.SECONDS);
            if(initLatch.getCount() > 0) {
                throw new RuntimeException("Session.init() timeout " + this);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public TcpTextChannel getChannel() {
        return channel;
    }

    public abstract void onMessage(String msg);

    public final void onDisconnect() {
        // Null when init() never ran; the handler is then not notified.
        if(jsonRpcHandler != null)
            jsonRpcHandler.handleDisconnect();
        synchronized (this) {
            disconnected = true;
        }
        onDisconnectImpl();
    }

    public abstract void onDisconnectImpl();

    /**
     * Runs the task while holding the lock that onDisconnect uses to set the flag. After a
     * disconnect the task is skipped silently. Any Throwable from the task, including checked
     * exceptions, is rethrown wrapped in a RuntimeException.
     */
    public void executeIfNotDisconnected(RunnableEx run) {
        try {
            synchronized (this) {
                if (disconnected == false) {
                    run.run();
                }
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public String getUserId() {
        return null;
    }

    public String getDeviceId() {
        return null;
    }

    public String getClientIp() {
        // Reads the host string from the Netty channel's remote socket address.
        return channel.getChannel().remoteAddress().getHostString();
    }

    /**
     * close current channel
     */
    public void dropCurrentSession() {
        if(getChannel() != null && getChannel().getChannelContext() != null) {
            getChannel().getChannelContext().close();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + channel;
    }
}
