// Stand-in for the torn framework's Function: a callable object of a fixed arity (-1 for any).
package torn.util;

public abstract class Function {
    protected final int arity;

    public Function(int arity) {
        this.arity = arity;
    }

    public int getArity() {
        return arity;
    }

    public Object invoke() {
        return invokeWith(new Object[0]);
    }

    public Object invoke(Object arg) {
        return invokeWith(new Object[] { arg });
    }

    // Subclasses override invoke() or invoke(Object) for their arity, or this for any arity.
    public Object invokeWith(Object[] args) {
        if (args.length != arity)
            throw new IllegalArgumentException("Function of arity " + arity + " called with " + args.length + " argument(s)");
        return args.length == 0 ? invoke() : invoke(args[0]);
    }
}
