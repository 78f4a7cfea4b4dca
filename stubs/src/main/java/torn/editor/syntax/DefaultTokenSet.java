// Stand-in for the torn framework's DefaultTokenSet: a growable TokenSet.
package torn.editor.syntax;

import java.util.Arrays;

public class DefaultTokenSet implements TokenSet {
    private int[] lengths = new int[16];
    private int[] types = new int[16];
    private int count;

    public void addToken(int length, int tokenType) {
        if (count == lengths.length) {
            lengths = Arrays.copyOf(lengths, count * 2);
            types = Arrays.copyOf(types, count * 2);
        }
        lengths[count] = length;
        types[count++] = tokenType;
    }

    public int getTokenCount() {
        return count;
    }

    public int getTokenLength(int index) {
        return lengths[index];
    }

    public int getTokenType(int index) {
        return types[index];
    }
}
