/*
 * Adds a preferences page with one check box for the display-short-code setting, plus static
 * helpers that read that setting from the global configuration and register listeners for its
 * changes. The editor, the reader and the listener registration all use DISPLAY_SHORT_CODE as the
 * key, so it must stay the same in all three. Both the check box and isDisplayShortCode default to
 * false when nothing is stored.
 */
package solvitix.prefs;

import java.awt.Component;

import solvitix.util.Language;

import palio.application.Home;
import palio.application.config.CommonPreferences;
import palio.application.config.ConfigurationListener;
import palio.application.gui.SpringUtilities;

public class ObjectTabsConfiguration
{
  public static final String DISPLAY_SHORT_CODE = "object-tabs.display-short-code";

  public static CommonPreferences.AbstractConfigurationEditor createConfigurationEditor()
  {
    return new CommonPreferences.AbstractConfigurationEditor()
    {
      public String getName()
      {
        return Language.getText("object-tabs");
      }

      protected Component createPane()
      {
        // A one-row, one-column grid holding only the check box.
        return SpringUtilities.makeCompactGrid(1, 1, 8, 8, false, false, new Component[] {
          CommonPreferences.checkBox(DISPLAY_SHORT_CODE,
            Language.getText("object-tabs.display-short-code"), false),
        });
      }
    };
  }

  public static boolean isDisplayShortCode()
  {
    return Home.getGlobalConfiguration().getBoolean(DISPLAY_SHORT_CODE, false);
  }

  public static void addDisplayShortCodeListener(ConfigurationListener listener)
  {
    Home.getGlobalConfiguration().addSettingsListener(DISPLAY_SHORT_CODE, listener);
  }
}
