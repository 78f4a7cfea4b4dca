package solvitix.editor.features;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Segment;

import solvitix.editor.features.util.SyntaxUtils;
import solvitix.util.Language;

import torn.dynamic.Dynamic;
import torn.dynamic.StaticInvocation;
import torn.editor.common.SegmentCache;
import torn.editor.syntax.SyntaxDocument;
import torn.gui.GenericAction;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * Holds only static methods and keeps no state, so each edit works entirely on the component it is
 * given.
 */
public class AutomatedTextManagement {
	
	//---------------------------------------------------------------
	// helper classes
	//---------------------------------------------------------------

	abstract static class LineTransformer {
		/**
		 * Called from {@link #transformSelectedLines}.
		 * @param text Segment to be filled with the line's content (do not modify!).
		 * @param lineNumber  Line number of current line.
		 * @param lineElement The element that represents the paragraph.
		 */
		public abstract void transformLine(Segment text, int lineNumber, Document document, Element lineElement)
			throws BadLocationException;
	}

	//---------------------------------------------------------------
	// private static methods
	//---------------------------------------------------------------

	/**
	 * Iterate through selected lines inside in <i>textComponent</i> and call
	 * <i>lineTransformer</i>.transformLine() for each of them.
	 * Does nothing if the component is not editable.
	 * @param textComponent  editor view
	 * @param lineTransformer do the job
	 */
	private static void transformSelectedLines(JTextComponent textComponent, LineTransformer lineTransformer) {
		// Returns before the segment is borrowed, so nothing needs releasing on this path.
		if (!textComponent.isEditable()) return;
		int selectionStart = textComponent.getSelectionStart();
		int selectionEnd = textComponent.getSelectionEnd();
		Document document = textComponent.getDocument();
		Element paragraphMap = document.getDefaultRootElement();
		Segment text = SegmentCache.getSegment();
		try {
			if (selectionEnd > selectionStart) {
				int startLine = paragraphMap.getElementIndex(selectionStart);
				int endLine = paragraphMap.getElementIndex(selectionEnd);
				// Each element is fetched by index on every pass, so its offsets include the edits
				// made to earlier lines. None of the shown transformers insert or remove a
				// newline, so the line indexes stay valid.
				for (int currentLine = startLine; currentLine <= endLine; ++currentLine) {
					lineTransformer.transformLine(text, currentLine, document, paragraphMap.getElement(currentLine));
				}
			} else {
				// no selection
				int currentLine = paragraphMap.getElementIndex(textComponent.getCaretPosition());
				lineTransformer.transformLine(text, currentLine, document, paragraphMap.getElement(currentLine));
			}
		} catch (BadLocationException ex) {
		} finally {
			// Runs in finally so the shared segment goes back to the cache even when a transformer
			// throws.
			SegmentCache.releaseSegment(text);
		}
	}

	//---------------------------------------------------------------
	// public static methods - actions
	//---------------------------------------------------------------

	/**
	 * Shift left lines on caret position (if no selection)
	 */
	public static void shiftLineLeft(JTextComponent textComponent) {
		transformSelectedLines(textComponent, new LineTransformer() {
			public void transformLine(Segment text, int lineNumber, Document document, Element lineElement)
					throws BadLocationException {
				int startOffset = lineElement.getStartOffset();
				int endOffset = lineElement.getEndOffset();
				// The fetched range runs to the element's end offset, so the line's trailing
				// newline is part of the text.
				document.getText(startOffset, endOffset - startOffset, text);
				char c;
				// Only one leading space or tab is removed per call, so a line indented with four
				// spaces needs four calls to reach column zero.
				if (text.count > 0
					&& ((c = text.array[text.offset]) == ' ' || c == '\t')) {
					document.remove(startOffset, 1);
				}
			}
		});
	}

	/**
	 * Shift right lines on caret position (if no selection)
	 */
	public static void shiftLineRight(JTextComponent textComponent) {
		transformSelectedLines(textComponent, new LineTransformer() {
			public void transformLine(Segment text, int lineNumber, Document document, Element lineElement)
					throws BadLocationException {
				// Inserts the tab at the line start even on empty or blank lines, unlike
				// comment(), which skips them.
				document.insertString(lineElement.getStartOffset(), "\t", null);
			}
		});
	}

	//---------------------------------------------------------------
	// helper methods for 'comment()' and 'commentBlock()'
	//---------------------------------------------------------------
	/**
	 * @return true if paragraph contains any characters other than 
	 * white space (' ', '\t', or '\n')
	 */
	private static boolean containsNotWhiteChars(Segment text) {
		// Only ' ', '\t' and '\n' count as white; any other character, '\r' included, makes the
		// result true.
		char[] array = text.array;
		for (int pos = text.offset, max = text.offset + text.count; pos < max; ++pos) {
			switch (array[pos]) {
				case ' ':
				case '\t':
				case '\n':
					break;
				default:
					return true;
			}
		}
		return false;
	}

	/**
	 * @return offset (relative to text start) of comment start, or -1
	 */
	private static int getCommentOffset_plsql(Segment text) {
		// Only leading whitespace is skipped, and the first other character decides the result.
		// For example, "  --x" returns 4, the offset just past "--", while "  -x" or "  x" returns
		// -1.
		int pos = text.offset;
		char[] array = text.array;
		for (int max = text.offset + text.count; pos < max; ++pos) {
			switch (array[pos]) {
				case ' ':
				case '\t':
				case '\n':
					break;
				case '-':
					return pos + 1 < max && array[pos + 1] == '-' ? pos + 2 - text.offset : -1;
				default:
					return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns { offset just past "<!--", distance from the first '-' of the closing "-->" to the
	 * last character }, or null. For example, "<!--a-->" gives { 4, 2 }. Leading and trailing
	 * whitespace are counted into these numbers.
	 */
	private static int[] getCommentOffset_html(Segment text) {
		char[] array = text.array;
		int startOffset = -1;
		int endOffset = -1;
		int pos = text.offset;
		for (int max = text.offset + text.count; pos < max; ++pos) {
			switch (array[pos]) {
				case ' ':
				case '\t':
				case '\n':
					break;
				case '<':
					if (pos + 3 < max
						&& array[pos + 1] == '!'
						&& array[pos + 2] == '-'
						&& array[pos + 3] == '-') startOffset = pos + 4 - text.offset;
					else return null;
					break;
				default:
					return null;
			}
			// Stops the forward scan once the opening marker is found; the closing marker is then
			// searched from the end.
			if (startOffset != -1) break;
		}
		pos = text.offset + text.count - 1;
		for (int min = text.offset; pos >= min; --pos) {
			switch (array[pos]) {
				case ' ':
				case '\t':
				case '\n':
					break;
				case '>':
					if (pos - 2 >= min && array[pos - 1] == '-' && array[pos - 2] == '-') endOffset = text.offset + text.count - 1 - (pos - 2);
					else return null;
					break;
				default:
					return null;
			}
			if (endOffset != -1) break;
		}
		// Null also covers text made only of whitespace, because no opening marker is ever found.
		return startOffset == -1 ? null : new int[] { startOffset, endOffset };
	}

	/**
	 * @return { offset (relative to text start) after the comment start,
	 * length of the text after the comment end marker start minus one },
	 * or null if the text does not start with a block comment
	 */
	private static int[] getCommentOffset_palioBlock(Segment text) {
		char[] array = text.array;
		int startOffset = -1;
		int endOffset = -1;
		int pos = text.offset;
		for (int max = text.offset + text.count; pos < max; ++pos) {
			switch (array[pos]) {
				case ' ':
				case '\t':
				case '\n':
					break;
				case '$':
					if (pos + 2 < max
						&& array[pos + 1] == '/'
						&& array[pos + 2] == '*') startOffset = pos + 3 - text.offset;
					else return null;
					break;
				default:
					return null;
			}
			if (startOffset != -1) break;
		}
		pos = text.offset + text.count - 1;
		for (int min = text.offset; pos >= min; --pos) {
			switch (array[pos]) {
				case ' ':
				case '\t':
				case '\n':
					break;
				case '/':
					if (pos - 2 >= min && array[pos - 1] == '*' && array[pos - 2] == '$') endOffset = text.offset + text.count - 1 - (pos - 2);
					else return null;
					break;
				default:
					return null;
			}
			if (endOffset != -1) break;
		}
		return startOffset == -1 ? null : new int[] { startOffset, endOffset };
	}

	/**
	 * @return offset (relative to text start) of comment start, or -1
	 */
	private static int getCommentOffset_palioLine(Segment text) {
		// For example, "\t$//x" returns 4, the count of characters from the line start through
		// "$//". A '$' that is not followed by "//" gives -1.
		char[] array = text.array;
		for (int pos = text.offset, max = text.offset + text.count; pos < max; ++pos) {
			switch (array[pos]) {
				case ' ':
				case '\t':
				case '\n':
					break;
				case '$':
					return pos + 2 < max && array[pos + 1] == '/' && array[pos + 2] == '/' ? pos + 3 - text.offset : -1;
				default:
					return -1;
			}
		}
		return -1;
	}

	//---------------------------------------------------------------

	/**
	 * For each line in selection: comment/uncomment SLC
	 */
	public static void comment(JTextComponent textComponent) {
		transformSelectedLines(textComponent, new LineTransformer() {
			public void transformLine(Segment text, int lineNumber, Document _document, Element lineElement)
					throws BadLocationException {
				// The document must be a SyntaxDocument. Otherwise the cast throws
				// ClassCastException, which transformSelectedLines does not catch.
				SyntaxDocument document = (SyntaxDocument) _document;
				if (document.getTokenizer() == null) return;
				int startOffset = lineElement.getStartOffset();
				int endOffset = lineElement.getEndOffset();
				document.getText(startOffset, endOffset - startOffset, text);
				// Blank lines are left unchanged, so commenting a selection that contains empty
				// lines does not mark them.
				if (!containsNotWhiteChars(text)) return;
				// The style is taken at the line's first character, even if that character is
				// whitespace.
				String style = document.getTokenInfoForPosition(startOffset).getTokenStyle();
				if (SyntaxUtils.isPLSQLStyle(document.getStyleContext(), style)) {
					// comment PLSQL line (no matter what was the first token at line)
					if (getCommentOffset_plsql(text) == -1) document.insertString(startOffset, "--", null/*attrs*/);
				} else {
					// comment Paliolanguage line
					int commentStartOffset = getCommentOffset_palioLine(text);
					// The marker goes before any indentation. Uncommenting removes the indentation
					// together with the marker: "  $//x" loses 5 chars and becomes "x". PL/SQL
					// lines above are only ever commented, never uncommented.
					if (commentStartOffset == -1) document.insertString(startOffset, "$//", null);
					else document.remove(startOffset, commentStartOffset);
				}
			}
		});
	}

	/**
	 * For selection: comment/uncomment MLC 
	 */
	public static void commentBlock(JTextComponent textComponent) {
		// Unlike the line edits, this method does not use transformSelectedLines, because it
		// treats the selection as one block.
		if (!textComponent.isEditable()) return;
		SyntaxDocument document = (SyntaxDocument) textComponent.getDocument();
		if (document.getTokenizer() == null) return;
		int selectionStart = textComponent.getSelectionStart();
		int selectionEnd = textComponent.getSelectionEnd();
		Segment text = SegmentCache.getSegment();
		try {
			// Returning inside the try still releases the segment in finally.
			if (selectionEnd <= selectionStart) return;
			document.getText(selectionStart, selectionEnd - selectionStart, text);
			if (!containsNotWhiteChars(text)) return;
			String tokenStyle = document.getTokenInfoForPosition(selectionStart).getTokenStyle();
			// In PL/SQL only the first selected line gets "--", and only when the selection does
			// not already start with it.
			if (SyntaxUtils.isPLSQLStyle(document.getStyleContext(), tokenStyle)) {
				if (getCommentOffset_plsql(text) == -1) document.insertString(selectionStart, "--", null);
				return;
			}
			// comment Paliolanguage block
			int[] offsetData = getCommentOffset_palioBlock(text);
			if (offsetData == null) {
				// comment
				document.insertString(selectionEnd, "$*/", null/*attrs*/);
				document.insertString(selectionStart, "$/*", null/*attrs*/);
				textComponent.setSelectionStart(selectionStart);
			} else {
				// uncomment
				document.remove(selectionEnd - offsetData[1] - 1, offsetData[1] + 1);
				document.remove(selectionStart, offsetData[0]);
			}
		} catch (BadLocationException ex) {
		} finally {
			SegmentCache.releaseSegment(text);
		}
	}

	//---------------------------------------------------------------
	// public static methods - create GenericAction
	//---------------------------------------------------------------

	public static Action shiftLineLeftAction(JTextComponent textComponent) {
		// Dynamic.curry binds textComponent as the argument of the static method named
		// "shiftLineLeft", so renaming that method requires changing this string. The key is
		// Ctrl+Shift+T.
		return new GenericAction
			(Language.getText("editor.shift-line-left") // name
			, new Property("SmallIcon", ResourceManager.getIcon("actions/shift-line-left.gif"))
			, new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK+KeyEvent.SHIFT_MASK))
			, (torn.util.Function) Dynamic.curry
				(new StaticInvocation(AutomatedTextManagement.class, "shiftLineLeft")
				, new Object[] { textComponent }));
	}
	
	/**
	 * Runs shiftLineRight on the bound component, with Ctrl+T as the key.
	 */
	public static Action shiftLineRightAction(JTextComponent textComponent) {
		return new GenericAction
			(Language.getText("editor.shift-line-right") // name
			, new Property("SmallIcon", ResourceManager.getIcon("actions/shift-line-right.gif"))
			, new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK))
			, (torn.util.Function) Dynamic.curry
				(new StaticInvocation(AutomatedTextManagement.class, "shiftLineRight")
				, new Object[] { textComponent }));
	}
	
	/**
	 * Runs comment on the bound component, with Ctrl+/ as the key.
	 */
	public static Action commentAction(JTextComponent textComponent) {
		return new GenericAction
			(Language.getText("editor.comment") // name
			, new Property("SmallIcon", ResourceManager.getIcon("actions/comment.gif"))
			, new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, KeyEvent.CTRL_MASK))
			, (torn.util.Function) Dynamic.curry
				(new StaticInvocation(AutomatedTextManagement.class, "comment")
				, new Object[] { textComponent }));
	}
	
	/**
	 * Uses the same icon as commentAction; only the key differs, Ctrl+Shift+/ instead of Ctrl+/.
	 */
	public static Action commentBlockAction(JTextComponent textComponent) {
		return new GenericAction
			(Language.getText("editor.comment-block") // name
			, new Property("SmallIcon", ResourceManager.getIcon("actions/comment.gif"))
			, new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, KeyEvent.CTRL_MASK+KeyEvent.SHIFT_MASK))
			, (torn.util.Function) Dynamic.curry
				(new StaticInvocation(AutomatedTextManagement.class, "commentBlock")
				, new Object[] { textComponent }));
	}
	
}
