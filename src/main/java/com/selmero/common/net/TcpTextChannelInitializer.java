/*
 * Netty ChannelInitializer that tunes each new NioSocketChannel's buffer options and then asks the
 * subclass's createChannel to build the TcpTextChannel. That TcpTextChannel installs its own
 * pipeline handlers. Any exception during this setup is logged and the socket is closed, so a
 * half-built channel is never left open.
 */
package com.selmero.common.net;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TcpTextChannelInitializer extends ChannelInitializer<NioSocketChannel> {

    private static final Logger logger = LoggerFactory.getLogger("net");
    TcpTextChannel channel;

    public TcpTextChannelInitializer(TcpTextChannel channel) {
        this.channel = channel;
    }

    public TcpTextChannelInitializer() {
    }

    @Override
    public void initChannel(NioSocketChannel ch) throws Exception {
        try {
            logger.debug("Open connection, channel: {}", ch);
            // Every read allocates a fixed 256 KiB buffer, and the socket receive buffer is
            // requested at the same size.
            ch.config().setRecvByteBufAllocator(new FixedRecvByteBufAllocator(256 * 1024));
            ch.config().setOption(ChannelOption.SO_RCVBUF, 256 * 1024);
            ch.config().setOption(ChannelOption.SO_BACKLOG, 1024);

            ch.closeFuture().addListener(future -> {
                logger.debug("Disconnected: {}", ch);
            });
            // The return value is not kept; the TcpTextChannel constructor adds itself to ch's
            // pipeline, which keeps it reachable.
            createChannel(ch);
        } catch (Exception e) {
            logger.error("Unexpected error: ", e);
            ch.close();
        }
    }

    protected abstract TcpTextChannel createChannel(NioSocketChannel ch);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("Unexpected error during channel initialization: " + ctx.channel(), cause);
    }
}
