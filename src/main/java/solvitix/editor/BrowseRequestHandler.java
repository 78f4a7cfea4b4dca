package solvitix.editor;

// Shows what a symbol of the source names: type "object" (an OmeaObjectId or a String code) or "function" (a name).
public interface BrowseRequestHandler {
    void browse(String type, Object id);
}
