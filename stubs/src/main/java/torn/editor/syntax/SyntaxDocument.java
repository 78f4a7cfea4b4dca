// Stand-in for the torn framework's SyntaxDocument: a styled document that tokenizes its text line by line with its
// Tokenizer and gives each token the style of its StyleContext that the tokenizer names, again after every change.
package torn.editor.syntax;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;
import javax.swing.undo.CompoundEdit;

public class SyntaxDocument extends DefaultStyledDocument {
    // attribute of each line's newline: the type of the line's last token, where the next line starts
    private static final Object LINE_END_STATE = new Object();

    private Tokenizer tokenizer;
    private final Map<Object, AttributeSet> attributes = new HashMap<>();
    private Change change;

    // One undoable edit holding a text change and the restyling that follows it, so that undo restores both.
    private static class Change extends CompoundEdit {
        final boolean significant;

        Change(boolean significant) {
            this.significant = significant;
        }

        public boolean isSignificant() {
            return significant && super.isSignificant();
        }

        boolean isEmpty() {
            return edits.isEmpty();
        }

        public String getPresentationName() {
            return edits.isEmpty() ? "" : edits.get(0).getPresentationName();
        }
    }

    public SyntaxDocument() {
    }

    public SyntaxDocument(StyleContext styleContext, Tokenizer tokenizer) {
        super(styleContext);
        setTokenizer(tokenizer);
    }

    public Tokenizer getTokenizer() {
        return tokenizer;
    }

    public void setTokenizer(Tokenizer tokenizer) {
        if (tokenizer == this.tokenizer)
            return;
        this.tokenizer = tokenizer;
        attributes.clear();
        if (tokenizer != null) {
            change = new Change(false);
            try {
                highlight(0, getDefaultRootElement().getElementCount() - 1);
            } finally {
                endChange();
            }
        }
    }

    public StyleContext getStyleContext() {
        return (StyleContext) getAttributeContext();
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (tokenizer == null) {
            super.insertString(offs, str, a);
            return;
        }
        Element root = getDefaultRootElement();
        int line = root.getElementIndex(offs);
        int count = root.getElementCount();
        change = new Change(true);
        try {
            super.insertString(offs, str, a);
            highlight(line, line + root.getElementCount() - count);
        } finally {
            endChange();
        }
    }

    public void remove(int offs, int len) throws BadLocationException {
        if (tokenizer == null) {
            super.remove(offs, len);
            return;
        }
        int line = getDefaultRootElement().getElementIndex(offs);
        change = new Change(true);
        try {
            super.remove(offs, len);
            highlight(line, line);
        } finally {
            endChange();
        }
    }

    public TokenInfo getTokenInfoForPosition(int pos) {
        Element root = getDefaultRootElement();
        int i = root.getElementIndex(pos);
        int start = root.getElement(i).getStartOffset();
        Segment text = lineText(root.getElement(i));
        int type = i == 0 ? 0 : lineEndState(i - 1);
        TokenSet tokens = tokenizer.tokenizeLine(type, text.array, text.offset, text.count);
        int p = start;
        for (int k = 0; k < tokens.getTokenCount(); k++) {
            int len = Math.min(tokens.getTokenLength(k), start + text.count - p);
            type = tokens.getTokenType(k);
            if (pos < p + len || k == tokens.getTokenCount() - 1)
                return new TokenInfo(type, p, new String(text.array, text.offset + p - start, len), tokenizer.getStyleName(type));
            p += len;
        }
        return new TokenInfo(type, pos, "", tokenizer.getStyleName(type));
    }

    protected void fireUndoableEditUpdate(UndoableEditEvent e) {
        if (change != null)
            change.addEdit(e.getEdit());
        else
            super.fireUndoableEditUpdate(e);
    }

    private void endChange() {
        Change c = change;
        change = null;
        c.end();
        if (!c.isEmpty())
            super.fireUndoableEditUpdate(new UndoableEditEvent(this, c));
    }

    // Restyles the lines from 'from' on, up to 'lastChanged' and then until a line ends in the state it ended in before.
    private void highlight(int from, int lastChanged) {
        Element root = getDefaultRootElement();
        int state = from == 0 ? 0 : lineEndState(from - 1);
        for (int i = from; i < root.getElementCount(); i++) {
            Element line = root.getElement(i);
            int pos = line.getStartOffset();
            int end = line.getEndOffset() - 1;
            Object old = getCharacterElement(end).getAttributes().getAttribute(LINE_END_STATE);
            Segment text = lineText(line);
            TokenSet tokens = tokenizer.tokenizeLine(state, text.array, text.offset, text.count);
            for (int k = 0; k < tokens.getTokenCount(); k++) {
                int len = tokens.getTokenLength(k);
                state = tokens.getTokenType(k);
                setCharacterAttributes(pos, len, tokenAttributes(state), true);
                pos += len;
            }
            setCharacterAttributes(end, 1, stateAttributes(state), true);
            if (i >= lastChanged && Integer.valueOf(state).equals(old))
                break;
        }
    }

    private Segment lineText(Element line) {
        Segment text = new Segment();
        try {
            getText(line.getStartOffset(), line.getEndOffset() - 1 - line.getStartOffset(), text);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        return text;
    }

    private int lineEndState(int line) {
        Object state = getCharacterElement(getDefaultRootElement().getElement(line).getEndOffset() - 1)
            .getAttributes().getAttribute(LINE_END_STATE);
        return state instanceof Integer ? (Integer) state : 0;
    }

    private AttributeSet tokenAttributes(int type) {
        String name = tokenizer.getStyleName(type);
        AttributeSet a = attributes.get(name);
        if (a == null) {
            Style style = getStyleContext().getStyle(name);
            if (style == null)
                return SimpleAttributeSet.EMPTY;
            SimpleAttributeSet set = new SimpleAttributeSet();
            set.setResolveParent(style);
            attributes.put(name, a = set);
        }
        return a;
    }

    private AttributeSet stateAttributes(int state) {
        return attributes.computeIfAbsent(state, s -> {
            SimpleAttributeSet set = new SimpleAttributeSet();
            set.addAttribute(LINE_END_STATE, s);
            return set;
        });
    }
}
