// Stand-in for the torn framework's Queries: factories of the serializable queries that contexts evaluate.
package torn.omea.framework.queries;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.regex.Pattern;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;

public class Queries {

    public static Query all(OmeaPool pool) {
        return new PoolQuery(pool, true);
    }

    public static Query none(OmeaPool pool) {
        return new PoolQuery(pool, false);
    }

    public static Query is(OmeaObjectId id) {
        return oneOf(Collections.singleton(id));
    }

    public static Query oneOf(Collection ids) {
        return new IdsQuery(ids);
    }

    public static Query isEqual(OmeaFunctionModel f, OmeaFunctionModel g) {
        return new Test(Test.EQUAL, f, g, null);
    }

    // an SQL LIKE pattern: % any text, _ any character, \ escapes the next character
    public static Query isLike(OmeaFunctionModel f, String pattern, boolean caseSensitive) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length())
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if (c == '%')
                regex.append(".*");
            else if (c == '_')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return new Test(Test.LIKE, f, null, Pattern.compile(regex.toString(), flags));
    }

    // rows whose value of f lies between from and to (either may be null for no bound)
    public static Query inRange(OmeaFunctionModel f, Comparable from, Comparable to) {
        return new Test(Test.RANGE, f, null, new Comparable[]{from, to});
    }

    public static Query refAccess(OmeaPool pool, String reference, OmeaObjectId id) {
        return refAccess(OmeaFunctions.path(pool, reference), id);
    }

    public static Query refAccess(Reference reference, OmeaObjectId id) {
        return refAccessOneOf(reference, Collections.singleton(id));
    }

    public static Query refAccessOneOf(OmeaPool pool, String reference, Collection ids) {
        return refAccessOneOf(OmeaFunctions.path(pool, reference), ids);
    }

    public static Query refAccessOneOf(Reference reference, Collection ids) {
        return new Test(Test.ONE_OF, reference, null, new HashSet(ids));
    }

    public static Query accessNull(OmeaPool pool, String reference) {
        return refAccess(pool, reference, null);
    }

    public static Query and(Query a, Query b) {
        return new Compound(true, a, b);
    }

    public static Query or(Query a, Query b) {
        return new Compound(false, a, b);
    }

    public static Query not(final Query q) {
        return new Query() {
            public OmeaPool getPool() {
                return q.getPool();
            }

            public boolean matches(OmeaContext context, OmeaObjectId id) throws OmeaException {
                return !q.accepts(context, id);
            }
        };
    }

    private static class PoolQuery extends Query {
        private final OmeaPool pool;
        private final boolean all;

        PoolQuery(OmeaPool pool, boolean all) {
            this.pool = pool;
            this.all = all;
        }

        public OmeaPool getPool() {
            return pool;
        }

        public Collection<OmeaObjectId> getCandidates() {
            return all ? null : Collections.<OmeaObjectId>emptySet();
        }

        public boolean matches(OmeaContext context, OmeaObjectId id) {
            return all;
        }
    }

    private static class IdsQuery extends Query {
        private final LinkedHashSet<OmeaObjectId> ids;

        IdsQuery(Collection ids) {
            this.ids = new LinkedHashSet<OmeaObjectId>(ids);
        }

        public OmeaPool getPool() {
            return ids.isEmpty() ? null : ids.iterator().next().getPool();
        }

        public Collection<OmeaObjectId> getCandidates() {
            return ids;
        }

        public boolean matches(OmeaContext context, OmeaObjectId id) {
            return true;
        }
    }

    private static class Test extends Query {
        static final int EQUAL = 0, LIKE = 1, RANGE = 2, ONE_OF = 3;
        private final int kind;
        private final OmeaFunctionModel f, g;
        private final Object argument;

        Test(int kind, OmeaFunctionModel f, OmeaFunctionModel g, Object argument) {
            this.kind = kind;
            this.f = f;
            this.g = g;
            this.argument = argument;
        }

        public OmeaPool getPool() {
            return f.getPool() != null || g == null ? f.getPool() : g.getPool();
        }

        public boolean matches(OmeaContext context, OmeaObjectId id) throws OmeaException {
            Object value = f.getResult(context, id);
            switch (kind) {
                case EQUAL:
                    return Objects.equals(value, g.getResult(context, id));
                case LIKE:
                    return value != null && ((Pattern) argument).matcher(value.toString()).matches();
                case RANGE:
                    Comparable[] range = (Comparable[]) argument;
                    return value != null && (range[0] == null || range[0].compareTo(value) <= 0)
                            && (range[1] == null || range[1].compareTo(value) >= 0);
                default:
                    return ((Collection) argument).contains(value);
            }
        }
    }

    private static class Compound extends Query {
        private final boolean and;
        private final Query a, b;

        Compound(boolean and, Query a, Query b) {
            this.and = and;
            this.a = a;
            this.b = b;
        }

        public OmeaPool getPool() {
            return a.getPool() != null ? a.getPool() : b.getPool();
        }

        public Collection<OmeaObjectId> getCandidates() {
            Collection<OmeaObjectId> ca = a.getCandidates(), cb = b.getCandidates();
            if (and)
                return ca != null ? ca : cb;
            if (ca == null || cb == null)
                return null;
            LinkedHashSet<OmeaObjectId> union = new LinkedHashSet<OmeaObjectId>(ca);
            union.addAll(cb);
            return union;
        }

        public boolean matches(OmeaContext context, OmeaObjectId id) throws OmeaException {
            return and ? a.accepts(context, id) && b.accepts(context, id) : a.accepts(context, id) || b.accepts(context, id);
        }
    }
}
