package solvitix.editor.features.util;

import javax.swing.text.Style;
import javax.swing.text.StyleContext;

public class SyntaxUtils {

    // True for the styles of SQL text (SyntaxHighlightingFeature marks them with the attribute "language" = "PLSQL").
    public static boolean isPLSQLStyle(StyleContext styleContext, String tokenStyle) {
        Style style = styleContext.getStyle(tokenStyle);
        return style != null && "PLSQL".equals(style.getAttribute("language"));
    }
}
