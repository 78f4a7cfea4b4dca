/*
 * Provides a Swing panel that edits the source text of objects. The constructor builds one root
 * text editor: a JEditorPane with a gutter, installed features, a popup menu and a status line,
 * wrapped as a TextEditor that registers with the shared EditContext. That editor is hosted in an
 * ObjectTabbedEditor, and startEditing opens a tab and binds the item to it. cloneView opens a
 * separate frame with a second wrapper for the same item, and window activation moves
 * activeEditorWrapper between them so text insertion goes to the window last used. Listeners,
 * features and wrappers are collected in Disposables and released by dispose.
 */
package solvitix.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleContext;

import solvitix.editor.features.BrowseSymbolAtCursor;
import solvitix.editor.features.Features;
import solvitix.editor.features.SyntaxHighlightingFeature;
import solvitix.editor.features.TextTransformFeature;
import solvitix.editor.features.ToolTipResolver;
import solvitix.modules.object.ObjectEditContext;
import solvitix.parts.TextInsertable;
import solvitix.project.Session;
import solvitix.util.DescriptionResolver;
import solvitix.util.Disposal;
import solvitix.util.FileOperation;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.gui.CommonUIManager;
import palio.application.gui.Swing;
import palio.application.session.CommonsSession;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.dynamic.StaticInvocation;
import torn.editor.common.TextComponentDocumentHandler;
import torn.editor.context.AbstractEditor;
import torn.editor.context.EditContext;
import torn.editor.context.EditContextAdapter;
import torn.editor.context.EditContextEvent;
import torn.editor.context.StorageException;
import torn.editor.features.TextInsertionModeSwitch;
import torn.editor.gutter.Gutter;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.frame.WindowPopupManager;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.Selector;
import torn.prefs.Preferences;
import torn.util.CollectionUtils;
import torn.util.Disposable;
import torn.util.Disposables;
import torn.util.Property;
import torn.util.ResourceManager;

/** An editor for object source content.
 */
public class ObjectContentEditor extends JPanel implements Editor, Disposable {

    /**
     * Tab strip that hosts the root editor; the edit-context listener added in the constructor
     * drops a tab when its item is deleted.
     */
    private final ObjectTabbedEditor openEditors;

    /**
     * These preference nodes are static, so every instance builds its style context from the same
     * text and syntax settings.
     */
    private static final Preferences textPreferences = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance");
    private static final Preferences syntaxPreferences = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance/syntax");

    /**
     * Owns the resources of the root editor and its features, plus the document sharing context;
     * cloned views register theirs with their frame's own Disposables instead.
     */
    private final Disposables disposables = new Disposables();
    private final Session context;
    private final EditContext editContext;
    private final BrowseRequestHandler browseRequestHandler;
    /**
     * One instance per panel, passed to every wrapper this panel creates, so root and cloned
     * editors obtain their documents from the same place.
     */
    private final DocumentSharingContext  documentSharingContext;
    private final DescriptionResolver describer;
    private final StyleContext styleContext;
    /**
     * Null until setInsertPartActions is called; cloneView reads it each time it builds a toolbar.
     */
    private Action[] insertPartActions;
    
    /**
     * The wrapper created in the constructor and shown in the tabs; the file menus, import and
     * export always act on this one.
     */
    private final TextEditor rootEditorWrapper;
    /**
     * Whichever wrapper's window was activated last; textInsertionTarget reads it at insertion
     * time, so it may point to a cloned view.
     */
    private TextEditor activeEditorWrapper;

    public TextEditor getEditor() {
        return (rootEditorWrapper);
    }

    /**
     * Editing surface that adds Swing access (pane, text component, caret moves and whole-text
     * replacement) to the edit-context Editor contract.
     */
    public static interface TextEditor extends torn.editor.context.Editor, Disposable {
    	
    	public Component getPane();
    	public JTextComponent getTextComponent();
        public void setText(String text);
        public String getText();
        public void moveCaretTo(int offset);
        
    }

    
    /**
     * The order matters: the style context must exist before the document sharing context and the
     * first editor, and the root wrapper must exist before ObjectTabbedEditor, which receives it.
     */
    public ObjectContentEditor(Session context, 
            Selector objectSelector,
    		ObjectEditContext editContext, 
    		DescriptionResolver describer,
    		BrowseRequestHandler browseRequestHandler) {
    	
        super(new BorderLayout());

        this.context = context;
        this.editContext = editContext;
        this.describer = describer;
        this.browseRequestHandler = browseRequestHandler;
        styleContext = SyntaxHighlightingFeature.createStyleContext(syntaxPreferences, textPreferences, disposables);
        documentSharingContext = new DocumentSharingContext(context, styleContext, editContext);
        disposables.add(documentSharingContext);

        // Both flags are true for the root editor, so only it gets the browse-symbol and
        // clone-view actions.
        rootEditorWrapper = createFullFeaturedEditor(disposables, true, true);
        activeEditorWrapper = rootEditorWrapper;
        
        openEditors = new ObjectTabbedEditor(context.palio(), objectSelector, rootEditorWrapper, editContext);
        add(openEditors, BorderLayout.CENTER);
        editContext.addEditContextListener(new EditContextAdapter() {
        	public void itemDeleted(EditContextEvent e) {
        		openEditors.dropTab((OmeaObjectId)e.getItem());
        	}
        });
        
        // Must come after rootEditorWrapper is built, because the activator listens on the root
        // pane's ancestors.
        installRootEditorActivator();
        createGlobalActions();
    }
    
    
    /**
     * Puts the import and export actions into this panel's action map; each action names its
     * target method on this panel as a string.
     */
    private void createGlobalActions() {
        ActionMap actionMap = getActionMap();

        Action importContentFromFileAction = new GenericAction(Language.getText("editor.import-content-from-file"),
            new Property("MenuItemIcon", ResourceManager.getIcon("actions/import-from-file.gif")),
            new MethodInvocation(this, "importContentFromFile"));
        // Tied to the root editor, so both actions are disabled while no item is loaded in it.
        enableWhenItemEdited(rootEditorWrapper, importContentFromFileAction);
        actionMap.put("import-content-from-file", importContentFromFileAction);
        
        Action exportContentToFileAction = new GenericAction(Language.getText("editor.export-content-to-file"),
            new Property("MenuItemIcon", ResourceManager.getIcon("actions/export-to-file.gif")),
            new MethodInvocation(this, "exportContentToFile"));
        enableWhenItemEdited(rootEditorWrapper, exportContentToFileAction);
        actionMap.put("export-content-to-file", exportContentToFileAction);
    }
    
    
    /**
     * A later call affects only views cloned afterwards, since toolbars are built once per clone.
     */
    public void setInsertPartActions(Action[] actions) {
        insertPartActions = actions;
    }
    
        
    /**
     * Builds one complete editor pane and returns its wrapper, which is added to the given
     * disposables; the flags decide whether the clone-view and browse actions are put into the
     * editor's action map.
     */
    private TextEditor createFullFeaturedEditor(Disposables disposables, boolean enableBrowseAction, boolean enableCloneViewAction) {
        final TextInsertionModeSwitch textInsertionModeSwitch= new TextInsertionModeSwitch();
        final JEditorPane editor = new JEditorPane() {
        	public String getToolTipText(MouseEvent e) {
        		// The tooltip text comes from whatever resolver a feature stored under the
        		// "tool-tip-resolver" client property; with no resolver null is returned, and
        		// Swing then shows no tooltip.
        		ToolTipResolver toolTipResolver = (ToolTipResolver)getClientProperty("tool-tip-resolver");
        		return toolTipResolver != null? toolTipResolver.getToolTipText(e) : null;
        	}
        	
        	public JToolTip createToolTip() {
        		JToolTip toolTip = super.createToolTip();
        		toolTip.setBackground(new Color(255, 255, 200));
        		return toolTip;
        	}
        	
            // The insertion-mode switch is told the replacement text before the normal replacement
            // runs, so it can adjust the selection first; typed text passes through here.
            public void replaceSelection(String content) {
                textInsertionModeSwitch.prepareReplaceSelection(this, content);
                super.replaceSelection(content);
            }
        };
        textInsertionModeSwitch.install(editor);
        // The gutter is made before the features are installed because installAllFeatures receives
        // it.
        final Gutter gutter = createGutter(editor);
        Features.installAllFeatures(
            context, editor,
            styleContext, gutter,
            describer,
            disposables);

        // The popup is built through a factory that calls the static createPopupMenu with this
        // editor, and that method checks the action map when it runs, so the customize, clone-view
        // and browse actions put below still appear in it.
        Utils.installPopupMenu(
            editor,
            Dynamic.factory(
                new StaticInvocation(getClass(), "createPopupMenu"),
                new Object[] {editor}));
        ActionMap actionMap = editor.getActionMap();

        // Opens CustomizeEditorDialog, named by string, in a single window created with this panel
        // and the session as arguments.
        actionMap.put("customize", new GenericAction(
            Language.getText("editor.customize"),
            new Property("MenuItemIcon", ResourceManager.getIcon("small/options.gif")),
            WindowPopupManager.invocation_createSingleWindow(Dynamic.factory(
                "solvitix.editor.CustomizeEditorDialog",
                new Object[] {this, context}))));

        // Cloned views pass false here, so a clone offers no clone-view entry and cannot spawn
        // further clones from its menus.
        if (enableCloneViewAction) {
	        actionMap.put("clone-view", new GenericAction(
	            Language.getText("editor.clone-view"),
	            new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/gearwheel.gif")),
	            new Property("MenuItemIcon", ResourceManager.getIcon("small/gearwheel.gif")),
	            new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK)),
	            new MethodInvocation(this, "cloneView")));
        }

        if (enableBrowseAction) {
            actionMap.put("browse-symbol-at-cursor", new BrowseSymbolAtCursor(editor, browseRequestHandler));
        }

        // Names resolved against this editor's actions for the status line; "-" entries separate
        // the groups.
        Object[] statusLineActions = new Object[] {
            "undo", "redo", "-",
            "find-text", "search-and-replace", "go-to-line", "-",
            "shift-line-left", "shift-line-right", "-",
            "comment", "commentBlock"
        } ;

        final EditorStatusLine statusLine = new EditorStatusLine(
            editor, textInsertionModeSwitch, Utils.lookupActions(editor, statusLineActions));

        // Gutter on the left and scroller in the center share one inset-bordered box, so the line
        // markers stay beside the text they refer to.
        JPanel editorBox = new JPanel(new BorderLayout());
        editor.setBorder(Borders.empty2Pixels);
        JScrollPane editorScroller = new JScrollPane(editor); 
        editorScroller.setBorder(null);
        editorBox.setBorder(new InsetBorder());        
        editorBox.add(gutter, BorderLayout.WEST);
        editorBox.add(editorScroller, BorderLayout.CENTER);
                
        // The status line sits under the editor box, and this combined component is what the
        // wrapper reports as its pane.
        final Component pane = Swing.borderVertical(0, null, editorBox, statusLine);
        // Every wrapper is built with the panel's edit context and document sharing context,
        // whichever window it ends up in.
        final TextEditor editorWrapper = createEditorWrapper(editContext, documentSharingContext, editor, pane);
        disposables.add(editorWrapper);
        return editorWrapper;
    }
    
    
    private Gutter createGutter(JTextComponent textComponent) {
    	Gutter gutter = new Gutter(textComponent);
    	// The gutter is tinted from the look-and-feel panel background, read when the gutter is
    	// created.
    	gutter.setBackground(Utils.brighter(UIManager.getColor("Panel.background"), 0.85));
    	return gutter;
    }
    
    
    /**
     * Keeps the action enabled exactly while the editor has an edited item: the listener rechecks
     * on every content change, and the final line sets the starting state, because the listener
     * fires only on later changes.
     */
    public static void enableWhenItemEdited(
        final torn.editor.context.Editor editor, final Action action)
    {
        editor.addContentChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean enabled = editor.getEditedItem() != null;
                // Calls setEnabled only when the state actually flips, which avoids redundant
                // property-change events on every keystroke.
                if (enabled != action.isEnabled()) {
                    action.setEnabled(enabled);
                }
            }
        });
        action.setEnabled(editor.getEditedItem() != null);
    }

    public void cancelEditing() {
    }


    public Component getPane() {
        return (this);
    }


    /**
     * Remembers the focus owner before opening the tab and restores it later on the event thread,
     * so opening a tab does not keep focus away from where the user was.
     */
    public void startEditing(Object item) {
        final Component component = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        openEditors.openTab((OmeaObjectId)item);
        SwingUtilities.invokeLater(new Runnable() {
        	public void run() {
        		if (component != null) {
        			component.requestFocus();
        		}
        	}
        });
        
        // Binds the item to the root wrapper through the edit context; on StorageException the
        // root is cleared instead of keeping the previous item, and the error is shown.
        try {
            editContext.setEditedItem(rootEditorWrapper, item);
        } catch (StorageException ex) {
            editContext .clearEditedItem(rootEditorWrapper);
            Messages.showErrorMessage(ex);
        }
    }


    public void stopEditing() {
    }



    /**
     * The returned object reads activeEditorWrapper on every call, so text goes to whichever
     * window was activated last rather than to the editor active when this object was created.
     */
    public TextInsertable textInsertionTarget() {

        return (new TextInsertable() {

            public void insertText(String s) {
                // The assertion runs only when assertions are enabled; otherwise a call with no
                // active editor is not checked here.
                assert(canInsert());

                final JTextComponent textComponent = activeEditorWrapper.getTextComponent();
                textComponent.requestFocus();

                // Inserts at the caret and selects the inserted text; for example a caret at 10
                // and "abc" selects 10 to 13. A BadLocationException is ignored, so nothing is
                // inserted or selected.
                int start = textComponent.getCaretPosition();
                Document document= textComponent.getDocument();
                try {
                    document.insertString(start, s, null);
                    textComponent.select(start, start + s.length());
                } catch (BadLocationException ex) {
                }
            }


            public boolean canInsert() {
                return (
                    activeEditorWrapper != null &&
                    activeEditorWrapper.getTextComponent().isEnabled());
            }


            public Component getPane() {
                return (activeEditorWrapper.getPane());
            }

        } );
    }
    
    
    /**
     * Looks up the search actions on the root editor only, so menus built from them act on the
     * tabbed view even while a clone is active.
     */
    public Object[] getSearchActions() {
    	JTextComponent textComponent = rootEditorWrapper.getTextComponent();
    	return Utils.lookupActions(textComponent, new Object[] {"find-text", "find-next", "search-and-replace", "go-to-line"});
    }


    /**
     * The clone-view entry resolves here because the root editor was created with that action
     * enabled.
     */
    public JMenu createEditMenu(String title) {
        JTextComponent textComponent = rootEditorWrapper.getTextComponent();
        return GUIUtils.createMenu(title,
            Utils.lookupActions(textComponent,
                new Object[] {
                    "undo", "redo", "-",
                    "copy-to-clipboard", "cut-to-clipboard", "paste-from-clipboard", "-",
                    GUIUtils.createMenu(Language.getText("editor.transform.title"),
                        TextTransformFeature.createTextTransformActions(textComponent)),
                    "-",
                    "clone-view"
                }));
    }


    /**
     * The PL/SQL conversion entry is offered only when the session is not JPalio; the other
     * entries are the same in both cases.
     */
    public JMenu createCustomizeMenu(String title) {
        JTextComponent textComponent = rootEditorWrapper.getTextComponent();
        return (GUIUtils.createMenu(title, 
            Utils.lookupActions(textComponent,
                (context.isJPalio()
                    ? new Object[] {
                        "customize",
                        "quick-font-size-adjust-menu",
                        "html-text-conversion-menu",
                        "line-numbering-menu",
                        "line-wrap-menu",
                    }
                    : new Object[] {
                        "customize",
                        "quick-font-size-adjust-menu",
                        "plsql-text-conversion-menu",
                        "html-text-conversion-menu",
                        "line-numbering-menu",
                        "line-wrap-menu",
                    }))));
    }


    /** Creates a text editor wrapper for given text component.
     */
    private static TextEditor createEditorWrapper(
    		final EditContext editContext, 
    		final DocumentSharingContext  documentSharingContext, 
    		final JTextComponent textComponent,
    		final Component pane) {
    	
        // Keeps the edited item id and type id as client properties "content" and "typeID" on the
        // text component, not in fields, so getEditedItem and getContent read them back from the
        // component.
        class DefaultTextEditor extends AbstractEditor implements TextEditor {
        	
        	/**
        	 * Turns every insert or remove in the document into a content-changed event, so
        	 * listeners such as the one from enableWhenItemEdited also run on typing.
        	 */
        	final TextComponentDocumentHandler documentChangeForwarder = new TextComponentDocumentHandler() {
        		public void insertUpdate(DocumentEvent e)  {fireContentChanged();}
        		public void removeUpdate(DocumentEvent e)  {fireContentChanged();}
        	};
        	
        	
        	/**
        	 * Starts with the shared document for a null item, with the component disabled, then
        	 * registers with the edit context before any content is set.
        	 */
        	DefaultTextEditor() {
        		textComponent.setDocument(documentSharingContext.getSharedDocument(null, null, null));
        		textComponent.setEnabled(false);        		
        		editContext.register(this);
        		documentChangeForwarder.install(textComponent);
        	}
        	
        	/**
        	 * Restores the null-item document before unregistering, so the component no longer
        	 * uses the item's document once disposed.
        	 */
        	public void dispose() {
        		textComponent.setDocument(documentSharingContext.getSharedDocument(null, null, null));
                editContext.unregister(this);
                documentChangeForwarder.uninstall(textComponent);
        	}

            public String getContentType() {
                return ("DOCUMENT");
            }
            
            public Object getEditedItem() {
                return (textComponent.getClientProperty("content"));
            }

            
            /**
             * Returns null with no item; otherwise pairs the stored type id with the full current
             * text of the document.
             */
            public Object getContent() {
                if (getEditedItem() == null) {
                    return (null);
                } else {
                    Document document = textComponent.getDocument();
                    return (new DocumentContent(
                        (Long)textComponent.getClientProperty("typeID"),
                        Utils.getText(document)));
                }
            }


            /**
             * Does nothing when no item is loaded; otherwise clears both client properties,
             * disables the component and switches back to the null-item document.
             */
            public void clearContent() {
                if (getEditedItem() != null) {
                    textComponent.putClientProperty("content", null);
                    textComponent.putClientProperty("typeID", null);
                    textComponent.setEnabled(false);
                    textComponent.setDocument(documentSharingContext.getSharedDocument(null, null, null));
                }
            }


            /**
             * A different item (compared null-safely by eq) swaps in the shared document for that
             * item, type id and tag and fires a change; the same item keeps its current document
             * and overwrites its text with the content's tag.
             */
            public void setContent(Object itemID, Object _content) {
                DocumentContent content = (DocumentContent)_content;
                if (!eq(itemID, getEditedItem())) {
                    textComponent.putClientProperty("content", itemID);
                    textComponent.putClientProperty("typeID", content.getTypeId());
                    // A null item id leaves the component disabled, so it cannot be typed into
                    // until a real item arrives.
                    textComponent.setEnabled(itemID != null);
                    Document document;
                    document = documentSharingContext.getSharedDocument(itemID, content.getTypeId(), content.getTag());
                    textComponent.setDocument(document);
                    // Notifies listeners that the edited item changed, which updates actions such
                    // as import and export.
                    fireContentChanged();
                } else {
                    Document document = textComponent.getDocument();
                    Utils.setText(document, content.getTag());                    
                }
            }
            
            
            public Component getPane() {
            	return (pane);
            }
            
            public JTextComponent getTextComponent() {
            	return (textComponent);
            }

            public void setText(String text) {
            	Document document = textComponent.getDocument();
            	Utils.setText(document, text);
            }


        	public String getText() {
            	Document document = textComponent.getDocument();
        		return (Utils.getText(document));
        	}
        	

        	/**
        	 * Moves the caret before requesting focus, so the component gains focus with the caret
        	 * already at the new offset.
        	 */
        	public void moveCaretTo(int offset) {
        		textComponent.setCaretPosition(offset);
        		textComponent.requestFocus();
        	}
        	
            
        }
        
        return (new DefaultTextEditor());
    }
    
    
    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean eq(Object a, Object b) {
    	return a == null? b == null : a.equals(b);
    }
    
    
    /**
     * Built each time the factory is invoked, checking at that moment which optional actions this
     * component's action map holds.
     */
    public static JPopupMenu createPopupMenu(JTextComponent textComponent) {
        ArrayList list = new ArrayList();
        ActionMap actionMap = textComponent.getActionMap();
        if (actionMap.get("browse-symbol-at-cursor") != null) {
            list.add("browse-symbol-at-cursor");
        }
        list.add("jump-to-related-token");
        list.add("-");
        list.add("undo");
        list.add("redo");
        list.add("-");
        list.add("copy-to-clipboard");
        list.add("cut-to-clipboard");
        list.add("paste-from-clipboard");
        list.add("-");
        if (actionMap.get("customize") != null) {
            list.add("customize");
        }
        list.add("quick-font-size-adjust-menu");
        // Unlike the others, this entry is chosen by a client property on the component, not by
        // the action map.
        if (textComponent.getClientProperty("plsql-text-conversion-menu") != null) {
            list.add("plsql-text-conversion-menu");
        }
        list.add("html-text-conversion-menu");
        list.add("line-numbering-menu");
        list.add("line-wrap-menu");
        if (actionMap.get("clone-view") != null) {
            list.add("-");
            // Clone-view is added as the Action object itself rather than its name, together with
            // its own separator.
            list.add(actionMap.get("clone-view"));
        }
        return (GUIUtils.createPopupMenu(Utils.lookupActions(textComponent, list.toArray())));
    }
    
    
    /** Opens an editor window with current edited item.
     */
    public void cloneView() {
        // Does nothing when the root editor has no item, so a clone always starts bound to an
        // item.
        final Object itemID = rootEditorWrapper.getEditedItem();
        if (itemID == null) {
            return;
        }

        // The title uses the key of the item id, so the edited item must be a SimplePool.Id here
        // or the cast fails.
        final CommonFrame clonedViewFrame = new CommonFrame(
            Language.getText("editor.clone-view_title",
                ((SimplePool.Id)itemID).getKey().toString(),
                describer.describe("object", itemID))) {
            public void close() {
                dispose();
            }
        } ;
        
        // Everything created for the clone is registered with the frame's disposables and is
        // released when the frame is disposed.
        final Disposables disposables = clonedViewFrame.getDisposables();
        // Both flags are false, so the clone has no browse or clone-view actions.
        final TextEditor editorWrapper = createFullFeaturedEditor(
            disposables, false, false);
        try {
            // If loading fails, everything registered so far is disposed and the frame is never
            // shown.
            editContext.setEditedItem(editorWrapper, itemID);
        } catch (StorageException ex) {
            Messages.showErrorMessage(ex);
            disposables.disposeAll();
            return;
        }

        // Saves through the same edit context as the root editor, keyed by item id, so saving here
        // saves that item as a whole.
        final Action saveAction = new ExtendedAction(
            Language.getText("editor.save"),
            new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/save.gif")),
            new Property("MenuItemIcon", ResourceManager.getIcon("small/save.gif")),
            new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK))) {
            public void actionPerformed(ActionEvent e) {
                try {
                    editContext.saveChanges(itemID);
                } catch (StorageException ex) {
                    Messages.showErrorMessage(ex);
                }
            }
        } ;
        // Starts from the current modified state; the listener below keeps it in step with later
        // changes.
        saveAction.setEnabled(editContext.isItemModified(itemID));

        final ChangeListener actionUpdater = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                saveAction.setEnabled(editContext.isItemModified(itemID));
            }
        } ;
        editContext.addModificationStateListener(actionUpdater);
        disposables.add(Disposal.modificationStateListenerDisposal(editContext, actionUpdater));

        clonedViewFrame.setContentPane((Container)editorWrapper.getPane());
        // The toolbar holds the save action followed by the insert-part actions set at the time of
        // cloning.
        Object[] toolBarData = CollectionUtils.join(
            new Object[] { saveAction },
            insertPartActions);
        clonedViewFrame.setToolBar(Swing.toolBar(false, toolBarData));
        // Closes the clone whenever its session is removed or the active session changes; adding a
        // session leaves it open.
        WorkspaceListener workspaceHandler = new WorkspaceListener() {
            public void sessionAdded(CommonsSession context) {
            }
            public void sessionRemoved(CommonsSession context) {
                clonedViewFrame.dispose();
            }
            public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {
                clonedViewFrame.dispose();
            }
        } ;
        WorkspaceManager.addWorkspaceListener(workspaceHandler);
        disposables.add(Disposal.contextListenerDisposal(workspaceHandler));
        CommonUIManager.installLookAndFeelHandler(clonedViewFrame, disposables);
        // While this frame is the active window, text insertion targets the clone's editor.
        installEditorActivator(clonedViewFrame, editorWrapper);
        clonedViewFrame.pack();
        GUIUtils.maximize(clonedViewFrame);
        clonedViewFrame.show();
    }



    
    /**
     * Only activation is handled, so activeEditorWrapper keeps its last value when the window is
     * deactivated or closed.
     */
    private void installEditorActivator(Window window, final TextEditor editorWrapper) {
        window.addWindowListener(new WindowAdapter() {
        	public void windowActivated(WindowEvent e) {
        		activeEditorWrapper = editorWrapper;
        	}
        });
    }
    
    
    /**
     * The root pane can move between windows, so an ancestor listener follows it and moves the
     * window listener to the current window; activating that window makes the root editor active
     * again.
     */
    private void installRootEditorActivator() {
    	
        class RootEditorActivator extends WindowAdapter implements AncestorListener {
        	
        	Window window;
        	
        	public void windowActivated(WindowEvent e) {
        		activeEditorWrapper = rootEditorWrapper;
        	}
        	
        	
        	public void ancestorAdded(AncestorEvent event) {
        		update();
        	}
        	
        	public void ancestorRemoved(AncestorEvent event) {
        		update();
        	}

        	public void ancestorMoved(AncestorEvent event) {
        		/* do nothing at all */
        	}
        	
        	void update() {
        		// Null while the pane is in no window; the listener is then only removed from the
        		// old window.
        		Window newWindow = SwingUtilities.windowForComponent(rootEditorWrapper.getPane());
        		if (newWindow != window) {
        			if (window != null) window.removeWindowListener(this);
        			if (newWindow != null) newWindow.addWindowListener(this);
        			window = newWindow;
        		}
        	}
        	
        }
        
        
        RootEditorActivator rootEditorActivator = new RootEditorActivator();
        JComponent rootEditorPane = (JComponent)rootEditorWrapper.getPane();
        rootEditorPane.addAncestorListener(rootEditorActivator);
        // The ancestor listener is removed when the panel is disposed.
        disposables.add(Disposal.ancestorListenerDisposal(rootEditorPane, rootEditorActivator));
    }
    
    
    /**
     * Releases the style context, the document sharing context, the root wrapper and every
     * listener registered with this panel.
     */
    public void dispose() {
    	disposables.disposeAll();
    }
    
    
    /** Reads content from an input stream and places it into an editor.
     */
    public void importContentFromFile() {
        // Works only while the root editor has an item; a cancelled or failing file dialog leaves
        // the editor unchanged.
        final Object itemID = rootEditorWrapper.getEditedItem();
        if (itemID == null) {
            return;
        }
        FileOperation.performFileOperation((JFrame)Utils.getArbitraryParentFrame(), new FileOperation.FileLoadOperation() {
            public Object perform(InputStream stream, File fileName) throws IOException {
                // Reads the whole stream with the platform default charset in 2048-character
                // chunks and then replaces the entire root text in one call.
                InputStreamReader reader = new InputStreamReader(stream);
                char[] chars = new char[2048];
                StringBuffer buf = new StringBuffer(2048);
                int numread;
                while ((numread = reader.read(chars)) > 0) {
                    buf.append(chars, 0, numread);
                }
                rootEditorWrapper.setText(buf.toString());
                return (null);
            }
        } );
    }
    
    
    
    /**
     * Writes the root editor's full text with the platform default charset, flushing the writer so
     * the buffered characters reach the stream before perform returns.
     */
    public void exportContentToFile() {
        FileOperation.performFileOperation((JFrame)Utils.getArbitraryParentFrame(), new FileOperation.SaveFileOperation() {
            public Object perform(OutputStream stream, File fileName) throws IOException {
                OutputStreamWriter writer = new OutputStreamWriter(stream);
                writer.write(rootEditorWrapper.getText());
                writer.flush();
                return (null);
            }
        } );
    }
    
}
