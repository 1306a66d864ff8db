package com.selmero.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.googlecode.jsonrpc4j.JsonRpcClient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * jsonrpc4j client writing numeric request ids; a request without id is a notification
 */
public class JsonRpcClientYuan extends JsonRpcClient {

    public JsonRpcClientYuan(ObjectMapper mapper) {
        super(mapper);
    }

    public void invoke(String methodName, Object arguments, OutputStream output, Integer id) throws IOException {
        ObjectNode request = createRequest(methodName, arguments);
        // Any id on the base request is replaced by the caller's integer id. A null id leaves no
        // id at all, which makes the message a notification.
        request.remove("id");
        if (id != null) {
            request.put("id", id);
        }
        getObjectMapper().writeValue(output, request);
    }
}
