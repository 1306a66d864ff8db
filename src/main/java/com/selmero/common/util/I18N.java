package com.selmero.common.util;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18N {

    public static ResourceBundle getResourceBundle() {
        // This uses the JVM default locale; a missing "i18n.messages" bundle throws
        // MissingResourceException.
        return ResourceBundle.getBundle("i18n.messages", Locale.getDefault());
    }
}
