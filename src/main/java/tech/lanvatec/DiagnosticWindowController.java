/*
 * JavaFX controller that shows one row per sensor with a coloured status text. initialize builds
 * the rows in SENSORS order, each starting at UNDEFINED, then registers with SystemManager.
 * Updates arrive on SystemManager's thread and are passed to the JavaFX thread with
 * Platform.runLater. On that thread showStatus looks up the device's label and sets its text and
 * colour.
 */
package tech.lanvatec;

import ValtaTo.SystemManager;

import java.util.EnumMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * The connected drone's sensor statuses, as SystemManager decodes them from SYS_STATUS (about once
 * a second). The JIG host shows the same view.
 */
public class DiagnosticWindowController implements SystemManager.HardwareStatusSubscriber {
    public Label sensorsTitleLabel;
    public GridPane sensorsGrid;

    /**
     * Array order is row order. A device missing here has no label, so its updates are ignored.
     */
    private static final SystemManager.HardwareDevice[] SENSORS = {
            SystemManager.HardwareDevice.ACCEL_SENSOR,
            SystemManager.HardwareDevice.GYRO_SENSOR,
            SystemManager.HardwareDevice.BARO_SENSOR,
            SystemManager.HardwareDevice.RANGE_SENSOR,
            SystemManager.HardwareDevice.FLOW_SENSOR,
            SystemManager.HardwareDevice.EEPROM};

    private EnumMap<SystemManager.HardwareDevice, Label> statusLabels = new EnumMap<>(SystemManager.HardwareDevice.class);
    /**
     * Loaded in initialize before any showStatus call, because showStatus reads its keys from it.
     */
    private ResourceBundle bundle;

    @FXML
    public void initialize() {
        bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
        sensorsTitleLabel.setText(bundle.getString("diagnostic_sensors_title"));
        for (int i = 0; i < SENSORS.length; i++) {
            Label status = new Label();
            // The label is stored before showStatus so that the lookup finds it.
            statusLabels.put(SENSORS[i], status);
            showStatus(SENSORS[i], SystemManager.HardwareStatus.UNDEFINED);
            // The row title key comes from the enum name, for example ACCEL_SENSOR gives
            // "hw_accel_sensor".
            sensorsGrid.addRow(i, new Label(bundle.getString("hw_" + SENSORS[i].name().toLowerCase())), status);
        }
        // Registered only after every label exists, so an early update finds its row.
        SystemManager.getInstance().addHwListener(this);
    }

    @Override
    public void hardwareDeviceStatusUpdated(final SystemManager.HardwareDevice device, final SystemManager.HardwareStatus status) {
        // JavaFX nodes may only be changed on the FX thread, so the update is queued there.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                showStatus(device, status);
            }
        });
    }

    private void showStatus(SystemManager.HardwareDevice device, SystemManager.HardwareStatus status) {
        Label label = statusLabels.get(device);
        if (label == null) return;
        // For example, WORKS_PROPERLY reads its text from "hw_status_works_properly".
        label.setText(bundle.getString("hw_status_" + status.name().toLowerCase()));
        // Grey is left for every status except the two below, including UNDEFINED.
        String color = "grey";
        if (status == SystemManager.HardwareStatus.WORKS_PROPERLY) color = "green";
        if (status == SystemManager.HardwareStatus.WRONG_MEASUREMENTS) color = "red";
        label.setStyle("-fx-font-weight: bold; -fx-text-fill: " + color);
    }
}
