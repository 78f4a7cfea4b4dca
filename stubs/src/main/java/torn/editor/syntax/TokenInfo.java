// Stand-in for the torn framework's TokenInfo: one token of a SyntaxDocument (type, start, length, text, style name).
package torn.editor.syntax;

public class TokenInfo {
    private final int tokenType;
    private final int start;
    private final String text;
    private final String style;

    public TokenInfo(int tokenType, int start, String text, String style) {
        this.tokenType = tokenType;
        this.start = start;
        this.text = text;
        this.style = style;
    }

    public int getTokenType() {
        return tokenType;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return text.length();
    }

    public String getTokenText() {
        return text;
    }

    public String getTokenStyle() {
        return style;
    }
}
