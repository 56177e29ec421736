/*
 * Drives the configuration-file chooser of GUI from a second thread. choose runs chooseConfigFile
 * on a single-thread executor, then polls every 100 ms for a showing FileDialog. It sets the
 * dialog's directory and file, hides it, and returns whatever the chooser returned. The test is
 * skipped when no display is available.
 */
package org.alreto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.FileDialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Assume;
import org.junit.Test;

public class GUITest {

    /** Opens the dialog, then closes it with the given file chosen, or none for Cancel. */
    private static File choose(String dir, String file) throws Exception {
        // The chooser call waits while its dialog is open, so it runs on the executor and this
        // thread stays free to find and close the dialog.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<File> chosen = executor.submit(new Callable<File>() {
            public File call() {
                return new GUI().chooseConfigFile();
            }
        });
        FileDialog dialog = null;
        while (dialog == null) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof FileDialog && w.isShowing()) dialog = (FileDialog)w;
            }
        }
        assertEquals("Choose Configuration File", dialog.getTitle());
        dialog.setDirectory(dir);
        dialog.setFile(file);
        // Hiding the dialog lets the waiting call return with the file set above; a null file
        // stands for Cancel.
        dialog.setVisible(false);
        dialog.dispose();
        executor.shutdown();
        return chosen.get();
    }

    @Test
    public void chooseOrCancel() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // java.io.File collapses the doubled separator, so this equals example/alreto.conf.
        assertEquals(new File("example//alreto.conf"), choose("example", "alreto.conf"));
        assertNull(choose("example", null));
    }
}
