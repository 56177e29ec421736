/*
 * Shows an AWT file dialog and turns the selection into a File, or null when cancelled.
 */
package org.alreto.main;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

class GUI {

    File chooseConfigFile() {
        FileDialog chooser = new FileDialog((Frame)null, "Choose Configuration File");
        chooser.setVisible(true);
        String dir = chooser.getDirectory();
        String file = chooser.getFile();
        // dialog was cancelled
        if (file == null) return null;
        // Directory and name are joined with "/"; without a directory the bare name is used.
        file = dir == null ? file : dir+"/"+file;
        return new File(file);
    }
    
}
