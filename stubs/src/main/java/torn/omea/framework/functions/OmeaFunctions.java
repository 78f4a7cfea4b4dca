// Stand-in for the torn framework's OmeaFunctions: factories of the functions that read objects.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;

public class OmeaFunctions {

    public static OmeaIdFunction self(final OmeaPool pool) {
        return new Self(pool);
    }

    public static Attribute attribute(OmeaPool pool, String name) {
        return new Attribute(name, self(pool));
    }

    public static Attribute attribute(String name, OmeaIdFunction source) {
        return new Attribute(name, source);
    }

    public static Reference reference(String name, OmeaIdFunction source) {
        return new Reference(name, source);
    }

    public static Reference reference(OmeaPool pool, String name) {
        return new Reference(name, self(pool));
    }

    // a chain of references, e.g. "type.parent"
    public static Reference path(OmeaPool pool, String path) {
        OmeaIdFunction f = self(pool);
        for (String slot : path.split("\\."))
            f = new Reference(slot, f);
        return (Reference) f;
    }

    // the attribute at the end of a chain of references, e.g. "version.name"
    public static Attribute pathToAttribute(OmeaPool pool, String path) {
        int dot = path.lastIndexOf('.');
        return new Attribute(path.substring(dot + 1), dot < 0 ? self(pool) : path(pool, path.substring(0, dot)));
    }

    public static OmeaFunctionModel key(final OmeaPool pool) {
        return new AbstractOmeaFunction() {
            protected Object evaluate(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) {
                return ((SimplePool.Id) id).getKey();
            }

            public Class getResultClass() {
                return ((SimplePool) pool).getKeyClass();
            }

            public OmeaPool getPool() {
                return pool;
            }
        };
    }

    public static OmeaFunctionModel fixed(final Object value) {
        return new AbstractOmeaFunction() {
            protected Object evaluate(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) {
                return value;
            }

            public Class getResultClass() {
                return value == null ? Object.class : value.getClass();
            }

            public OmeaPool getPool() {
                return null;
            }
        };
    }

    private static class Self extends AbstractOmeaFunction implements OmeaIdFunction {
        private final OmeaPool pool;

        Self(OmeaPool pool) {
            this.pool = pool;
        }

        protected Object evaluate(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) {
            return id;
        }

        public Class getResultClass() {
            return OmeaObjectId.class;
        }

        public OmeaPool getPool() {
            return pool;
        }

        public OmeaPool getResultPool() {
            return pool;
        }
    }
}
