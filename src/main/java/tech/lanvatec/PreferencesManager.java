package tech.lanvatec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Singleton that keeps UI preferences in preferences.json in the app folder and pushes firmware
 * paths to registered listeners.
 */
public class PreferencesManager {

    private Logger logger =  Logger.getLogger("MainLogger");

    private static final int MAX_FW_HISTORY_RECORDS = 10;
    private String defaultFirmwareSelectionDir;

    private ArrayList<PreferencesManagerListener> listeners;

    /**
     * Nulls and duplicates are ignored. A new listener at once gets the current STM path so it
     * starts in sync.
     */
    public void addListener(PreferencesManagerListener lis) {
        if (!listeners.contains(lis)) {
            if (lis != null) {
                listeners.add(lis);
                lis.setStmFirmwarePath(prefsData.lastStmFirmwarePath);
            }
        }
    }

    /**
     * Gson maps these field names to JSON keys. Renaming a field drops that value from existing
     * preference files.
     */
    private class Preferences {
        private String uiLang;

        private String lastEspFirmwareDirectory;
        private String lastStmFirmwarePath;

        // List of last 10 entered firmwares paths
        private List<String> lastFirmwaresList;
    }

    private Path prefsFilePath;
    private Preferences prefsData;

    private PreferencesManager() {
        Path appDir = Configs.getAppFolder();
        // Must be set before loadPreferences(), which iterates the listeners.
        listeners = new ArrayList<>();

        // Create folder if not exist
        File directory = new File(appDir.toString());
        if (!directory.exists()) {
            directory.mkdirs();
        }

        prefsFilePath = Paths.get(appDir.toString(), Configs.prefFileName);
        // On any load failure the defaults are written over the file.
        if (!loadPreferences()) {
            setDefaults();
            // create new prefs file
            if (!savePreferences()) {
                logger.warning("Some problem occurred with saving default prefs");
            }
        } else {
            logger.info("Prefs from file " + prefsFilePath.toString() + " loaded");
        }
    }

    private static PreferencesManager instance = null;

    /**
     * Get instance of PreferencesManager (implements singleton pattern)
     *
     * @return instance of PreferencesManager
     */
    public static PreferencesManager getInstance() {
        if (instance == null) {
            instance = new PreferencesManager();
        }
        return instance;
    }

    /**
     * Load application preferences from file preferences.json in the application folder
     * @return true if file exist and successfully loaded
     */
    public boolean loadPreferences() {
        try {
            Gson gson = new Gson();
            try (FileReader reader = new FileReader(prefsFilePath.toString())) {
                prefsData = gson.fromJson(reader, Preferences.class);
            }
            // Gson returns null for an empty file. This is treated as invalid, so defaults are
            // used.
            if (prefsData == null) {
                String content = "";
                try {
                    content = new String (Files.readAllBytes(Paths.get(prefsFilePath.toString())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                logger.warning("Incorrect prefs file data. Json expected. Data: '"+ content +"'");
                return false;
            }

            // Update default firmware selection dir
            if (prefsData.lastEspFirmwareDirectory.isEmpty()) {
                defaultFirmwareSelectionDir = detectDefaultFirmwareSelectionDir();
            } else {
                defaultFirmwareSelectionDir = prefsData.lastEspFirmwareDirectory;
            }

            // Remove files that no longer exist from last firmwares list
            ArrayList<String> toRemove = new ArrayList<>();
            for(String filePath: prefsData.lastFirmwaresList) {
                if (!new File(filePath).exists()) {
                    toRemove.add(filePath);
                }
            }
            for (String toRemoveFilepath: toRemove) {
                prefsData.lastFirmwaresList.remove(toRemoveFilepath);
            }
            for (PreferencesManagerListener lis: listeners) {
                lis.setStmFirmwarePath(prefsData.lastStmFirmwarePath);
            }
            return true;
        } catch (Exception e) {
            logger.warning("Some problem occurred while loading prefs from file " + prefsFilePath.toString() + ", " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Set prefs data to default values
     */
    public void setDefaults() {
        prefsData = new Preferences();
        defaultFirmwareSelectionDir = detectDefaultFirmwareSelectionDir();
        // This may be any OS language. UTF8Control falls back to "en" for anything other than "en"
        // or "ru".
        prefsData.uiLang = System.getProperty("user.language"); // Which locale set on OS
        prefsData.lastEspFirmwareDirectory = "";
        prefsData.lastStmFirmwarePath = "";
        prefsData.lastFirmwaresList = new LinkedList<>();
    }

    private String detectDefaultFirmwareSelectionDir() {
        return System.getProperty("user.home");
    }

    /**
     * Save application preferences to file
     * @return true if preferences successfully saved
     */
    public boolean savePreferences() {
        try {
            // FileWriter truncates the existing file before Gson writes the new content.
            Writer writer = new FileWriter(prefsFilePath.toString());
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(prefsData, writer);
            writer.flush();
            writer.close();
            logger.info("Prefs saved to " +  prefsFilePath.toString());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            logger.warning("Some problem with saving prefs: " + e.getMessage());
            return false;
        }
    }

    /**
     * Default directory for selection of firmwares for user
     * @return default firmware selection directory
     */
    public String getFirmwareSelectionDir() {
        return defaultFirmwareSelectionDir;
    }

    /**
     * Get last entered firmwares list for using while selecting firmware
     * @return list of all loaded previously firmwares
     */
    public List<String> getLastEspFirmwares() {
        // Returns the live list. Changes made by callers become part of the saved preferences.
        return prefsData.lastFirmwaresList;
    }

    /**
     * Set new firmware path (set firmware path to all firmware input forms) and update firmware selection dir
     * @param path new firmware path to set
     * @param fromComboBox - if set to true it means that this firmware path set programmatically via firmwares combo box selection
     */
    public void setNewEspFirmwarePath(String path, boolean fromComboBox) {
        /// set firmware directory
        defaultFirmwareSelectionDir = prefsData.lastEspFirmwareDirectory = new File(path).getParentFile().getAbsolutePath();

        /// check if this record in list of last firmwares yet
        if (!prefsData.lastFirmwaresList.contains(path)) {
            // Review size of list
            if (prefsData.lastFirmwaresList.size() >= MAX_FW_HISTORY_RECORDS) {
                prefsData.lastFirmwaresList.remove(0);
            }
            prefsData.lastFirmwaresList.add(path);
        }

        // Send new firmware path to all listeners
        for (PreferencesManagerListener lis: listeners) {
            // fromComboBox lets listeners tell a combo box selection apart from a user-entered
            // path.
            lis.setFirmwarePath(path, fromComboBox);
        }
    }

    /**
     * Set new stm firmware path and update firmware selection dir
     * @param path new firmware path to set
     */
    public void setNewStmFirmwarePath(String path) {
        /// Set stm firmware path
        prefsData.lastStmFirmwarePath = new File(path).getAbsolutePath();
        defaultFirmwareSelectionDir = new File(path).getAbsoluteFile().getParent();
    }

    /**
     * UI language code ("en", "ru"); the bundles read it at the next start.
     */
    public String getUiLang() {
        return prefsData.uiLang;
    }

    public void setUiLang(String lang) {
        prefsData.uiLang = lang;
    }

    public ResourceBundle.Control getBundleControl() {
        return new UTF8Control();
    }

    /**
     * Reads .properties bundles through a UTF-8 reader so Russian text decodes correctly. The
     * locale ResourceBundle asks for is replaced by the preferred UI language.
     */
    private class UTF8Control extends ResourceBundle.Control {
        @Override
        public ResourceBundle newBundle
                (String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
                throws IllegalAccessException, InstantiationException, IOException
        {
            // A null value, for example from a file without this key, is filled from the OS and
            // kept, so the next save stores it.
            if (prefsData.uiLang == null) {
                prefsData.uiLang = System.getProperty("user.language");
            }
            String lang = prefsData.uiLang;
            // Only "en" and "ru" bundles are used. For example, "de" loads baseName_en.properties.
            if (lang == null || !(lang.equals("en") || lang.equals("ru"))) {
                lang = "en";
            }
            locale = new Locale(lang);

            String bundleName = toBundleName(baseName, locale);
            String resourceName = toResourceName(bundleName, "properties");
            // Load properties resource, reading the stream as UTF-8
            ResourceBundle bundle = null;
            InputStream stream = null;
            // On reload, URL caching is disabled so an edited properties file is read again.
            if (reload) {
                URL url = loader.getResource(resourceName);
                if (url != null) {
                    URLConnection connection = url.openConnection();
                    if (connection != null) {
                        connection.setUseCaches(false);
                        stream = connection.getInputStream();
                    }
                }
            } else {
                stream = loader.getResourceAsStream(resourceName);
            }
            if (stream != null) {
                try {
                    bundle = new PropertyResourceBundle(new InputStreamReader(stream, "UTF-8"));
                } finally {
                    stream.close();
                }
            }
            // Null tells ResourceBundle that no bundle exists for this candidate.
            return bundle;
        }
    }

    /**
     * Implemented by firmware input forms that must follow path changes made in other forms.
     */
    public interface PreferencesManagerListener {
        /**
         * Process new firmware path
         * @param newPath the new firmware path
         * @param fromComboBox - if true it means that combo box selection programmatically update common path.
         */
        void setFirmwarePath(String newPath, boolean fromComboBox);
        void setStmFirmwarePath(String stmFirmwarePath);

    }
}
