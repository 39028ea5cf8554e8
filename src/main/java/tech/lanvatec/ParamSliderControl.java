/*
 * Binds a Slider to one named parameter held by ParamService. The slider's value listener copies
 * each value to the label and sends the user's changes with modifyParameterValue. The
 * isUpdatingFromParam flag is raised around every change the code itself makes, so values from the
 * drone are not sent back. ParamService callbacks for the whole list, an ack or an update all end
 * in showParamValue, which reads the current value on the FX thread through runOnFxThread. A grey
 * value label means the value was sent and has not been acked yet.
 */
package tech.lanvatec;

import ValtaTo.OnboardParameter;
import ValtaTo.ParamService;

import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A labelled slider over one onboard parameter. It is disabled until ParamService has the whole
 * list; a change by the user is sent at once, and the value label stays grey until the drone
 * acks it.
 */
public class ParamSliderControl extends HBox implements ParamService.ParamServiceListener {

    /**
     * Set when a change is sent and cleared by showParamValue(false) or by setDeviceDisconnected.
     */
    private static final String UNACKED_STYLE = "-fx-text-fill: grey";

    private final String paramName;
    private final Slider slider = new Slider();
    private final Label valueLabel = new Label("-");
    private final ParamService paramService = ParamService.getInstance();
    /**
     * True while the slider is moved to a value from the drone, which is not sent back.
     */
    private boolean isUpdatingFromParam = false;

    public ParamSliderControl(String paramName, String label, int labelWidth) {
        this.paramName = paramName;
        setSpacing(8);
        setAlignment(Pos.CENTER_LEFT);

        Label nameLabel = new Label(label);
        // Min, pref and max are all set to labelWidth, so the name column has exactly that width
        // whatever the text.
        nameLabel.setMinWidth(labelWidth);
        nameLabel.setPrefWidth(labelWidth);
        nameLabel.setMaxWidth(labelWidth);
        nameLabel.setTooltip(new Tooltip(paramName));
        valueLabel.setMinWidth(60);
        HBox.setHgrow(slider, Priority.ALWAYS);
        slider.setDisable(true);
        getChildren().addAll(nameLabel, slider, valueLabel);

        slider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                // The label follows every change, including the code's own, before the flag is
                // checked.
                valueLabel.setText(format(new_val.floatValue()));
                if (!isUpdatingFromParam) {
                    // The label turns grey only when the service accepts the change; on false it
                    // shows the new value in its previous style.
                    if (paramService.modifyParameterValue(ParamSliderControl.this.paramName, new_val.floatValue())) {
                        valueLabel.setStyle(UNACKED_STYLE);
                    }
                }
            }
        });

        // Calls wholeParamsListReceived at once when the list is already there
        paramService.addListener(this);
    }

    public void restoreDefaultValue() {
        if (paramService.restoreDefaultValue(paramName)) {
            // Passing true keeps the label grey until paramAcked arrives for this name.
            showParamValue(true);
        }
    }

    public void resetToZero() {
        // The slider then moves to whatever getNewValue returns, not necessarily to 0.
        if (paramService.modifyParameterValue(paramName, 0)) {
            showParamValue(true);
        }
    }

    public void setDeviceDisconnected() {
        runOnFxThread(new Runnable() {
            @Override
            public void run() {
                slider.setDisable(true);
                // The style is cleared but the last value text stays.
                valueLabel.setStyle("");
            }
        });
    }

    @Override
    public void wholeParamsListReceived(final Map<String, OnboardParameter> params) {
        runOnFxThread(new Runnable() {
            @Override
            public void run() {
                OnboardParameter param = params.get(paramName);
                if (param == null) {
                    slider.setDisable(true);
                    valueLabel.setText("-");
                    return;
                }
                float min = param.getMinValue();
                float max = param.getMaxValue();
                float value = param.getNewValue();
                // Equal bounds: the drone gave none, so a range around the value
                if (min >= max) {
                    // For value -3, max = max(1, 6) = 6 and min = -6; for 0.2, max = max(1, 0.4) =
                    // 1 and min = 0; for 5, the range is 0 to 10.
                    max = Math.max(1, 2 * Math.abs(value));
                    min = value < 0 ? -max : 0;
                }
                // Slider keeps its value inside the bounds, so setMin or setMax can move it and
                // fire the listener. Without the flag, that clamped value would be sent to the
                // drone.
                isUpdatingFromParam = true;
                slider.setMin(min);
                slider.setMax(max);
                isUpdatingFromParam = false;
                showParamValue(!param.isAcked());
                slider.setDisable(false);
            }
        });
    }

    @Override
    public void paramAcked(OnboardParameter param, boolean isRestoringDefault) {
        // Callbacks are shared by every slider, so each one ignores other names.
        if (param.getName().equals(paramName)) {
            showParamValue(false);
        }
    }

    @Override
    public void paramUpdated(OnboardParameter param) {
        if (param.getName().equals(paramName)) {
            showParamValue(false);
        }
    }

    @Override
    public void allAcked() {
    }

    /**
     * Moves the slider to the parameter's current value, read on the FX thread.
     */
    private void showParamValue(final boolean isUnacked) {
        runOnFxThread(new Runnable() {
            @Override
            public void run() {
                // Reads the current value from the service rather than a passed object, so ack,
                // update and local calls all show the same state; a missing name changes nothing.
                OnboardParameter param = paramService.getAllParams().get(paramName);
                if (param == null) return;
                isUpdatingFromParam = true;
                slider.setValue(param.getNewValue());
                isUpdatingFromParam = false;
                valueLabel.setText(format(param.getNewValue()));
                valueLabel.setStyle(isUnacked ? UNACKED_STYLE : "");
            }
        });
    }

    private static String format(float value) {
        // Whole values print without decimals and others with three, e.g. 3.0 gives "3" and 0.125
        // gives "0.125".
        return value == Math.rint(value) ? String.valueOf((int) value) : String.format("%.3f", value);
    }

    private static void runOnFxThread(Runnable r) {
        // Running directly on the FX thread keeps the raise, set and lower steps of
        // isUpdatingFromParam in one uninterrupted sequence.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}
