package solvitix.customize;

// The preferences node "/gui/editor/behavior": no key of it is read yet, so the page is empty.
public class EditorBehaviorPreferencesEditor extends KeysPreferencesEditor {
}
