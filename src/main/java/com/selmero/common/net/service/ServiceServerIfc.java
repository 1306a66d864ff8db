package com.selmero.common.net.service;

import com.googlecode.jsonrpc4j.JsonRpcParam;
import com.selmero.common.model.NoGpuAdvice;
import com.selmero.common.util.JsonRpcHandler;

import io.netty.util.concurrent.Future;

import java.util.List;
import java.util.Map;

/**
 * Calls of the client to the Computta server
 */
public interface ServiceServerIfc {

    /**
     * Starts the session. The server pushes its coin data and the remote client config before it replies.
     */
    Future<String> handshake(@JsonRpcParam("version") String version);

    /**
     * The settings (salt) to hash the user's password with
     */
    Future<String> getPassSettings(@JsonRpcParam("email") String email);

    /**
     * @return session id
     */
    Future<String> login(@JsonRpcParam("version") String version,
                         @JsonRpcParam("email") String email,
                         @JsonRpcParam("passHash") String passHash,
                         @JsonRpcParam("deviceId") String deviceId,
                         @JsonRpcParam("installTime") Long installTime,
                         @JsonRpcParam("mac") String mac,
                         @JsonRpcParam("programStartTime") long programStartTime,
                         @JsonRpcParam("computerName") String computerName,
                         @JsonRpcParam("versionMinor") String versionMinor);

    /**
     * The channel leaves messages with this method name out of the wire log, so renaming it would
     * start logging them.
     */
    @JsonRpcHandler.Notification
    void clientLog(@JsonRpcParam("level") String level,
                   @JsonRpcParam("loggerName") String loggerName,
                   @JsonRpcParam("message") String message);

    /**
     * Unlike the other calls, this one returns the advice directly, not a Future.
     */
    NoGpuAdvice getNoGpuAdvice(@JsonRpcParam("videoAdapters") Map<String, List<String>> videoAdapters,
                               @JsonRpcParam("language") String language,
                               @JsonRpcParam("country") String country);
}
