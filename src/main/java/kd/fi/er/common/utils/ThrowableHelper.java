/*
 * Renders a throwable's full printStackTrace output, including caused-by chains, as a string.
 */
package kd.fi.er.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常转文本
 */
public final class ThrowableHelper {

    private ThrowableHelper() {
    }

    /**
     * 异常及其堆栈、原因的全文。
     */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        // A null throwable makes this throw NullPointerException.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
