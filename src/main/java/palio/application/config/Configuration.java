/*
 * Keeps an application's settings in memory, loaded once from a properties file when the object is
 * built. Every real change rewrites the whole file and then notifies the listeners registered for
 * that key. The connect methods bind components to keys: a button stores its selected state as
 * "true" or "false", and a window stores its bounds as "x,y,width,height". Read and write failures
 * are only logged as warnings, so with an unreadable file every getter returns its default.
 */
package palio.application.config;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;

import palio.application.log.CommonsLogger;

// Settings of an application kept in a properties file; buttons and windows can be bound to them.
public class Configuration {

    // One setting, named by its key.
    public static class Element {
        private final String key;

        Element(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final File file;
    private final Properties settings = new Properties();
    private final Map<String, List<ConfigurationListener>> listeners = new HashMap<String, List<ConfigurationListener>>();

    public Configuration(File file) {
        this.file = file;
        // When the file is missing, the settings start empty and each getter returns its default
        // until the first set creates the file.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                CommonsLogger.getLogger("palio.application").warning("Cannot read " + file + ": " + e);
            }
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = settings.getProperty(key);
        // Only the text "true", in any letter case, reads as true. Any other stored text gives
        // false, not the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private void set(String key, String value) {
        // Storing an unchanged value neither rewrites the file nor notifies listeners.
        if (value.equals(settings.getProperty(key)))
            return;
        settings.setProperty(key, value);
        // The whole set of properties overwrites the file. If writing fails, the new value still
        // stays in memory and the listeners are still told.
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, "Palio Designer settings");
        } catch (IOException e) {
            CommonsLogger.getLogger("palio.application").warning("Cannot write " + file + ": " + e);
        }
        // A copy of the list is iterated, so a listener may register further listeners during the
        // call. Each listener gets its own new Element for the key.
        List<ConfigurationListener> list = listeners.get(key);
        if (list != null)
            for (ConfigurationListener listener : new ArrayList<ConfigurationListener>(list))
                listener.contentChanged(new Element(key));
    }

    public void addSettingsListener(String key, ConfigurationListener listener) {
        // A key's listeners are called in the order they were added. A listener added twice is
        // called twice.
        listeners.computeIfAbsent(key, k -> new ArrayList<ConfigurationListener>()).add(listener);
    }

    // The button starts with the stored state and stores each change of it.
    public void connect(final AbstractButton button, final String key, boolean defaultValue) {
        button.setSelected(getBoolean(key, defaultValue));
        // Both selection and deselection events store the button's current state, and set drops
        // the ones that change nothing.
        button.addItemListener(e -> set(key, String.valueOf(button.isSelected())));
    }

    // The window gets its stored bounds (or its packed size, centred) and its bounds are stored when changed.
    public void connect(final Window window, final String key) {
        // A missing key gives "", which splits into one part, so the window is packed and centred.
        // "10,20,800,600" gives setBounds(10, 20, 800, 600). Four parts that are not all integers
        // make parseInt throw.
        String[] bounds = settings.getProperty(key, "").split(",");
        if (bounds.length == 4) {
            window.setBounds(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3]));
        } else {
            window.pack();
            window.setLocationRelativeTo(null);
        }
        // Moving and resizing both store all four values, so either change saves the full bounds.
        window.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                componentMoved(e);
            }

            public void componentMoved(ComponentEvent e) {
                set(key, window.getX() + "," + window.getY() + "," + window.getWidth() + "," + window.getHeight());
            }
        });
    }
}
