package quasalor.upbscript;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// chooser filter that shows directories and files whose last extension is UPBS
public class UPBSFileFilter extends FileFilter
{
    @Override
    public boolean accept(File f)
    {
        // directories are accepted so the user can still navigate into them
        if (f.isDirectory())
            return true;

        String name = f.getName();
        int i = name.lastIndexOf('.');
        if (i == -1)
            return false;
        else
            return name.substring(i + 1).equalsIgnoreCase("UPBS");
    }

    @Override
    public String getDescription()
    {
        return "Quasalor UPBSW Script";
    }
}
