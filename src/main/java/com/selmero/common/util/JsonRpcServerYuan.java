package com.selmero.common.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.googlecode.jsonrpc4j.JsonRpcBasicServer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * jsonrpc4j server that flushes each reply, so that a SenderOutputStream sends it
 */
public class JsonRpcServerYuan extends JsonRpcBasicServer {

    public JsonRpcServerYuan(ObjectMapper mapper, Object handler, Class<?> remoteInterface) {
        super(mapper, handler, remoteInterface);
    }

    @Override
    public int handleNode(JsonNode node, OutputStream output) throws IOException {
        int ret = super.handleNode(node, output);
        // Every handled node is flushed, even one that writes nothing; handleInboundMethod drops
        // the blank output.
        output.flush();
        return ret;
    }
}
