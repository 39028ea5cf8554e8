/*
 * Shows the UI language setting with localized labels and saves the user's choice to preferences
 * as soon as it changes.
 */
package tech.lanvatec;

import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

/**
 * The UI language. It is saved at once and takes effect at the next start.
 */
public class ToolSettingsWindowController {
    public Label uiLanguageLabel;
    public ChoiceBox<String> uiLanguageChoiceBox;
    public Label restartNoteLabel;

    /**
     * Parallel to LANG_NAMES: choice index i saves LANG_CODES[i], so adding a language means
     * extending both arrays in the same order.
     */
    private static final String[] LANG_CODES = {"en", "ru"};
    private static final String[] LANG_NAMES = {"English", "Русский"};

    @FXML
    public void initialize() {
        ResourceBundle bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
        uiLanguageLabel.setText(bundle.getString("ui_language_label"));
        restartNoteLabel.setText(bundle.getString("ui_language_restart_note"));

        uiLanguageChoiceBox.getItems().addAll(LANG_NAMES);
        // Any other language shows as English, as the bundles then use it
        uiLanguageChoiceBox.getSelectionModel().select("ru".equals(PreferencesManager.getInstance().getUiLang()) ? 1 : 0);
        // The listener is added after the initial selection, so showing the stored language does
        // not save it again.
        uiLanguageChoiceBox.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                // An index of -1 means the selection was cleared; nothing is saved then.
                if (new_val.intValue() < 0) return;
                PreferencesManager.getInstance().setUiLang(LANG_CODES[new_val.intValue()]);
                PreferencesManager.getInstance().savePreferences();
            }
        });
    }
}
