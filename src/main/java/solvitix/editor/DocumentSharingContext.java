/*
 * Hands out one shared Swing document per edited item, so every editor on that item sees the same
 * text, and caches these documents by item id. Each cache entry holds its document weakly until
 * the item is modified, so unused documents can be collected, and strongly after that, so unsaved
 * edits survive. Edit-context events move entries between these states, reload text from the
 * session, or drop entries. A preference listener swaps the syntax tokenizer on all live
 * documents. dispose detaches both listeners.
 */
package solvitix.editor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.StyleContext;

import solvitix.editor.features.SyntaxHighlightingFeature;
import solvitix.editor.features.UndoRedoFeature;
import solvitix.project.Session;
import solvitix.util.Utils;

import palio.application.util.Messages;

import torn.editor.context.EditContext;
import torn.editor.context.EditContextEvent;
import torn.editor.context.EditContextListener;
import torn.editor.syntax.DefaultTokenSet;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.TokenSet;
import torn.editor.syntax.Tokenizer;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.prefs.PreferenceChangeEvent;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposable;

public class DocumentSharingContext implements Disposable {
	
	private final Session context;
	private final StyleContext styleContext;
	private final EditContext editContext;

	/**
	 * Maps item id to Share; entries whose document was collected are pruned lazily.
	 */
	private final HashMap documentCache = new HashMap(53);
	private Tokenizer jPalioTokenizer;	
	/**
	 * Used for items not of type 1: each line becomes one token of type 0 spanning its full
	 * length, styled as "NormalText".
	 */
	private Tokenizer emptyTokenizer = new Tokenizer() {
		public final TokenSet tokenizeLine(final int lastTokenType, final char[] textarray, final int offset, final int length) {
			DefaultTokenSet tokens = new DefaultTokenSet();
			tokens.addToken(length, 0);
			return tokens;
		}
		public String getStyleName(final int tokenType) {
			return "NormalText";
		}
	};
	
	// Holds the document weakly while unmodified and strongly once modified.
	final static class Share {

		final Object itemID;
		Object ref_document;
		boolean modified;
				
		Share(Object itemID, Document document) {
			this.itemID = itemID;
			this.ref_document = new WeakReference(document);
			modified = false;
		}

		/**
		 * On the first modification, unwraps the weak reference to hold the document strongly.
		 * Returns false if the document was already collected, and the caller then drops the
		 * entry.
		 */
		boolean dirty() {
			if (!modified) {
				this.ref_document = ((WeakReference)ref_document).get();
				modified = true;
				return ref_document != null;
			}
			return true;
		}

		/**
		 * Resets undo history and returns to weak holding. Returns false when the share was never
		 * modified, which callers treat as a cue to remove it.
		 */
		boolean clear() {
			if (modified) {
				UndoRedoFeature.clear((Document)ref_document);
				ref_document = new WeakReference(ref_document);
				modified = false;
				return true;
			}
			return false;
		}
	
		/**
		 * The field holds a Document when modified is true and a WeakReference otherwise; null
		 * means the document was collected.
		 */
		SyntaxDocument getDocument() {
			return modified? 
				((SyntaxDocument)ref_document) : 
				((SyntaxDocument)((WeakReference)ref_document).get());
		}		
	}

	/**
	 * Returned for a null item id; it ignores edits and listener registration, so it stays empty.
	 */
	final static class EmptyDocument extends SyntaxDocument {
		
		public void remove(final int offs, final int len) {/* leave blank */}		
		public void insertString(final int offs, final String str, final AttributeSet a) {/* leave blank */}		
		public void addDocumentListener(final DocumentListener listener) {/* leave blank */}
		public void removeDocumentListener(final DocumentListener listener) {/* leave blank */}
	}
		
	private final static Document emptyDocument = new EmptyDocument();
	
	private final static Preferences featuresEditorPreferences = Preferences.getGlobalInstance().node("/gui/editor/features");	
	private final static Preferences miscEditorPreferences = Preferences.getGlobalInstance().node("/gui/editor/misc");		

	public DocumentSharingContext(Session context, StyleContext styleContext, EditContext editContext) {
		this.context = context;
		this.styleContext = styleContext;
		this.editContext = editContext;
		// Builds jPalioTokenizer before any document is requested. This works because field
		// initializers, including tokenizerUpdater, run before the constructor body.
		tokenizerUpdater.preferenceChange(null);
		featuresEditorPreferences.addPreferenceChangeListener("css-syntax-highlighting-enabled", tokenizerUpdater);
		editContext.addEditContextListener(editHandler);
	}

	/**
	 * text is used only when a new document must be built. typeID must be non-null for a non-null
	 * itemID; the value 1 selects the highlighting tokenizer.
	 */
	public Document getSharedDocument(final Object itemID, final Long typeID, final String text) {
		Document result;
		if (itemID == null) {
			result = emptyDocument;
		} else {
			Share share = (Share)documentCache.get(itemID);
			SyntaxDocument document;
			if (share == null || (document = share.getDocument()) == null) {
				document = new SyntaxDocument(styleContext, 
					typeID.longValue() == 1L? 
					jPalioTokenizer :  
					emptyTokenizer);
				Utils.setText(document, text);
				documentCache.put(itemID, new Share(itemID, document));
			} else {				
				// Re-applied because the same item may be requested with a different type.
				document.setTokenizer(typeID.longValue() == 1L? jPalioTokenizer : emptyTokenizer);
			}
			result = document;
		}
		return result;
	}
		
	private final PreferenceChangeListener tokenizerUpdater = new PreferenceChangeListener() {
		
		public void preferenceChange(PreferenceChangeEvent e) {
			final boolean cssEnabled = featuresEditorPreferences.getBoolean("css-syntax-highlighting-enabled", true);
			jPalioTokenizer = SyntaxHighlightingFeature.getPalioTokenizer(
				context.isJPalio(),				 
				cssEnabled);

			Iterator i = documentCache.values().iterator();
			while (i.hasNext()) {
				Share share = (Share)i.next();				
				SyntaxDocument document;
				if ((document = share.getDocument()) != null) {
					// Documents on the plain tokenizer stay plain; all others get the rebuilt one.
					if (document.getTokenizer() != emptyTokenizer) {
						document.setTokenizer(jPalioTokenizer);									
					}						
				} else {
					i.remove();
				}						
			}
		}
	}; 
	
	private static boolean undoAfterSaveEnabled() {
		return miscEditorPreferences.getBoolean("undo-after-save-enabled", true);
	}

	private final EditContextListener editHandler = new EditContextListener() {
		
		public void allChangesRevoked(EditContextEvent e) {			
			clear();
		}

		public void allChangesSaved(EditContextEvent e) {
			if (!undoAfterSaveEnabled()) {
				clear();
			}			
		}

		public void allItemsReloaded(EditContextEvent e) {
			clearUnmodified();			
		}

		public void changesRevoked(EditContextEvent e) {
			// With undo-after-save on, the text is replaced from the stored item and history is
			// kept; otherwise history is dropped.
			if (undoAfterSaveEnabled()) {
				reload(e.getItem());
			} else {
				clear(e.getItem());
			}			
		}

		public void changesSaved(EditContextEvent e) {
			if (!undoAfterSaveEnabled()) {
				clear(e.getItem());
			}			
		}

		public void itemDeleted(EditContextEvent e) {
			clear(e.getItem());			
		}

		public void itemReloaded(EditContextEvent e) {
			// Only unmodified items are refreshed, so a reload never overwrites unsaved edits.
			if (!editContext.isItemModified(e.getItem())) {	if (undoAfterSaveEnabled()) {
					reload(e.getItem());
				} else {				
					clear(e.getItem());
				}
			}
		}
			
		public void itemModified(EditContextEvent e) {			
			dirty(e.getItem());
		}
	};

	/**
	 * For example, a share that was never dirtied returns false from clear and is removed; a
	 * dirtied one is reset to weak holding and kept.
	 */
	private void clearUnmodified() {
		Iterator i = documentCache.keySet().iterator();
		while (i.hasNext()) {
			Object itemID = i.next();
			if (!editContext.isItemModified(itemID)) {
				Share share = (Share)documentCache.get(itemID);
				if (share != null && !share.clear()) {
					i.remove();
				}
			}			
		}
	}
	
	private void clear() {
		Iterator i = documentCache.values().iterator();
		while (i.hasNext()) {
			Share share = (Share)i.next();
			if (!share.clear()) {
				i.remove();
			}							
		}		
	}
	
	private void clear(final Object itemID) {		
		Share share = (Share)documentCache.get(itemID);
		if (share != null && !share.clear()) {
			documentCache.remove(itemID);
		}		
	}

	private void reload(final Object itemID) {		
		Share share = (Share)documentCache.get(itemID);
		Document document;
		if (share != null && (document = share.getDocument()) != null) {
			try {				
				// The item id is treated as an OmeaObjectId. The text comes from the "content"
				// attribute of the object referenced by "tag", and lookup failures are shown as an
				// error message.
				OmeaObject object = context.palio().context().get((OmeaObjectId)itemID, false);				
				String tag = (String)context.palio().context().get(object.getReference("tag")).getAttribute("content");
				Utils.setText(document, tag);
			} catch (OmeaException e) { Messages.showErrorMessage(e); }
		}		
	}

	private void dirty(final Object itemID) {		
		Share share = (Share)documentCache.get(itemID);
		// Drops the entry if its document was collected before the first edit; items that are not
		// cached are ignored.
		if (share != null && !share.dirty()) {
			documentCache.remove(itemID);
		}
	}

	public void dispose() {
		featuresEditorPreferences.removePreferenceChangeListener("css-syntax-highlighting-enabled", tokenizerUpdater);
		editContext.removeEditContextListener(editHandler);
	}
}
