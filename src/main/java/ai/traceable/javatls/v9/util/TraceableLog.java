/*
 * Keeps one eagerly created logger and prints each message with println.
 */
package ai.traceable.javatls.v9.util;

/**
 * The agent's shared log; each message is one line on standard output.
 */
public class TraceableLog {
    private static final TraceableLog logInstance = new TraceableLog();

    public static TraceableLog getLogInstance() {
        return logInstance;
    }

    public void log(String message) {
        // System.out is read at each call, so a stream set by System.setOut receives the text.
        System.out.println(message);
    }
}
