/*
 * Static helpers for the UI and the serial link. One is a formatter that caps a TextArea's length
 * by trimming its oldest text, one decodes zero-terminated ASCII byte fields, and one is a timer
 * that keeps trying to open a serial port while no connection exists. The timer task reads and
 * updates static fields, so every timer this class starts shares the preferred port and the scan
 * position.
 */
package tech.lanvatec;

import ValtaTo.ControllerManager;
import ValtaTo.NetworkToSerialRelay;
import ValtaTo.SystemManager;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;

public class Utils {

    public static <T> TextFormatter<T> createTextFormatter() {
        // Keeps the text area below the size limit by dropping text from its start
        UnaryOperator<TextFormatter.Change> filter = c -> {
            if (c.isAdded()) {
                // At most 10,000,000 characters are kept
                double maxTextLength = 1e7;
                if (c.getControlNewText().length() > maxTextLength) {
                    TextArea textArea = (TextArea) c.getControl();
                    int end;
                    // Removes as many leading characters as the change adds, capped at the current
                    // length. For example, an area of 10,000,000 characters that receives 5 drops
                    // its first 5.
                    if (textArea.getLength() > c.getText().length()) {
                        end = c.getText().length();
                    } else {
                        end = textArea.getLength();
                    }
                    textArea.replaceText(0, end, "");
                    // The change is moved to the end of the text, so the added text is appended
                    // there whatever the caret position was, leaving exactly 10,000,000 characters
                    // in the example.
                    c.setRange(textArea.getLength(), textArea.getLength());
                }
            }
            return c;
        };
        return new TextFormatter<>(filter);
    }

    /**
     * ASCII text of a zero-padded byte field, up to its first zero byte.
     */
    public static String getTextFromBytes(byte[] bytes) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) length++;
        return new String(bytes, 0, length, StandardCharsets.US_ASCII);
    }

    private static Logger logger = Logger.getLogger("CoreLogger");
    /**
     * Shared by all timer tasks: -1 means there is no scan position yet, and the first attempt
     * uses up the preferred port.
     */
    private static int nextSerialIndex = -1;
    private static String prefferedPortName = null;

       public static Timer setupAutomaticSerialConnectTimer(final NetworkToSerialRelay netToSerialRelay, String prefferedPort, Integer reconnectPeriod) {
        Timer serialPortSearchTimer;

        prefferedPortName = prefferedPort;

        TimerTask serialPortSearchTask = new TimerTask() {
            public void run() {
                // A tick does nothing while either the system or the controller reports a
                // connection.
                if (!SystemManager.getInstance().isConnected() && !ControllerManager.getInstance().isControllerConnected()) {
                    if (prefferedPortName == null) {
                        String[] serialPorts = netToSerialRelay.getAvailableSerialPorts();
                        // Cycle through the available ports from the last one down
                        if (nextSerialIndex < 0 || nextSerialIndex >= serialPorts.length)
                            nextSerialIndex = serialPorts.length - 1;

                        // With three ports the attempts go to indexes 2, 1 and 0, then the index
                        // falls to -1 and is reset to 2. With no ports the index becomes -1 and
                        // only a log line is written.
                        if (serialPorts.length > 0) {
                            String portName = serialPorts[nextSerialIndex];

                            String serialPortsStr = "";
                            for (String port : serialPorts)
                                serialPortsStr += port + " ";

                            logger.info("Available ports: " + serialPortsStr + ", try to connect to " + portName);

                            netToSerialRelay.openPort(portName);
                            nextSerialIndex--;
                        } else
                            logger.info("No serial ports available");
                    } else {
                        logger.info("Try to connect to preffered port: " + prefferedPortName);
                        netToSerialRelay.openPort(prefferedPortName);
                        // The preferred port is cleared after one attempt, so later ticks fall
                        // back to scanning the available ports.
                        prefferedPortName = null;
                    }
                }
            }
        };

        // The task runs at once and then every reconnectPeriod milliseconds, or every 1500 ms when
        // it is null. Cancelling the returned Timer stops the attempts, because its thread is not
        // a daemon.
        serialPortSearchTimer = new Timer();
        serialPortSearchTimer.schedule(serialPortSearchTask, 0, (reconnectPeriod == null) ? 1500 :  reconnectPeriod.intValue());

        return serialPortSearchTimer;
    }
}
