// Stand-in for the torn framework's MethodInvocation: a function calling a named method of an object with its arguments.
package torn.dynamic;

import torn.util.Function;

public class MethodInvocation extends Function {
    private final Object target;
    private final String method;

    public MethodInvocation(Object target, String method) {
        super(-1);
        this.target = target;
        this.method = method;
    }

    public Object invokeWith(Object[] args) {
        return Dynamic.call(target.getClass(), method, target, args);
    }
}
