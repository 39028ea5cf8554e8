package ValtaTo;

/**
 * One line of a drone's text log.
 */
public class LogMessage {
    public final String line;

    public LogMessage(String line) {
        this.line = line;
    }
}
