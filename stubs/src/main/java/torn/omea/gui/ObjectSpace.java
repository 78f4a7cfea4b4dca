// Stand-in for the torn framework's ObjectSpace: the kind of objects a model or function applies to.
package torn.omea.gui;

public interface ObjectSpace {

    boolean contains(Object object);
}
