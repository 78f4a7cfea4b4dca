/*
 * Checks the texts that FunctionInfo builds from JVM type names: the plain name, the tooltip, the
 * HTML declaration and the insertion text, with the leading underscore of "_cut" dropped.
 */
package solvitix.modules.functions;

import static org.junit.Assert.*;

import org.junit.Test;

public class FunctionInfoTest {
    @Test
    public void textsShowPalioTypesAndTheNameWithoutItsUnderscore() {
        FunctionInfo f = new FunctionInfo(new ModuleInfo("text", "palio.modules.Text"), "_cut", "java.lang.Long",
                new String[] {"java.lang.String", "[B", "[[Ljava.lang.Object;", "[Ljava.lang.String;", "java.math.BigDecimal", "int"});
        // This is the shared tail of the argument list: "[B" is shown as byte[], and both
        // object-array names are shown as Object[].
        String types = "String, byte[], Object[], Object[], BigDecimal, int)";
        assertEquals("cut(" + types, f.toString());
        assertEquals("Long $text.cut(" + types, f.toolTipText());
        assertEquals("Long $<strong>text</strong>.<strong>cut</strong>(" + types, f.getDeclarationAsHTML());
        // The insertion text puts each parameter type in parentheses as a placeholder, and the
        // return type is left out.
        assertEquals("$text.cut((String), (byte[]), (Object[]), (Object[]), (BigDecimal), (int))", f.textToInsert());
    }
}
