/*
 * Limits a Swing file chooser to folders and to files whose text after the last dot is LFP in any
 * letter case, and builds a chooser that opens in the working directory with this filter set.
 */
package quasalor.gui.components;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class LFPFileFilter extends FileFilter {

    public static JFileChooser createFileChooser() {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File("."));
        fc.setDialogTitle("Open Firmware Package");
        fc.setFileFilter(new LFPFileFilter());
        return fc;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        // Only the part after the last dot counts, so "pkg.v1.lfp" matches and a name with no dot
        // is rejected.
        int i = name.lastIndexOf('.');
        if (i == -1) {
            return false;
        } else {
            return name.substring(i + 1).equalsIgnoreCase("LFP");
        }
    }

    @Override
    public String getDescription() {
        return "Quasalor Firmware Package";
    }
}
