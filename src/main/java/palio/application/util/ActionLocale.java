package palio.application.util;

// The texts of the actions that ActionBuilder makes for one kind of item.
public interface ActionLocale {
    // name of the create action, and title of its form
    String creation();

    // name of the edit action, and title of its form
    String edition();

    // name of the delete action
    String deletion();

    // question asked before the selected items are deleted
    String deletionConfirmation();
}
