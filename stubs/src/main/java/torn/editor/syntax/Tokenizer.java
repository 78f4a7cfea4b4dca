// Stand-in for the torn framework's Tokenizer: splits one line of text into typed tokens and names each type's style.
package torn.editor.syntax;

public interface Tokenizer {
    // lastTokenType: the type of the last token of the previous line (0 for the first line)
    TokenSet tokenizeLine(int lastTokenType, char[] text, int offset, int length);

    String getStyleName(int tokenType);
}
