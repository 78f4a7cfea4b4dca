// Stand-in for the torn framework's GenericActionListener: calls a named no-argument method of an object on each action.
package torn.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import torn.dynamic.MethodInvocation;

public class GenericActionListener implements ActionListener {
    private final MethodInvocation method;

    public GenericActionListener(Object target, String methodName) {
        method = new MethodInvocation(target, methodName);
    }

    public void actionPerformed(ActionEvent e) {
        method.invoke();
    }
}
