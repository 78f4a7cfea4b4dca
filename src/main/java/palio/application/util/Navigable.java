package palio.application.util;

// A module that can show a given item (used by jumps to an object, page, task...).
public interface Navigable {
    void showItem(Object item);
}
