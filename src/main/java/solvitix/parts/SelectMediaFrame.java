/*
 * Provides a Swing window for browsing media records grouped by type. From it the user can upload
 * files as new records, replace or export a record's content, preview image content, and hand the
 * chosen record back through select. The type selector drives the media selector. Each media
 * selection change toggles the put/get actions and refreshes the preview through
 * mediaSelectionChanged. Preview updates are held back by the imageNeedsUpdate and
 * instantImageUpdate flags until the view tab is shown. New files are uploaded on a background
 * process, each file in its own transaction, with progress counted in kilobytes.
 */
package solvitix.parts;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLConnection;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import solvitix.gui.GenericComponents;
import solvitix.gui.SmartTabbedPane;
import solvitix.project.Session;
import solvitix.util.FileOperation;
import solvitix.util.Language;
import solvitix.util.Shared;
import solvitix.util.Utils;

import palio.application.editors.Editors;
import palio.application.gui.Borders;
import palio.application.gui.SelectionFrame;
import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataFormats;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess2;
import palio.util.FileStorage;

import torn.dynamic.MethodInvocation;
import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.form.FieldAccessMethod;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.FormAdapter;
import torn.gui.form.FormEvent;
import torn.gui.form.FormField;
import torn.gui.form.StandardForm;
import torn.gui.img.ImageViewer;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

public class SelectMediaFrame extends SelectionFrame
{
  /**
   * The action calls its handler through a MethodInvocation given the method name as a string, so
   * putImage must keep that exact public name; the same holds for the other three actions.
   */
  private Action action_putImage = new GenericAction(
    Language.getText("media.put-image-title"),
    new Property("ShortDescription", 
        Language.getText("media.put-image-description")), 
    new Property("SmallIcon", 
        ResourceManager.getIcon("small/data-store.gif")),
    new MethodInvocation(this, "putImage")
  );
  
  private Action action_getImage = new GenericAction(
    Language.getText("media.get-image-title"),
    new Property("ShortDescription", 
        Language.getText("media.get-image-description")),
    new Property("SmallIcon", 
        ResourceManager.getIcon("small/data-extract.gif")),
    new MethodInvocation(this, "getImage")
  );
  
  private Action action_selectImage = new GenericAction(
    Language.getText("media.select-image"),
    new Property("SmallIcon", ResourceManager.getIcon("basic/ok.gif")),
    new MethodInvocation(this, "selectImage")
  );
     
  private Action action_refresh = new GenericAction(
    Language.getText("media.refresh-image"),
    new MethodInvocation(this, "refresh")
  );

  private final Selector mediaTypeSelector;
  private final Selector mediaSelector;
  private final ImageViewer imageViewer = new ImageViewer();
  private final Session context;
  
  
  /**
   * Selects a media record from outside the frame; a VetoException is swallowed, so a refused
   * selection silently leaves the current one in place.
   */
  public void selectMedia(OmeaObjectId object)
  {
    try
    {
      mediaSelector.setSelectedItem(object);
    }
    catch (VetoException ex) {}
  }
  
  private JMenuBar createMenuBar()
  {
    return GUIUtils.createMenuBar(
      new Object[]
      {
        new Object[]
        {
          Language.getText("media.operations-menu"),
          action_putImage,
          action_getImage,
          action_selectImage,
          "-",
          action_refresh
        }
      }
    );
  }
  

  /**
   * Field order matters: the type selector must exist before createMediaSelector cascades from it,
   * and mediaSelector must be assigned before createMediaEditor passes it to the entity editor.
   */
  public SelectMediaFrame(Session context)
  {
    super(Language.getText("media.title"), false);
    
    this.context = context;
    this.mediaTypeSelector = context.palio().types.createSelector();
    this.mediaSelector = createMediaSelector();
    
    setJMenuBar(createMenuBar());
    // Put and get stay disabled until mediaSelectionChanged sees a non-null selection.
    action_getImage.setEnabled(false);
    action_putImage.setEnabled(false);
    
    // Every selection change goes through mediaSelectionChanged, which updates the action states
    // and the preview.
    mediaSelector.addObjectSelectionListener(new SelectedObjectListener()
    {
      public void selectedObjectChanged(Object previous, Object next)
      {
        mediaSelectionChanged();
      }
    });
    
    setContentPane(Swing.borderVertical(
      0,
      null,
      GenericComponents.createSelectorEditorPane(
        mediaSelector,
        createMediaEditor(),
        .4f
      ),
      createButtonBar()
    ));
    // pack sizes the window from getPreferredSize, which this class overrides to a fixed 800x600.
    pack();
  }
  
  
  private Component createButtonBar()
  {
    ButtonPane buttonBar = GUIUtils.createButtonBar(
      true,
      new Object[]
      {
        action_selectImage,
        createCloseButton()
      }
    );
    
    buttonBar.setAllButtonsHaveEqualSize(true);
    buttonBar.setBorder(Borders.empty6Pixels);
    
    return buttonBar;
  }
  
  
  /**
   * The listed media come from a set model that starts as Queries.none over the "media" pool, so
   * nothing shows until the model's contents change. The same model object is given to both the
   * table pane and the cascade handler, so both work on the same rows.
   */
  private Selector createMediaSelector()
  {
    SimpleSetModel visibleMedia = new SimpleSetModel(
      context.palio().context(),
      Queries.none(context.palio().pool("media"))
    );
    
    // The table pane's create-item action runs createElement, again named by string.
    Function createItemActionImpl = new MethodInvocation(this, "createElement");
    
    return GenericComponents.createVerticallySplitCascadeSelector(
      mediaTypeSelector,
  
      GenericComponents.createPalioTableSelectionPane(
        Language.getText("media.title"),
        context.palio(),
        visibleMedia,
        mediaTypeSelector, 
        null,
        createItemActionImpl
      ),
      
      GenericComponents.genericCascadeHandler(
        context.palio(), 
        visibleMedia, 
        getDisposables()
      )
    );
  }
  

  // image viewer updates are deferred while the image tab is not selected
  // and performed when it becomes selected again
  private boolean imageNeedsUpdate = false;
  /**
   * True only while the view tab (index 1) is selected; when false, showImage just marks the
   * preview dirty.
   */
  private boolean instantImageUpdate = false;

  private Editor createMediaEditor()
  {
    // The properties form and the put/get actions edit through the shared local context, the same
    // context putImage and storeImageFromFile commit or cancel.
    Editor attributesEditor = Editors.createDefaultEntityEditor(
      context.palio().sharedLocalContext(),
      mediaSelector,
      Editors.createFormEditorModule(
        CommonsLanguage.getText("generics.properties"),
        context.palio().sharedLocalContext(),
        createForm()
      ),
      new Action[]
      {
        action_putImage,
        action_getImage
      }
    );
    
    // A zero minimum size lets the split pane shrink the viewer as far as it likes, while the
    // preferred size sets its initial 500x400 area.
    imageViewer.setMinimumSize(new Dimension(0, 0));
    imageViewer.setPreferredSize(new Dimension(500, 400));
    imageViewer.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
    
    final JTabbedPane pane = new SmartTabbedPane();
    pane.addTab(CommonsLanguage.getText("generics.properties"), attributesEditor.getPane());
    pane.addTab(Language.getText("media.view"), imageViewer);
    pane.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Index 1 is the image tab because it is added second; changing the tab order would break
        // this test.
        instantImageUpdate = pane.getSelectedIndex() == 1;
        // A deferred update reloads the image from the current selection, not from any bytes
        // passed earlier to showImage.
        if (imageNeedsUpdate && instantImageUpdate)
          showImage((OmeaObjectId) mediaSelector.getSelectedItem());
      }
    });
    
    return ComponentFactory.replaceEditorPane(
      attributesEditor, pane
    );
  }
  
  /**
   * Always returns null, because records are created asynchronously by the background process
   * rather than handed back to the table pane. A media type must be selected first, since it
   * becomes the "type" reference of every new record.
   */
  public Object createElement()
  {
    final OmeaObjectId category = (OmeaObjectId) mediaTypeSelector.getSelectedItem();
    
    if (category == null)
    {
      Messages.showErrorMessage(Language.getText("media.select-directory"));
      return null;
    }
    
    final File[] files = FileOperation.getFilesToOpen(this);
    if (files == null)
      return null;
    // Total progress is counted in bytes: 1024 per file for the read step plus the file's length
    // for the store step, then divided by 1024. For example, files of 10240 and 2048 bytes give
    // 2048 + 12288 = 14336 bytes, a maximum of 14.
    long completeProgress = 1024 * files.length;
    for(final File file : files)
       completeProgress += file.length();
    MonitoredBackgroundProcess2 process = new MonitoredBackgroundProcess2(
      "Sending media to database",
      this,
      Language.getText("media.sending-files-please-wait"),
        0, (int)(completeProgress/1024)) 
    {
      public void performProcess()
      {
        // Grows by 1024 after each file is read and by the file's length after its transaction, so
        // it ends at the same byte total as the maximum.
        long sendedProgress = 0;
        for (final File file : files)
        {
          if (isCanceled()) break;

          setProgress((int)(sendedProgress / 1024));
          // The MIME type comes first from the file name; only when that yields null is the
          // content sniffed further down.
          String mimeType = URLConnection.getFileNameMap().getContentTypeFor(
             file.getAbsolutePath());
          byte[] data;
          if (isCanceled()) break;
          try
          { 
             InputStream in = new BufferedInputStream(new FileInputStream(file),
                 8192);
             try 
             {
                 data = new byte[in.available()];
                 in.read(data);
             }
             finally
             {
                try {in.close();} catch(IOException ex){}
             }
          }
          catch (IOException e) 
          { 
            // A read failure reports the error and ends the whole batch; files already stored stay
            // stored.
            executeGUI_ifNotCancelled(new Runnable()
            {
              public void run()
              {
                Messages.showErrorMessage(e);
              }
            });
            break; 
          }
          try
          {
            if (mimeType == null)
            {
              mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
            }
          }
          catch(IOException ex) {} //ignore
          sendedProgress += 1024;
          setProgress((int)(sendedProgress / 1024));
          if (isCanceled()) break;
          
            // Each file gets its own transaction. The listener collects errors that are not thrown
            // directly, so getLastError is checked after both the safepoint and the commit.
            TransactionContext transaction =  new TransactionContext(context.palio().context());
            final ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
            transaction.addEditableContextListener(errors);
            try
            {
              // The record is created in the "media" pool, and its "code" defaults to its own key
              // as a string.
              OmeaObject mediaObject = transaction.newTransitoryObject(Queries.all(context.palio().pool("media")));
              mediaObject.makePermanent();
              mediaObject.setReference("type", category);
              mediaObject.setAttribute("name", FileStorage.getFileName(file));
              mediaObject.setAttribute("code", String.valueOf(((SimplePool.Id) mediaObject.getId()).getKey()));
              mediaObject.setAttribute("fileName", file.getName());
              mediaObject.setAttribute("lastUpdated", new java.sql.Timestamp(System.currentTimeMillis()));
              mediaObject.setAttribute("docSize", BigInteger.valueOf(data.length));
              // When neither the file name nor the content gives a type, "unknown" is stored for
              // both MIME values.
              if (mimeType != null)
              {
                Utils.setMIMEType(
                  transaction, mediaObject, mimeType, mimeType
                );
              }
              else
              {
                Utils.setMIMEType(
                  transaction, mediaObject, "unknown", "unknown"
                );
              }
              transaction.safepoint();
              if (errors.getLastError() != null) throw errors.getLastError();
              Object key = ((SimplePool.Id) mediaObject.getId()).getKey();
              // The content bytes go into a separate row of the "media contents" pool, found under
              // the same key as the new media row after the safepoint.
              OmeaObject contentHolder = transaction.getEditable(((SimplePool)transaction.getMetaData().getPool("media contents")).getObjectId(key));
              contentHolder.setAttribute("content", data);
               transaction.commit();
               if (errors.getLastError() != null) throw errors.getLastError();
            }
            catch (final OmeaException e)
            {
              executeGUI_ifNotCancelled(new Runnable()
              {
                public void run()
                {
                  Messages.showErrorMessage(e);
                }
              });
              break;
            }
            catch (final Throwable e)
            {
              executeGUI_ifNotCancelled(new Runnable()
              {
                public void run()
                {
                  Messages.showErrorMessage(e);
                }
              });
            }
            finally
            {
               // Rollback and dispose run on every path, including after a successful commit.
               transaction.rollback();
               transaction.dispose();
            }
            sendedProgress += file.length();
         }       
       }
    };
    process.start();
    return null;
  }
  
  
  /**
   * storeImageFromFile commits the metadata itself and then sets the content without committing;
   * the commit here is what stores the content. On a framework error every pending change in the
   * shared context is cancelled.
   */
  public void putImage()
  {
    OmeaObjectId image = (OmeaObjectId) mediaSelector.getSelectedItem();

    if (image != null)
    {
      try
      {
        byte[] data = 
          storeImageFromFile(
            context.palio().sharedLocalContext().getEditable(image)
          );
        
        context.palio().sharedLocalContext().commitChanges();
        // The preview is only refreshed when bytes came back from the file dialog.
        if (data != null)
          showImage(data);
      }
      catch (OmeaException ex)
      {
        context.palio().sharedLocalContext().cancelChanges();
        Messages.showErrorMessage(ex);
      }
    }
  }
  
  
  /**
   * Exports the selected record's content to a file the user chooses; nothing happens with no
   * selection.
   */
  public void getImage()
  {
    OmeaObjectId image = (OmeaObjectId) mediaSelector.getSelectedItem();
    
    if (image != null)
    {
      try
      {
        saveImageToFile(
          context.palio().sharedLocalContext().getEditable(image)
        );
      }
      catch (OmeaException ex) { Messages.showErrorMessage(ex); }
    }
  }
  
  /**
   * The one-element arrays let the anonymous loader pass the chosen file and the detected MIME
   * type back out. The metadata is committed first. The content is then written on the referenced
   * content row and left uncommitted for the caller. A null return means no file data was loaded,
   * and nothing is changed.
   */
  private byte[] storeImageFromFile(OmeaObject image) throws OmeaException
  {
    final String[] mimeType = new String[] { null };
    final File[] files = new File[] { null };
    
    byte[] data = (byte[]) FileOperation.performFileOperation(
      this,
      new FileOperation.FileLoadOperation()
      {
        public Object perform(InputStream stream, File file) 
          throws IOException
        {
          files[0] = file;
          byte[] data = new byte[stream.available()];
          stream.read(data);
          String fileMimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
          try
          {
            if (fileMimeType == null)
            {
              fileMimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
            }
          }
          catch(IOException ex) {} //ignore
          mimeType[0] = fileMimeType;
          return data;
        }
      }
    );
    
    if (data != null)
    {
      try
      {
        image.setAttribute("docSize", BigInteger.valueOf(data.length));
        // With no detected type, the record keeps its previous MIME type.
        if (mimeType[0] != null)
        {
          Utils.setMIMEType(
            context.palio().sharedLocalContext(), image, 
            mimeType[0], mimeType[0]
          );
        }
        if (files[0] != null)
           image.setAttribute("fileName", files[0].getName());
        image.setAttribute(
          "lastUpdated", new java.sql.Timestamp(System.currentTimeMillis())
        );
        
        context.palio().sharedLocalContext().commitChanges();
      }
      catch (OmeaException ex)
      {
        context.palio().sharedLocalContext().cancelChanges();
        throw ex;
      }
      
      context.palio().sharedLocalContext().getEditable(
        image.getReference("content")
      ).setAttribute("content", data);
    }
    
    return data;
  }
  
  
  /**
   * The dialog is seeded with the record's stored fileName. The callback may only throw
   * IOException, so a framework error while reading the content is returned as the result and
   * rethrown here. The bytes are read from the main context, not the shared local one.
   */
  private void saveImageToFile(final OmeaObject image) throws OmeaException
  {
    OmeaException ex = (OmeaException) FileOperation.performFileOperation(
      this,
      (String) image.getAttribute("fileName"),
      new FileOperation.SaveFileOperation()
      {
        public Object perform(OutputStream stream, File file) 
          throws IOException
        {
          try
          {
            stream.write(
              (byte[]) context.palio().context().get(
                image.getReference("content")
              ).getAttribute("content")
            );
            
            return null;
          }
          catch (OmeaException ex) { return ex; }
        }
      }
    );
    
    if (ex != null)
      throw ex;
  }

  /**
   * The preview shows only records whose MIME type starts with "image". Any other record, a
   * missing type or a lookup error clears the preview, and an error is also reported.
   */
  public void mediaSelectionChanged()
  {
    OmeaObjectId newSelection = (OmeaObjectId) mediaSelector.getSelectedItem();
    
    action_getImage.setEnabled(newSelection != null);
    action_putImage.setEnabled(newSelection != null);
    
    if (newSelection == null)
      showImage((OmeaObjectId)null);
    else
    {
      try
      {
        OmeaObject image = context.palio().context().get(newSelection);
        String mimeType = Utils.getMIMEType(
          context.palio().context(), image
        );
        if (mimeType != null && mimeType.startsWith("image"))
          showImage(newSelection);
        else showImage((OmeaObjectId)null);
      }
      catch (OmeaException ex) { showImage((OmeaObjectId)null); Messages.showErrorMessage(ex); }
    }
  }
  
  
  /**
   * Returns null for a null id, missing content bytes or any framework error, which the viewer
   * shows as no image.
   */
  private Image getImageFor(OmeaObjectId id)
  {
    if (id == null)
      return null;
    
    try
    {
      OmeaObject obj = context.palio().context().get(id);
      byte[] bytes = (byte[]) context.palio().context().get(
        obj.getReference("content")).getAttribute("content");
      return (bytes == null ? null : 
        Toolkit.getDefaultToolkit().createImage(bytes));
    }
    catch (OmeaException ex) { return null; }
  }
 
  /**
   * While the view tab is hidden this only marks the preview dirty, so the database is not read
   * for a preview nobody sees.
   */
  private void showImage(OmeaObjectId id)
  {
    if (instantImageUpdate)
    {
      Image image = getImageFor(id);
      imageViewer.setImage(image);
      imageNeedsUpdate = false;
    }
    else
    {
      imageNeedsUpdate = true;
    }
  }

  /**
   * Same deferral as the id variant; if deferred, the later update reads the content again from
   * the selected record.
   */
  private void showImage(byte[] data)
  {
    if (instantImageUpdate)
    {
      Image image = Toolkit.getDefaultToolkit().createImage(data);
      imageViewer.setImage(image);
      imageNeedsUpdate = false;
    }
    else
    {
      imageNeedsUpdate = true;
    }
  }
  
  
  /**
   * Non-image records are returned as their id. Images are returned as ImageInfo with the name,
   * row key and pixel size. A MIME lookup error sets "?", which counts as non-image.
   */
  public void selectImage()
  {
    OmeaObjectId imageId = (OmeaObjectId) mediaSelector.getSelectedItem();
    if (imageId == null)
      return;
    
    OmeaObject imageObj;
    try { imageObj = context.palio().context().get(imageId); }
    catch (OmeaException e) { Messages.showErrorMessage(e); return; }
    
    String mimeType;
    try { mimeType = Utils.getMIMEType(
      context.palio().context(), imageObj); }
    catch (OmeaException ex) { mimeType = "?"; }
    
    if (mimeType == null || !mimeType.startsWith("image"))
    {
      select(imageId);
    }
    else
    {
      String name = (String) imageObj.getAttribute("name");
      Object rowId = ((SimplePool.Id) imageId).getKey();
      
      // When the preview is stale the viewer's image may belong to an earlier record, so the image
      // is loaded afresh for this id.
      Image image = imageNeedsUpdate ? getImageFor(imageId) : imageViewer.getImage();
      if (image == null)
      {
        Messages.showInfoMessage(
          this, Language.getText("media.cannot-read-image-size")
        );
        // If the image cannot be loaded, the user is told and the record is still returned, with a
        // size of 0 by 0.
        select(new ImageInfo(name, rowId, 0, 0));
      }
      else
      {
        // ImageIcon waits for the image to load, so the width and height read here are the actual
        // dimensions and not -1.
        ImageIcon icon = new ImageIcon(image);
        select(
          new ImageInfo(name, rowId, icon.getIconWidth(), icon.getIconHeight())
        );
      }
    }
  }
  
  
  /**
   * Re-reads the selected record's MIME type and preview; the record list itself is not reloaded
   * here.
   */
  public void refresh()
  {
    mediaSelectionChanged();
  }
  

  ////////////////////////////////////////////////////////////////////////////
  // definition of the media form
  ////////////////////////////////////////////////////////////////////////////
  
  private Form createForm()
  {
    final StandardForm form = new StandardForm();
    form.addStringField("name", CommonsLanguage.getText("generics.name"), 2);
    form.addStringField("code", CommonsLanguage.getText("generics.code"), 2);
    Shared.addChoiceField(context.palio(), form, "mimeType", Language.getText("mime-type.title"), "mime types", false);
    form.addStringField("fileName", Language.getText("media.fileName"), 0);
    // The description area allows up to 1152 characters.
    form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 4, 1152);
    form.addSimpleDateField("lastUpdated", Language.getText("media.lastUpdated"), 
        DataFormats.longDateFormat, 32);
    form.addStringField("docSize", Language.getText("media.docSize"), 32);
    // Keeps the raw Number given by the editor so get returns it unchanged, while the field
    // displays it through Utils.formatBytes. A null value shows an empty field.
    class DocSizeHandler implements FieldAccessMethod
    {
      Object value;
      
      public void set(FormField field, Object value)
      {
        this.value = value;
        field.setContentsImpl(value == null ? null 
            : (Utils.formatBytes(((Number)value).doubleValue())));
      }

      public Object get(FormField field)
      {
        return value;
      }    
    }
    DocSizeHandler docSizeHandler = new DocSizeHandler();
    form.setFieldGetMethod("docSize", docSizeHandler);
    form.setFieldSetMethod("docSize", docSizeHandler);
    // The docSize field is held to 120 pixels wide.
    form.setControlWidthPreferences("docSize", -1, 120, 120);
    
    form.addFormListener(
      new FormAdapter()
      {
        // Only edits made by the user to fileName or mimeType stamp lastUpdated; values loaded
        // into the form by code do not.
        public void dataChanged(FormEvent e)
        {
          if (e.isUserAction() && (e.getFieldId().equals("fileName") || 
             e.getFieldId().equals("mimeType")))
          {
            form.setField("lastUpdated", new java.sql.Timestamp(System.currentTimeMillis()));
          }
        }
      }
    );
    
    // name and code are required and limited to 100 and 256 characters, fileName to 100; mimeType
    // must be chosen.
    form.addFieldValidator("name", FieldValidators.notNull());
    form.addFieldValidator("code", FieldValidators.notNull());
    form.addFieldValidator("name", FieldValidators.maxChars(100));
    form.addFieldValidator("code", FieldValidators.maxChars(256));
    form.addFieldValidator("fileName", FieldValidators.maxChars(100));
    form.addFieldValidator("mimeType", FieldValidators.notNull());
    
    return form;
  }
  
  
  
  /**
   * A fixed preferred size, so pack in the constructor always opens the window at 800x600.
   */
  public Dimension getPreferredSize()
  {
    return new Dimension(800, 600);
  }
}
