/*
 * Checks the PreferencesManager singleton's firmware paths: the folder the file choosers open in,
 * what a newly added listener is told, and what loadPreferences restores. The instance is shared,
 * so state set by one test stays for the next.
 */
package tech.lanvatec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PreferencesManagerTest {

    @Test
    void keepsTheStmFileAndOpensTheChoosersInItsFolder() throws Exception {
        Path firmware = Files.createTempFile("stm", ".hex");
        firmware.toFile().deleteOnExit();
        PreferencesManager prefs = PreferencesManager.getInstance();
        prefs.setNewStmFirmwarePath(firmware.toString());
        // The choosers' folder is the STM file's parent directory.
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
        // Nothing sets a path after addListener, so the single call must come from adding the
        // listener itself, carrying the path set above.
        assertEquals(List.of(firmware.toString()), stmPaths);
    }

    @Test
    void theSavedEspFolderIsWhereTheChoosersOpenAfterALoad() throws Exception {
        Path espFolder = Files.createTempDirectory("esp");
        espFolder.toFile().deleteOnExit();
        Path stmFirmware = Files.createTempFile("stm", ".hex");
        stmFirmware.toFile().deleteOnExit();
        PreferencesManager prefs = PreferencesManager.getInstance();
        prefs.setNewEspFirmwarePath(espFolder.resolve("esp.bin").toString(), false);
        prefs.savePreferences();
        // Set after the save, so the assertion below shows that loading puts the choosers back in
        // the saved ESP file's folder rather than this later STM one.
        prefs.setNewStmFirmwarePath(stmFirmware.toString());

        assertTrue(prefs.loadPreferences());
        assertEquals(espFolder.toString(), prefs.getFirmwareSelectionDir());
    }
}
