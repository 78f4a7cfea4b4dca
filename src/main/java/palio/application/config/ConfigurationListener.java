/*
 * Configuration calls contentChanged after storing a new value, passing an Element for the changed
 * key.
 */
package palio.application.config;

// Told when a configuration setting changes.
public interface ConfigurationListener {
    void contentChanged(Configuration.Element source);

    void childAdded(Configuration.Element parent, Configuration.Element child);

    void childRemoved(Configuration.Element parent, Configuration.Element child);
}
