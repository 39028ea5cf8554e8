/*
 * Holds the file and folder names the application uses, and resolves its folder under the user's
 * home directory, creating that folder when it is first requested.
 */
package tech.lanvatec;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Configs {
    static final String prefFileName = "preferences.json";
    static final String appFolderName = "NanopixGroundStation";
    static final String arduinoForNanopixAppFolder = "ArduinoForNanopix";
    static final String robotonForNanopixAppFolder = "RobotonStudioForNanopix";

    public static Path getAppFolder() {
        Path userHomePath = Paths.get(System.getProperty("user.home"));
        Path appDirPath = Paths.get(userHomePath.toString(), appFolderName);

        File appDir = new File(appDirPath.toString());
        // mkdirs also creates any missing parent folders, and the path is returned whether or not
        // creation succeeded.
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        return appDirPath;
    }
}
