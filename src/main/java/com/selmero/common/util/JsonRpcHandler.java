/*
 * Carries JSON-RPC calls both ways over one text channel: interface proxies send outbound
 * requests, and a registered implementation answers inbound ones. Outgoing text goes to
 * messageSender, and incoming text enters handleMessage, which sends method calls to the server
 * and matches replies to pending promises by request id. One scheduler thread, shared by every
 * live handler, periodically fails requests older than responseTimeout; handlers register
 * themselves weakly when constructed. handleDisconnect fails everything still outstanding, and
 * addServer must be called before any inbound method message arrives.
 */
package com.selmero.common.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.googlecode.jsonrpc4j.DefaultErrorResolver;
import com.googlecode.jsonrpc4j.DefaultExceptionResolver;
import com.googlecode.jsonrpc4j.JsonRpcClientException;
import com.googlecode.jsonrpc4j.JsonRpcMethod;
import com.googlecode.jsonrpc4j.ReflectionUtil;
import com.selmero.common.model.exceptions.JsonRpcChannelClosedException;

import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base for JsonRpc client and server. Allows to handle both flows over single channel
 */
public class JsonRpcHandler {
    private static final Logger logger = LoggerFactory.getLogger(JsonRpcHandler.class);

    /**
     * Thrown by ServerMapper when a returned Future fails; its cause is the failure inside
     * ExecutionException or CompletionException.
     */
    public static class FutureExecutionException extends RuntimeException {
        public FutureExecutionException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Set as the failure of a pending promise by timeoutRequestsTrack; exposes the expired
     * request, including its JSON text.
     */
    public static class RequestTimeoutException extends RuntimeException {
        public final PendingRequest request;

        public RequestTimeoutException(PendingRequest request) {
            super("JsonRpc request timeout: " + request.requestJson);
            this.request = request;
        }
    }

    /**
     * TimeoutCheckPeriod is read once, by the outer class's static initializer, so only a value
     * set before JsonRpcHandler is initialized changes the schedule; DefaultTimeout is read each
     * time a handler is constructed.
     */
    public static class ConstHolder {
        public static long TimeoutCheckPeriod = 10_000;
        public static long DefaultTimeout = 30_000;
    }

    /**
     * One thread shared by all handlers; it runs cleanAllPendingRequests.
     */
    private static ScheduledExecutorService ReqTimeoutTracker = Executors
            .newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("JsonRpc-timeout-handler").build());
    /**
     * Weak keys let a handler that is unreachable elsewhere be collected instead of being kept
     * alive by the tracker; values are unused. The synchronized wrapper is needed because
     * constructors and the scheduler thread touch the map concurrently.
     */
    private static Map<JsonRpcHandler, Object> TimeoutTrackees = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Used only to parse raw inbound text in handleMessage; unknown properties and nulls for
     * primitives are tolerated rather than rejected.
     */
    private static ObjectMapper Mapper = new ObjectMapper() {{
        setSerializationInclusion(JsonInclude.Include.ALWAYS);
        configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
    }};
    private static ObjectMapper ClientMapper = new ObjectMapper() {{
        configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
    }};
    /**
     * Overrides valueToTree so a server method may return a Future: the value is awaited and its
     * result is serialized instead of the Future object.
     */
    private static ObjectMapper ServerMapper = new ObjectMapper() {{
        configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
    }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends JsonNode> T valueToTree(Object fromValue) throws IllegalArgumentException
        {
            if (fromValue instanceof Future) {
                Future fVal = (Future) fromValue;
                try {
                    // Blocks the converting thread until the future completes, with no time limit.
                    fromValue = fVal.get();
                } catch (ExecutionException | CompletionException e) {
                    throw new FutureExecutionException(e.getCause());
                } catch (Exception e) {
                    throw new FutureExecutionException(e);
                }
            }
            return super.valueToTree(fromValue);
        }
    };

    /**
     * Iterates a copied key set so constructors adding handlers concurrently cannot disturb the
     * loop. The inner catch keeps one failing handler from stopping the rest; the outer catch
     * keeps the periodic task alive, since a scheduled run that throws suppresses all later runs.
     */
    public static void cleanAllPendingRequests() {
        try {
            for (JsonRpcHandler handler : new ArrayList<>(TimeoutTrackees.keySet())) {
                if (handler != null) {
                    try {
                        handler.timeoutRequestsTrack();
                    } catch (Throwable e) {
                        logger.error("Problems handling pending request timeouts", e);
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("Problems iterating JsonRpcHandlers", e);
        }
    }

    static {
        // The first check runs one period after class load. With defaults (30000 ms timeout, 10000
        // ms period), a request fails between 30 and 40 seconds after it is sent.
        ReqTimeoutTracker
                .scheduleAtFixedRate(JsonRpcHandler::cleanAllPendingRequests,
                        ConstHolder.TimeoutCheckPeriod, ConstHolder.TimeoutCheckPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * Marks the client proxy method as 'notification' i.e. no reply from server expected
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Notification
    {
    }

    /**
     * A client request not yet replied to
     */
    public class PendingRequest
    {
        /**
         * The timestamp is taken at construction, which in createClient happens just before the
         * message is sent.
         */
        Promise promise;
        Type returnType;
        long timestamp;
        String requestJson;

        public PendingRequest(Promise promise, Type returnType, String requestJson) {
            this.timestamp = System.currentTimeMillis();
            this.promise = promise;
            this.returnType = returnType;
            this.requestJson = requestJson;
        }
    }
    /**
     * Used both by the periodic expiry check and as the wait limit for blocking proxy calls.
     */
    long responseTimeout = ConstHolder.DefaultTimeout;
    /**
     * Starts at 1 and is incremented on every proxy call, including notifications, which consume
     * an id without sending it.
     */
    AtomicInteger id = new AtomicInteger(1);
    boolean useNamedParams = true;
    /**
     * Keyed by request id. An entry leaves through a reply, a timeout or a disconnect, whichever
     * removes it first, and only that remover completes its promise.
     */
    Map<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    JsonRpcClientYuan client = new JsonRpcClientYuan(ClientMapper);
    JsonRpcServerYuan server;
    Consumer<String> messageSender;
    Consumer<Throwable> notificationErrorHandler;

    {
        // weak-registers for pending requests timeouts tracking
        TimeoutTrackees.put(this, null);
    }


    public JsonRpcHandler() {
    }

    /**
     * With a null messageSender, sendMessage silently drops outgoing text; with a null handler,
     * notification errors are ignored.
     */
    public JsonRpcHandler(Consumer<String> messageSender, Consumer<Throwable> notificationErrorHandler) {
        this();
        this.messageSender = messageSender;
        this.notificationErrorHandler = notificationErrorHandler;
    }

    /**
     * Each entry is removed before its promise is failed, so a late reply finds no entry and
     * handleResult reports an unknown id. Example: timestamp 1000, timeout 30000, now 31001 gives
     * 31000 < 31001, so the entry expires.
     */
    private void timeoutRequestsTrack() {
        Iterator<Map.Entry<Integer, PendingRequest>> it = pendingRequests.entrySet().iterator();
        long curT = System.currentTimeMillis();
        while (it.hasNext()) {
            Map.Entry<Integer, PendingRequest> entry = it.next();
            if (entry.getValue().timestamp + responseTimeout < curT) {
                it.remove();
                entry.getValue().promise.setFailure(new RequestTimeoutException(entry.getValue()));
            }
        }
    }

    /**
     * Each call parses the arguments, takes a fresh id, resolves the wire name (a JsonRpcMethod
     * value overrides the Java name) and serializes the request. Notifications are sent and return
     * null. Other calls register a promise, then either return it (Future return types) or block
     * on it.
     */
    public <T> T createClient(Class<T> tClass) {
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{tClass},
                (proxy, method, args) -> {
                    Object arguments = ReflectionUtil.parseArguments(method, args, useNamedParams);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    int curId = id.getAndIncrement();

                    String methodName = method.getName();
                    JsonRpcMethod methodNameAn = method.getDeclaredAnnotation(JsonRpcMethod.class);
                    if (methodNameAn != null) {
                        methodName = methodNameAn.value();
                    }

                    // Passing a null id makes the client write a notification with no id, so no
                    // reply is expected.
                    client.invoke(methodName, arguments, os,
                            method.getAnnotation(Notification.class) == null ? curId : null);
                    String msgJson = new String(os.toByteArray(), StandardCharsets.UTF_8);

                    if (method.getAnnotation(Notification.class) != null) {
                        sendMessage(msgJson);
                        return null;
                    } else {
                        Promise promise = ImmediateEventExecutor.INSTANCE.newPromise();

                        Type type = getUnfutured(method.getReturnType(), method.getGenericReturnType());
                        // Registered before sending, so a reply arriving on another thread right
                        // after sendMessage already finds its entry.
                        pendingRequests.put(curId, new PendingRequest(promise, type, msgJson));

                        sendMessage(msgJson);

                        if (Future.class.isAssignableFrom(method.getReturnType())) {
                            return promise;
                        } else {
                            // If this wait times out, the entry stays pending until a reply or the
                            // periodic check removes it.
                            return promise.get(responseTimeout, TimeUnit.MILLISECONDS);
                        }
                    }
                });
    }

    /**
     * Gives the type a response should be read as. For example, Future<List<String>> yields
     * List<String>, and a non-Future type is returned unchanged.
     */
    private static Type getUnfutured(Class clazz, Type t) {
        if (Future.class.isAssignableFrom(clazz)) {
            return ((ParameterizedType) t).getActualTypeArguments()[0];
        } else {
            return t;
        }
    }

    public <T> void addServer(Class<T> tClass, T implementation) {
        addServer(tClass, implementation, false, false);
    }

    /**
     * Only one server per handler; a second call throws. The error resolver keeps the code,
     * message and data of a JsonRpcClientException so the remote side sees the same error, and
     * defers everything else to the default mapping.
     */
    public <T> void addServer(Class<T> tClass, T implementation, boolean allowLessParams, boolean allowExtraParams) {
        if (server != null) throw new RuntimeException("Only on server allowed for now");
        server = new JsonRpcServerYuan(ServerMapper, implementation, tClass);
        server.setErrorResolver(new DefaultErrorResolver() {
            @Override
            public JsonError resolveError(Throwable t, Method method, List<JsonNode> arguments) {
                t = AsyncUtils.unwrapAsyncException(t);

                if (t instanceof JsonRpcClientException) {
                    JsonRpcClientException e = (JsonRpcClientException) t;
                    return new JsonError(e.getCode(), e.getMessage(), e.getData());
                } else {
                    return super.resolveError(t, method, arguments);
                }
            }
        });
        server.setAllowLessParams(allowLessParams);
        server.setAllowExtraParams(allowExtraParams);
    }

    /**
     * A message with "method" is an inbound request or notification; one with "result" or "error"
     * is a reply; anything else throws. Parse failures are rethrown unchecked.
     */
    public void handleMessage(String s) {
        try {
            JsonNode jsonNode = Mapper.readTree(s);
            if (jsonNode.get("method") != null) {
                handleInboundMethod(jsonNode);
            } else if (jsonNode.get("result") != null || jsonNode.get("error") != null) {
                handleResult(jsonNode);
            } else {
                throw new RuntimeException("Unknown JSON-RPC message: " + s);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void handleInboundMethod(JsonNode jsonNode) throws IOException {
        // Blank output, such as when a notification produces no reply, is not sent.
        server.handleNode(jsonNode, new SenderOutputStream(s -> {
            if (!s.trim().isEmpty()) {
                sendMessage(s);
            }
        }));
    }

    /**
     * A reply without an id field cannot be matched to any request, so it is decoded as an
     * exception and passed to the notification error handler.
     */
    private void handleResult(JsonNode jsonNode) {
        JsonNode node = jsonNode.get("id");
        if (node != null) {
            int id = node.asInt();
            PendingRequest request = pendingRequests.remove(id);
            if (request == null)
                throw new RuntimeException("Unknown result id " + id + ": " + jsonNode);
            try {
                // The node is re-serialized because readResponse takes a stream. Conversion to the
                // stored return type, or a remote error raised by readResponse, completes the
                // promise either way.
                Object o = client.readResponse(request.returnType, new ByteArrayInputStream(jsonNode.toString().getBytes(StandardCharsets.UTF_8)));
                request.promise.setSuccess(o);
            } catch (Throwable throwable) {
                request.promise.setFailure(throwable);
            }
        } else {
            Throwable exception = new DefaultExceptionResolver().resolveException((ObjectNode) jsonNode);
            handleNotificationError(exception);
        }
    }

    /**
     * Copies and clears the pending entries before failing them, so a reply arriving during the
     * loop finds no entry instead of completing a promise twice.
     */
    public synchronized void handleDisconnect() {
        Collection<PendingRequest> requests = new ArrayList<>(pendingRequests.values());
        pendingRequests.clear();
        for (PendingRequest pendingRequest : requests) {
            pendingRequest.promise.setFailure(new JsonRpcChannelClosedException("Channel closed without response to: " + pendingRequest.requestJson));
        }
    }

    public void setResponseTimeout(long responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    /**
     * Replaces the counter object; proxies read the field on each call, so the new start applies
     * from the next call onward.
     */
    public void setInitialId(int id) {
        this.id = new AtomicInteger(id);
    }

    /**
     * Passed to ReflectionUtil.parseArguments, which decides between named and positional
     * parameters for outbound calls.
     */
    public void setUseNamedParams(boolean useNamedParams) {
        this.useNamedParams = useNamedParams;
    }

    protected void sendMessage(String s) {
        if (messageSender != null) {
            messageSender.accept(s);
        }
    }

    protected void handleNotificationError(Throwable err) {
        if (notificationErrorHandler != null) {
            notificationErrorHandler.accept(err);
        }
    }

    /**
     * These wrap helpers return netty futures that are already completed, for server methods
     * declared to return Future. The int overload boxes its argument and delegates.
     */
    public static io.netty.util.concurrent.Future<Integer> wrap(int i) {
        return wrap(Integer.valueOf(i));
    }

    public static <T> io.netty.util.concurrent.Future<T> wrap(T t) {
        return ImmediateEventExecutor.INSTANCE.<T>newPromise().setSuccess(t);
    }
}
