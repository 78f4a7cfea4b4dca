// Stand-in for the torn framework's StaticInvocation: a function calling a named static method with its arguments.
package torn.dynamic;

import java.lang.reflect.Method;

import torn.util.Function;

public class StaticInvocation extends Function {
    private final Class cls;
    private final String method;
    private final Class[] types;

    public StaticInvocation(Class cls, String method) {
        this(cls, method, null);
    }

    // With parameter types, the method is looked up by them instead of by the arguments.
    public StaticInvocation(Class cls, String method, Class[] types) {
        super(types == null ? -1 : types.length);
        this.cls = cls;
        this.method = method;
        this.types = types;
    }

    public Object invokeWith(Object[] args) {
        if (types == null)
            return Dynamic.call(cls, method, null, args);
        try {
            Method m = cls.getDeclaredMethod(method, types);
            return Dynamic.run(m, null, args);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
