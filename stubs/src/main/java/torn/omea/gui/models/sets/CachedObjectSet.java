// Stand-in for the torn framework's CachedObjectSet: a local copy of another set, kept up to date.
package torn.omea.gui.models.sets;

public class CachedObjectSet<T> extends AbstractSetModel<T> {

    private final ObjectSetModel<T> source;

    public CachedObjectSet(ObjectSetModel<T> source) {
        super(source.getSpace());
        this.source = source;
        follow(source);
        rebuild();
    }

    protected void rebuild() {
        replace(source.getObjects());
    }
}
