package belvenix;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

// Dialogo para elegir un archivo con alguna de las extensiones dadas
public class ExtensionFileFilter {

    // mode 0: dialogo para abrir, mode 1: dialogo para guardar. Devuelve null si el usuario cancela
    public static String getFileName (String initialDirectory, String description, String[] extensions, int mode) {
        JFileChooser chooser = new JFileChooser(initialDirectory);
        chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
        int option;
        // Any mode other than 0 opens a save dialog, not only 1.
        if (mode == 0)
            option = chooser.showOpenDialog(null);
        else
            option = chooser.showSaveDialog(null);
        // Closing the dialog or a dialog error also returns null, not only Cancel.
        if (option != JFileChooser.APPROVE_OPTION)
            return null;
        return chooser.getSelectedFile().getPath();
    }
}
