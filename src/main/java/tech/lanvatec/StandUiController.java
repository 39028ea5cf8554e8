/*
 * Drives a JavaFX test-stand screen that flies a connected device from the keyboard, plots its
 * attitude telemetry and shows rate PID parameter sliders for one axis at a time. initialize loads
 * the icons, builds the sliders, registers this object with the singleton managers and starts a
 * timer that keeps trying serial ports until a device or a controller is connected.
 * deviceConnected then starts two more timers. One sends manual control every 20 ms from the
 * throttle, roll, pitch and yaw fields that the key handlers write. The other requests attitude
 * telemetry until the first packet arrives. Callbacks hand their UI work to Platform.runLater, and
 * stageClosing shuts the managers and timers down before exiting.
 */
package tech.lanvatec;

import ValtaTo.ConnectionsManager;
import ValtaTo.ControllerManager;
import ValtaTo.LEDsManager;
import ValtaTo.ManualController;
import ValtaTo.NetworkToSerialRelay;
import ValtaTo.OnboardParameter;
import ValtaTo.PacketsCommutator;
import ValtaTo.ParamService;
import ValtaTo.SystemManager;
import ValtaTo.SystemStateSubscriber;
import ValtaTo.TelemetryManager;
import ValtaTo.TelemetryReceiveListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

/**
 * Registered in initialize as a listener of ControllerManager, TelemetryManager, ParamService and
 * SystemManager, so those singletons call back into the overrides below; several of the overrides
 * are left empty.
 */
public class StandUiController implements TelemetryReceiveListener,
        SystemStateSubscriber,
        ParamService.ParamServiceListener,
        ControllerManager.ControllerManagerListener{

    /**
     * Public so FXMLLoader can inject them by fx:id. initialize uses the chart, the axes, the
     * slider container, the three image views and the roll button directly.
     */
    public LineChart telemetryChart;
    public NumberAxis xAxis;
    public NumberAxis yAxis;
    public VBox paramSlidersContainer;
    public ImageView connectionStatusIcon;
    public ImageView batteryStatusIcon;
    public ImageView startStopImageBtn;
    public RadioButton rollRadioBtn;
    public RadioButton pitchRadioBtn;
    public RadioButton yawRadioBtn;

    /**
     * Loaded once in initialize and then swapped into the image views as connection, arm and
     * battery state change.
     */
    private Image waitingConnectionIcon;
    private Image connectionCompletedIcon;
    private Image startBtnIcon;
    private Image stopBtnIcon;
    private Image batteryDeviceDisconnected;
    private Image batteryCell0;
    private Image batteryCell1;
    private Image batteryCell2;
    private Image batteryCell3;
    private Image batteryCell4;
    private Image batteryCell5;

    /**
     * Sliders for each axis group, filled in initialize. The toggle listener shows one group's
     * list in paramSlidersContainer, while the two buttons and the connection callbacks walk every
     * list.
     */
    private Map<ParamsGroup, List<ParamSliderControl>> paramSliderControlMap = new Hashtable<>();


    public Button resetAllParams;
    public Button setParamsToDefault;

    private ManualController manualController;
    private SystemManager sysManager;
    private TelemetryManager telemetryManager;
    private ParamService paramService;
    /**
     * Width of the visible time window, so the x axis always spans the latest 4000 ms of telemetry
     * time.
     */
    private int chartIntervalMs = 4000; // 4 sec
    /**
     * Device timestamp of the first attitude packet, with 0 meaning none has been seen yet; plot x
     * values are milliseconds since this stamp.
     */
    private long telemetryStartUs = 0;
    /**
     * Left edge of the x axis, moved after each packet and used by Plot.addValue to drop older
     * points.
     */
    private long chartLowerBoundMs = 0;
    private Logger logger = Logger.getLogger("MainLogger");

    public StandUiController() {
        // Runs in the constructor, which FXMLLoader calls before it injects fields and calls
        // initialize.
        PacketsCommutator.initialize();
    }

    private Timer manualControlSendTimer = null;
    private Timer telemetryRequestTimer = null;
    private Timer serialPortSearchTimer = null;
    /**
     * Limits enforced by keyPressed. They only matter while armed, since the send task replaces
     * the throttle with 1000 while disarmed.
     */
    private static final int MIN_STAND_THROTTLE = 100;
    private static final int MAX_STAND_THROTTLE = 500;


    /**
     * Read every 20 ms by the send task in deviceConnected. Roll and pitch rest at 1500 and move
     * to 1000 or 2000 while a key is held, and the send task overwrites yaw.
     */
    private short throttle = 270;
    private short yaw = 1500;
    private short roll = 1500;
    private short pitch = 1500;

    private NetworkToSerialRelay netToSerialRelay = null;
    private boolean telemetryReceived = false;

    /**
     * One Plot per axis in the order roll, pitch, yaw. Only the one named by the selected toggle
     * is attached to the chart.
     */
    private Plot[] attitudePlots = new Plot[3];

    /**
     * Last color sent to the LEDs. It keeps its value when the toggle's user data matches no axis.
     */
    private int ledsColor = 0;
    /**
     * Index of the next serial port to try. A value of -1 makes the search start at the last port
     * in the list.
     */
    private int nextSerialIndex = -1;

    private enum ParamsGroup {
        Undefined,
        RollAttitudeRatePID,
        PitchAttitudeRatePID,
        YawAttitudeRatePID
    }


    /**
     * Parameter names for each axis. Each full name is passed to ParamSliderControl together with
     * its last character, so "RateRoll_P" also passes "P".
     */
    private String[] rollAttitudeRatePIDParams = {"RateRoll_P", "RateRoll_I", "RateRoll_D"};
    private String[] pitchAttitudeRatePIDParams = {"RatePitch_P", "RatePitch_I", "RatePitch_D"};
    private String[] yawAttitudeRatePIDParams = {"Yaw_PID_P", "Yaw_PID_I", "Yaw_PID_D"};

    /**
     * Set by the toggle listener, and Undefined when the toggle's user data names no axis.
     */
    private ParamsGroup selectedGroup;

    private ControllerManager controllerManager = null;

    @FXML
    public ToggleGroup plotToggleGroup;

    @FXML
    public void initialize() {
        // load images
        waitingConnectionIcon = new Image(Main.class.getResourceAsStream("images/loader.gif"));
        connectionCompletedIcon = new Image(Main.class.getResourceAsStream("images/completed_small.png"));
        startBtnIcon = new Image(Main.class.getResourceAsStream("images/start_btn.png"));
        stopBtnIcon = new Image(Main.class.getResourceAsStream("images/stop_btn.png"));
        batteryDeviceDisconnected = new Image(Main.class.getResourceAsStream("images/bat_disconnected.png"));
        batteryCell0 = new Image(Main.class.getResourceAsStream("images/bat_0cell.png"));
        batteryCell1 = new Image(Main.class.getResourceAsStream("images/bat_1cell.png"));
        batteryCell2 = new Image(Main.class.getResourceAsStream("images/bat_2cell.png"));
        batteryCell3 = new Image(Main.class.getResourceAsStream("images/bat_3cell.png"));
        batteryCell4 = new Image(Main.class.getResourceAsStream("images/bat_4cell.png"));
        batteryCell5 = new Image(Main.class.getResourceAsStream("images/bat_5cell.png"));

        // set images
        connectionStatusIcon.setImage(waitingConnectionIcon);
        batteryStatusIcon.setImage(batteryDeviceDisconnected);
        startStopImageBtn.setImage(startBtnIcon);

        paramSliderControlMap.put(ParamsGroup.RollAttitudeRatePID, new ArrayList<>());
        paramSliderControlMap.put(ParamsGroup.PitchAttitudeRatePID, new ArrayList<>());
        paramSliderControlMap.put(ParamsGroup.YawAttitudeRatePID, new ArrayList<>());
        for (String name : rollAttitudeRatePIDParams) {
            paramSliderControlMap.get(ParamsGroup.RollAttitudeRatePID).add(new ParamSliderControl(name, name.substring(name.length() - 1), 15));
        }
        for (String name : pitchAttitudeRatePIDParams) {
            paramSliderControlMap.get(ParamsGroup.PitchAttitudeRatePID).add(new ParamSliderControl(name, name.substring(name.length() - 1), 15));
        }
        for (String name : yawAttitudeRatePIDParams) {
            paramSliderControlMap.get(ParamsGroup.YawAttitudeRatePID).add(new ParamSliderControl(name, name.substring(name.length() - 1), 15));
        }

        // Listeners are registered before any timer starts. ParamService and SystemManager are
        // also bound here to the shared ConnectionsManager.
        manualController = ManualController.getInstance();
        controllerManager = ControllerManager.getInstance();
        controllerManager.addListener(this);
        telemetryManager = TelemetryManager.getInstance();
        telemetryManager.addListener(this);
        paramService = ParamService.getInstance();
        paramService.initialize(ConnectionsManager.getInstance());
        paramService.addListener(this);
        sysManager = SystemManager.getInstance();
        sysManager.initialize(ConnectionsManager.getInstance());
        sysManager.addListener(this);

        // Fixed axis ranges: y spans -1.6 to 1.6 in steps of 0.4, and telemetryStreamUpdated moves
        // the x bounds. With animation off, each update is redrawn at once.
        telemetryChart.setAnimated(false);
        telemetryChart.setId("liveAreaChart");
        telemetryChart.setCreateSymbols(false);
        xAxis.setAutoRanging(false);
        yAxis.setAutoRanging(false);
        xAxis.setTickUnit(500); // 500 ms
        yAxis.setTickUnit(0.4);
        yAxis.setLowerBound(-1.6);
        yAxis.setUpperBound(1.6);

        // Plots start detached from the chart. They must exist before rollRadioBtn is selected
        // below, because the toggle listener enables one of them.
        attitudePlots[0] = new Plot("roll", false);
        attitudePlots[1] = new Plot("pitch", false);
        attitudePlots[2] = new Plot("yaw", false);

        resetAllParams.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                resetToZeroAllParams();
            }

        });

        setParamsToDefault.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                for (List<ParamSliderControl> list : paramSliderControlMap.values()) {
                    for (ParamSliderControl control: list) {
                        control.restoreDefaultValue();
                    }
                }
            }

        });

        // Maps the selected toggle's user data to a parameter group and an LED color, sends the
        // color, and then, on the FX thread, attaches only the matching plot and swaps the shown
        // sliders.
        plotToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> ov,
                                Toggle old_toggle, Toggle new_toggle) {
                // The selection is null while no toggle is selected, and nothing changes then.
                if (plotToggleGroup.getSelectedToggle() != null) {
                    final String selectedGroupName = plotToggleGroup.getSelectedToggle().getUserData().toString();
                    selectedGroup = ParamsGroup.Undefined;
                    if(selectedGroupName.equals("roll")) {
                        selectedGroup = ParamsGroup.RollAttitudeRatePID;
                        ledsColor = 0x220000;
                    }
                    if(selectedGroupName.equals("pitch")) {
                        selectedGroup = ParamsGroup.PitchAttitudeRatePID;
                        ledsColor = 0x002200;
                    }
                    if(selectedGroupName.equals("yaw")) {
                        selectedGroup = ParamsGroup.YawAttitudeRatePID;
                        ledsColor = 0x000022;
                    }
                    LEDsManager.getInstance().setLEDsColors(ledsColor, ledsColor, false);

                    // update UI
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            for (Plot plot : attitudePlots) {
                                if(plot.getName().equals(selectedGroupName))
                                    plot.enable();
                                else
                                    plot.disable();
                            }

                            paramSlidersContainer.getChildren().clear();
                            paramSlidersContainer.getChildren().addAll(paramSliderControlMap.get(selectedGroup));
                        }
                    });

                }
            }
        });

        // Selecting the button after the listener is attached fires the listener once, so the roll
        // plot and the roll sliders are shown at start.
        rollRadioBtn.setSelected(true);

        // A click flips the arm state through SystemManager. The icon changes only when
        // systemStateReceived runs after that.
        startStopImageBtn.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                sysManager.switchArmDisarmMotors();
                event.consume();
            }
        });

        netToSerialRelay = NetworkToSerialRelay.getInstance();

        // Every 1500 ms, while neither a device nor a controller is connected, opens one serial
        // port, walking the list from last to first. With three ports it tries indexes 2, 1 and 0;
        // the index then drops to -1, and the next run starts over at 2.
        if(serialPortSearchTimer == null) {
            TimerTask serialPortSearchTask = new TimerTask() {
                @Override
                public void run() {
                    if(!sysManager.isConnected() && !controllerManager.isControllerConnected()) {
                        String[] serialPorts = netToSerialRelay.getAvailableSerialPorts();
                        // restart from the last port when the index ran out or the port list shrank
                        if(nextSerialIndex < 0 || nextSerialIndex >= serialPorts.length) {
                            nextSerialIndex = serialPorts.length - 1;
                        }
                        if(serialPorts.length > 0) {
                            String portName = serialPorts[nextSerialIndex];
                            String serialPortsStr = "";
                            for (String port: serialPorts) {
                                serialPortsStr += port + " ";
                            }
                            logger.info("Available ports: " + serialPortsStr + ", try to connect to " + portName);
                            netToSerialRelay.openPort(portName);
                            // Steps to the previous port for the next run, whether or not this
                            // attempt leads to a connection.
                            nextSerialIndex--;
                        } else {
                            logger.info("No serial ports available");
                        }
                    }

                }
            };

            serialPortSearchTimer = new Timer();
            serialPortSearchTimer.schedule(serialPortSearchTask,0,1500);
        }

    }


    /**
     * Used by the reset button and after the whole parameter list has been received.
     */
    private void resetToZeroAllParams() {
        for (List<ParamSliderControl> list : paramSliderControlMap.values()) {
            for (ParamSliderControl control : list) {
                control.resetToZero();
            }
        }
    }

    /**
     * Offsets added to 1500 for roll and pitch; each is 500, -500 or 0.
     */
    private short rollControl = 0;
    private short pitchControl = 0;

    @FXML
    public void keyPressed(KeyEvent event) {
        logger.info(String.format("key pressed code=%d", event.getCode().ordinal()));
        // Throttle moves in steps of 10 and stays within 100 to 500; from the initial 270 that
        // allows 17 steps down or 23 up.
        if( (event.getCode() == KeyCode.SUBTRACT) || (event.getCode() == KeyCode.MINUS) ) {
            if (throttle - 10 >= MIN_STAND_THROTTLE)
                throttle -= 10;
        }
        if( (event.getCode() == KeyCode.ADD) || (event.getCode() == KeyCode.EQUALS)) {
            if (throttle + 10 <= MAX_STAND_THROTTLE)
                throttle += 10;
        }
        // If W and S are held together, whichever was pressed last wins, and releasing either one
        // recenters pitch. D and A work the same way on roll.
        if(event.getCode() == KeyCode.W)
            pitchControl = 500;
        if(event.getCode() == KeyCode.S)
            pitchControl = -500;
        if(event.getCode() == KeyCode.D)
            rollControl = 500;
        if(event.getCode() == KeyCode.A)
            rollControl = -500;

        // Recomputed on every key, so a throttle key also refreshes roll and pitch. For example,
        // holding D gives roll 2000.
        roll = (short)(1500 + rollControl);
        pitch = (short)(1500 + pitchControl);
        logger.info(String.format("Thr: %d | Pitch %d | Roll %d", throttle, pitch, roll));
    }

    @FXML
    public void keyReleased(KeyEvent event) {
        if(event.getCode() == KeyCode.W)
            pitchControl = 0;
        if(event.getCode() == KeyCode.S)
            pitchControl = 0;
        if(event.getCode() == KeyCode.D)
            rollControl = 0;
        if(event.getCode() == KeyCode.A)
            rollControl = 0;

        // The released axis returns to 1500, while a key still held on the other axis keeps its
        // offset.
        roll = (short)(1500 + rollControl);
        pitch = (short)(1500 + pitchControl);
    }

    @Override
    public void systemStateReceived(final int flightState, final boolean isHeadfreeEnable, final boolean isImuCalibrated, final boolean isMotionless) {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // do the toggle
                if(sysManager.isMotorsArmed) {
                    startStopImageBtn.setImage(stopBtnIcon);
                } else {
                    startStopImageBtn.setImage(startBtnIcon);
                }

            }
        });
    }

    @Override
    public void deviceConnected() {
        // Parameters from an earlier connection are erased before the service starts again.
        paramService.eraseAllParameters();
        paramService.start();
        logger.log(Level.INFO, "Device connected");
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                connectionStatusIcon.setImage(connectionCompletedIcon);
            }

        });

        // Clearing the flag makes the task below request telemetry again until the first attitude
        // packet of this connection arrives.
        telemetryReceived = false;
        // Each timer is created only once, so later reconnections reuse the one already running.
        if(manualControlSendTimer == null) {

            TimerTask manualControlTask = new TimerTask() {
                @Override
                public void run() {
                    short manual_thr = throttle;
                    // While disarmed, the task sends throttle 1000 and yaw 2000 instead of the
                    // stand throttle; while armed, yaw is centered at 1500.
                    if(!sysManager.isMotorsArmed) {
                        manual_thr = 1000;
                        yaw = 2000;
                    } else {
                        yaw = 1500;
                    }
                    manualController.sendManualControl(manual_thr, yaw, roll, pitch);
                }
            };

            manualControlSendTimer = new Timer();
            // A 20 ms period gives about 50 control packets per second.
            manualControlSendTimer.schedule(manualControlTask,0,20);
        }

        if(telemetryRequestTimer == null) {
            TimerTask telemRequestTask = new TimerTask() {
                @Override
                public void run() {
                    // Repeats every 200 ms until telemetryStreamUpdated sets telemetryReceived.
                    if (telemetryReceived == false) {
                        telemetryManager.switchStatusTelemetry("ATTITUDE_TELEM", true, 60);
                    }
                }
            };
            telemetryRequestTimer = new Timer();
            telemetryRequestTimer.schedule(telemRequestTask,0,200);
        }

    }

    @Override
    public void deviceDisconnected() {
        paramService.stop();
        paramService.eraseAllParameters();
        // Sliders are marked disconnected after the service is stopped and its parameters are
        // erased.
        for (List<ParamSliderControl> list : paramSliderControlMap.values()) {
            for (ParamSliderControl control : list) {
                control.setDeviceDisconnected();
            }
        }
        logger.log(Level.INFO, "Device disconnected");
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                connectionStatusIcon.setImage(waitingConnectionIcon);
                // Setting the level back to 6 shows the disconnected icon, and lets the next
                // readings pick any level again.
                batteryStatus = 6;
                updateBatteryImage(batteryStatus);
            }

        });
    }

    @Override
    public void wholeParamsListReceived(Map<String, OnboardParameter> params) {
        logger.log(Level.INFO, "wholeParamsListReceived");
        // Once the full list has arrived, IsSaveParms is set to 0 and every slider is reset to
        // zero.
        paramService.modifyParameterValue("IsSaveParms", 0.0f);
        resetToZeroAllParams();
    }

    @Override
    public void paramAcked(OnboardParameter updatedParam, boolean isDefaultRestored) {

    }

    @Override
    public void paramUpdated(OnboardParameter updatedParam) {

    }

    @Override
    public void allAcked() {

    }

    /**
     * Wraps one chart series, which is drawn only while it is in telemetryChart's data. The
     * isEnabled flag keeps enable and disable from adding or removing the series twice.
     */
    class Plot {
        private boolean isEnabled;
        private XYChart.Series series = new XYChart.Series();
        private ObservableList<XYChart.Data<Long,Float>> chartData;

        Plot(String name, boolean isEnabled) {
            this.isEnabled = isEnabled;
            this.series.setName(name);
            this.chartData = series.getData();
            if(isEnabled)
                telemetryChart.getData().add(series);
        }

        void enable() {
            if(!isEnabled) {
                isEnabled = true;
                telemetryChart.getData().add(series);
            }
        }

        void disable() {
            if(isEnabled) {
                isEnabled = false;
                telemetryChart.getData().remove(series);
            }
        }

        String getName() {
            return series.getName();
        }

        /**
         * Appends a point, then trims from the front every point left of chartLowerBoundMs,
         * stopping at the first point inside the window. With x values 100, 900 and 1500 and a
         * bound of 1000, removeUpToIndex ends at 1, so the first two points are removed.
         */
        void addValue(long timestampMs, float value) {
            chartData.add(new XYChart.Data(timestampMs, value));

            int removeUpToIndex = -1;
            for(int i=0; i<chartData.size(); i++) {
                if(chartData.get(i).getXValue() < chartLowerBoundMs) {
                    removeUpToIndex = i;
                } else {
                    break;
                }
            }
            if(removeUpToIndex >= 0)
                chartData.remove(0, removeUpToIndex + 1);
        }
    }

    /**
     * Shuts down in order: preferences, connections, telemetry, the two control timers and the
     * controller manager, and then System.exit ends the process.
     */
    void stageClosing() {
        PreferencesManager.getInstance().savePreferences();
        ConnectionsManager.getInstance().closeAllConnections();
        TelemetryManager.getInstance().stop();
        if(manualControlSendTimer != null) {
            manualControlSendTimer.cancel();
        }
        if(telemetryRequestTimer != null) {
            telemetryRequestTimer.cancel();
        }
        if(controllerManager != null) {
            controllerManager.stop();
        }
        System.exit(0);
    }

    /**
     * Sends the value to the plot whose name matches the telemetry value name. Values whose names
     * match no plot are dropped.
     */
    private void addDataToSeries(long timestampMs, String name, float data){
        for (Plot plot : attitudePlots) {
            if(plot.getName().equals(name)) {
                plot.addValue(timestampMs, data);
            }
        }
    }

    /**
     * The wrapper stays private, and only the read-only view is exposed through getText and
     * textProperty.
     */
    private ReadOnlyStringWrapper text = new ReadOnlyStringWrapper(this, "text", "");

    public final String getText() { return text.get(); }

    public ReadOnlyStringProperty textProperty() { return text; }


    @Override
    synchronized public void telemetryStreamUpdated(TelemetryManager.TelemetryStream stream) {
        // TelemetryManager hands on null for a packet that matched no stream.
        if (stream == null) return;
        if(!stream.getName().equals("ATTITUDE_TELEM"))
            return;

        // The first attitude packet fixes time zero for the chart.
        if(telemetryStartUs == 0) {
            telemetryStartUs = stream.getMicrosTs();
        }
        telemetryReceived = true;
        // The chart is updated on the FX thread, and the stream's timestamp, names and values are
        // read there when the runnable runs.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Converts device microseconds to chart milliseconds. For example, a stamp
                // 2,500,000 us after the first one gives x = 2500.
                long ms = (stream.getMicrosTs() - telemetryStartUs)/1000;
                String[] names = stream.getValuesNames();
                float[] values = stream.getValues();
                for (int i=0; i<names.length; i++) {
                    addDataToSeries(ms, names[i], values[i]);
                }

                // adjust chart scrolling bounds
                chartLowerBoundMs = ms - chartIntervalMs;
                // The window then spans ms minus 4000 to ms. Points are added before the bound
                // moves, so each trim uses the bound set by the previous packet.
                xAxis.setLowerBound(chartLowerBoundMs);
                xAxis.setUpperBound(ms);
            }
        });

    }

    @Override
    public void regularStreamsListReceived(Collection<TelemetryManager.TelemetryStream> regularStreams) {

    }

    @Override
    public void debugStreamsListReceived(Collection<TelemetryManager.TelemetryStream> debugStreams) {

    }

    /**
     * Last shown battery level: 0 to 5 for the cell icons, or 6 for the disconnected icon.
     */
    private static volatile int batteryStatus = 6; // 6 corresponds to battery icon "disconnected"

    /**
     * Stores the level even when it is outside 0 to 6; such a value leaves the icon unchanged.
     */
    private void updateBatteryImage(int status) {
        batteryStatus = status;
        switch (status) {
            case 0:
                batteryStatusIcon.setImage(batteryCell0);
                break;

            case 1:
                batteryStatusIcon.setImage(batteryCell1);
                break;

            case 2:
                batteryStatusIcon.setImage(batteryCell2);
                break;

            case 3:
                batteryStatusIcon.setImage(batteryCell3);
                break;

            case 4:
                batteryStatusIcon.setImage(batteryCell4);
                break;

            case 5:
                batteryStatusIcon.setImage(batteryCell5);
                break;

            case 6:
                batteryStatusIcon.setImage(batteryDeviceDisconnected);
                break;
        }
    }

    @Override
    public void updateBatteryStatus(int batteryVoltage, int batteryCurrent) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The voltage ranges do not overlap, so at most one branch fires. Each branch also
                // needs the current level to be at or above its own, so the icon can only move
                // down until a disconnect resets it. For example, starting from 6, a reading of
                // 3700 shows level 4, and a later 3900 leaves it at 4.
                if(batteryVoltage > 3800 && batteryStatus >= 5)
                    updateBatteryImage(5);
                if(batteryVoltage > 3650 && batteryVoltage <= 3800 && batteryStatus >= 4)
                    updateBatteryImage(4);
                if(batteryVoltage > 3600 && batteryVoltage <= 3650 && batteryStatus >= 3)
                    updateBatteryImage(3);
                if(batteryVoltage > 3500 && batteryVoltage <= 3600 && batteryStatus >= 2)
                    updateBatteryImage(2);
                if(batteryVoltage > 3350 && batteryVoltage <= 3500 && batteryStatus >= 1)
                    updateBatteryImage(1);
                if(batteryVoltage <= 3350 && batteryStatus >= 0)
                    updateBatteryImage(0);
            }
        });
    }

    @Override
    public void updatePeerConnections(ArrayList<Integer> alivePeers) {
        // Prints the live peer ids to standard output without a newline, for example "Alive peers
        // (2): 3, 7, ".
        System.out.print(String.format("Alive peers (%d): ", alivePeers.size()));
        for (Integer peerId : alivePeers) {
            System.out.print(String.format("%d, ", peerId));
        }
    }

    @Override
    public void heartbeatReceived(long loopIntervalMicros, String stateName, boolean isImuCalibrated) {

    }
}
