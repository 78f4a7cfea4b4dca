/*
 * Exercises the media picker opened from the object manager's content editor. It uploads files as
 * new media, inserts image tags or media URLs at the caret, replaces and saves a medium's content,
 * and edits its properties with a MIME type made in the picker. Helpers read media records, stored
 * bytes and MIME type ids straight from the server's data. Steps that open a file chooser or
 * dialog start with invokeLater, leaving the test thread free to answer it.
 */
package solvitix.parts;

import static javax.swing.SwingUtilities.invokeAndWait;
import static javax.swing.SwingUtilities.invokeLater;
import static org.junit.Assert.*;
import static solvitix.modules.ObjectManagerFixture.*;
import static solvitix.project.SessionFixture.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import palio.application.util.CommonsLanguage;
import palio.services.designer.PalioMetaData;
import solvitix.modules.ObjectManager;
import solvitix.project.SessionFixture;
import solvitix.util.Language;
import solvitix.util.Shared;
import standin.ServerFixture;
import torn.gui.img.ImageViewer;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;

public class SelectMediaFrameTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    @After
    public void close() throws Exception {
        SessionFixture.closeAll();
    }

    private OmeaObject media(long key) throws Exception {
        return server.demo().get(PalioMetaData.media().getObjectId(key), false);
    }

    private byte[] content(long key) throws Exception {
        // Content lives in a separate "media contents" pool, read here under the medium's key.
        return (byte[]) server.demo().get(((SimplePool) server.demo().getMetaData().getPool("media contents")).getObjectId(key)).getAttribute("content");
    }

    private static OmeaObjectId mime(long key) {
        return ((SimplePool) PalioMetaData.getInstance().getPool("mime types")).getObjectId(key);
    }

    // opens the media picker on its image view
    private static SelectMediaFrame openPicker() throws Exception {
        menu("parts.media");
        SelectMediaFrame frame = (SelectMediaFrame) waitFor(() -> SessionFixture.find(SelectMediaFrame.class));
        // Tab 1 of the first tabbed pane is the image view that select waits on.
        invokeAndWait(() -> all(frame, JTabbedPane.class).get(0).setSelectedIndex(1));
        return frame;
    }

    // selects the media and waits until the image view shows it, or nothing for other media
    private static void select(SelectMediaFrame frame, long key, boolean image) throws Exception {
        ImageViewer viewer = all(frame, ImageViewer.class).get(0);
        // selectMedia is called again on every poll until the viewer's image presence matches the
        // expectation, so a selection made before a new medium is listed is retried.
        waitFor(() -> edt(() -> {
            frame.selectMedia(PalioMetaData.media().getObjectId(key));
            return (viewer.getImage() != null) == image;
        }));
    }

    @Test
    public void mediaAreUploadedViewedInsertedReplacedAndSaved() throws Exception {
        File gif = new File(server.getRoot(), "dot.gif"), text = new File(server.getRoot(), "notes.txt");
        Files.copy(new File(server.getRoot(), "demo/media/1.gif").toPath(), gif.toPath());
        Files.writeString(text.toPath(), "Some notes");
        ObjectManager manager = open(server);
        show(manager, 3);
        // The caret is put at 0 so insertions start the text, which the startsWith checks rely on.
        invokeAndWait(() -> manager.getContentEditor().getEditor().moveCaretTo(0));
        SelectMediaFrame frame = openPicker();
        select(frame, 1, true);
        invokeLater(frame::createElement);
        // Two files chosen at once become two new media; with medium 1 already there they get keys
        // 2 and 3, hence the wait on key 3.
        choose(gif, text);
        waitFor(() -> media(3) != null);
        assertArrayEquals(Files.readAllBytes(gif.toPath()), content(2));
        assertEquals(mime(2), media(2).getReference("mimeType"));
        select(frame, 2, true);
        invokeAndWait(frame::selectImage);
        // The returned frame is ignored and the first one used again, so the same picker window
        // must come back.
        openPicker();
        select(frame, 3, false);
        invokeAndWait(frame::selectImage);
        // Medium 2, a gif, goes in as an img tag with its 1 × 1 size and its file name without
        // extension as alt. Medium 3, text, follows as a bare media URL, since the caret moves
        // past each insertion.
        assertTrue(text(manager).startsWith("<img src=\"$media.url(2)\" width=\"1\" height=\"1\" alt=\"dot\">$media.url(3)$=(@"));
        openPicker();
        select(frame, 2, true);
        invokeLater(frame::putImage);
        choose(text);
        // Replacing medium 2's content with the text file also switches its MIME type to key 3,
        // the one the upload gave notes.txt.
        waitFor(() -> mime(3).equals(media(2).getReference("mimeType")));
        assertArrayEquals(Files.readAllBytes(text.toPath()), content(2));
        File saved = new File(server.getRoot(), "saved.txt");
        invokeLater(frame::getImage);
        choose(saved);
        // getImage writes the stored content, now the text, to the chosen file.
        assertEquals("Some notes", Files.readString(saved.toPath()));
    }

    @Test
    public void anImagePickedWithoutTheImageViewHasItsSize() throws Exception {
        ObjectManager manager = open(server);
        show(manager, 3);
        invokeAndWait(() -> manager.getContentEditor().getEditor().moveCaretTo(0));
        menu("parts.media");
        SelectMediaFrame frame = (SelectMediaFrame) waitFor(() -> SessionFixture.find(SelectMediaFrame.class));
        // The image tab is never selected here, yet the inserted tag still carries width and
        // height 1.
        invokeAndWait(() -> frame.selectMedia(PalioMetaData.media().getObjectId(1L)));
        invokeLater(frame::selectImage);
        waitFor(() -> text(manager).startsWith("<img src=\"$media.url(1)\" width=\"1\" height=\"1\""));
    }

    @Test
    public void theFormShowsReplacedContentAndSaveKeepsIt() throws Exception {
        File text = new File(server.getRoot(), "notes.txt");
        Files.writeString(text.toPath(), "Some notes");
        open(server);
        SelectMediaFrame frame = openPicker();
        select(frame, 1, true);
        invokeLater(frame::putImage);
        choose(text);
        // After the replace the form shows the new file name, which marks the upload as done.
        waitFor(() -> edt(() -> all(frame, JTextField.class).stream().anyMatch(f -> f.getText().equals("notes.txt"))));
        invokeAndWait(() -> {
            all(frame, JTextArea.class).get(0).setText("Replaced");
            SessionFixture.click(frame, CommonsLanguage.getText("generics.save"));
        });
        waitFor(() -> "Replaced".equals(media(1).getAttribute("description")));
        assertEquals("notes.txt", media(1).getAttribute("fileName"));
        assertEquals(mime(3), media(1).getReference("mimeType"));
        // Worked number: docSize 10 is the byte length of "Some notes".
        assertEquals(10, ((Number) media(1).getAttribute("docSize")).intValue());
    }

    // fills the two fields of the MIME type form after clicking the button
    private static void mimeForm(Shared.MIMETypeSelectionFrame frame, String button, String name, String value) throws Exception {
        // invokeLater because the button opens a dialog that the test thread must find and fill.
        invokeLater(() -> SessionFixture.click(frame, button));
        JDialog dialog = dialog(JOptionPane.class);
        edt(() -> {
            // The dialog's first text field holds the type's name, the second its value.
            all(dialog, JTextField.class).get(0).setText(name);
            all(dialog, JTextField.class).get(1).setText(value);
            return SessionFixture.click(dialog, "OK");
        });
    }

    @Test
    public void mediaPropertiesAreSavedWithAMimeTypeCreatedAndEditedInThePicker() throws Exception {
        open(server);
        SelectMediaFrame frame = openPicker();
        select(frame, 1, true);
        edt(() -> SessionFixture.click(frame, "..."));
        Shared.MIMETypeSelectionFrame mimes = (Shared.MIMETypeSelectionFrame) waitFor(() -> SessionFixture.find(Shared.MIMETypeSelectionFrame.class));
        mimeForm(mimes, Language.getText("generics.add"), "Icon", "image/icon");
        // The added type is the fourth in the MIME pool and becomes the list's selection, which
        // the edit then changes.
        waitFor(() -> edt(() -> mime(4).equals(all(mimes, JList.class).get(0).getSelectedValue())));
        mimeForm(mimes, CommonsLanguage.getText("generics.edit"), "Icon", "image/x-icon");
        waitFor(() -> "image/x-icon".equals(server.demo().get(mime(4)).getAttribute("value")));
        invokeAndWait(() -> {
            // ok takes the selected type into the picker's form, so after Save medium 1 refers to
            // type 4.
            mimes.ok();
            SessionFixture.click(frame, CommonsLanguage.getText("generics.save"));
        });
        waitFor(() -> mime(4).equals(media(1).getReference("mimeType")));
        assertTrue(((Date) media(1).getAttribute("lastUpdated")).getTime() > 1704067200000L);
    }
}
