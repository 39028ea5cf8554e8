package tech.lanvatec;

import ValtaTo.TelemetryManager;

import com.jfoenix.controls.JFXToggleButton;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

/**
 * A switch for one telemetry stream and a check box per value of it. A value counts as enabled
 * while its box is checked and the stream is on, so only the values of running streams are
 * plotted. The switch also follows TelemetryManager, which turns a silent stream off.
 */
public class TelemetryStreamControl extends VBox {

    public interface TelemetryStreamControlListener {
        void streamChanged(String name, boolean enabled);
        void streamValueChanged(String streamName, String valueName, boolean enabled);
    }

    private final String name;
    private final TelemetryManager.StreamType type;
    private final JFXToggleButton streamSwitch = new JFXToggleButton();
    private final ArrayList<CheckBox> valueBoxes = new ArrayList<>();
    private final ArrayList<TelemetryStreamControlListener> listeners = new ArrayList<>();
    /**
     * True while the switch is set to what TelemetryManager reported, which is not sent back.
     */
    private boolean isFollowingManager = false;

    public TelemetryStreamControl(String name, String[] valueNames, TelemetryManager.StreamType type) {
        this.name = name;
        this.type = type;
        // A hidden control (developer streams) takes no space
        managedProperty().bind(visibleProperty());

        // Names hold underscores, which are not mnemonics here
        streamSwitch.setText(name);
        streamSwitch.setMnemonicParsing(false);
        streamSwitch.setPadding(new Insets(0));
        FlowPane valuesPane = new FlowPane(10, 4);
        valuesPane.setPadding(new Insets(0, 0, 6, 20));
        for (int i = 0; i < valueNames.length; i++) {
            final CheckBox box = new CheckBox(valueNames[i]);
            box.setMnemonicParsing(false);
            box.setSelected(i == 0);
            box.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                    notifyValue(box);
                }
            });
            valueBoxes.add(box);
            valuesPane.getChildren().add(box);
        }
        getChildren().addAll(streamSwitch, valuesPane);

        streamSwitch.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                if (!isFollowingManager) {
                    for (TelemetryStreamControlListener listener : listeners) {
                        listener.streamChanged(TelemetryStreamControl.this.name, new_val);
                    }
                }
                for (CheckBox box : valueBoxes) {
                    notifyValue(box);
                }
            }
        });

        TelemetryManager.getInstance().addStreamSwitchingListener(name, new TelemetryManager.SwitchStatusStreamListener() {
            @Override
            public void streamSwitched(String streamName, final boolean value) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        isFollowingManager = true;
                        streamSwitch.setSelected(value);
                        isFollowingManager = false;
                    }
                });
            }
        });
    }

    public void addListener(TelemetryStreamControlListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public TelemetryManager.StreamType getType() {
        return type;
    }

    /**
     * Tells the listeners the switch state and the state of every value.
     */
    public void forceNotifyListeners() {
        for (TelemetryStreamControlListener listener : listeners) {
            listener.streamChanged(name, streamSwitch.isSelected());
        }
        for (CheckBox box : valueBoxes) {
            notifyValue(box);
        }
    }

    private void notifyValue(CheckBox box) {
        boolean enabled = box.isSelected() && streamSwitch.isSelected();
        for (TelemetryStreamControlListener listener : listeners) {
            listener.streamValueChanged(name, box.getText(), enabled);
        }
    }
}
