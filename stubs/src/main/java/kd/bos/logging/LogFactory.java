/* Stand-in for the platform's log factory: a log that writes to standard error. */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void line(String level, String message, Object... args) {
                String text = message;
                if (args != null) {
                    for (Object a : args) {
                        if (a instanceof Throwable) {
                            text += " " + a;
                        } else {
                            text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                        }
                    }
                }
                System.err.println(level + " " + name + " " + text);
            }

            public void info(String message) { line("INFO", message); }
            public void info(String message, Object... args) { line("INFO", message, args); }
            public void warn(String message) { line("WARN", message); }
            public void warn(String message, Object... args) { line("WARN", message, args); }
            public void error(String message) { line("ERROR", message); }
            public void error(String message, Object... args) { line("ERROR", message, args); }
            public void error(Throwable e) { line("ERROR", String.valueOf(e)); }
            public void error(String message, Throwable e) { line("ERROR", message + " " + e); }
            // Debug lines are always dropped here and isDebugEnabled is fixed at false whatever
            // level is set, unlike the platform's log, which writes debug lines when its
            // configured level enables them.
            public void debug(String message) { }
            public void debug(String message, Object... args) { }
            public boolean isDebugEnabled() { return false; }
            public boolean isInfoEnabled() { return true; }
        };
    }
}
