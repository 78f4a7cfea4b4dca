/*
 * directory is one static field shared by every chooser, so each dialog opens in the folder of the
 * last approved choice. The open and save helpers pass the chosen file to the operation and close
 * its stream afterwards. A cancelled dialog, a declined overwrite or an IOException gives null;
 * the IOException is also shown to the user.
 */
package solvitix.util;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;

import palio.application.util.Messages;

// File choosers for opening and saving, and operations on the chosen file's stream.
public class FileOperation {

    public interface FileLoadOperation {
        Object perform(InputStream stream, File file) throws IOException;
    }

    public interface SaveFileOperation {
        Object perform(OutputStream stream, File file) throws IOException;
    }

    // the folder of the last chosen file
    private static File directory;

    private static JFileChooser chooser(File selected) {
        // On first use directory is null, so JFileChooser opens in its default folder.
        JFileChooser chooser = new JFileChooser(directory);
        if (selected != null)
            chooser.setSelectedFile(selected);
        return chooser;
    }

    private static File chosen(JFileChooser chooser, int answer) {
        // Only an approved dialog updates directory; a cancel keeps the previous folder.
        if (answer != JFileChooser.APPROVE_OPTION)
            return null;
        directory = chooser.getCurrentDirectory();
        return chooser.getSelectedFile();
    }

    public static File getFileToOpen(Component parent) {
        JFileChooser chooser = chooser(null);
        return chosen(chooser, chooser.showOpenDialog(parent));
    }

    public static File[] getFilesToOpen(Component parent) {
        JFileChooser chooser = chooser(null);
        chooser.setMultiSelectionEnabled(true);
        // chosen is used only for its approval check and the folder update; with multi-selection
        // the files come from getSelectedFiles.
        return chosen(chooser, chooser.showOpenDialog(parent)) == null ? null : chooser.getSelectedFiles();
    }

    // null when cancelled or when the user does not want to overwrite the chosen file
    public static File getFileToSave(Component parent, String defaultFileName) {
        // The default name is put into the last folder, so the save dialog proposes it there.
        JFileChooser chooser = chooser(defaultFileName == null ? null : new File(directory, defaultFileName));
        File file = chosen(chooser, chooser.showSaveDialog(parent));
        // Declining the overwrite prompt returns null, just as cancelling does.
        if (file != null && file.exists() && !Messages.confirm(parent, Language.getText("file.overwrite", file.getName())))
            return null;
        return file;
    }

    // the result of the operation on the chosen file; null when cancelled or on an I/O error (shown to the user)
    public static Object performFileOperation(Component parent, FileLoadOperation operation) {
        File file = getFileToOpen(parent);
        if (file == null)
            return null;
        // try-with-resources closes the stream even when the operation throws; only IOException is
        // caught, and other exceptions reach the caller.
        try (InputStream stream = new FileInputStream(file)) {
            return operation.perform(stream, file);
        } catch (IOException ex) {
            Messages.showErrorMessage(ex);
            return null;
        }
    }

    public static Object performFileOperation(Component parent, SaveFileOperation operation) {
        // No default file name is proposed.
        return performFileOperation(parent, null, operation);
    }

    public static Object performFileOperation(Component parent, String defaultFileName, SaveFileOperation operation) {
        File file = getFileToSave(parent, defaultFileName);
        if (file == null)
            return null;
        // Opening the FileOutputStream truncates an existing file, and that only happens after the
        // overwrite was confirmed.
        try (OutputStream stream = new FileOutputStream(file)) {
            return operation.perform(stream, file);
        } catch (IOException ex) {
            Messages.showErrorMessage(ex);
            return null;
        }
    }
}
