/*
 * Drives the parameter tuning window. initialize wires localized labels, a save-to-memory toggle
 * and a refresh button to the shared ParamService, then registers the controller as a listener.
 * Pressing refresh clears the slider list, shows the wait image and asks the service to erase all
 * parameters. When the service later reports the whole parameter list, the window shows the
 * completed image and rebuilds sliders for a filtered, sorted subset. UI changes made from that
 * callback are posted to the JavaFX thread.
 */
package tech.lanvatec;

import ValtaTo.OnboardParameter;
import ValtaTo.ParamService;

import com.jfoenix.controls.JFXToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class TuningWindowController implements ParamService.ParamServiceListener {
    public VBox paramsScrollVBox;
    public Button paramsListRequestButton;
    public ImageView loadingImageView;

    public JFXToggleButton isSaveToMemory;

    ParamService paramService;
    private Image waitImage;
    private Image completedImage;

    public Pane mainPane;

    private ResourceBundle bundle;

    private static final boolean IS_SAVE_TO_MEMORY_DEFAULT = true;

    @Override
    public void paramAcked(OnboardParameter updatedParam, boolean isDefaultRestored) {

    }

    @Override
    public void allAcked() {

    }


    @Override
    public void paramUpdated(OnboardParameter updatedParam) {

    }

    @Override
    public void wholeParamsListReceived(Map<String, OnboardParameter> params) {
        // Node changes are queued onto the JavaFX application thread, because scene graph updates
        // must happen there whatever thread delivered the list.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // This fires the toggle listener set in initialize only when the toggle was off,
                // and that listener then sends IsSaveParms 1.0 to the service.
                isSaveToMemory.setSelected(true);

                loadingImageView.setImage(completedImage);

                paramsScrollVBox.getChildren().clear();

                // Keys are copied and sorted so that sliders appear in alphabetical order whatever
                // the map's iteration order is.
                List<String> paramNames = new ArrayList<>(params.keySet());
                Collections.sort(paramNames);

                // Only the tilt-stop and failsafe parameters get a slider
                for (String name : paramNames) {
                    if(!(name.startsWith("Stop tilt") || name.startsWith("failsafeSec")))
                        continue;
                    paramsScrollVBox.getChildren().add(new ParamSliderControl(name, name, 80));
                }
            }
        });
    }


    @FXML
    public void initialize() {
        bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

        paramsScrollVBox.getChildren().clear();
        paramService = ParamService.getInstance();

        waitImage = new Image(Main.class.getResourceAsStream("images/gear_lightgrey_30px.gif"));
        completedImage = new Image(Main.class.getResourceAsStream("images/completed_small.png"));

        loadingImageView.setImage(waitImage);

        paramsListRequestButton.setText(bundle.getString("update_parameters"));

        isSaveToMemory.setText(bundle.getString("is_save_to_memory_toggle"));

        // Every flip of the toggle, by the user or by code, writes the IsSaveParms parameter as
        // 1.0 when on and 0.0 when off.
        isSaveToMemory.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                paramService.modifyParameterValue("IsSaveParms", new_val ? 1.0f : 0.0f);
            }
        });

        paramsListRequestButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                paramsScrollVBox.getChildren().clear();

                loadingImageView.setImage(waitImage);
                paramService.eraseAllParameters();
            }
        });

        // The listener is registered last, after all nodes and images are set up, so callbacks
        // find the controller ready.
        paramService.addListener(this);
    }
}
