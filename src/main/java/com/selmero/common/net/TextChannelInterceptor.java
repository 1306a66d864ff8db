/*
 * Hook that rewrites lines in each direction or drops them by returning null. It can also emit
 * lines later through the handlers it is given.
 */
package com.selmero.common.net;

import java.util.function.Consumer;

public interface TextChannelInterceptor {

    String handleInbound(String msg);

    String handleOutbound(String msg);

    void setOutboundHandler(Consumer<String> handler);

    void setInboundHandler(Consumer<String> handler);
}
