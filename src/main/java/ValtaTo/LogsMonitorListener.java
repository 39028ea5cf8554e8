/*
 * LogsMonitor calls it once per STATUSTEXT line, on the delivery thread.
 */
package ValtaTo;

public interface LogsMonitorListener {
    void newLogMessageReceived(LogMessage msg);
}
