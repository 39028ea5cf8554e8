/*
 * Main JavaFX window controller for a ground station. It localizes the FXML controls from a
 * resource bundle, then registers itself with the singleton log, telemetry, system-state,
 * controller, firmware-server and firmware-sender managers, and turns their callbacks into screen
 * updates posted with Platform.runLater. Telemetry samples go from telemetryStreamUpdated through
 * addDataToSeries into one TelemetryValuePlot per stream value, each trimmed to a sliding time
 * window. The alive-peer lists that arrive drive updateDeviceToggles, which picks the active
 * device through setSelectedNanopix and passes its id to PacketsCommutator and ConnectionsManager.
 * Firmware updates ask the user first, then report progress through the sender listener, and
 * stageClosing stops every service and exits the process.
 */
package tech.lanvatec;

import ValtaTo.ConnectionsManager;
import ValtaTo.ControllerManager;
import ValtaTo.FirmwareDataSender;
import ValtaTo.FirmwareDataSenderFactory;
import ValtaTo.FirmwareUpdateServer;
import ValtaTo.LogMessage;
import ValtaTo.LogsMonitor;
import ValtaTo.LogsMonitorListener;
import ValtaTo.ManualController;
import ValtaTo.NetworkToSerialRelay;
import ValtaTo.PacketsCommutator;
import ValtaTo.ParamService;
import ValtaTo.SystemManager;
import ValtaTo.SystemStateSubscriber;
import ValtaTo.TelemetryManager;
import ValtaTo.TelemetryReceiveListener;

import com.jfoenix.controls.JFXToggleButton;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Callbacks from these interfaces can come from the managers' own threads. Every callback that
 * touches a control posts that work with Platform.runLater. Some bookkeeping is still written on
 * the caller's thread: telemetryStartUs, batteryStatus in deviceConnected, heartbeatCounter and
 * new entries in telemetryPlots.
 */
public class MainController implements LogsMonitorListener,
        TelemetryReceiveListener,
        SystemStateSubscriber,
        TelemetryStreamControl.TelemetryStreamControlListener,
        ControllerManager.ControllerManagerListener,
        ManualControlView.ManualControlViewListener,
        FirmwareUpdateServer.FirmwareUpdateServerListener,
        FirmwareDataSender.FirmwareDataSenderListener,
        FirmwareDataSenderFactory.FirmwareDataSenderFactoryListener{
    /**
     * The public fields with an fx:id are injected by FXMLLoader. They are null in the constructor
     * and filled in before initialize() runs.
     */
    public TextArea logTextArea;
    public LineChart telemetryChart;
    public NumberAxis xAxis;
    public NumberAxis yAxis;
    public Label heartbeatLabelIndicator;
    public Button rebootButton;
    public Button openParamsTuningButton;
    public Label batteryStatusLabel;
    public Pane telemStreamControls;
    public Pane devOptionsPane;
    public Button resetDefaultButton;
    public Button calibrateButton;
    public Button diagnosticButton;
    public Pane logVBox;
    public Label telemStreamsSectionTitle;
    public ImageView connectionStatusIcon;
    public Label connectionStatusLabel;
    public Slider chartIntervalSizeMillis;
    public Slider chartCustomResolutionSlider;
    public Button rebootOnboardPCButton;
    public Button rebootOnboardToBootModeButton;
    public Button temperatureCalibButton;
    public Button settingsButton;
    public ImageView helpIcon;
    public VBox devicesContainer;
    public VBox devicesCommonControls;
    /**
     * These four controls are not in the FXML. initialize() builds them, and updateDeviceToggles
     * adds them to devicesCommonControls only while more than one peer is alive.
     */
    private Label commonOperationsSectionTitle;
    private Button commonStartMission;
    private Button commonDisarm;
    private Button commonLand;
    public Button eraseBindingButton;
    public Button enterBindingModeButton;
    public Label connectionsInfoLabel;
    public Tab firmwareTab;
    public Tab summaryTab;
    public Tab tuningTab;
    public ImageView batteryStatusIcon;
    public JFXToggleButton showDeveloperOptionsToggle;
    public JFXToggleButton manualControlToggle;
    public TabPane tabPane;
    /**
     * The batteryCellN images match batteryStatus values 0 to 5 in updateBatteryImage, and the
     * disconnected image matches status 6.
     */
    private Image batteryDeviceDisconnected;
    private Image batteryCell0;
    private Image batteryCell1;
    private Image batteryCell2;
    private Image batteryCell3;
    private Image batteryCell4;
    private Image batteryCell5;
    public ImageView colorImageView;
    private Image helpImage;
    private Image waitingConnectionIcon;
    private Image connectionCompletedIcon;
    private Image flashingInProcessImage;
    public ProgressBar flashProgressBar;
    public Label flashingProgressLabel;
    public ImageView flashStatusImageView;
    public Label flashStatusLabel;
    /**
     * Bound to flashProgressBar's progress in initialize(), so the bar is only ever changed by
     * setting this property. It holds a fraction from 0 to 1, the same value the firmware sender
     * reports.
     */
    private DoubleProperty _flashProgressProperty = new SimpleDoubleProperty();
    public ManualControlView manualControlView;
    private ManualController manualController;
    private SystemManager sysManager;
    private TelemetryManager telemetryManager;
    private ParamService paramService;
    private FirmwareUpdateServer firmwareUpdateServer;
    /**
     * Created and started by checkNanopad(). It is a non-daemon Timer, so its thread keeps running
     * until stageClosing() calls System.exit.
     */
    private Timer checkNanopadTimer;
    private Timer checkRecievedPacket;
    public FirmwareUpdateTab firmwareUpdateTab;
    private Image keyboardImage;
    private Image keyboardPressedImage;
    public ImageView hotkeysManualImg;

    private String heartbeatTitle;
    private String loopFreqTitle;
    private String batteryVoltageTitle;
    private ResourceBundle bundle;
    private Stage diagnosticStage;
    private Stage settingsStage;
    private Stage colorStage;


    /**
     * FXMLLoader runs the constructor before injecting fields, so PacketsCommutator is set up
     * before initialize() or any listener registration happens.
     */
    public MainController() {

        PacketsCommutator.initialize();

    }


    private NetworkToSerialRelay netToSerialRelay = null;
    /**
     * Filled in once in initialize(). The null check there stops a second automatic-connect timer
     * from being made if initialize() runs again.
     */
    private Timer serialPortSearchTimer;
    int nextSerialIndex = 0;


    private Logger logger = Logger.getLogger("MainLogger");
    /**
     * Fixes the number of device radio buttons, with ids 0 to 19. Peer ids outside that range
     * never get a button in updateDeviceToggles.
     */
    private final static int MAX_DEVICES_COUNT = 20;
    private ArrayList<RadioButton> deviceSelectButtons;
    ToggleGroup devicesToggleGroup = new ToggleGroup();
    /**
     * -1 means no device is selected. setSelectedNanopix writes it at once, on the calling thread,
     * so updateDeviceToggles sees a new selection within the same loop.
     */
    int selectedNanopix = -1;
    private ControllerManager controllerManager = null;
    private boolean isDevMode = false;
    boolean isVisibleRect = true;
    Thread run;



    @FXML
    public void initialize() {
        isVisibleRect = true;

        manualController = ManualController.getInstance();
        paramService = ParamService.getInstance();
        paramService.initialize(ConnectionsManager.getInstance());

        bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

        heartbeatTitle = bundle.getString("heartbeat_title");
        loopFreqTitle = bundle.getString("loop_freq_title");
        batteryVoltageTitle = bundle.getString("battery_voltage_title");
        flashStatusLabel.setText("");
        flashingProgressLabel.setText("0");
        // Resources are resolved relative to the Main class, so the images folder sits next to
        // Main in the resource tree.
        batteryDeviceDisconnected = new Image(Main.class.getResourceAsStream("images/bat_disconnected.png"));
        batteryCell0 = new Image(Main.class.getResourceAsStream("images/bat_0cell.png"));
        batteryCell1 = new Image(Main.class.getResourceAsStream("images/bat_1cell.png"));
        batteryCell2 = new Image(Main.class.getResourceAsStream("images/bat_2cell.png"));
        batteryCell3 = new Image(Main.class.getResourceAsStream("images/bat_3cell.png"));
        batteryCell4 = new Image(Main.class.getResourceAsStream("images/bat_4cell.png"));
        batteryCell5 = new Image(Main.class.getResourceAsStream("images/bat_5cell.png"));
        keyboardImage = new Image(Main.class.getResourceAsStream("images/keyboard_icon.png"));
        keyboardPressedImage = new Image(Main.class.getResourceAsStream("images/keyboard_icon_pressed.png"));
        hotkeysManualImg.setImage(keyboardImage);
        batteryStatusIcon.setImage(batteryDeviceDisconnected);
        flashingInProcessImage = new Image(Main.class.getResourceAsStream("images/gear_darkgrey_30px.gif"));
        flashStatusImageView.setImage(flashingInProcessImage);
        flashStatusImageView.setVisible(false);
        _flashProgressProperty.setValue(0);
        // From here on the bar's progress is bound to _flashProgressProperty, so calling
        // setProgress on the bar directly would throw.
        flashProgressBar.progressProperty().bind(_flashProgressProperty);

        // UI localizations
        openParamsTuningButton.setText(bundle.getString("tuning_menu_btn"));
        resetDefaultButton.setText(bundle.getString("reset_params_to_default"));
        rebootButton.setText(bundle.getString("reboot_btn"));
        telemStreamsSectionTitle.setText(bundle.getString("telem_streams_section_title"));
        connectionStatusLabel.setText(bundle.getString("onnection_label_title"));
        calibrateButton.setText(bundle.getString("calibrate_btn"));
        rebootOnboardPCButton.setText(bundle.getString("reboot_esp_btn"));
        rebootOnboardToBootModeButton.setText(bundle.getString("reboot_esp_to_boot_btn"));
        diagnosticButton.setText(bundle.getString("diagnostic_window_btn"));
        temperatureCalibButton.setText(bundle.getString("temperature_calib_btn"));
        settingsButton.setText(bundle.getString("settings_menu_btn"));
        // Each common control is created here and not in FXML so it can be added to and removed
        // from devicesCommonControls as the peer count changes.
        commonOperationsSectionTitle = new Label();
        commonOperationsSectionTitle.setStyle("-fx-font-size: 13");
        commonStartMission = new Button();
        commonDisarm = new Button();
        commonLand = new Button();
        commonOperationsSectionTitle.setText(bundle.getString("common_operations_title"));
        commonStartMission.setText(bundle.getString("start_mission_btn_title"));
        commonDisarm.setText(bundle.getString("disarm_motors_btn"));
        commonLand.setText(bundle.getString("land_btn"));
        firmwareTab.setText(bundle.getString("firmware_tab_title"));
        summaryTab.setText(bundle.getString("summary_tab_title"));
        tuningTab.setText(bundle.getString("tuning_tab_title"));
        showDeveloperOptionsToggle.setText(bundle.getString("dev_options_toggle_title"));
        eraseBindingButton.setText(bundle.getString("erase_binding_data_btn"));
        enterBindingModeButton.setText(bundle.getString("enter_binding_mode_btn"));
        manualControlToggle.setText(bundle.getString("manual_control_toggle_title"));

        // Manual control view
        manualControlView.addListener(this);
        // Binding managed to visible makes the hidden developer pane take no layout space.
        // Visibility then follows the developer toggle.
        devOptionsPane.managedProperty().bind(devOptionsPane.visibleProperty());
        devOptionsPane.visibleProperty().bind(showDeveloperOptionsToggle.selectedProperty());

        // The firmware tab gets the toggle's selected property itself, so it follows every later
        // change of developer mode.
        firmwareUpdateTab.setDevModeProperty(showDeveloperOptionsToggle.selectedProperty());

        // These three buttons call the broadcast variants of the SystemManager commands. They are
        // only on screen when more than one peer is alive.
        commonStartMission.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                sysManager.sendBroadcastMissionStart();
            }
        });
        commonDisarm.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                sysManager.sendBroadcastDisarm();
            }
        });
        commonLand.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                sysManager.sendBroadcastLand();
            }
        });
        // Both binding buttons go through controllerManager, which is assigned later in this
        // method and is non-null by the time a click can happen.
        eraseBindingButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                controllerManager.espNowEraseBindingData();
            }
        });
        enterBindingModeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                controllerManager.espNowEnterBindingMode();
            }
        });
        // The label shown to the user counts from 1, but the id counts from 0. The toggle listener
        // parses the id back into the device index, so "Nanopix 1" has id "0".
        deviceSelectButtons = new ArrayList<>(MAX_DEVICES_COUNT);
        for (int i=0; i<MAX_DEVICES_COUNT; i++) {
            RadioButton rb = new RadioButton(String.format("Nanopix %d", i + 1));
            rb.setVisible(true);
            rb.setId(String.format("%d", i));
            rb.setToggleGroup(devicesToggleGroup);
            deviceSelectButtons.add(rb);
        }
        // A null selection is ignored, so clearing the group never reaches setSelectedNanopix.
        devicesToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            @Override
            public void changed(ObservableValue<? extends Toggle> ob, Toggle o, Toggle n) {
                RadioButton rb = (RadioButton)devicesToggleGroup.getSelectedToggle();
                if (rb != null) {
                    setSelectedNanopix(Integer.valueOf(rb.getId()));
                }
            }
        });
        // Only the image changes on press. The help dialog opens on release, so the pressed icon
        // can be seen while the button is held.
        hotkeysManualImg.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                hotkeysManualImg.setImage(keyboardPressedImage);
                event.consume();
            }
        });

        hotkeysManualImg.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                hotkeysManualImg.setImage(keyboardImage);
                event.consume();

                // Posting the alert lets the release handler return and the image go back to
                // normal before showAndWait blocks in a nested event loop.
                Platform.runLater(
                        new Runnable() {
                            @Override
                            public void run() {
                                Alert alert = new Alert(Alert.AlertType.INFORMATION, bundle.getString("hotkeys_manual"));
                                alert.showAndWait();
                            }
                        });
              }
        });

        // Switching this on hands control to the connected controller. Keyboard manual control is
        // stopped, the direction images are dimmed to 0.1 opacity and isNanopad is set. Switching
        // it off reverses each of these steps.
        manualControlView.switchManual.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov,
                                Boolean old_val, Boolean new_val) {
                if (new_val){
                    controllerManager.enableManualControl();
                    manualControlView.startStopManualControl(false);
                    manualControlView.forwardImageView.setOpacity(0.1);
                    manualControlView.backwardImageView.setOpacity(0.1);
                    manualControlView.leftImageView.setOpacity(0.1);
                    manualControlView.rightImageView.setOpacity(0.1);
                    manualControlView.increaseAltImg.setOpacity(0.1);
                    manualControlView.decreaseAltImg.setOpacity(0.1);
                    manualControlView.yawClockwiseImg.setOpacity(0.1);
                    manualControlView.yawCounterClockwiseImg.setOpacity(0.1);
                    manualControlView.isNanopad = true;
                } else {
                    controllerManager.disableManualControl();
                    manualControlView.startStopManualControl(true);
                    manualControlView.forwardImageView.setOpacity(1);
                    manualControlView.backwardImageView.setOpacity(1);
                    manualControlView.leftImageView.setOpacity(1);
                    manualControlView.rightImageView.setOpacity(1);
                    manualControlView.increaseAltImg.setOpacity(1);
                    manualControlView.decreaseAltImg.setOpacity(1);
                    manualControlView.yawClockwiseImg.setOpacity(1);
                    manualControlView.yawCounterClockwiseImg.setOpacity(1);
                    manualControlView.isNanopad = false;
                }
            }
        });

        // Each click loads a new window. diagnosticStage keeps only the latest one, which
        // deviceDisconnected closes; windows opened earlier stay open. An IOException from loading
        // is logged and no window appears.
        diagnosticButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                try {
                    FXMLLoader fxmlLoader = new FXMLLoader();
                    fxmlLoader.setLocation(getClass().getResource("DiagnosticWindow.fxml"));
                    Parent root = fxmlLoader.load();
                    Scene scene = new Scene(root, 600, 600);
                    diagnosticStage = new Stage();
                    diagnosticStage.setTitle(bundle.getString("diagnostic_window_title"));
                    diagnosticStage.getIcons().add(new Image(Main.class.getResourceAsStream("images/icon.png")));
                    diagnosticStage.setScene(scene);
                    diagnosticStage.show();
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "Failed to create new Window: diagnostic window", ex);
                }
            }
        });

        // Like the diagnostic window, each click makes a new Stage, and settingsStage points at
        // the last one.
        settingsButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                try {
                    FXMLLoader fxmlLoader = new FXMLLoader();
                    fxmlLoader.setLocation(getClass().getResource("ToolSettingsWindow.fxml"));
                    Parent root = fxmlLoader.load();
                    Scene scene = new Scene(root, 500, 400);
                    settingsStage = new Stage();
                    settingsStage.getIcons().add(new Image(Main.class.getResourceAsStream("images/icon.png")));
                    settingsStage.setTitle(bundle.getString("tool_settings_window_title"));
                    settingsStage.setScene(scene);
                    settingsStage.show();
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "Failed to create new Window: toll settings window", ex);
                }
            }
        });

        temperatureCalibButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                sysManager.requestTemperatureCalibration();
            }
        });
        calibrateButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                sysManager.requestCalibration();
            }
        });

        // The formatter comes from Utils and applies to every line appended later by
        // newLogMessageReceived.
        logTextArea.setTextFormatter(Utils.createTextFormatter());

        waitingConnectionIcon = new Image(Main.class.getResourceAsStream("images/loader_gray_30px.gif"));
        connectionCompletedIcon = new Image(Main.class.getResourceAsStream("images/completed_small.png"));
        connectionStatusIcon.setImage(waitingConnectionIcon);
        helpImage = new Image(Main.class.getResourceAsStream("images/helpIcon.png"));
        helpIcon.setImage(helpImage);

        Image colorImage = new Image(Main.class.getResourceAsStream("images/color_selection_icon.png"));
        colorImageView.setImage(colorImage);


        // From here on, log lines reach newLogMessageReceived. The text area is already set up
        // above, so no posted append can find it unformatted.
        LogsMonitor.getInstance().addListener(this);

        telemetryManager = TelemetryManager.getInstance();
        telemetryManager.addListener(this);

        // SystemManager is initialized with the shared ConnectionsManager before this controller
        // subscribes to it, the same order paramService uses above.
        sysManager = SystemManager.getInstance();
        sysManager.initialize(ConnectionsManager.getInstance());
        sysManager.addListener(this);

        telemetryChart.setAnimated(false);
        telemetryChart.setId("liveAreaChart");
        telemetryChart.setCreateSymbols(false);

        flashingProgressLabel.setVisible(false);
        flashProgressBar.setVisible(false);
        flashStatusImageView.setVisible(false);
        flashStatusLabel.setVisible(false);


        // The x axis is set by hand on every telemetry update. The y axis auto-ranges until the
        // resolution slider moves above its threshold.
        xAxis.setAutoRanging(false);
        yAxis.setAutoRanging(true);
        xAxis.setTickUnit(200);
        yAxis.setTickUnit(50);
        heartbeatLabelIndicator.setText(" ");

        // Base streams are never hidden. Every other TelemetryStreamControl follows the toggle,
        // and a ClassCastException from any other child node is swallowed so the loop keeps going.
        showDeveloperOptionsToggle.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov,
                                Boolean old_val, Boolean new_val) {
                colorImageView.setVisible(new_val);
                for (Node control : telemStreamControls.getChildren()) {
                    try {
                        TelemetryStreamControl streamCtrl = (TelemetryStreamControl) control;
                        if (streamCtrl.getType() != TelemetryManager.StreamType.Base) {
                            streamCtrl.setVisible(new_val);
                        }
                    } catch (Exception e) {
                        // do nothing - ignore not TelemetryStreamControl components
                    }
                }
            }
        });

        manualControlToggle.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov,
                                Boolean old_val, Boolean new_val) {
                manualControlView.startStopManualControl(new_val);
            }
        });
        // The listener is registered first, so if the toggle was unselected, this change runs
        // startStopManualControl(true).
        manualControlToggle.setSelected(true);


        // The listener is added before checkNanopad starts polling, and before setDefaultMode, so
        // callbacks that mode change sets off reach this controller.
        controllerManager = ControllerManager.getInstance();
        controllerManager.addListener(this);
        checkNanopad();
        ControllerManager.getInstance().setDefaultMode();

        // Each FirmwareDataSender the factory activates is handed to firmwareSenderFactoryActive,
        // which subscribes this controller to its progress and finish events.
        FirmwareDataSenderFactory.getInstance().addListener(this);

        rebootButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                sysManager.rebootFlightController();
            }
        });

        resetDefaultButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                sysManager.resetToDefaultSettings();
            }
        });

        rebootOnboardPCButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                sysManager.rebootOnboardESP(false);
            }
        });

        rebootOnboardToBootModeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                sysManager.rebootOnboardESP(true);
            }
        });

        // This window's Stage is local, so nothing else in the controller can reach or close it.
        // Its close handler only logs.
        openParamsTuningButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                try {

                    FXMLLoader fxmlLoader = new FXMLLoader();
                    fxmlLoader.setLocation(getClass().getResource("TuningWindow.fxml"));
                    Parent root = fxmlLoader.load();
                    Scene scene = new Scene(root, 550, 650);
                    Stage stage = new Stage();
                    stage.getIcons().add(new Image(Main.class.getResourceAsStream("images/icon.png")));
                    stage.setTitle(bundle.getString("tuning_window_title"));
                    stage.setScene(scene);
                    stage.show();
                    stage.setOnCloseRequest(event -> {
                        logger.info("TuningWindow stage closing");
                    });
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "Failed to create new Window.", ex);
                }
            }
        });

        // The chart width in milliseconds is read by telemetryStreamUpdated on its next update.
        // The tick unit is a 25th of it, using integer division, so 4000 gives 160. The axis keeps
        // the tick of 200 set above until the slider first moves.
        chartIntervalSizeMillis.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov,
                                Number old_val, Number new_val) {
                chartIntervalMs = new_val.intValue();
                xAxis.setTickUnit(chartIntervalMs/25);
            }
        });

        // Below 0.04 the y axis auto-ranges again. Otherwise the slider value sets a symmetric
        // fixed range whose size grows as the fourth power of the slider value.
        chartCustomResolutionSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov,
                                Number old_val, Number new_val) {
                double slider_val = new_val.doubleValue();
                if (slider_val < 0.04) {
                    yAxis.setAutoRanging(true);
                    yAxis.setTickUnit(50);
                } else {
                    yAxis.setAutoRanging(false);
                    // For example, a slider value of 0.5 gives (12.5)^4 / 10 = 2441.4, which the
                    // branch for values over 100 rounds down to 2400. The axis then spans -2400 to
                    // 2400 with a tick of 240.
                    double value = Math.pow(slider_val * 25, 4) / 10;
                    if (value > 4000) {
                        // Rounding uses integer division, which always goes toward zero. 62.5 goes
                        // to 60 and 4321 goes to 4000. The last branch keeps one decimal, so 0.37
                        // becomes 0.3.
                        value = (int)(value)/1000*1000;
                    } else if (value > 100) {
                        value = (int)(value)/100*100;
                    } else if (value > 10) {
                        value = (int)(value)/10*10;
                    } else if (value > 1) {
                        value = (int)(value);
                    } else {
                        value = (int)(value*10)/10.0;
                    }
                    yAxis.setLowerBound(-Math.abs(value));
                    yAxis.setUpperBound(Math.abs(value));
                    yAxis.setTickUnit(Math.abs(value)/10);
                }
            }
        });

        helpIcon.addEventHandler(MouseEvent.MOUSE_PRESSED,
                new EventHandler<MouseEvent>() {
                    public void handle(MouseEvent event) {
                        showHelpView();
                        event.consume();
                    }
                });

        // ColorWindow's stageClosing() is tied to this window's close request, so the window's
        // controller can clean up when the user closes the window. The click is consumed whether
        // or not loading worked.
        colorImageView.addEventHandler(MouseEvent.MOUSE_PRESSED,
                new EventHandler<MouseEvent>() {
                    public void handle(MouseEvent event) {
                        try {
                            FXMLLoader fxmlLoader = new FXMLLoader();
                            fxmlLoader.setLocation(getClass().getResource("colorWindow.fxml"));
                            Parent root = fxmlLoader.load();
                            Scene scene = new Scene(root, 600, 750);
                            colorStage = new Stage();
                            colorStage.setTitle(bundle.getString("titleColorWindow"));
                            colorStage.getIcons().add(new Image(Main.class.getResourceAsStream("images/icon.png")));
                            colorStage.setMinHeight(750);
                            colorStage.setMinWidth(600);
                            colorStage.setScene(scene);
                            colorStage.show();
                            ColorWindow controller = fxmlLoader.getController();

                            colorStage.setOnCloseRequest(new EventHandler<WindowEvent>() {

                                @Override
                                public void handle(WindowEvent we) {
                                    controller.stageClosing();
                                }
                            });


                        } catch (IOException ex) {
                            logger.log(Level.SEVERE, "Failed to create new Window: color settings window", ex);
                        }
                        event.consume();
                    }
                });

        // The timer comes from Utils, with 1500 passed in as its period argument. It keeps trying
        // to connect the relay to a serial port without any user action.
        netToSerialRelay = NetworkToSerialRelay.getInstance();
        if(serialPortSearchTimer == null){
            serialPortSearchTimer = Utils.setupAutomaticSerialConnectTimer(netToSerialRelay, null, 1500);
        }
        // The server is started before this controller subscribes to it, so a status change in
        // between would not reach updateServerStatus.
        firmwareUpdateServer = FirmwareUpdateServer.getInstance();
        firmwareUpdateServer.start();
        firmwareUpdateServer.addListener(this);
        // Manual control starts disabled on the controller side, whatever the switch listener did
        // earlier during startup.
        controllerManager.disableManualControl();

    }
    /**
     * Keeps the pad, pk image and manual switch visible only while controllerManager reports a
     * controller connected. The check itself always runs on the FX thread.
     */
    private void checkNanopad() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if(controllerManager.isControllerConnected()) {
                            manualControlView.padImageView.setVisible(true);
                            manualControlView.pkImageView.setVisible(true);
                            manualControlView.switchManual.setVisible(true);
                        } else {
                            manualControlView.padImageView.setVisible(false);
                            manualControlView.pkImageView.setVisible(false);
                            manualControlView.switchManual.setVisible(false);
                        }
                    }
                });
            }
        };
        checkNanopadTimer = new Timer();
        // Runs immediately and then every 1 ms on the Timer's own thread, which posts the check to
        // the FX thread, until stageClosing() exits the process.
        checkNanopadTimer.schedule(task, 0, 1);
    }

    /**
     * Both key handlers are wired from the FXML and pass the event straight to the manual control
     * view.
     */
    @FXML public void keyPressed(KeyEvent event) {
        manualControlView.setKeyPressed(event);
    }
    @FXML public void keyReleased(KeyEvent event) {
        manualControlView.setKeyReleased(event);
        }


    /**
     * The parameters are not used. The armed and takeoff flags are read from sysManager when the
     * posted runnable runs, so they show the state at that moment.
     */
    @Override
    public void systemStateReceived(int flightState, boolean isHeadfreeEnable, boolean isImuCalibrated, boolean isMotionless) {
        Platform.runLater( new Runnable() {
            @Override public void run() {
                manualControlView.setMotorsState(sysManager.isMotorsArmed);
                manualControlView.setFlightState(sysManager.isTakeoff);
            }
        });
    }

    /**
     * Resetting telemetryStartUs makes the next stream sample restart the chart time at 0. Setting
     * batteryStatus to 6 lets the next voltage reading pick any battery level.
     */
    @Override
    public void deviceConnected() {

        telemetryStartUs = 0;
        batteryStatus = 6;
        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        flashStatusLabel.setText("0");
                        _flashProgressProperty.setValue(0);
                        flashingProgressLabel.setVisible(false);
                        flashProgressBar.setVisible(false);
                        flashStatusImageView.setVisible(false);
                        flashStatusLabel.setVisible(false);

                        // The plots are dropped together with their chart series.
                        // streamValueChanged then makes new ones when stream values are enabled
                        // again.
                        telemetryChart.getData().clear();
                        telemetryPlots.clear();

                        helpIcon.setManaged(false);
                        helpIcon.setVisible(false);

                        connectionStatusIcon.setImage(connectionCompletedIcon);

                        // Lists every current connection IP, each followed by a space. If there
                        // are no connections, the label is empty.
                        String connInfo = "";
                        for(String ip : ConnectionsManager.getInstance().getConnectionsIP()){
                            connInfo += ip + " ";
                        }
                        connectionsInfoLabel.setText(connInfo);

                        // Each child is cast to TelemetryStreamControl, so telemStreamControls
                        // must hold only stream controls. Each control is asked to notify its
                        // listeners again after the plots were cleared above.
                        for(Node n : telemStreamControls.getChildren()) {
                            ((TelemetryStreamControl)n).forceNotifyListeners();
                        }
                    }
                });
        // Runs on the caller's thread right after the UI reset is posted, so parameter loading can
        // start before that reset has run.
        paramService.start();
    }

    /**
     * Parameters and telemetry state are cleared on the caller's thread. Only the on-screen reset
     * is posted to the FX thread.
     */
    @Override
    public void deviceDisconnected() {
        paramService.eraseAllParameters();
        paramService.stop();
        telemetryManager.deviceDisconnectedClear();

        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        telemetryChart.getData().clear();
                        telemetryPlots.clear();
                        connectionStatusIcon.setImage(waitingConnectionIcon);
                        batteryStatusIcon.setImage(batteryDeviceDisconnected);
                        // Only the most recently opened diagnostic window is closed. The null
                        // check covers the case where it was never opened.
                        if (diagnosticStage != null) {
                            diagnosticStage.close();
                        }
                        helpIcon.setManaged(true);
                        helpIcon.setVisible(true);
                    }
                });
    }

    /**
     * The stream's on/off state goes straight to the telemetry manager. The fixed 50 is passed
     * through unchanged.
     */
    @Override
    public void streamChanged(String name, boolean enabled) {
        telemetryManager.switchStatusTelemetry(name, enabled, 50);
    }

    /**
     * A plot for a value is created the first time that value is reported, on the caller's thread.
     * Adding it to or removing it from the chart happens later, on the FX thread.
     */
    @Override
    public void streamValueChanged(String streamName, String valueName, boolean enabled) {
        final String key = getTelemPlotKey(streamName, valueName);
        // Because of this check, repeated on/off changes for the same value reuse one series,
        // which keeps its past points.
        if (!telemetryPlots.containsKey(key)) {
            TelemetryValuePlot valuePlot = new TelemetryValuePlot(streamName, valueName);
            telemetryPlots.put(key, valuePlot);
        }
        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        telemetryPlots.get(key).setEnable(enabled);
                    }
                });
    }

    /**
     * One chart series per stream value. Points are added whether or not the series is on the
     * chart. setEnable only decides whether the series is attached to telemetryChart.
     */
    class TelemetryValuePlot {
        private XYChart.Series series = new XYChart.Series();
        private ObservableList<XYChart.Data<Long, Float>> chartData;
        private boolean isEnabled = false;

        public TelemetryValuePlot(String streamName, String valueName) {
            series.setName(getTelemPlotSeriesName(streamName, valueName));
            chartData = series.getData();
        }

        /**
         * The contains checks make repeated enable or disable calls harmless: a series is never
         * added twice or removed when absent.
         */
        public void setEnable(boolean enable) {
            isEnabled = enable;
            if (enable) {
                if (!telemetryChart.getData().contains(series)) {
                    telemetryChart.getData().add(series);
                }
            } else {
                if (telemetryChart.getData().contains(series)) {
                    telemetryChart.getData().remove(series);
                }
            }
        }

        /**
         * Appends the new point, then drops the oldest points whose timestamps fall below
         * chartLowerBoundMs. Timestamps only grow, so the scan stops at the first point inside the
         * window.
         */
        void addValue(long timestampMs, float value) {
            chartData.add(new XYChart.Data<>(timestampMs, value));
            // Remove points older than chartLowerBoundMs
            int removeUpToIndex = -1;
            for (int i = 0; i < chartData.size(); i++) {
                long dataPointTimestampMs = chartData.get(i).getXValue();
                if (dataPointTimestampMs < chartLowerBoundMs) {
                    removeUpToIndex = i;
                } else {
                    break;
                }
            }
            if (removeUpToIndex >= 0) {
                // ObservableList.remove(from, to) leaves out index to, so the newest point older
                // than the bound is kept. With bound 1000 and points at 900, 950 and 1010,
                // removeUpToIndex is 1 and only 900 is removed.
                chartData.remove(0, removeUpToIndex);
            }
        }
    }

    /**
     * Keyed by getTelemPlotKey. It is cleared on connect, disconnect and in other places, and
     * refilled by streamValueChanged.
     */
    HashMap<String, TelemetryValuePlot> telemetryPlots = new HashMap<>();

    /**
     * Called from ManualControlView. true arms the motors and false disarms them.
     */
    @Override
    public void motorsCommand(boolean isArmCmd) {
        if (isArmCmd) {
            sysManager.armMotors();
        } else {
            sysManager.disarmMotors();
        }
    }

    /**
     * Called from ManualControlView in the same way. true means takeoff and false means land.
     */
    @Override
    public void takeoffLandCommand(boolean isTakeoffCmd) {
        if (isTakeoffCmd) {
            sysManager.takeoff();
        } else {
            sysManager.land();
        }
    }

    /**
     * Shows a confirmation dialog. Only OK opens the help URL from the bundle in the desktop
     * browser. URI and I/O errors are printed, not shown.
     */
    private void showHelpView() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(bundle.getString("helpTitle"));
        alert.setHeaderText(bundle.getString("helpHeader"));
        alert.setContentText(bundle.getString("helpContent"));
        Optional<ButtonType> option = alert.showAndWait();
        if (option.get() == ButtonType.OK) {
            // Its own thread: under GTK, browse() blocks the FX thread until the browser is up.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URI url = new URI(bundle.getString("url"));
                        Desktop.getDesktop().browse(url);
                    } catch (URISyntaxException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the FX thread through updateServerStatus. The progress widgets become visible and
     * the server is told to wait, all before showAndWait blocks for the user's answer.
     */
    private void showConfirmationAlert() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(bundle.getString("update_status_stoping"));
        alert.setHeaderText(bundle.getString("update_status_flying"));
        alert.setContentText(bundle.getString("update_status_land"));

        flashingProgressLabel.setVisible(true);
        flashProgressBar.setVisible(true);
        flashStatusImageView.setVisible(true);
        flashStatusLabel.setVisible(true);
        firmwareUpdateServer.waitUserChoice();

        Optional<ButtonType> option = alert.showAndWait();
        // OK sends a land command and lets the update go on. Any other answer resets and hides the
        // progress widgets and cancels the update.
        if (option.get() == ButtonType.OK) {
            SystemManager.getInstance().land();
            flashStatusLabel.setText(bundle.getString("landing_expected"));
            firmwareUpdateServer.continueUpdateFirmware();
        } else {
            flashStatusLabel.setText("");
            flashingProgressLabel.setText("0");
            flashingProgressLabel.setVisible(false);
            flashProgressBar.setVisible(false);
            flashStatusImageView.setVisible(false);
            flashStatusLabel.setVisible(false);
            firmwareUpdateServer.cancelUpdateFirmware();
        }
    }

    @Override
    public void newFirmwareFilepath(String path) {
    }

    /**
     * The server calls this from its own thread. Posting it puts the blocking dialog on the FX
     * thread.
     */
    @Override
    public void updateServerStatus() {
        Platform.runLater(
        new Runnable() {
            @Override
            public void run() {
                showConfirmationAlert();
            }
        });
    }

    /**
     * The progress fraction is turned into a whole-number percent on the caller's thread, so 0.437
     * becomes "43 %". The raw fraction then drives the bound progress bar.
     */
    @Override
    public void firmwareDataSenderProgress(int systemId, float progress) {
        String prog = String.valueOf((int)(progress*100)) + " %";
        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        flashingProgressLabel.setVisible(true);
                        flashProgressBar.setVisible(true);
                        flashStatusImageView.setVisible(true);
                        flashStatusLabel.setVisible(true);
                        flashStatusLabel.setText(bundle.getString("update_status_updating"));
                        flashingProgressLabel.setText(prog);
                        _flashProgressProperty.setValue(progress);
                    }
                });
    }

    /**
     * On an error, every flashing widget is hidden and progress goes back to 0. On success, only
     * the status icon and label are hidden, so the bar and percent stay showing their last value.
     */
    @Override
    public void firmwareDataSenderFinished(int systemId, FirmwareDataSender.ErrorCodes errorCode) {

        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode != FirmwareDataSender.ErrorCodes.NO_ERROR) {
                            flashingProgressLabel.setText("0");
                            _flashProgressProperty.setValue(0);
                            flashingProgressLabel.setVisible(false);
                            flashProgressBar.setVisible(false);
                            flashStatusImageView.setVisible(false);
                            flashStatusLabel.setVisible(false);
                        } else {
                            flashStatusImageView.setVisible(false);
                            flashStatusLabel.setVisible(false);
                        }
                    }
                });
    }

    /**
     * A null sender is ignored. Each non-null one gets this controller as a listener for its
     * progress and finish events.
     */
    @Override
    public void firmwareSenderFactoryActive(FirmwareDataSender sender) {
        if (sender != null) {
            sender.addListener(this);
        }
    }


    /**
     * Saves preferences first, then closes connections and stops the managers and the manual view.
     * System.exit(0) then ends the JVM, including the timer threads started here.
     */
    public void stageClosing() {
        PreferencesManager.getInstance().savePreferences();
        ConnectionsManager.getInstance().closeAllConnections();
        ControllerManager.getInstance().stop();
        TelemetryManager.getInstance().stop();
        manualControlView.stop();

        logger.info("GroundStation closed");
        System.exit(0);
    }

    //Telemetry Chart

    private void addDataToSeries(long timestampMs, String streamName, String valueName , float value) {
        // A value whose plot has not been created yet through streamValueChanged is dropped.
        String key = getTelemPlotKey(streamName, valueName);
        if (telemetryPlots.containsKey(key)) {
            telemetryPlots.get(key).addValue(timestampMs, value);
        }
    }

    /**
     * Joins the two names with an underscore, so stream "imu" and value "x" give the key "imu_x".
     */
    private String getTelemPlotKey(String streamName, String valueName) {
        return streamName + "_" + valueName;
    }

    /**
     * Both names are looked up in the bundle. If either is missing, getString throws, and the raw
     * names joined by a space are used.
     */
    private String getTelemPlotSeriesName(String streamName, String valueName) {
        try {
            return bundle.getString(streamName) + " " + bundle.getString(valueName);
        } catch (Exception ex) {
            return streamName + " " + valueName;
        }
    }

    //Logs Monitor

    private ReadOnlyStringWrapper text = new ReadOnlyStringWrapper(this, "text", "");

    /**
     * The wrapper keeps its writable side private. Outside code gets only the read-only property
     * from textProperty().
     */
    public final String getText()
    {
        return text.get();
    }

    public ReadOnlyStringProperty textProperty()
    {
        return text;
    }


    @Override
    public synchronized void newLogMessageReceived(LogMessage msg) {
        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        logTextArea.appendText(msg.line + "\n");
                    }
                });
    }


    // Telemetry monitor

    // Chart size is determined by chartIntervalMs
    private int chartIntervalMs = 4000;
    private long telemetryStartUs = 0;
    /**
     * Written on the FX thread by each telemetry update. addValue prunes against it, so a point is
     * trimmed using the bound from the update before it.
     */
    private long chartLowerBoundMs = 0;

    /**
     * The first sample after a reset fixes telemetryStartUs. Every later sample is placed in
     * milliseconds relative to it.
     */
    @Override
    public synchronized void telemetryStreamUpdated(TelemetryManager.TelemetryStream stream) {
        // TelemetryManager hands on null for a packet that matched no stream.
        if (stream == null) return;
        if (telemetryStartUs == 0) {
            telemetryStartUs = stream.getMicrosTs();
        }
        //Telemetry Chart
        Platform.runLater(
            new Runnable() {
                @Override
                public void run() {
                    // For example, with a start of 5,000,000 µs and a sample at 9,000,000 µs, ms
                    // is 4000. With the default 4000 ms interval, the x axis then spans 0 to 4000.
                    long ms = (stream.getMicrosTs() - telemetryStartUs)/1000;
                    String [] names = stream.getValuesNames();
                    float [] values = stream.getValues();
                    for(int i = 0; i < stream.getValues().length; i++) {
                        addDataToSeries(ms, stream.getName(), names[i], values[i]);
                    }
                    // The window bound is updated after this sample's points have been added and
                    // pruned. The new bound applies from the next sample on.
                    chartLowerBoundMs = ms - chartIntervalMs;
                    xAxis.setLowerBound(chartLowerBoundMs);
                    xAxis.setUpperBound(ms);
                }
            });
    }

    /**
     * The controls are only ever changed on the FX thread. The lock keeps each batch of additions
     * in one block.
     */
    private final Object telemStreamsLock = new Object();

    /**
     * One control per stream, appended after the existing children. The user data flag is true
     * only for Debug streams, so debugStreamsListReceived can later find and remove those.
     */
    private void addStreamsControls(TelemetryManager.TelemetryStream [] streams) {
        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized(telemStreamsLock) {
                            for (TelemetryManager.TelemetryStream stream : streams) {
                                TelemetryStreamControl streamControl = new TelemetryStreamControl(stream.getName(), stream.getValuesNames(), stream.getType());
                                streamControl.addListener(MainController.this);
                                // Non-Base controls start hidden unless the developer toggle is on. Its
                                // listener in initialize() changes them later.
                                streamControl.setVisible(stream.getType() == TelemetryManager.StreamType.Base || showDeveloperOptionsToggle.isSelected());
                                streamControl.setUserData(stream.getType() == TelemetryManager.StreamType.Debug);
                                telemStreamControls.getChildren().add(streamControl);

                            }
                        }
                    }
                });
    }

    /**
     * Regular stream controls are only added. Nothing removes earlier regular controls, so a
     * repeated list adds a second set.
     */
    @Override
    public void regularStreamsListReceived(Collection<TelemetryManager.TelemetryStream> regularStreams) {
        TelemetryManager.TelemetryStream [] streamsArray = new TelemetryManager.TelemetryStream [regularStreams.size()];
        streamsArray = regularStreams.toArray(streamsArray);
        addStreamsControls(streamsArray);
    }

    /**
     * The removal of old debug controls is posted before addStreamsControls posts its own
     * runnable. Runnables run in order, so the old set is always gone before the new one is added.
     */
    @Override
    public synchronized void debugStreamsListReceived(Collection<TelemetryManager.TelemetryStream> debugStreams) {
        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<TelemetryStreamControl> streamControlsToRemove = new ArrayList<>();
                        for(Node n : telemStreamControls.getChildren()) {
                            // The unboxing cast assumes each child got its Boolean user data from
                            // addStreamsControls.
                            if ((boolean)n.getUserData()) {
                                streamControlsToRemove.add((TelemetryStreamControl)n);
                            }
                        }
                        for(TelemetryStreamControl c : streamControlsToRemove) {
                            telemStreamControls.getChildren().remove(c);
                        }
                    }
                });
        TelemetryManager.TelemetryStream [] streamsArray = new TelemetryManager.TelemetryStream [debugStreams.size()];
        streamsArray = debugStreams.toArray(streamsArray);
        addStreamsControls(streamsArray);
    }

    /**
     * The last battery level shown: 0 to 5 for cell images, 6 for disconnected. It is static, so
     * every instance of this controller shares it.
     */
    private static volatile int batteryStatus = 6;

    /**
     * Records the status and shows the matching image. A status outside 0 to 6 is recorded but
     * leaves the image unchanged.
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
            default:
                break;
        }
    }

    /**
     * Voltage is in millivolts, so 3712 shows as "3.71" after the bundle title. The level can only
     * go down: each branch needs batteryStatus at or above its level, and the status is reset to 6
     * only on connect, on device selection, or when it has reached 0.
     */
    @Override
    public void updateBatteryStatus(int batteryVoltage, int batteryCurrent) {
        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        batteryStatusLabel.setText(String.format("%s %.2f", batteryVoltageTitle, batteryVoltage/1000.0f));
                        if(batteryStatus <= 0) {
                            batteryStatus = 6;
                        }
                        // For example, with status 6 a reading of 3620 matches only the 3600 to
                        // 3650 band and sets level 3. A later reading of 3700 would need status >=
                        // 4, so the icon stays at 3.
                        if(batteryVoltage > 3800 && batteryStatus >= 5) {
                            updateBatteryImage(5);
                        }
                        if (batteryVoltage > 3650 && batteryVoltage <= 3800 && batteryStatus >= 4) {
                            updateBatteryImage(4);
                        }
                        if (batteryVoltage > 3600 && batteryVoltage <= 3650 && batteryStatus >= 3) {
                            updateBatteryImage(3);
                        }
                        if (batteryVoltage > 3500 && batteryVoltage <= 3600 && batteryStatus >= 2) {
                            updateBatteryImage(2);
                        }
                        if (batteryVoltage > 3350 && batteryVoltage <= 3500 && batteryStatus >= 1) {
                            updateBatteryImage(1);
                        }
                        if (batteryVoltage <= 3350 && batteryStatus >= 0) {
                            updateBatteryImage(0);
                        }

                    }
                });

    }

    /**
     * Stores the id at once, then passes it to the packet and connection layers before posting the
     * UI reset. -1 is passed on as well.
     */
    private void setSelectedNanopix(int id) {
        selectedNanopix = id;
        PacketsCommutator.setActiveNanopixId(id);
        ConnectionsManager.getInstance().setActiveNanopixId(id);

        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        telemetryStartUs = 0;
                        logTextArea.setText("");
                        // This posts a separate update that runs after this runnable. It shows
                        // 0.00 and, since 0 <= 3350, sets the 0-cell image and status 0. The next
                        // real reading turns 0 back into 6 and picks its level from scratch.
                        updateBatteryStatus(0, 0);
                        batteryStatusIcon.setImage(batteryDeviceDisconnected);
                        batteryStatus = 6;
                        // Selecting the button fires the toggle-group listener, which calls this
                        // method again with the same id. The second pass finds that button already
                        // selected, so the selected toggle does not change and the chain stops
                        // there.
                        if ((selectedNanopix >= 0) && (selectedNanopix < deviceSelectButtons.size())) {
                            try {
                                RadioButton rb = deviceSelectButtons.get(id);
                                rb.setSelected(true);
                            } catch (Exception e) {
                                System.out.print(e.getMessage());
                            }
                        }
                        // As in deviceConnected(): the running streams are asked of the drone now
                        // selected.
                        for(Node n : telemStreamControls.getChildren()) {
                            ((TelemetryStreamControl)n).forceNotifyListeners();
                        }
                    }
                });
    }

    private int getSelectedNanopix() {
        return selectedNanopix;
    }

    /**
     * Runs on the FX thread. Shows the common broadcast controls only when more than one peer is
     * alive, and uses the section title as a marker for all four controls.
     */
    private void updateDeviceToggles(ArrayList<Integer> newAlivePeers) {
        if (newAlivePeers.size() > 1) {
            if(!devicesCommonControls.getChildren().contains(commonOperationsSectionTitle)) {
                devicesCommonControls.getChildren().add(commonOperationsSectionTitle);
                devicesCommonControls.getChildren().add(commonStartMission);
                devicesCommonControls.getChildren().add(commonDisarm);
                devicesCommonControls.getChildren().add(commonLand);
            }
        } else {
            if(devicesCommonControls.getChildren().contains(commonOperationsSectionTitle)) {
                devicesCommonControls.getChildren().remove(commonOperationsSectionTitle);
                devicesCommonControls.getChildren().remove(commonStartMission);
                devicesCommonControls.getChildren().remove(commonDisarm);
                devicesCommonControls.getChildren().remove(commonLand);
            }
        }
        // Walks every button index in order. A selected device that is no longer alive is cleared,
        // and the first alive index reached while nothing is selected becomes the selection. With
        // alive peers [3, 7] and 5 selected, index 3 is passed while 5 is still selected, 5 is
        // cleared, and 7 is selected.
        for(int i=0; i<deviceSelectButtons.size(); i++) {
            boolean alive = newAlivePeers.contains(i);
            RadioButton rb = deviceSelectButtons.get(i);
            if ((getSelectedNanopix() == i) && !alive) {
                setSelectedNanopix(-1);
            }
            if ((getSelectedNanopix() == -1) && alive) {
                setSelectedNanopix(i);
            }
            // Buttons are added or removed only when their alive state changes, so an alive button
            // keeps its place in the container.
            if (!devicesContainer.getChildren().contains(rb)) {
                if (alive) {
                    devicesContainer.getChildren().add(rb);
                }
            } else {
                if (!alive) {
                    devicesContainer.getChildren().remove(rb);
                }
            }
        }
    }

    /**
     * The UI updates are posted. The console listing runs on the caller's thread.
     */
    @Override
    public void updatePeerConnections(ArrayList<Integer> alivePeers) {
        // The alive list is read later by the posted runnable, after this method has returned.
        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        updateDeviceToggles(alivePeers);
                    }
                });
        // Prints the count and each id followed by ", ", with no newline at the end.
        System.out.print(String.format("Alive peers (%d): ", alivePeers.size()));
        for (Integer peerId : alivePeers) {
            System.out.print(String.format("%d, ", peerId));
        }
        // An empty list still reaches updateDeviceToggles, which clears any selection. This extra
        // line tells the user in the log area.
        if (alivePeers.size() == 0) {
            Platform.runLater(
                    new Runnable() {
                        @Override
                        public void run() {
                            logTextArea.appendText("Controller connected, but no Nanopixes are alive\n");
                        }
                    });
        }
    }


    //Heartbeat value
    private int heartbeatCounter = 0;

    /**
     * The counter goes up on the caller's thread, and the posted runnable shows its value at the
     * time it runs, so two quick heartbeats can both show the later count.
     */
    @Override
    public  void heartbeatReceived(long loopIntervalMicros, String stateName, boolean isImuCalibrated) {
        heartbeatCounter++;
        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        // The loop frequency is 1E06 / interval in µs, so 2500 µs shows 400. An
                        // interval of 0 gives Infinity, which the int cast turns into
                        // Integer.MAX_VALUE.
                        heartbeatLabelIndicator.setText(String.format("%s %d | %s %d | %s | %s", heartbeatTitle, heartbeatCounter, loopFreqTitle, (int)(1E06/loopIntervalMicros), stateName, isImuCalibrated ? "calibrated" : "uncalibrated"));
                    }
                });
    }

    /**
     * Setting the toggle fires its listener, which shows or hides the color icon and the non-Base
     * stream controls. The pane bound to the toggle and the firmware tab follow as well.
     */
    public void setDevMode(boolean isDevMode) {
        this.isDevMode = isDevMode;
        showDeveloperOptionsToggle.setSelected(isDevMode);
    }
}
