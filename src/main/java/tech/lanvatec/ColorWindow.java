/*
 * JavaFX controller for the drone's two LED colours. initialize loads the labels' texts and
 * attaches one listener to both pickers. Every change sends both current colours as temporary.
 * stageClosing sends them once more as permanent, but only if some change happened.
 */
package tech.lanvatec;

import ValtaTo.LEDsManager;

import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

/**
 * Colours of the drone's two LED groups. A change is shown at once; closing the window stores the
 * colours on the drone, once one was chosen.
 */
public class ColorWindow {
    public Label group1Label;
    public Label group2Label;
    public Label hintLabel;
    public ColorPicker group1ColorPicker;
    public ColorPicker group2ColorPicker;

    /**
     * Stays false when no picker changed, so closing without a choice stores nothing on the drone.
     */
    private boolean isColorChosen = false;

    @FXML
    public void initialize() {
        ResourceBundle bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
        group1Label.setText(bundle.getString("led_group1_label"));
        group2Label.setText(bundle.getString("led_group2_label"));
        hintLabel.setText(bundle.getString("color_window_hint"));

        // One shared listener, so changing either picker sends both current values.
        ChangeListener<Color> colorListener = new ChangeListener<Color>() {
            @Override
            public void changed(ObservableValue<? extends Color> ov, Color old_val, Color new_val) {
                isColorChosen = true;
                sendColors(false);
            }
        };
        group1ColorPicker.valueProperty().addListener(colorListener);
        group2ColorPicker.valueProperty().addListener(colorListener);
    }

    /**
     * Has to be called by whoever owns the window when it closes.
     */
    public void stageClosing() {
        if (isColorChosen) sendColors(true);
    }

    private void sendColors(boolean isPermanent) {
        LEDsManager.getInstance().setLEDsColors(toRgb(group1ColorPicker.getValue()), toRgb(group2ColorPicker.getValue()), isPermanent);
    }

    private static int toRgb(Color c) {
        // Each channel is scaled to 0..255 and rounded. For example, red 1.0, green 0.5 and blue 0
        // give 255<<16 | 128<<8 | 0 = 0xFF8000.
        return (int) Math.round(c.getRed() * 255) << 16 | (int) Math.round(c.getGreen() * 255) << 8 | (int) Math.round(c.getBlue() * 255);
    }
}
