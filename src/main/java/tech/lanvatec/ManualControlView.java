/*
 * Turns image-button presses and keyboard keys into four signed setpoints (roll, pitch, yaw,
 * throttle), and a timer task started by startStopManualControl adds each to a centre of 1500 and
 * sends them to ManualController every 20 ms. Arm/disarm and takeoff/land clicks only ask the
 * registered listeners for the opposite of the current state. The real state comes back through
 * setMotorsState and setFlightState, which redraw the buttons on the FX thread. Mission start/stop
 * goes through SystemManager, and a later system-state report with flightState 0 triggers an ESP
 * reboot. The Headfree toggle is kept in step with the onboard parameter through ParamService
 * callbacks.
 */
package tech.lanvatec;

import ValtaTo.FirmwareDataSenderFactory;
import ValtaTo.ManualController;
import ValtaTo.MissionStateSubscriber;
import ValtaTo.OnboardParameter;
import ValtaTo.ParamService;
import ValtaTo.SystemManager;
import ValtaTo.SystemStateSubscriber;

import com.jfoenix.controls.JFXToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

/**
 * Acts as both FXML root and FXML controller. The subscriber interfaces let SystemManager and
 * ParamService push mission, system and parameter events into it.
 */
public class ManualControlView extends HBox implements
        MissionStateSubscriber,
        SystemStateSubscriber,
        ParamService.ParamServiceListener {

    /**
     * These public fields are never assigned in this class, so they are null until
     * fxmlLoader.load() fills them in the constructor. Any use must come after that call.
     */
    public ImageView forwardImageView;
    public ImageView backwardImageView;
    public ImageView rightImageView;
    public ImageView leftImageView;
    public ImageView yawClockwiseImg;
    public ImageView yawCounterClockwiseImg;
    public ImageView centerImageView;
    public ImageView topLeftImageView;
    public ImageView topRightImageView;
    public ImageView bottomLeftImageView;
    public ImageView bottomRightImageView;
    public ImageView increaseAltImg;
    public ImageView decreaseAltImg;
    public ImageView takeoffLandImg;
    public JFXToggleButton headfreeToggle;
    public JFXToggleButton stabilizeToggle;
    public JFXToggleButton switchManual;
    public HBox hBoxSwitch;

    /**
     * Each control has a normal image and a pressed image. The MOUSE_PRESSED handlers show the
     * pressed one and the MOUSE_RELEASED handlers restore the normal one.
     */
    Image moveButtonImage;
    Image moveButtonPushedImage;

    Image armMotorsImage;
    Image armMotorsPressedImage;

    Image disarmMotorsImage;
    Image disarmMotorsPressedImage;

    Image takeoffImage;
    Image takeoffPressedImage;

    Image landImage;
    Image landPressedImage;

    Image yawClockwiseImage;
    Image yawClockwisePressedImage;

    Image yawCounterClockwiseImage;
    Image yawCounterClockwisePressedImage;

    Image startMissionImage;
    Image startMissionPressedImage;

    Image stopMissionImage;
    Image stopMissionPressedImage;

    Image altControlImage;
    Image altControlPressedImage;

    /**
     * Icons loaded once and shown at 30x30 in pkImageView and padImageView. No handler in this
     * class changes them.
     */
    Image pkImage;
    Image padImage;

    public ImageView pkImageView;

    public ImageView padImageView;

    /**
     * Stays null until startStopManualControl(true) runs. Each start replaces it with a new Timer.
     */
    private Timer manualControlSendTimer;
    private ManualController manualController;
    /**
     * Set only by startOrStopMission when it lands a running mission. It is cleared after the
     * reboot request in systemStateReceived or on deviceDisconnected, so each stop causes at most
     * one reboot.
     */
    private boolean stopPressed = false;

    /**
     * The only system-state field used is flightState. The headfree, IMU and motion flags are
     * ignored.
     */
    @Override
    public void systemStateReceived(int flightState, boolean isHeadfreeEnable, boolean isImuCalibrated, boolean isMotionless) {
        // Waits for flightState 0 after a stop request, then asks SystemManager for an ESP reboot.
        // Clearing the flag stops a repeat on the next report that is also 0.
        if ( stopPressed && flightState == 0) {
            SystemManager.getInstance().rebootOnboardESP(false);
            stopPressed = false;
        }
    }

    /**
     * Both flags are written only by setMotorsState and setFlightState. The click handlers read
     * them to choose the pressed image and to request the opposite state.
     */
    private boolean isArmed;
    private boolean isFlight;

    /**
     * When true, the mouse handlers for movement, yaw and altitude change neither the setpoints
     * nor the images. The keyboard methods do not check this flag.
     */
    public boolean isNanopad = false;

    /**
     * Signed offsets from the 1500 centre: ±500 from the buttons and from W/S/A/D/Q/E, ±400 for
     * throttle from I/K, 0 at rest. The UI thread writes them and the Timer thread reads them.
     */
    private Short throttleSetpoint;
    private Short yawSetpoint;
    private Short rollSetpoint;
    private Short pitchSetpoint;
    private ResourceBundle bundle;

    /**
     * Lets other components act on arm/disarm and takeoff/land requests. The view itself never
     * changes isArmed or isFlight when a request is made.
     */
    interface ManualControlViewListener {
        void motorsCommand(boolean shouldBeArmed);
        void takeoffLandCommand(boolean shouldBeTakeoff);
    }

    public ArrayList<ManualControlViewListener> listeners = new ArrayList<>();

    /**
     * The contains check uses equals(), so adding the same listener twice still gives one
     * motorsCommand or takeoffLandCommand call per click.
     */
    public void addListener(ManualControlViewListener lst) {
        if (!listeners.contains(lst)) {
            listeners.add(lst);
        }
    }

    /**
     * The order matters: the FXML is loaded first so the injected controls exist, then images and
     * handlers are set up, and subscriptions to the singletons are registered last.
     */
    public ManualControlView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("manual_control_view.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        this.isFlight = false;
        this.isArmed = false;

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A missing or broken FXML resource is wrapped in an unchecked exception, so the view
            // cannot be built without its layout.
            throw new RuntimeException(exception);
        }
        // Strings are looked up with the bundle control from PreferencesManager. getString throws
        // if a key such as headfree_toggle_title is missing.
        this.bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

        hBoxSwitch.setSpacing(15);
        // The negative bottom inset (-50) lets the toggle row overlap the space below it.
        hBoxSwitch.setPadding(new Insets(10, 0, -50, 0));
        // The setpoints are boxed Shorts. They must be non-null before the timer task unboxes them
        // in 1500 + setpoint.
        this.throttleSetpoint = this.yawSetpoint = (short) 0;
        this.rollSetpoint = this.pitchSetpoint = (short) 0;
        manualController = ManualController.getInstance();

        moveButtonImage = new Image(Main.class.getResourceAsStream("images/move_button_100.png"));
        moveButtonPushedImage = new Image(Main.class.getResourceAsStream("images/move_button_pushed_100.png"));

        pkImage = new Image(Main.class.getResourceAsStream("images/pc_icon_64px.png"));
        padImage = new Image(Main.class.getResourceAsStream("images/nanopad_icon_64px.png"));

        armMotorsImage = new Image(Main.class.getResourceAsStream("images/arm_button.png"));
        armMotorsPressedImage = new Image(Main.class.getResourceAsStream("images/arm_button_pressed.png"));
        disarmMotorsImage = new Image(Main.class.getResourceAsStream("images/disarm_button.png"));
        disarmMotorsPressedImage = new Image(Main.class.getResourceAsStream("images/disarm_button_pressed.png"));

        takeoffImage = new Image(Main.class.getResourceAsStream("images/takeoff_icon.png"));
        takeoffPressedImage = new Image(Main.class.getResourceAsStream("images/takeoff_pressed_icon.png"));
        landImage = new Image(Main.class.getResourceAsStream("images/land_icon.png"));
        landPressedImage = new Image(Main.class.getResourceAsStream("images/land_pressed_icon.png"));

        yawClockwiseImage = new Image(Main.class.getResourceAsStream("images/yaw_clockwise_button.png"));
        yawClockwisePressedImage = new Image(Main.class.getResourceAsStream("images/yaw_clockwise_button_pressed.png"));
        yawCounterClockwiseImage = new Image(Main.class.getResourceAsStream("images/yaw_c_clockwise_button.png"));
        yawCounterClockwisePressedImage = new Image(Main.class.getResourceAsStream("images/yaw_c_clockwise_button_pressed.png"));

        startMissionImage = new Image(Main.class.getResourceAsStream("images/play_icon.png"));
        startMissionPressedImage = new Image(Main.class.getResourceAsStream("images/play_icon_pressed.png"));
        stopMissionImage = new Image(Main.class.getResourceAsStream("images/stop_icon.png"));
        stopMissionPressedImage = new Image(Main.class.getResourceAsStream("images/stop_icon_pressed.png"));

        altControlImage = new Image(Main.class.getResourceAsStream("images/upper_button.png"));
        altControlPressedImage = new Image(Main.class.getResourceAsStream("images/upper_button_pushed.png"));

        // From here on, Headfree parameter callbacks can call headfreeToggle.setSelected.
        ParamService.getInstance().addListener(this);

        headfreeToggle.setText(bundle.getString("headfree_toggle_title"));
        stabilizeToggle.setText(bundle.getString("stabilize_toggle_title"));

        pkImageView.setImage(pkImage);
        pkImageView.setFitHeight(30);
        pkImageView.setFitWidth(30);

        padImageView.setImage(padImage);
        padImageView.setFitHeight(30);
        padImageView.setFitWidth(30);

        increaseAltImg.setImage(altControlImage);
        decreaseAltImg.setImage(altControlImage);
        // The down button reuses the up image turned 180 degrees.
        decreaseAltImg.setRotate(180);

        // Sets the mission button icon from the current mission state, because the missionStarted
        // or missionFinished callback may already have fired before this view subscribed.
        if (SystemManager.getInstance().isMissionRunning()) {
            bottomLeftImageView.setImage(stopMissionImage);
        } else {
            bottomLeftImageView.setImage(startMissionImage);
        }

        yawClockwiseImg.setImage(yawClockwiseImage);
        yawCounterClockwiseImg.setImage(yawCounterClockwiseImage);
        forwardImageView.setImage(moveButtonImage);
        backwardImageView.setImage(moveButtonImage);
        rightImageView.setImage(moveButtonImage);
        leftImageView.setImage(moveButtonImage);
        takeoffLandImg.setImage(takeoffImage);
        centerImageView.setImage(armMotorsImage);

        // Writes 1 or 0 to the Headfree parameter when the toggle changes. The parameter callbacks
        // below call setSelected, which fires this listener only if the value actually changes.
        headfreeToggle.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val){
                ParamService.getInstance().modifyParameterValue("Headfree", new_val ? 1f : 0f);
            }
        });

        // This listener does nothing. The timer task reads stabilizeToggle.isSelected() directly
        // on every tick.
        stabilizeToggle.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val){

            }
        });
        // While held, yaw is +500, so the timer sends 2000. Releasing sets it back to 0 (1500).
        yawClockwiseImg.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    yawSetpoint = (short) 500;
                    yawClockwiseImg.setImage(yawClockwisePressedImage);
                    event.consume();
                }
            }
        });
        yawClockwiseImg.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    yawSetpoint = (short) 0;
                    yawClockwiseImg.setImage(yawClockwiseImage);
                    event.consume();
                }
            }
        });

        // Mirror of the clockwise button: -500 while held, which the timer sends as 1000.
        yawCounterClockwiseImg.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    yawSetpoint = (short) -500;
                    yawCounterClockwiseImg.setImage(yawCounterClockwisePressedImage);
                    event.consume();
                }
            }
        });
        yawCounterClockwiseImg.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    yawSetpoint = (short) 0;
                    yawCounterClockwiseImg.setImage(yawCounterClockwiseImage);
                    event.consume();
                }
            }
        });

        // Shows the pressed land image if the craft is already flying, otherwise the pressed
        // takeoff image.
        takeoffLandImg.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                takeoffLandImg.setImage(isFlight ? landPressedImage : takeoffPressedImage);
                event.consume();
            }
        });
        // Asks for the opposite of isFlight but leaves isFlight alone. The icon switches only when
        // setFlightState reports the new state.
        takeoffLandImg.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                takeoffLandImg.setImage(isFlight ? landImage : takeoffImage);
                for (ManualControlViewListener listener : listeners) {
                    listener.takeoffLandCommand(!isFlight);
                }
                event.consume();
            }
        });

        // The same press/release pattern as takeoff/land, but for arming. isArmed changes only
        // through setMotorsState.
        centerImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                centerImageView.setImage(isArmed ? disarmMotorsPressedImage : armMotorsPressedImage);
                event.consume();
            }
        });
        centerImageView.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                centerImageView.setImage(isArmed ? disarmMotorsImage : armMotorsImage);
                for (ManualControlViewListener listener : listeners) {
                    listener.motorsCommand(!isArmed);
                }
                event.consume();
            }
        });

        // Forward sets pitch +500 (2000 sent). Unlike the other movement buttons, it consumes the
        // event even when isNanopad is true.
        forwardImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    pitchSetpoint = (short) 500;
                    forwardImageView.setImage(moveButtonPushedImage);
                }
                event.consume();
            }
        });
        forwardImageView.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    pitchSetpoint = (short) 0;
                    forwardImageView.setImage(moveButtonImage);
                }
                event.consume();
            }
        });
        // Backward sets pitch -500, so the timer sends 1000 while held.
        backwardImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    pitchSetpoint = (short) -500;
                    backwardImageView.setImage(moveButtonPushedImage);
                    event.consume();
                }
            }
        });
        backwardImageView.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    pitchSetpoint = (short) 0;
                    backwardImageView.setImage(moveButtonImage);
                    event.consume();
                }
            }
        });
        // Left sets roll -500 (1000 sent) and right sets roll +500 (2000 sent).
        leftImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    rollSetpoint = (short) -500;
                    leftImageView.setImage(moveButtonPushedImage);
                    event.consume();
                }
            }
        });
        leftImageView.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    rollSetpoint = (short) 0;
                    leftImageView.setImage(moveButtonImage);
                    event.consume();
                }
            }
        });
        rightImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    rollSetpoint = (short) 500;
                    rightImageView.setImage(moveButtonPushedImage);
                    event.consume();
                }
            }
        });
        rightImageView.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    rollSetpoint = (short) 0;
                    rightImageView.setImage(moveButtonImage);
                    event.consume();
                }
            }
        });

        // The pressed icon shows what a click will do: stop if a mission is running, start
        // otherwise.
        bottomLeftImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (SystemManager.getInstance().isMissionRunning()) {
                    bottomLeftImageView.setImage(stopMissionPressedImage);
                } else {
                    bottomLeftImageView.setImage(startMissionPressedImage);
                }
                event.consume();
            }
        });
        // If either the STM or the ESP firmware update flag is set, an alert is shown and the icon
        // goes back to the start image. Otherwise the mission is toggled.
        bottomLeftImageView.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (FirmwareDataSenderFactory.getInstance().isStmUpdating) {
                    showConfirmationAlert();
                    bottomLeftImageView.setImage(startMissionImage);
                } else if (FirmwareDataSenderFactory.getInstance().isEspUpdating) {
                    showConfirmationAlert();
                    bottomLeftImageView.setImage(startMissionImage);
                }else {
                    startOrStopMission();
                    event.consume();
                }
            }
        });

        // Throttle goes to +500 only if SystemManager reports the motors armed. The pressed image
        // is shown either way, so pressing while disarmed changes only the picture.
        increaseAltImg.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    if (SystemManager.getInstance().isMotorsArmed) {
                        throttleSetpoint = (short) 500;
                    }
                    increaseAltImg.setImage(altControlPressedImage);
                    event.consume();
                }
            }
        });
        // Release zeroes throttle without checking arming, so a press made while armed never
        // leaves a stale offset.
        increaseAltImg.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    throttleSetpoint = (short) 0;
                    increaseAltImg.setImage(altControlImage);
                    event.consume();
                }
            }
        });
        // The same as increase, with -500, which the timer sends as 1000.
        decreaseAltImg.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    if (SystemManager.getInstance().isMotorsArmed) {
                        throttleSetpoint = (short) -500;
                    }
                    decreaseAltImg.setImage(altControlPressedImage);
                    event.consume();
                }
            }
        });
        decreaseAltImg.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isNanopad) {
                    throttleSetpoint = (short) 0;
                    decreaseAltImg.setImage(altControlImage);
                    event.consume();
                }
            }
        });

        // All four arrows share one image, so each is turned to point in its own direction.
        // Backward keeps the image as it is.
        forwardImageView.setRotate(180);
        rightImageView.setRotate(270);
        leftImageView.setRotate(90);

        // Registered last, so no mission or system callback can arrive before the images and
        // handlers are set up.
        SystemManager.getInstance().addMissionStateListener(this);
        SystemManager.getInstance().addListener(this);
    }

    /**
     * Uses showAndWait, which blocks the release handler until the user closes the alert.
     */
    private void showConfirmationAlert() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(bundle.getString("failure_start_mission"));
        alert.setHeaderText(bundle.getString("failure_start_mission_info"));
        alert.showAndWait();
    }

    /**
     * Stopping a running mission calls land() and sets stopPressed. A later systemStateReceived
     * with flightState 0 then completes the stop by rebooting the ESP.
     */
    public void startOrStopMission() {
        if (SystemManager.getInstance().isMissionRunning()) {
            SystemManager.getInstance().land();
            bottomLeftImageView.setImage(stopMissionImage);
            stopPressed = true;
        } else {
            SystemManager.getInstance().startMission();
            bottomLeftImageView.setImage(startMissionImage);
        }
    }

    @Override
    public void missionStarted() {
        // Mission callbacks may arrive off the FX thread, so the icon change is posted to
        // Platform.runLater.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                bottomLeftImageView.setImage(stopMissionImage);
            }
        });

    }

    @Override
    public void missionFinished() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                bottomLeftImageView.setImage(startMissionImage);
            }
        });


    }

    /**
     * Appends an empty, unlabelled Button to the toggle row on each call.
     */
    public void addbtn(){
        hBoxSwitch.getChildren().add(
          new Button()
        );
    }

    /**
     * Each key sets its axis whatever the other keys are doing. I/K use ±400, so throttle is sent
     * as 1900 or 1100 rather than the 2000/1000 the buttons give.
     */
    public void setKeyPressed(KeyEvent event) {
        if (event.getCode() == KeyCode.W) {
            pitchSetpoint = (short) 500;
        }
        if (event.getCode() == KeyCode.S) {
            pitchSetpoint = (short) -500;
        }
        if (event.getCode() == KeyCode.D) {
            rollSetpoint = (short) 500;
        }
        if (event.getCode() == KeyCode.A) {
            rollSetpoint = (short) -500;
        }
        if (event.getCode() == KeyCode.Q) {
            yawSetpoint = (short) -500;
        }
        if (event.getCode() == KeyCode.E) {
            yawSetpoint = (short) 500;
        }
        if (event.getCode() == KeyCode.I) {
            throttleSetpoint = (short) 400;
        }
        if (event.getCode() == KeyCode.K) {
            throttleSetpoint = (short) -400;
        }
    }

    /**
     * Releasing either key of a pair zeroes the axis. For example, hold W (pitch 500), press S
     * (-500), then release S: pitch becomes 0 although W is still held.
     */
    public void setKeyReleased(KeyEvent event) {
        if (event.getCode() == KeyCode.W) {
            pitchSetpoint = (short) 0;
        }
        if (event.getCode() == KeyCode.S) {
            pitchSetpoint = (short) 0;
        }
        if (event.getCode() == KeyCode.D) {
            rollSetpoint = (short) 0;
        }
        if (event.getCode() == KeyCode.A) {
            rollSetpoint = (short) 0;
        }
        if (event.getCode() == KeyCode.E || event.getCode() == KeyCode.Q) {
            yawSetpoint = (short) 0;
        }
        if (event.getCode() == KeyCode.I  || event.getCode() == KeyCode.K) {
            throttleSetpoint = (short) 0;
        }
    }

    /**
     * Each tick adds the offsets to 1500. For example, roll -500, pitch 0, throttle 400 and yaw 0
     * give roll 1000, pitch 1500, throttle 1900 and yaw 1500.
     */
    public void startStopManualControl(boolean start) {
        if (start) {
            final TimerTask manualControlTask = new TimerTask() {
                @Override
                public void run() {
                    short roll = (short) (1500 + rollSetpoint);
                    short pitch = (short) (1500 + pitchSetpoint);
                    short thr = (short) (1500 + throttleSetpoint);
                    short yaw = (short) (1500 + yawSetpoint);

                    // When the stabilize toggle is on and the motors are disarmed, the live
                    // throttle and yaw are replaced with 1000 and 2000. Roll and pitch still
                    // follow the setpoints.
                    if (stabilizeToggle.isSelected() && !isArmed) {
                        thr = 1000;
                        yaw = 2000;

                    }

                    manualController.sendManualControl(thr, yaw, roll, pitch);
                }
            };

            manualControlSendTimer = new Timer();
            // Runs at once and then every 20 ms after the previous run ends (fixed delay), about
            // 50 sends per second, on the Timer's own thread.
            manualControlSendTimer.schedule(manualControlTask, 0, 20);
        } else {
            manualControlSendTimer.cancel();
        }
    }

    /**
     * Cancels sending if a timer was ever created. It returns quietly if manual control was never
     * started.
     */
    public void stop() {
        if (manualControlSendTimer != null) {
            manualControlSendTimer.cancel();
        }
    }
    /**
     * The flag is stored at once so the next click asks for the right state. The image change is
     * posted to the FX thread, and the pressed variant is kept if the button is held down at that
     * moment.
     */
    public void setMotorsState(boolean isArmed) {
        this.isArmed = isArmed;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (centerImageView.isPressed()) {
                    centerImageView.setImage(isArmed ? disarmMotorsPressedImage : armMotorsPressedImage);
                } else {
                    centerImageView.setImage(isArmed ? disarmMotorsImage : armMotorsImage);
                }
            }
        });
    }

    /**
     * Mirrors setMotorsState for the takeoff/land button: store the flag now, redraw on the FX
     * thread, and keep the pressed look while the button is held.
     */
    public void setFlightState(boolean isTakeoffCompleted) {
        this.isFlight = isTakeoffCompleted;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (takeoffLandImg.isPressed()) {
                    takeoffLandImg.setImage(isTakeoffCompleted ? landPressedImage : takeoffPressedImage);
                } else {
                    takeoffLandImg.setImage(isTakeoffCompleted ? landImage : takeoffImage);
                }
            }
        });
    }

    /**
     * The map must contain a Headfree entry, or getNewValue is called on null. Values above 0.5
     * count as on, so 1.0 selects the toggle and 0.0 clears it.
     */
    @Override
    public void wholeParamsListReceived(Map<String, OnboardParameter> params) {
        OnboardParameter param = params.get("Headfree");
        headfreeToggle.setSelected(param.getNewValue() > 0.5f);
    }

    @Override
    public void paramAcked(OnboardParameter updatedParam, boolean isDefaultRestored) {
        // The same 0.5 threshold. Acks for any other parameter are ignored.
        if(updatedParam.getName().equals("Headfree")){
            headfreeToggle.setSelected(updatedParam.getNewValue() > 0.5f);
        }
    }

    @Override
    public void paramUpdated(OnboardParameter updatedParam) {
        // Also applies changes that came from elsewhere, so the toggle matches the device.
        if(updatedParam.getName().equals("Headfree")){
            headfreeToggle.setSelected(updatedParam.getNewValue() > 0.5f);
        }
    }

    /**
     * The remaining callbacks do nothing here, except deviceDisconnected.
     */
    @Override
    public void allAcked() {}

    @Override
    public void deviceConnected() {
    }

    /**
     * Clears a pending stop so that a state report after reconnecting does not trigger the reboot.
     */
    @Override
    public void deviceDisconnected() {
        stopPressed = false;

    }

    /**
     * Battery and heartbeat data are not shown in this view.
     */
    @Override
    public void updateBatteryStatus(int batteryVoltage, int batteryCurrent) {

    }

    @Override
    public void heartbeatReceived(long loopIntervalMicros, String stateName, boolean isImuCalibrated) {

    }

}
