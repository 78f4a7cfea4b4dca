// Stand-in for the torn framework's ResourceManager: icons loaded from the classpath folder "icons/".
package torn.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class ResourceManager {
    private static final Map<String, ImageIcon> icons = new HashMap<>();

    // Returns the icon at icons/<path>, or null when there is none.
    public static synchronized ImageIcon getIcon(String path) {
        if (!icons.containsKey(path)) {
            URL url = ResourceManager.class.getClassLoader().getResource("icons/" + path);
            icons.put(path, url == null ? null : new ImageIcon(url));
        }
        return icons.get(path);
    }
}
