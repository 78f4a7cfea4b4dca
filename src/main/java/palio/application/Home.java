package palio.application;

import java.io.File;

import palio.application.config.Configuration;

// The user's home of Palio applications: the folder ~/.palio-designer and the global configuration kept there.
public class Home {
    private static Configuration globalConfiguration;

    public static File getDirectory() {
        File dir = new File(System.getProperty("user.home"), ".palio-designer");
        dir.mkdirs();
        return dir;
    }

    public static synchronized Configuration getGlobalConfiguration() {
        if (globalConfiguration == null)
            globalConfiguration = new Configuration(new File(getDirectory(), "configuration.properties"));
        return globalConfiguration;
    }
}
