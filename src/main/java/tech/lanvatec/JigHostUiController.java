/*
 * Runs a drone's production check on the JIG and shows the connection state, a pass or fail
 * indicator for each motor and LED, and the sensor diagnostic view. initialize builds the
 * indicators, embeds the diagnostic view, registers with SystemManager for connection and JIG
 * health callbacks, wires the start button and starts the serial port search timer. Each callback
 * posts its UI work with Platform.runLater, so it can be called from any thread. The health arrays
 * are replaced only on the FX thread and read there by showResults, which redraws every indicator
 * and the overall verdict. stageClosing shuts everything down and ends the JVM.
 */
package tech.lanvatec;

import ValtaTo.ConnectionsManager;
import ValtaTo.ControllerManager;
import ValtaTo.NetworkToSerialRelay;
import ValtaTo.PacketsCommutator;
import ValtaTo.SystemManager;
import ValtaTo.SystemStateSubscriber;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * Production check of a drone on the JIG: the connection, the sensor statuses (the diagnostic
 * view, loaded into sensorsPane) and the JIG's motor and LED results, with a button that starts
 * a check.
 */
public class JigHostUiController implements SystemStateSubscriber, SystemManager.JIGHardwareHealthSubscriber {
    public ImageView connectionStatusIcon;
    public Label connectionStatusLabel;
    public Button startCheckButton;
    public Label checkResultLabel;
    public Label motorsTitleLabel;
    public Pane motorsBox;
    public Label ledsTitleLabel;
    public Pane ledsBox;
    public Pane sensorsPane;

    /**
     * Value that the start button passes to sendCommandToJIG.
     */
    private static final int JIG_CHECK_COMMAND = 1;
    /**
     * These counts fix how many indicators are shown, but the verdict in showResults covers every
     * entry of the received arrays, including entries past these counts.
     */
    private static final int MOTORS_COUNT = 8;
    private static final int LEDS_COUNT = 6;

    private Logger logger = Logger.getLogger("MainLogger");
    private ResourceBundle bundle;
    private Image waitingConnectionIcon;
    private Image connectionCompletedIcon;
    private Label[] motorLabels = new Label[MOTORS_COUNT];
    private Label[] ledLabels = new Label[LEDS_COUNT];
    /**
     * An empty array means that device has no result yet; showResults shows no verdict while
     * either array is empty.
     */
    private boolean[] motorsHealth = new boolean[0];
    private boolean[] ledsHealth = new boolean[0];
    private SystemManager sysManager;
    /**
     * Kept only so that stageClosing can cancel it.
     */
    private Timer serialPortSearchTimer;

    /**
     * FXMLLoader calls the constructor before injecting the fields and calling initialize, so this
     * runs before SystemManager is initialized there.
     */
    public JigHostUiController() {
        PacketsCommutator.initialize();
    }

    @FXML
    public void initialize() {
        bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
        waitingConnectionIcon = new Image(Main.class.getResourceAsStream("images/loader_gray_30px.gif"));
        connectionCompletedIcon = new Image(Main.class.getResourceAsStream("images/completed_small.png"));
        connectionStatusIcon.setImage(waitingConnectionIcon);
        connectionStatusLabel.setText(bundle.getString("jig_waiting_connection"));
        startCheckButton.setText(bundle.getString("jig_start_check_btn"));
        // The button stays disabled until deviceConnected enables it, and deviceDisconnected
        // disables it again.
        startCheckButton.setDisable(true);
        motorsTitleLabel.setText(bundle.getString("jig_motors_title"));
        ledsTitleLabel.setText(bundle.getString("jig_leds_title"));
        checkResultLabel.setText("");
        // The indicators start grey and are named with the prefix and their index, M0 to M7 and L0
        // to L5.
        createIndicators(motorLabels, motorsBox, "M");
        createIndicators(ledLabels, ledsBox, "L");
        try {
            // Its controller follows SystemManager's sensor statuses (addHwListener)
            Region sensorsView = FXMLLoader.load(getClass().getResource("DiagnosticWindow.fxml"));
            sensorsView.setPadding(Insets.EMPTY);
            sensorsPane.getChildren().add(sensorsView);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Failed to load the sensors view", ex);
        }

        sysManager = SystemManager.getInstance();
        sysManager.initialize(ConnectionsManager.getInstance());
        sysManager.addListener(this);
        sysManager.addJigHwListener(this);

        startCheckButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                logger.info("JIG check started");
                sysManager.resetJigHwHealth();
                sysManager.sendCommandToJIG(JIG_CHECK_COMMAND);
            }
        });

        // The returned Timer is kept so that stageClosing can cancel it.
        serialPortSearchTimer = Utils.setupAutomaticSerialConnectTimer(NetworkToSerialRelay.getInstance(), null, 1500);
    }

    /**
     * Fills the given array in place with new labels and adds them to the box in index order, so
     * the array's length sets how many indicators are made.
     */
    private void createIndicators(Label[] labels, Pane box, String prefix) {
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new Label();
            labels[i].setMinWidth(70);
            box.getChildren().add(labels[i]);
            showHealth(labels[i], String.format("%s%d", prefix, i), null);
        }
    }

    /**
     * null: no result
     */
    private void showHealth(Label label, String name, Boolean isOk) {
        // With null the label shows a grey "-"; otherwise it shows green OK or red FAIL, e.g.
        // ("L2", false) gives "L2: FAIL" on red. The whole style string is replaced on each call,
        // so the padding and font are repeated every time.
        String color = "#b0b0b0";
        String state = "-";
        if (isOk != null) {
            color = isOk ? "#2e9d41" : "#d03030";
            state = isOk ? "OK" : "FAIL";
        }
        label.setText(name + ": " + state);
        label.setStyle("-fx-padding: 6; -fx-font-weight: bold; -fx-text-fill: white; -fx-background-color: " + color);
    }

    private void showResults() {
        for (int i = 0; i < MOTORS_COUNT; i++) {
            // An index past the array's end maps to null, so a short or empty result array leaves
            // the remaining indicators grey.
            showHealth(motorLabels[i], "M" + i, i < motorsHealth.length ? motorsHealth[i] : null);
        }
        for (int i = 0; i < LEDS_COUNT; i++) {
            showHealth(ledLabels[i], "L" + i, i < ledsHealth.length ? ledsHealth[i] : null);
        }
        // Only the text is cleared; the result label keeps the colour of the last verdict.
        if (motorsHealth.length == 0 || ledsHealth.length == 0) {
            checkResultLabel.setText("");
            return;
        }
        // ANDs over the full arrays, e.g. eight true motors with LEDs [true, false, true, true,
        // true, true] give jig_check_failed.
        boolean isPassed = true;
        for (boolean ok : motorsHealth) isPassed &= ok;
        for (boolean ok : ledsHealth) isPassed &= ok;
        checkResultLabel.setText(bundle.getString(isPassed ? "jig_check_passed" : "jig_check_failed"));
        checkResultLabel.setStyle("-fx-font-size: 16; -fx-font-weight: bold; -fx-text-fill: " + (isPassed ? "#2e9d41" : "#d03030"));
    }

    @Override
    public void jigHardwareHealthUpdated(SystemManager.HardwareDevice device, boolean[] health) {
        // SystemManager overwrites its arrays in place
        final boolean[] copy = health.clone();
        // If the motor result arrives first, its indicators update at once and the verdict stays
        // empty until the LED result arrives too.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // A device other than MOTORS or LEDS changes neither array but still triggers a
                // redraw.
                if (device == SystemManager.HardwareDevice.MOTORS) motorsHealth = copy;
                if (device == SystemManager.HardwareDevice.LEDS) ledsHealth = copy;
                showResults();
            }
        });
    }

    @Override
    public void deviceConnected() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                connectionStatusIcon.setImage(connectionCompletedIcon);
                // The connection IPs are joined with spaces after the localized text.
                connectionStatusLabel.setText(bundle.getString("jig_connected") + " "
                        + String.join(" ", ConnectionsManager.getInstance().getConnectionsIP()));
                startCheckButton.setDisable(false);
            }
        });
    }

    @Override
    public void deviceDisconnected() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                connectionStatusIcon.setImage(waitingConnectionIcon);
                connectionStatusLabel.setText(bundle.getString("jig_waiting_connection"));
                startCheckButton.setDisable(true);
            }
        });
    }

    /**
     * Of SystemStateSubscriber, this window uses only the connect and disconnect callbacks; the
     * others are left empty.
     */
    @Override
    public void systemStateReceived(int flightState, boolean isHeadfreeEnable, boolean isImuCalibrated, boolean isMotionless) {
    }

    @Override
    public void updateBatteryStatus(int batteryVoltage, int batteryCurrent) {
    }

    @Override
    public void heartbeatReceived(long loopIntervalMicros, String stateName, boolean isImuCalibrated) {
    }

    /**
     * Preferences are saved first because System.exit ends the JVM. The timer is null when
     * initialize never ran.
     */
    public void stageClosing() {
        PreferencesManager.getInstance().savePreferences();
        ConnectionsManager.getInstance().closeAllConnections();
        if (serialPortSearchTimer != null) {
            serialPortSearchTimer.cancel();
        }
        ControllerManager.getInstance().stop();
        logger.info("JIG host closed");
        System.exit(0);
    }
}
