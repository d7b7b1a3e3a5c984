package quasalor.firmwarepackage.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An extension of the Source abstract class to represent a package over a file system.
 */
public class FileSystemSource extends Source {
    /**
     * A specialized filename filter to select files and directories if required.
     */
    private class Filter implements FilenameFilter {
        private boolean includeDirs;

        public Filter(boolean includeDirs){
            this.includeDirs = includeDirs;
        }

        @Override
        public boolean accept(File dir, String name) {
            File file = new File(dir.getAbsolutePath() + File.separator + name);
            return file.isFile() || (includeDirs && file.isDirectory());
        }
    }

    /**
     * Constructs a file system source with a path to a directory in the file system.
     *
     * @param path A path to a directory in the file system.
     */
    public FileSystemSource(String path) {
        super(new File(path).getAbsolutePath());
    }

    /**
     * Checks if the source is usable. If not, throws an exception. If the source points to a file,
     * the current directory is set to the file's parent directory.
     *
     * @throws IOException If the path does not exist or cannot be resolved.
     */
    @Override
    public void open() throws IOException {
        path = new File(path).getCanonicalPath();
        File file = new File(path);

        if (!file.exists())
            throw new FileNotFoundException("File not found: " + path);

        if (file.isFile())
            path = file.getParent();
    }

    /**
     * Retrieves all files present in the directory the class is assigned to work in.
     *
     * @param includeDirs Determines if the file paths returned include directories.
     *
     * @return The list of files (and directories, if specified).
     */
    @Override
    public String[] getFileList(boolean includeDirs) throws IOException {
        String list[] = new File(path).list(new Filter(includeDirs));
        return list == null ? new String[0] : list;
    }

    /**
     * Retrieves a file from the package.
     *
     * @param file The name of the file inside the package.
     *
     * @return An opened InputStream.
     */
    @Override
    public InputStream readFile(String file) throws IOException {
        File f = new File(path + File.separator + file);

        if (!f.exists())
            throw new FileNotFoundException("File not found: " + f.getPath());

        return new FileInputStream(f);
    }

    /**
     * Retrieves a file from the package as a byte array.
     *
     * @param file The name of the file inside the package.
     *
     * @return A byte array with the file contents.
     */
    @Override
    public byte[] readFileByteArray(String file) throws IOException {
        if (file.contains(File.separator))
            return Files.readAllBytes(Paths.get(file));
        else
            return Files.readAllBytes(Paths.get(path + File.separator + file));
    }

    /**
     * Creates a file with the specified input as it's contents.
     *
     * @param file The name of the file inside the package.
     * @param is   The InputStream containing the file data
     */
    @Override
    public void writeFile(String file, InputStream is) throws IOException {
        File f = new File(path + File.separator + file);
        FileOutputStream fos = new FileOutputStream(f);
        byte[] buffer = new byte[10240];

        try {
            for (int read = is.read(buffer, 0, buffer.length); read >= 0; read = is.read(buffer, 0, buffer.length))
                fos.write(buffer, 0, read);
        } finally {
            fos.close();
        }
    }

    /**
     * Does nothing.
     */
    @Override
    public void close() {
    }
}
