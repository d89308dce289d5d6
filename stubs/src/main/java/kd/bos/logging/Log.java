// Stand-in for the host platform: logger interface.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /** "{}" placeholders in the format are replaced by the args in order. */
    void info(String format, Object... args);

    void info(String message, Throwable t);

    void error(String message, Throwable t);
}
