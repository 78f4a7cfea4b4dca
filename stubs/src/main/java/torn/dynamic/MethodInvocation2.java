// Stand-in for the torn framework's MethodInvocation2: a function calling a named method on its first argument with the rest.
package torn.dynamic;

import torn.util.Function;

public class MethodInvocation2 extends Function {
    private final Class cls;
    private final String method;

    public MethodInvocation2(Class cls, String method) {
        super(-1);
        this.cls = cls;
        this.method = method;
    }

    public Object invokeWith(Object[] args) {
        Object[] rest = new Object[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        return Dynamic.call(cls, method, args[0], rest);
    }
}
