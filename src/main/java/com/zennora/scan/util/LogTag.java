/*
 * Names the log channels, each carrying the tag string given to its constructor. formatMsg reads
 * the call stack to prefix a message with the class, method and line of the code that logged it.
 */
package com.zennora.scan.util;

import android.os.Bundle;

public enum LogTag {
    APP("LOG_APP"),
    NETWORK("LOG_NETWORK"),
    AD("LOG_AD"),
    GA("GA_Event"),
    BOOST("LOG_BOOST"),
    WIFI_REMINDER("LOG_WIFI_REMINDER"),
    BAIKE("LOG_BAIKE"),
    DETECT("LOG_DETECT"),
    PERMISSION("LOG_PERMISSION"),
    SELF_AD("LOG_SELF_AD");
    
    private String mTag;

    private LogTag(String str) {
        this.mTag = str;
    }

    public static void printBundle(String str, Bundle bundle) {
    }

    // Prefixes the message with the calling class, method and line number
    private static String formatMsg(String str) {
        // A message wrapped in square brackets loses the brackets, so "[done]" becomes "done". Any
        // other message is kept as it is.
        Object message = (!str.startsWith("[") || !str.endsWith("]")) ? str : str.substring(1, str.length() - 1);
        try {
            // Frame 4 of the current stack is taken as the caller. The result is therefore correct
            // only for a fixed number of calls between that caller and this method. The simple
            // name drops the package and any nested-class part after the $ sign.
            String className = Thread.currentThread().getStackTrace()[4].getClassName();
            String simpleName = className.substring(className.lastIndexOf(".") + 1);
            if (className.contains("$")) {
                simpleName = simpleName.substring(0, simpleName.indexOf("$"));
            }
            String format = "%s.%s(%s.java:%s)%s";
            Object[] args = new Object[5];
            args[0] = simpleName;
            args[1] = Thread.currentThread().getStackTrace()[4].getMethodName();
            args[2] = simpleName;
            args[3] = Integer.valueOf(Thread.currentThread().getStackTrace()[4].getLineNumber());
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            sb.append((String) message);
            args[4] = sb.toString();
            return String.format(format, args);
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }

    public final void debug(Object... args) {
    }

    public final void error(Object... args) {
    }
}
