// Stand-in for the torn framework's Disposables: a list of Disposable objects disposed together.
package torn.util;

import java.util.ArrayList;
import java.util.List;

public class Disposables {
    private final List<Disposable> items = new ArrayList<>();

    public void add(Disposable item) {
        items.add(item);
    }

    // Disposes in reverse order of adding and empties the list.
    public void disposeAll() {
        for (int i = items.size() - 1; i >= 0; i--)
            items.get(i).dispose();
        items.clear();
    }
}
