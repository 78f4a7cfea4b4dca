// Stand-in for the torn framework's ConstructorInvocation: a function creating an instance of a named class from its arguments.
package torn.dynamic;

import torn.util.Function;

public class ConstructorInvocation extends Function {
    private final String className;

    public ConstructorInvocation(String className) {
        super(-1);
        this.className = className;
    }

    public Object invokeWith(Object[] args) {
        try {
            return Dynamic.construct(Class.forName(className), args);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
