package tech.lanvatec;

import ValtaTo.LoopbackPeer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Loads a screen as Main does and shows it, under Xvfb; reads it on the FX thread.
 */
class Screens {

    static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * @return the controller
     */
    static <T> T show(String fxml) throws Exception {
        LoopbackPeer.startFx();
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader();
            Parent root = loader.load(Main.class.getResourceAsStream(fxml));
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return loader.getController();
        });
    }

    static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (onFx(condition)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * The first node of the type below root, in scene order.
     */
    static <N extends Node> N find(Node root, Class<N> type) {
        for (Node node : root.lookupAll("*")) {
            if (type.isInstance(node)) return type.cast(node);
        }
        return null;
    }
}
