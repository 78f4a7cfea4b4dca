// Stand-in for the torn framework's TokenSet: the (length, type) runs a Tokenizer found in a line, in order.
package torn.editor.syntax;

public interface TokenSet {
    int getTokenCount();

    int getTokenLength(int index);

    int getTokenType(int index);
}
