/*
 * Limits a Swing file chooser to folders and to files whose text after the last dot is html in any
 * letter case, and builds a titled chooser that opens in the working directory with this filter
 * set.
 */
package quasalor.gui.components;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class LOGFileFilter extends FileFilter {

    public static JFileChooser createFileChooser() {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File("."));
        fc.setDialogTitle("Save .html log file");
        fc.setFileFilter(new LOGFileFilter());
        return fc;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        // Only the last extension counts, so "log.HTML" matches while "log.html.bak" and a dotless
        // name do not.
        int i = name.lastIndexOf('.');
        if (i == -1) {
            return false;
        } else {
            return name.substring(i + 1).equalsIgnoreCase("html");
        }
    }

    @Override
    public String getDescription() {
        return "HTML Log File";
    }

}
