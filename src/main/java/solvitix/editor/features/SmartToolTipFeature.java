package solvitix.editor.features;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import solvitix.util.DescriptionResolver;

import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.TokenInfo;

/**
 * Adds a feature to a JTextComponent:
 * when mouse is over text, tool tip text will be taken
 * from <i>describer</i> using token type and text.
 */
public class SmartToolTipFeature {

	public static void install(final JTextComponent textComponent, final DescriptionResolver describer) {
		class DefaultResolver implements ToolTipResolver {
			public String getToolTipText(MouseEvent e) {
				// obtain information about token under mouse position
				TokenInfo tokenHit = getTokenInfo(e);
				if (tokenHit != null) {
					String style = tokenHit.getTokenStyle();
					// The token text after its first two characters is parsed as a Long, so it
					// must be numeric.
					if (style.equals("ObjectReference")) {
						// 'o-<objclass_id>'
						Object objectId = new Long(tokenHit.getTokenText().substring(2));
						return describer.describe("object", objectId);
					} else if (style.equals("ObjectReferenceCode")) {
						// 'o-code'
						return describer.describe("object-code", tokenHit.getTokenText().substring(2));
					} else if (style.equals("PalioFunction")) {
						// Drops the token's first character before the lookup.
						String functionName = tokenHit.getTokenText().substring(1);
						return describer.describe("function", functionName);
					}
				}
				return null;
			}

			TokenInfo getTokenInfo(MouseEvent e) {
				// check syntax document
				SyntaxDocument document = (SyntaxDocument) ((JTextComponent) e.getSource()).getDocument();
				if (document.getTokenizer() == null) return null;
				// test mouse location
				try {
					Point p = e.getPoint();
					JTextComponent textComponent = (JTextComponent) e.getSource();
					int pos = textComponent.viewToModel(p);
					if (pos == -1) return null;
					Rectangle rect = textComponent.modelToView(pos);
					// viewToModel gives the nearest position even for points off the text. This
					// rejects points above or below that position's line, such as below the last
					// line. Horizontal distance is not checked.
					if (p.y < rect.y || p.y >= rect.y + rect.height) return null;
					// possible
					return document.getTokenInfoForPosition(pos);
				} catch (BadLocationException ex) {
					// unusual situation
				}
				return null;
			}
		}
		// setup
		textComponent.putClientProperty("tool-tip-resolver", new DefaultResolver());
		textComponent.setToolTipText(""); // registers the component with the tool tip manager
	}

}
