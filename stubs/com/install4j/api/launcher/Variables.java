// Stand-in for install4j's launcher API (com.install4j.api.launcher), which no registry serves.
// Without an install4j installer there are no installer variables: answers come from an empty map.
package com.install4j.api.launcher;

import java.util.Collections;
import java.util.Map;

public class Variables {

    public static Map<String, Object> getInstallerVariables() {
        return Collections.emptyMap();
    }

    public static Object getInstallerVariable(String name) {
        return getInstallerVariables().get(name);
    }
}
