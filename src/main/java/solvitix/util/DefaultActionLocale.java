package solvitix.util;

import palio.application.util.ActionLocale;

// The texts of the create, edit and delete actions of an item type (keys "actions.*", the same for every type).
public class DefaultActionLocale implements ActionLocale {
    // the texts don't depend on the type yet
    public DefaultActionLocale(String type) {
    }

    public String creation() {
        return Language.getText("actions.creation");
    }

    public String edition() {
        return Language.getText("actions.edition");
    }

    public String deletion() {
        return Language.getText("actions.deletion");
    }

    public String deletionConfirmation() {
        return Language.getText("actions.deletion-confirmation");
    }
}
