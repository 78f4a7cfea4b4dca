// Stand-in for the torn framework's GenericTreeSelectionListener: calls a named no-argument method on each tree selection change.
package torn.util;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import torn.dynamic.MethodInvocation;

public class GenericTreeSelectionListener implements TreeSelectionListener {
    private final MethodInvocation method;

    public GenericTreeSelectionListener(Object target, String methodName) {
        method = new MethodInvocation(target, methodName);
    }

    public void valueChanged(TreeSelectionEvent e) {
        method.invoke();
    }
}
