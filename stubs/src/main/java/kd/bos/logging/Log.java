/* Stand-in for the platform's log: lines go to standard error. */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Object... args);

    void warn(String message);

    void warn(String message, Object... args);

    void error(String message);

    void error(String message, Object... args);

    void error(Throwable e);

    void error(String message, Throwable e);

    void debug(String message);

    void debug(String message, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
