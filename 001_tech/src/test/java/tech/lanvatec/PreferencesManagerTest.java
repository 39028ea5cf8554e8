package tech.lanvatec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PreferencesManagerTest {

    @Test
    void keepsTheStmFileAndOpensTheChoosersInItsFolder() throws Exception {
        Path firmware = Files.createTempFile("stm", ".hex");
        firmware.toFile().deleteOnExit();
        PreferencesManager prefs = PreferencesManager.getInstance();
        prefs.setNewStmFirmwarePath(firmware.toString());
        assertEquals(firmware.getParent().toString(), prefs.getFirmwareSelectionDir());

        List<String> stmPaths = new ArrayList<>();
        prefs.addListener(new PreferencesManager.PreferencesManagerListener() {
            @Override
            public void setFirmwarePath(String newPath, boolean fromComboBox) {
            }

            @Override
            public void setStmFirmwarePath(String path) {
                stmPaths.add(path);
            }
        });
        assertEquals(List.of(firmware.toString()), stmPaths);
    }
}
