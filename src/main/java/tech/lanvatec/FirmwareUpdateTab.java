/*
 * Builds a firmware update tab with two targets, each with a file picker, a flash button, a
 * progress bar and a status line: ESP with .bin files and STM with .hex files. ESP flashing first
 * goes through the EspMavUpdater singleton. If that updater reports no response to an update the
 * user started, the tab retries through a FirmwareDataSender made by the factory. STM flashing
 * always uses such a sender. Progress and finish callbacks arrive from other threads and are
 * passed to the FX thread with Platform.runLater. Each target's progress property doubles as its
 * state: 0 means idle, so a button click starts a flash, and any other value makes the click
 * cancel. The chosen ESP path is stored only when the preferences manager calls setFirmwarePath.
 */
package tech.lanvatec;

import ValtaTo.ControllerManager;
import ValtaTo.EspMavUpdater;
import ValtaTo.FirmwareDataSender;
import ValtaTo.FirmwareDataSenderFactory;
import ValtaTo.FirmwareUpdateServer;
import ValtaTo.ManualController;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.management.OperationsException;

public class FirmwareUpdateTab extends VBox implements
        EspMavUpdater.EspMavUpdaterListener,
        FirmwareUpdateServer.FirmwareUpdateServerListener,
        FirmwareDataSender.FirmwareDataSenderListener,
        PreferencesManager.PreferencesManagerListener {

    public Label selectedStmFilepathTitle;
    public Label selectedStmFirmwarePathLabel;
    public Button browseStmFwButton;
    public Button flashStmFwButton;
    public ProgressBar flashStmProgressBar;
    public Label updatingStatusLabelStm;
    public Label progressLabelStm;
    public Label nameBlockStm;
    public Label nameBlockEsp;
    public ImageView flashStmStatusImageView;
    public Label flashStmStatusLabel;
    public VBox stmUpdateVBox;

    public Label selectedEspFilepathTitle;
    public Label selectedEspFirmwarePathLabel;
    public Button browseEspFwButton;
    public Button flashEspFwButton;
    public ProgressBar flashEspProgressBar;
    public Label updatingStatusLabel;
    public Label progressLabel;
    public ImageView flashEspStatusImageView;
    public Label flashEspStatusLabel;
    /**
     * One animated image shared by both status image views; it is shown only while a target is
     * loading, connecting or flashing.
     */
    private Image flashingInProcessImage;

    /**
     * True from an ESP button click until the ESP update ends. Only while it is true does
     * updateNotRespond fall back to the sender path, so a no-response report for an update not
     * started here is ignored.
     */
    private boolean _espUpdateStartedFromUI = false;
    /**
     * Singleton obtained in the constructor; this tab registers as its listener, so all
     * EspMavUpdater callbacks below arrive through it.
     */
    private EspMavUpdater updater;
    PreferencesManager prefsManager;

    /**
     * Bound to the ESP progress bar; 0 is idle, -1 is indeterminate, and values in between are the
     * fraction done reported by the updater or the sender.
     */
    private DoubleProperty _espProgressProperty = new SimpleDoubleProperty();
    /**
     * Set only when the fallback sender path starts, and cleared in firmwareDataSenderFinished for
     * systemId 1; the ESP cancel path stops it if it is set.
     */
    private FirmwareDataSender _espSender = null;

    private DoubleProperty _stmProgressProperty = new SimpleDoubleProperty();
    /**
     * Holds the running STM sender; it is cleared when that sender reports finishing.
     */
    private FirmwareDataSender _stmSender = null;

    private Logger logger = Logger.getLogger("MainLogger");

    /**
     * Empty until a file is chosen; updateStmFirmware rejects an empty path with the not-selected
     * alert before touching the file system.
     */
    private String selectedStmFirwarePath = "";
    /**
     * Written only in setFirmwarePath, on the FX thread, but read by updateESP on a Timer thread.
     */
    private String selectedFirmwarePath = "";

    private ResourceBundle bundle;

    public HBox recentEspFwHbox;
    public Label recentFirmwareFilesLabel;
    /**
     * Raw ComboBox; its value listener turns each item into a path with toString.
     */
    public ComboBox recentEspFwComboBox;

    /**
     * These alert and status texts are read from the bundle once, in the constructor, so a
     * language change later does not affect them.
     */
    private String fileNotFoundMsg;
    private String fileNotSelectedMsg;
    private String updateNotRespondMsg;
    private String updateDisconnectedAfterStartMsg;
    private String updateNotEnoughSizeMsg;
    private String updateCompletedMsg;
    private String updateFailureMsg;
    private String updateNeedRestart;
    private String updateCancelledMsg;
    private String updateAlreadyStartedAlert;
    private String updateWhileMissionAlert;

    private String updateStatusLoadFileMsg;
    private String updateStatusConnectingMsg;
    private String updateStatusUpdatingMsg;

    /**
     * The FXML must load first, because the loader injects the public widget fields by fx:id and
     * sets up this object as both root and controller. Every step after that uses those fields. A
     * missing FXML resource becomes a RuntimeException, so no tab is built without its widgets.
     */
    public FirmwareUpdateTab() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("firmware_update_tab.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        updatingStatusLabel.setText("");
        updatingStatusLabelStm.setText("");
        updater = EspMavUpdater.getInstance();
        updater.addListener(this);

        // The bundle control comes from the preferences manager, so it decides which language's
        // keys are read. The same bundle is kept for button texts set later in callbacks.
        bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
        nameBlockStm.setText(bundle.getString("firmware_stm"));
        nameBlockEsp.setText(bundle.getString("firmware_esp"));
        selectedEspFilepathTitle.setText(bundle.getString("selected_firmware_label"));
        recentFirmwareFilesLabel.setText(bundle.getString("recent_esp_firmware_files_list_label"));
        browseEspFwButton.setText(bundle.getString("select_firmware_btn_text"));

        fileNotFoundMsg = bundle.getString("file_not_found");
        fileNotSelectedMsg = bundle.getString("file_not_selected");
        updateNotRespondMsg = bundle.getString("esp_update_not_respond");
        flashEspFwButton.setText(bundle.getString("esp_flash_btn_text"));
        updateDisconnectedAfterStartMsg = bundle.getString("update_disconnected_after_start");
        updateNotEnoughSizeMsg = bundle.getString("update_not_enough_size");
        updateCompletedMsg = bundle.getString("update_completed_msg");
        updateFailureMsg = bundle.getString("update_unknown_failure_msg");
        updateNeedRestart = bundle.getString("update_need_restart");
        updateCancelledMsg = bundle.getString("update_cancelled_alert");
        updateAlreadyStartedAlert = bundle.getString("update_already_started_alert");
        updateWhileMissionAlert = bundle.getString("update_while_mission_alert");

        updateStatusLoadFileMsg = bundle.getString("update_status_load_file");
        updateStatusConnectingMsg = bundle.getString("update_status_connecting");
        updateStatusUpdatingMsg = bundle.getString("update_status_updating");

        selectedStmFilepathTitle.setText(bundle.getString("selected_firmware_label"));
        browseStmFwButton.setText(bundle.getString("select_firmware_btn_text"));
        flashStmFwButton.setText(bundle.getString("esp_flash_btn_text"));

        flashingInProcessImage = new Image(Main.class.getResourceAsStream("images/gear_lightgrey_30px.gif"));
        flashEspStatusImageView.setImage(flashingInProcessImage);
        flashEspStatusImageView.setVisible(false);
        flashEspStatusLabel.setText("");

        flashStmStatusImageView.setImage(flashingInProcessImage);
        flashStmStatusImageView.setVisible(false);
        flashStmStatusLabel.setText("");

        prefsManager = PreferencesManager.getInstance();
        // Registering here lets setFirmwarePath and setStmFirmwarePath update this tab's paths and
        // labels.
        prefsManager.addListener(this);

        // The work runs on a Timer thread after 1 ms, not on the FX thread. updateESP can sleep
        // for a second and start a transfer, which would freeze the UI there. Each click creates
        // its own Timer, cancelled by its one task.
        flashEspFwButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        if (_espProgressProperty.get() == 0) {
                            _espUpdateStartedFromUI = true;
                            updateESP(false);
                        } else {
                            // Cancel path: stop the ESP's own sender, if it runs, then cancel the
                            // EspMavUpdater flash and put the controller back into default mode.
                            if (_espSender != null) {
                                _espSender.stop();
                            }
                            if (updater != null) {
                                updater.cancelFlashing();
                                ControllerManager.getInstance().setDefaultMode();
                            }
                        }
                    }
                }, 1);
            }
        });

        // This works like the ESP button but has no fallback. A progress of 0 starts a flash, and
        // any other value stops whichever sender the factory reports as active. Exceptions from
        // starting are only printed.
        flashStmFwButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        if (_stmProgressProperty.get() == 0) {
                            try {
                                updateStmFirmware();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            if (FirmwareDataSenderFactory.getInstance().getActiveSender() != null) {
                                FirmwareDataSenderFactory.getInstance().getActiveSender().stop();
                            }
                        }
                    }
                }, 1);
            }
        });

        browseEspFwButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open ESP firmware file");
                // The saved selection directory is used as the starting folder only if it still
                // exists; otherwise the chooser opens at its default location.
                String dir = prefsManager.getFirmwareSelectionDir();
                if (dir != null) {
                    File prev = new File(dir);
                    if (prev.exists()) {
                        fileChooser.setInitialDirectory(prev);
                    }
                }
                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("BIN files (*.bin)", "*.bin");
                fileChooser.getExtensionFilters().add(extFilter);
                // showOpenDialog blocks until the dialog closes and returns null on cancel. That
                // is why both null and a missing file are ignored below.
                File selectedFile = fileChooser.showOpenDialog(new Stage());

                if (selectedFile != null && selectedFile.exists()) {
                    setSelectedFirmware(selectedFile.getAbsolutePath(), false);
                    logger.info("ESP firmware file opened: " + selectedFile.getAbsolutePath());
                }
            }
        });

        browseStmFwButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open STM firmware file");
                String dir = prefsManager.getFirmwareSelectionDir();
                if (dir != null) {
                    File prev = new File(dir);
                    if (prev.exists()) {
                        fileChooser.setInitialDirectory(prev);
                    }
                }
                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("HEX files (*.hex)", "*.hex");
                fileChooser.getExtensionFilters().add(extFilter);
                File selectedFile = fileChooser.showOpenDialog(new Stage());

                if (selectedFile != null && selectedFile.exists()) {
                    setSelectedStmFirmware(selectedFile.getAbsolutePath());
                    logger.info("STM firmware file opened: " + selectedFile.getAbsolutePath());
                }
            }
        });
        // Once bound, a progress bar can no longer be set directly. All progress changes,
        // including resets to 0, therefore go through the two properties.
        _espProgressProperty.setValue(0);
        flashEspProgressBar.progressProperty().bind(_espProgressProperty);
        _stmProgressProperty.setValue(0);
        flashStmProgressBar.progressProperty().bind(_stmProgressProperty);

        // The listener is added before the initial selection below, so selecting the newest saved
        // path also passes it on to the preferences manager. The true flag tells setFirmwarePath
        // not to rebuild the list that raised the event.
        recentEspFwComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                if (oldVal != newVal) {
                    setSelectedFirmware(newVal.toString(), true);
                }
            }
        });

        // Recent ESP paths are listed in stored order, and the last one is preselected. With no
        // saved paths, the recent-files row is hidden until setFirmwarePath fills it.
        if (prefsManager.getLastEspFirmwares().size() > 0) {
            List<String> pathList = prefsManager.getLastEspFirmwares();
            recentEspFwComboBox.setItems(FXCollections.observableArrayList(pathList));
            recentEspFwComboBox.getSelectionModel().select(pathList.size() - 1);
            recentEspFwHbox.setVisible(true);
        } else {
            recentEspFwHbox.setVisible(false);
        }

        // The server's listener and data-sender listener both point to this tab.
        // newFirmwareFilepath and the firmwareDataSender callbacks can therefore also come from
        // there.
        FirmwareUpdateServer.getInstance().addListener(this);
        FirmwareUpdateServer.getInstance().addDataSenderListener(this);
    }

    /**
     * Runs off the FX thread and changes the UI only through runLater. With newUpdater false it
     * asks the EspMavUpdater to flash. With true, which is the retry from updateNotRespond, it
     * asks the factory for a sender instead. Either way, an empty or missing path first shows an
     * error alert and hides the status icon.
     */
    private void updateESP(boolean newUpdater) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                flashEspStatusImageView.setVisible(true);
                flashEspStatusLabel.setText(updateStatusLoadFileMsg);
            }
        });

        // An empty path means no file was ever chosen; this check runs before the file-system
        // check, so the two cases get different alerts.
        if (selectedFirmwarePath.isEmpty()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    new Alert(Alert.AlertType.ERROR, fileNotSelectedMsg).showAndWait();
                    flashEspStatusLabel.setText("");
                    flashEspStatusImageView.setVisible(false);
                }
            });
            return;
        }

        File file = new File(selectedFirmwarePath);
        if (!file.exists()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    new Alert(Alert.AlertType.ERROR, fileNotFoundMsg + ": " + selectedFirmwarePath).showAndWait();
                    flashEspStatusLabel.setText("");
                    flashEspStatusImageView.setVisible(false);
                }
            });
            return;
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                flashEspStatusLabel.setText(updateStatusConnectingMsg);
            }
        });
        // If the updater is already running, this call starts nothing.
        if (!newUpdater) {
            if (!updater.isRunning()) {
                // The packet delay passed to flashFirmware is 6 ms by default. When a controller
                // is connected, the controller is first put into flashing mode and given one
                // second before the delay is raised to 11 ms. The sleep runs on the Timer thread,
                // so the UI stays responsive.
                int packetsDelayMs = 6;
                if (ControllerManager.getInstance().isControllerConnected()) {
                    ControllerManager.getInstance().setFlashingMode();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    packetsDelayMs = 11;
                }
                updater.flashFirmware(file, packetsDelayMs);
            }
        } else {
            // The factory returns null when it refuses a new update. In that case
            // getLastRejectedReason tells why, and the alert below is chosen from it.
            FirmwareDataSender sender = FirmwareDataSenderFactory.getInstance().tryToCreateEspFirmwareSender(file);
            if (sender != null) {
                // Можем начать обновление
                _espSender = sender;
                _espSender.addListener(this);
                try {
                    _espSender.start();
                } catch (OperationsException ex) {
                    ex.printStackTrace();
                }
            } else {
                // Не можем начать обновление, отрисовываем сообщение, почему
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        FirmwareDataSenderFactory.RejectedReason rejectedReason = FirmwareDataSenderFactory
                                .getInstance().getLastRejectedReason();
                        // A running update and a running mission get their own warnings. Any other
                        // reason is shown by its enum name in an error alert.
                        switch (rejectedReason) {
                            case UPDATE_ALREADY_RUNNING:
                                new Alert(Alert.AlertType.WARNING, updateAlreadyStartedAlert).showAndWait();
                                break;
                            case MISSION_IS_RUNNING:
                                new Alert(Alert.AlertType.WARNING, updateWhileMissionAlert).showAndWait();
                                break;
                            default:
                                new Alert(Alert.AlertType.ERROR,
                                        "Update can't be started, unknown reason: " + rejectedReason.name()).showAndWait();
                                break;
                        }
                        flashEspStatusLabel.setText("");
                        flashEspStatusImageView.setVisible(false);
                    }
                });
            }
        }
    }

    /**
     * Mirrors the sender path of updateESP for the STM target and also runs on a Timer thread. A
     * failed start throws to the caller, where the button handler prints it.
     */
    private void updateStmFirmware() throws Exception {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                flashStmStatusImageView.setVisible(true);
                flashStmStatusLabel.setText(updateStatusLoadFileMsg);
            }
        });

        if (selectedStmFirwarePath.isEmpty()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    new Alert(Alert.AlertType.ERROR, fileNotSelectedMsg).showAndWait();
                    flashStmStatusLabel.setText("");
                    flashStmStatusImageView.setVisible(false);
                }
            });
            return;
        }

        File file = new File(selectedStmFirwarePath);
        if (!file.exists()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    new Alert(Alert.AlertType.ERROR, fileNotFoundMsg + ": " + selectedStmFirwarePath).showAndWait();
                    flashStmStatusLabel.setText("");
                    flashStmStatusImageView.setVisible(false);
                }
            });
            return;
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                flashStmStatusLabel.setText(updateStatusConnectingMsg);
            }
        });

        FirmwareDataSender sender = FirmwareDataSenderFactory.getInstance().tryToCreateStmFirmwareSender(file);
        if (sender != null) {
            _stmSender = sender;
            // Manual control stays blocked for the whole STM transfer. The matching unlock is in
            // firmwareDataSenderFinished for systemId 2, so a sender that never reports finishing
            // leaves it blocked.
            ManualController.getInstance().blockManualControl();
            _stmSender.addListener(this);
            _stmSender.start();
        } else {
            // Не можем начать обновление, отрисовываем сообщение, почему
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    FirmwareDataSenderFactory.RejectedReason rejectedReason = FirmwareDataSenderFactory.getInstance().getLastRejectedReason();
                    switch (rejectedReason) {
                        case UPDATE_ALREADY_RUNNING:
                            new Alert(Alert.AlertType.WARNING, updateAlreadyStartedAlert).showAndWait();
                            break;
                        case MISSION_IS_RUNNING:
                            new Alert(Alert.AlertType.WARNING, updateWhileMissionAlert).showAndWait();
                            break;
                        default:
                            new Alert(Alert.AlertType.ERROR, "Update can't be started, unknown reason: " +
                                    rejectedReason.name()).showAndWait();
                            break;
                    }
                    flashStmStatusLabel.setText("");
                    flashStmStatusImageView.setVisible(false);
                }
            });
        }
    }

    /**
     * The STM section is visible only while the given property is true. Because of the binding,
     * its visibility cannot be set directly afterwards.
     */
    public void setDevModeProperty(BooleanProperty isDevMode) {
        stmUpdateVBox.visibleProperty().bind(isDevMode);
    }

    /**
     * Does not touch selectedFirmwarePath itself. The new path reaches the preferences manager on
     * the FX thread, and the field changes only when setFirmwarePath is called.
     */
    private void setSelectedFirmware(String path, boolean fromComboBox) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                prefsManager.setNewEspFirmwarePath(path, fromComboBox);
            }
        });
    }

    /**
     * Unlike the ESP path, the STM path and its label are updated here directly, and the
     * preferences manager is told as well.
     */
    private void setSelectedStmFirmware(String path) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                selectedStmFirwarePath = path;
                selectedStmFirmwarePathLabel.setText(selectedStmFirwarePath);
                prefsManager.setNewStmFirmwarePath(selectedStmFirwarePath);
            }
        });
    }

    /**
     * Server callback with a new ESP firmware path. A null path or the path already selected is
     * dropped. Any other path is stored as if it came from the file chooser, not from the list.
     */
    @Override
    public void newFirmwareFilepath(String path) {
        if (path != null) {
            if (!selectedFirmwarePath.equals(path)) {
                setSelectedFirmware(path, false);
            }
        }
    }

    /**
     * Server status changes need no UI update on this tab, so this callback does nothing.
     */
    @Override
    public void updateServerStatus() {
    }

    /**
     * systemId 1 drives the ESP widgets and 2 the STM widgets, and other ids are ignored. Any
     * progress above 0 puts the button into cancel mode. The percentage is truncated, so 0.457
     * shows "45 %".
     */
    @Override
    public void firmwareDataSenderProgress(int systemId, float progress) {
        if (systemId == 1) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    flashEspStatusLabel.setText(updateStatusUpdatingMsg);
                    flashEspFwButton.setText(bundle.getString("esp_cancel_flashing_btn_text"));
                    progressLabel.setText(String.valueOf((int) (progress * 100)) + " %");
                    _espProgressProperty.setValue(progress);
                    flashEspStatusImageView.setVisible(true);
                }
            });
        }
        if (systemId == 2) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    flashStmStatusLabel.setText(updateStatusUpdatingMsg);
                    flashStmFwButton.setText(bundle.getString("esp_cancel_flashing_btn_text"));
                    progressLabelStm.setText(String.valueOf((int) (progress * 100)) + " %");
                    _stmProgressProperty.setValue(progress);
                    flashStmStatusImageView.setVisible(true);
                }
            });
        }
    }

    /**
     * The alert is picked from the error code; unlisted codes show their enum name. The thread and
     * state fields are cleared right away on the calling thread, while the widget reset waits for
     * the FX thread. Until that reset runs, the progress is still not 0, so a click meanwhile
     * would still cancel.
     */
    @Override
    public void firmwareDataSenderFinished(int systemId, FirmwareDataSender.ErrorCodes errorCode) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                switch (errorCode) {
                    case NO_ERROR:
                        new Alert(Alert.AlertType.CONFIRMATION, updateCompletedMsg).showAndWait();
                        break;
                    case CANCELLED:
                        new Alert(Alert.AlertType.WARNING, updateCancelledMsg).showAndWait();
                        break;
                    case START_RESPONSE_TIMEOUT:
                        new Alert(Alert.AlertType.WARNING, updateNotRespondMsg).showAndWait();
                        break;
                    case FRAME_RESPONSE_TIMEOUT:
                        new Alert(Alert.AlertType.WARNING, updateDisconnectedAfterStartMsg).showAndWait();
                        break;
                    case INVALID_FW_SIZE:
                        new Alert(Alert.AlertType.WARNING, updateNotEnoughSizeMsg).showAndWait();
                        break;
                    case NEED_RESTART:
                        new Alert(Alert.AlertType.WARNING, updateNeedRestart).showAndWait();
                        break;
                    default:
                        new Alert(Alert.AlertType.ERROR, errorCode.name()).showAndWait();
                        break;
                }
                // Сброс кнопок
                if (systemId == 1) {
                    flashEspStatusImageView.setVisible(false);
                    _espProgressProperty.setValue(0);
                    flashEspFwButton.setText(bundle.getString("esp_flash_btn_text"));
                    progressLabel.setText("");
                    flashEspStatusLabel.setText("");
                }
                if (systemId == 2) {
                    flashStmStatusImageView.setVisible(false);
                    _stmProgressProperty.setValue(0);
                    flashStmFwButton.setText(bundle.getString("esp_flash_btn_text"));
                    progressLabelStm.setText("");
                    flashStmStatusLabel.setText("");
                }
            }
        });
        // With _espUpdateStartedFromUI cleared, a late updateNotRespond no longer starts another
        // sender.
        if (systemId == 1) {
            _espUpdateStartedFromUI = false;
            _espSender = null;
        }
        if (systemId == 2) {
            _stmSender = null;
            ManualController.getInstance().unlockManualControl();
        }
    }

    /**
     * ESP-only state switch used by the EspMavUpdater callbacks. Starting sets progress to -1 (the
     * bar's indeterminate state, and not 0, so the button cancels until the first progress report);
     * ending clears it. Ending also clears _espUpdateStartedFromUI, so a late updateNotRespond will
     * not retry.
     */
    private void setIsFlashing(boolean isInProgress) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                progressLabel.setText("");
                _espProgressProperty.setValue(isInProgress ? -1 : 0);
                if (isInProgress) {
                    flashEspFwButton.setText(bundle.getString("esp_cancel_flashing_btn_text"));
                    flashEspStatusLabel.setText(updateStatusUpdatingMsg);
                } else {
                    flashEspFwButton.setText(bundle.getString("esp_flash_btn_text"));
                    flashEspStatusImageView.setVisible(false);
                    flashEspStatusLabel.setText("");
                    _espUpdateStartedFromUI = false;
                }
            }
        });
    }

    /**
     * Each EspMavUpdater end callback below follows the same order. setIsFlashing(false) resets
     * the ESP widgets, an alert is added if needed, and then the controller goes back to default
     * mode, undoing the flashing mode set in updateESP.
     */
    @Override
    public void updateCancelled() {
        logger.info("Update cancelled");
        setIsFlashing(false);
        ControllerManager.getInstance().setDefaultMode();
    }

    @Override
    public void updateNeedStopDroneFlight() {
        logger.info("updateNeedStopDroneFlight");
        setIsFlashing(false);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                new Alert(Alert.AlertType.ERROR, bundle.getString("update_need_stop_flight")).showAndWait();
            }
        });
        ControllerManager.getInstance().setDefaultMode();
    }

    @Override
    public void updateStarted() {
        setIsFlashing(true);
    }

    /**
     * This is the fallback step. The updater got no answer, so the same file is sent again through
     * a FirmwareDataSender, and the controller is put back into default mode. setIsFlashing is not
     * called, so the sender's own progress and finish callbacks take over the widgets.
     */
    @Override
    public void updateNotRespond() {
        if (_espUpdateStartedFromUI) {
            logger.info("ESP updateNotRespond");
            updateESP(true);
            ControllerManager.getInstance().setDefaultMode();
        }
    }

    @Override
    public void updateDisconnectedAfterStart() {
        logger.info("updateDisconnectedAfterStart");
        setIsFlashing(false);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                new Alert(Alert.AlertType.ERROR, updateDisconnectedAfterStartMsg).showAndWait();
            }
        });
        ControllerManager.getInstance().setDefaultMode();
    }

    @Override
    public void updateNotEnoughSize() {
        logger.info("updateNotEnoughSize");
        setIsFlashing(false);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                new Alert(Alert.AlertType.ERROR, updateNotEnoughSizeMsg).showAndWait();
            }
        });
        ControllerManager.getInstance().setDefaultMode();
    }

    /**
     * The result alert is queued after the reset in setIsFlashing, so the widgets are idle before
     * the alert shows.
     */
    @Override
    public void updateFinished(boolean isSuccess) {
        setIsFlashing(false);
        if (isSuccess) {
            logger.info("Updated SUCCESSFULLY");
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    new Alert(Alert.AlertType.INFORMATION, updateCompletedMsg).showAndWait();
                }
            });
        } else {
            logger.info("Updated FAILURE!!!!!!");
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    new Alert(Alert.AlertType.ERROR, updateFailureMsg).showAndWait();
                }
            });
        }
        ControllerManager.getInstance().setDefaultMode();
    }

    @Override
    public void updateNeedRestartFlashing() {
        logger.info("updateNeedRestartFlashing");
        setIsFlashing(false);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Показываем алерт о необходимости перезагрузки дрона
                new Alert(Alert.AlertType.ERROR, updateNeedRestart).showAndWait();
            }
        });
        ControllerManager.getInstance().setDefaultMode();
    }

    /**
     * The percentage is truncated the same way as for the sender, so 0.999 shows "99 %". The bar
     * follows the property binding.
     */
    @Override
    public void updateProgress(float value) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                progressLabel.setText(String.valueOf((int) (value * 100)) + " %");
                _espProgressProperty.setValue(value);
            }
        });
    }

    /**
     * Preferences callback and the only writer of selectedFirmwarePath. The label always shows the
     * new path.
     */
    @Override
    public void setFirmwarePath(String path, boolean fromComboBox) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                selectedFirmwarePath = path;
                selectedEspFirmwarePathLabel.setText(selectedFirmwarePath);
                // The list is rebuilt and the path selected only when the change did not come from
                // the list. Selecting it raises the list's value listener with fromComboBox true;
                // if the preferences manager calls back again, that flag skips this block, so the
                // exchange ends there.
                if (prefsManager.getLastEspFirmwares().size() > 0 && !fromComboBox) {
                    List<String> pathList = prefsManager.getLastEspFirmwares();
                    recentEspFwComboBox.setItems(FXCollections.observableArrayList(pathList));
                    recentEspFwComboBox.getSelectionModel().select(path);
                    recentEspFwHbox.setVisible(true);
                }
            }
        });
    }

    /**
     * Preferences callback for the STM path; it sets the same field and label as
     * setSelectedStmFirmware but does not write back to preferences.
     */
    @Override
    public void setStmFirmwarePath(String path) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                selectedStmFirwarePath = path;
                selectedStmFirmwarePathLabel.setText(selectedStmFirwarePath);
            }
        });
    }
}
