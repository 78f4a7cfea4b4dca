// Stand-in for the torn framework's PreferenceChangeListener: told when a watched preference key changes.
package torn.prefs;

import java.util.EventListener;

public interface PreferenceChangeListener extends EventListener {
    void preferenceChange(PreferenceChangeEvent e);
}
