/*
 * A single shared instance supplies connect and reply timeouts to network clients in milliseconds,
 * reading them each time from user preferences stored in seconds. Its configuration editor shows
 * one spinner per timeout. Each change is written straight back to the preferences, so any later
 * read gets the new value.
 */
package solvitix.prefs;

import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import solvitix.util.Language;

import palio.application.config.CommonPreferences;
import palio.application.gui.SpringUtilities;

import torn.omea.net.Timeouts;

// The network timeouts of the sessions, kept in java.util.prefs "solviTix/timeouts" in seconds, with their editor.
public class TimeoutsManager implements Timeouts {
    private static final TimeoutsManager instance = new TimeoutsManager();
    private static final String CONNECT = "connect", REPLY = "reply";

    private final Preferences prefs = Preferences.userRoot().node("solviTix/timeouts");

    public static TimeoutsManager getInstance() {
        return instance;
    }

    public int getConnectTimeout() {
        // Defaults to 15 seconds, returned as 15000 ms; the reply default is 300 seconds, returned
        // as 300000 ms.
        return prefs.getInt(CONNECT, 15) * 1000;
    }

    public int getReplyTimeout() {
        return prefs.getInt(REPLY, 300) * 1000;
    }

    public CommonPreferences.AbstractConfigurationEditor createConfigurationEditor() {
        return new CommonPreferences.AbstractConfigurationEditor() {
            public String getName() {
                return Language.getText("timeouts");
            }

            protected Component createPane() {
                return SpringUtilities.makeCompactGrid(2, 2, 8, 8, false, false, new Component[] {
                    new JLabel(Language.getText("timeouts.connect")), spinner(CONNECT, getConnectTimeout()),
                    new JLabel(Language.getText("timeouts.reply")), spinner(REPLY, getReplyTimeout())});
            }
        };
    }

    private Component spinner(final String key, int millis) {
        // The spinner takes whole seconds from 1 to 3600 in steps of 1; e.g. 300000 ms shows as
        // 300.
        final JSpinner spinner = new JSpinner(new SpinnerNumberModel(millis / 1000, 1, 3600, 1));
        // Each change is stored at once, with no separate save step.
        spinner.addChangeListener(e -> prefs.putInt(key, (Integer) spinner.getValue()));
        return spinner;
    }
}
