/*
 * Netty handler that turns a TCP connection into newline-delimited UTF-8 text messages for a
 * Session. The constructor builds the pipeline and registers a close listener that calls
 * session.onDisconnect(). channelActive stores the context and calls session.init(), so setSession
 * must be called before the channel becomes active. Each inbound line is optionally passed through
 * a TextChannelInterceptor, which may rewrite or drop it, before it reaches session.onMessage.
 * send() goes the same way outbound. Static counters keep process-wide totals across all channels.
 * A logging MDC key derived from the session's user and device ids is set around each read, write
 * and error log.
 */
package com.selmero.common.net;

import com.googlecode.jsonrpc4j.JsonRpcClientException;
import com.selmero.common.model.ComputtaException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.TimeoutException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class TcpTextChannel extends SimpleChannelInboundHandler<ByteBuf> {

    private static final Logger logger = LoggerFactory.getLogger("net");
    private static final Logger wireLogger = LoggerFactory.getLogger("wire");

    /**
     * Static, so these totals cover every channel in the process, not just this one.
     */
    public static AtomicInteger ChannelsCreated = new AtomicInteger();
    public static AtomicInteger ChannelsDropped = new AtomicInteger();
    public static AtomicInteger ChannelErrors = new AtomicInteger();
    public static AtomicInteger ChannelsReadCnt = new AtomicInteger();
    public static AtomicInteger ChannelsWriteCnt = new AtomicInteger();
    public static AtomicLong ChannelsRead = new AtomicLong();
    public static AtomicLong ChannelsWrite = new AtomicLong();

    private NioSocketChannel channel;
    /**
     * Assigned in channelActive; sendImpl and Session.dropCurrentSession depend on it, so sending
     * before activation has no context to write to.
     */
    ChannelHandlerContext ctx;
    Session session;
    TextChannelInterceptor channelInterceptor;

    public TcpTextChannel(NioSocketChannel channel) {
        this(channel, 300);
    }

    /**
     * A readTimeoutSec of 0 or less disables the idle-read timeout; the one-argument constructor
     * uses 300 seconds.
     */
    public TcpTextChannel(NioSocketChannel channel, int readTimeoutSec) {
        this.channel = channel;
        if (readTimeoutSec > 0) {
            // Added first so that any inbound read resets the timer. If nothing arrives within the
            // timeout, Netty raises a timeout exception and closes the channel.
            getChannel().pipeline().addFirst(new ReadTimeoutHandler(readTimeoutSec));
        }
        getChannel().pipeline().addLast(new StringEncoder(StandardCharsets.UTF_8));
        // Splits input on line endings, stripping the delimiter. A line longer than 1 MiB makes
        // the decoder fail, so it never reaches channelRead0.
        getChannel().pipeline().addLast(new LineBasedFrameDecoder(1024 * 1024));
        getChannel().pipeline().addLast(this);

        // Runs once the socket closes, for whatever reason. A failing onDisconnect is logged and
        // not rethrown, so it cannot break Netty's close handling.
        channel.closeFuture().addListener(future -> {
            ChannelsDropped.incrementAndGet();
            if (session != null) {
                logger.debug("Channel disconnected: " + this);
                try {
                    session.onDisconnect();
                } catch (Exception e) {
                    logger.error("session.onDisconnect() caused exception: ", e);
                }
            }
        });

        ChannelsCreated.incrementAndGet();
        logger.debug(channel + " ##### Client channel created");
    }

    public void setSession(Session session) {
        this.session = session;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // The context must be stored before session.init(), in case init sends a message through
        // sendImpl.
        this.ctx = ctx;
        session.init();
        logger.debug("Channel is active: " + this);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        ChannelsReadCnt.incrementAndGet();
        // Counters are updated before the blank-line check, so whitespace-only lines still count.
        // The ByteBuf is released by SimpleChannelInboundHandler after this returns, so its bytes
        // are copied out here.
        ChannelsRead.addAndGet(msg.readableBytes());

        // assuming that the message is UTF-8
        byte[] b = new byte[msg.readableBytes()];
        msg.readBytes(b);
        String msgS = new String(b, StandardCharsets.UTF_8);

        if (msgS.trim().isEmpty()) {
            return;
        }
        // setSessionId reads the session's ids, so a session must be attached before any data
        // arrives.
        setSessionId();

        try {
            // The match is a plain substring test: it catches the exact text "method":"clientLog"
            // with no spaces around the colon.
            if (!msgS.contains("\"method\":\"clientLog\"")) {
                wireLogger.debug(getChannel() + "   ==> " + msgS);
            }
            if (channelInterceptor == null) {
                session.onMessage(msgS);
            } else {
                // A null result drops the message. The interceptor may still deliver text later
                // through the inbound handler installed in setChannelInterceptor.
                String transformedMsg = channelInterceptor.handleInbound(msgS);
                if (transformedMsg != null) {
                    wireLogger.debug(getChannel() + "   ~~> " + transformedMsg);
                    session.onMessage(transformedMsg);
                }
            }
        } catch (Throwable t) {
            // Errors from message handling are only logged, so one bad message does not close the
            // connection.
            logger.error("Error while processing inbound request (" + this + ")", t);
        } finally {
            // The MDC is thread-local and event-loop threads serve many channels, so the key is
            // removed in finally to keep it from leaking into other channels' logs.
            clearSessionId();
        }
    }

    public void send(String msg) {
        setSessionId();

        try {
            if (!msg.contains("\"method\":\"clientLog\"")) {
                wireLogger.debug(getChannel() + " <==   " + msg);
            }
            ChannelsWriteCnt.incrementAndGet();
            // Counts characters plus one for the newline, not encoded bytes. For example, "abc"
            // adds 4, and a non-ASCII character counts as 1 though UTF-8 may need more bytes. The
            // count is taken before any interceptor rewrite.
            ChannelsWrite.addAndGet(msg.length() + 1);

            if (channelInterceptor == null) {
                // The plain path appends the line terminator that the peer's line decoder splits
                // on.
                sendImpl(msg + "\n");
            } else {
                String transformedMsg = channelInterceptor.handleOutbound(msg);
                if (transformedMsg != null) {
                    wireLogger.debug(getChannel() + " <~~   " + transformedMsg);
                    // The transformed text is written exactly as returned, with no newline added
                    // here.
                    sendImpl(transformedMsg);
                }
            }
        } finally {
            clearSessionId();
        }
    }

    private void sendImpl(String msg) {
        ctx.writeAndFlush(msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Expected disconnect, timeout, JSON-RPC and ComputtaException failures are logged at info
        // level. Only other exception types increment ChannelErrors and get a full stack trace.
        setSessionId();
        if (cause instanceof IOException) {
            logger.info("Channel IO exception (most likely closed): " + this + ": " + cause);
        } else if (cause instanceof TimeoutException) {
            logger.info("Channel timeout: " + this + ": " + cause);
        } else if (cause instanceof JsonRpcClientException) {
            logger.info("JSON-RPC exception: " + this + ": " + cause);
        } else if (cause instanceof ComputtaException) {
            logger.info("Computta exception: " + this + ": " + cause);
        } else {
            ChannelErrors.incrementAndGet();
            logger.error("Channel exception: " + this, cause);
        }
        clearSessionId();
    }

    public void setSessionId() {
        setSessionId(session.getUserId(), session.getDeviceId());

    }

    public void setSessionId(String userId, String deviceId) {
        // A missing id is written as "_null_". For example, user "u1" with no device gives
        // "u1-_null_".
        MDC.put("sessionId", (userId == null ? "_null_" : userId) + "-" + (deviceId == null ? "_null_" : deviceId));
    }

    public void clearSessionId() {
        MDC.remove("sessionId");
    }

    public ChannelHandlerContext getChannelContext() {
        return ctx;
    }

    @Override
    public String toString() {
        return "TcpTextChannel: " + getChannel();
    }

    public NioSocketChannel getChannel() {
        return channel;
    }

    public void setChannelInterceptor(TextChannelInterceptor channelInterceptor) {
        this.channelInterceptor = channelInterceptor;
        // These callbacks let the interceptor emit text on its own, outside handleInbound and
        // handleOutbound. Outbound text skips the newline and write counters, and inbound text
        // goes straight to session.onMessage.
        this.channelInterceptor.setOutboundHandler(s -> {
            wireLogger.debug(getChannel() + " <~~   " + s);
            sendImpl(s);
        });
        this.channelInterceptor.setInboundHandler(s -> {
            wireLogger.debug(getChannel() + "   ~~> " + s);
            session.onMessage(s);
        });
    }
}
