// Stand-in for the torn framework's Dynamic: currying, factories and reflective calls matched by runtime argument types.
package torn.dynamic;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import torn.util.Function;

public class Dynamic {
    // A function calling the given one with the bound arguments first, then its own.
    public static Object curry(final Function function, final Object[] bound) {
        return new Function(function.getArity() < 0 ? -1 : function.getArity() - bound.length) {
            public Object invokeWith(Object[] args) {
                Object[] all = new Object[bound.length + args.length];
                System.arraycopy(bound, 0, all, 0, bound.length);
                System.arraycopy(args, 0, all, bound.length, args.length);
                return function.invokeWith(all);
            }
        };
    }

    public static Factory factory(final Function function) {
        return () -> function.invoke();
    }

    public static Factory factory(final Function function, final Object[] args) {
        return () -> function.invokeWith(args);
    }

    public static Factory factory(final Class cls, final Object[] args) {
        return () -> construct(cls, args);
    }

    public static Factory factory(String className, Object[] args) {
        return factory(new ConstructorInvocation(className), args);
    }

    // The class argument (the kind of object made, e.g. Frame.class) is not checked.
    public static Factory factory(String className, Class kind, Object[] args) {
        return factory(className, args);
    }

    // Calls the first method of the name, in cls or its superclasses, whose parameters accept the arguments.
    static Object call(Class cls, String name, Object target, Object[] args) {
        for (Class c = cls; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && accepts(m, args))
                    return run(m, target, args);
        throw new IllegalArgumentException("No method " + cls.getName() + "." + name + " for " + args.length + " argument(s)");
    }

    // Inner classes take their outer instance as the first constructor argument.
    static Object construct(Class cls, Object[] args) {
        for (Constructor c : cls.getDeclaredConstructors())
            if (accepts(c, args))
                return run(c, null, args);
        throw new IllegalArgumentException("No constructor of " + cls.getName() + " for " + args.length + " argument(s)");
    }

    static boolean accepts(Executable e, Object[] args) {
        Class[] types = e.getParameterTypes();
        if (types.length != args.length)
            return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]))
                return false;
        }
        return true;
    }

    static Object run(Executable e, Object target, Object[] args) {
        e.trySetAccessible();
        try {
            return e instanceof Method ? ((Method) e).invoke(target, args) : ((Constructor) e).newInstance(args);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }
}
