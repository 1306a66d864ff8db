package com.selmero.common.util;

import com.googlecode.jsonrpc4j.ReflectionUtil;

import java.lang.reflect.Method;

public class JsonReflectionUtils {

    /**
     * The call's arguments as JSON-RPC params: a map by @JsonRpcParam names, or an array
     */
    public static Object parseArguments(Method method, Object[] arguments, boolean useNamedParams) {
        return ReflectionUtil.parseArguments(method, arguments, useNamedParams);
    }
}
