/*
 * Exception for plugin failures that can wrap another exception and carry an integer error level.
 * When nothing is wrapped the cause field points at the exception itself, and the printStackTrace
 * overrides append a "Caused by:" trace only for a distinct cause.
 */
package beldetia.marvin.plugin;

import java.io.PrintStream;
import java.io.PrintWriter;

public class PluginException extends Exception {

    /**
     * Set to this by the constructors that wrap nothing, so getException then returns this
     * exception.
     */
    private Exception cause;
    /**
     * Stays 0 unless a constructor with a level argument is used.
     */
    private int level;

    public PluginException() {
        this.cause = this;
    }

    public PluginException(String message) {
        super(message);
        this.cause = this;
    }

    public PluginException(Exception exception) {
        super(exception.getMessage());
        this.cause = exception;
    }

    public PluginException(String message, Exception exception) {
        super(message);
        this.cause = exception;
    }

    public PluginException(String message, int level) {
        this(message);
        this.level = level;
    }

    public PluginException(Exception exception, int level) {
        this(exception);
        this.level = level;
    }

    public Exception getException() {
        return this.cause;
    }

    public int getErrorLevel() {
        return this.level;
    }

    public void printStackTrace(PrintStream stream) {
        super.printStackTrace(stream);
        if (this.cause != this) {
            stream.println("Caused by:");
            this.cause.printStackTrace(stream);
        }

    }

    public void printStackTrace(PrintWriter writer) {
        super.printStackTrace(writer);
        if (this.cause != this) {
            writer.println("Caused by:");
            this.cause.printStackTrace(writer);
        }

    }
}
