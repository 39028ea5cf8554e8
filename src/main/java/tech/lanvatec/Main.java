/*
 * Starts the JavaFX desktop application and picks one of three user interfaces from the
 * command-line arguments. Before any window opens, start attaches one append-mode log file to both
 * the main and core loggers and creates the preferences singleton, so saved preferences are loaded
 * or defaults are written first. Each mode loads its FXML layout, takes the controller the loader
 * created, and shows the stage. Closing the window calls that controller's stageClosing. The
 * jig-host and ground-station modes also read optional packet-drop rates into the development
 * environment.
 */
package tech.lanvatec;

import ValtaTo.DevEnvironment;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Main extends Application {

    private static Main instance;
    public static Main getInstance() { return instance; }

    @Override
    public void start(Stage primaryStage) throws Exception{
        // Setup Java built-in logger
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %4$-6s %2$s %5$s%6$s%n");
        // The format property is set before the SimpleFormatter below is created, so every line
        // written to gs.log follows it.
        final Logger logger = Logger.getLogger("MainLogger");
        // Setup core logger - it use same file handler
        final Logger coreLogger = Logger.getLogger("CoreLogger");
        // Attach log file handler in application folder
        try {
            final Path logFilepath = Paths.get(Configs.getAppFolder().toString(), "gs.log");
            // Append mode is on, so each run adds to the same gs.log instead of overwriting it.
            final FileHandler fh = new FileHandler(logFilepath.toString(), true);
            logger.addHandler(fh);
            // Both loggers share this single handler, so their records land interleaved in one
            // file.
            coreLogger.addHandler(fh);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
            logger.info("App started");
        } catch (SecurityException e) {
            // A logging failure only prints a stack trace; startup goes on without file logging.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Create instance of preferences manager
        PreferencesManager.getInstance();
        Application.Parameters params = getParameters();
        // Flags are checked in order: if both --stand_mode and --jig_host are given, stand mode
        // wins and the named dev rates below are never read.
        if (params.getRaw().contains("--stand_mode")) {
            // Launch stand mode
            URL url = getClass().getResource("stand_ui.fxml");
            FXMLLoader fxmlLoader = new FXMLLoader();
            Pane p = fxmlLoader.load(url.openStream());
            StandUiController controller = fxmlLoader.getController();
            primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("images/icon.png")));
            primaryStage.setTitle("Nanopix EduStand");
            Scene scene = new Scene(p, 800, 600);
            primaryStage.setScene(scene);
            primaryStage.show();
            // The handler does not consume the event, so the window still closes after the
            // controller's cleanup.
            primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent we) {
                    controller.stageClosing();
                }
            });
        }
        else {
            if (params.getRaw().contains("--jig_host")) {
                // Launch jig host mode
                URL url = getClass().getResource("jig_host_ui.fxml");
                FXMLLoader fxmlLoader = new FXMLLoader();
                Pane p = fxmlLoader.load(url.openStream());
                JigHostUiController controller = fxmlLoader.getController();
                primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("images/icon.png")));
                primaryStage.setTitle("Nanopix JIG Host");
                Scene scene = new Scene(p);
                primaryStage.setScene(scene);
                primaryStage.show();
                primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent we) {
                        controller.stageClosing();
                    }
                });
            }
            // Launch normal mode - Ground Station
            else {
                // The dev flag reaches the controller before the stage is shown.
                boolean devMode = params.getRaw().contains("--dev_mode");
                final FXMLLoader fxmlLoader = new FXMLLoader();
                final Pane p = fxmlLoader.load(Main.class.getResourceAsStream("sample.fxml"));
                final MainController controller = fxmlLoader.getController();
                controller.setDevMode(devMode);
                primaryStage.getIcons().add(new Image(Objects.requireNonNull(Main.class.getResourceAsStream("images/icon.png"))));
                primaryStage.setTitle("Nanopix Ground Station");
                Scene scene = new Scene(p, 1100, 690);
                primaryStage.setScene(scene);
                primaryStage.sizeToScene();
                primaryStage.show();
                // The minimum size is smaller than the initial 1100x690 scene, so the user can
                // shrink the window down to 820x650.
                primaryStage.setMinWidth(820);
                primaryStage.setMinHeight(650);
                primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent we) {
                        controller.stageClosing();
                    }
                });
            }
            // Named parameters come from arguments of the form --name=value; for example,
            // --dev_drop_rx_rate=0.25 gives the entry "dev_drop_rx_rate" mapped to "0.25".
            Map<String, String> named = params.getNamed();
            if (named.containsKey("dev_drop_tx_rate")) {
                // A value that is not a number makes parseFloat throw, which escapes start after
                // the window is already shown.
                float rate = Float.parseFloat(named.get("dev_drop_tx_rate"));
                DevEnvironment.getInstance().setTxDropPacketRate(rate);
            }
            if (named.containsKey("dev_drop_rx_rate")) {
                float rate = Float.parseFloat(named.get("dev_drop_rx_rate"));
                DevEnvironment.getInstance().setRxDropPacketRate(rate);
            }
        }
    }

    public static void main(String[] args) {
        // launch builds the Application instance and calls start on the JavaFX application thread.
        launch(args);
    }
}
