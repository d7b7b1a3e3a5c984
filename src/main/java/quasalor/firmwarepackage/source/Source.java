package quasalor.firmwarepackage.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * An abstract class for package sources. A source can read and write a package in an arbitrary
 * media (file system as a directory, zip file, etc.).
 */
public abstract class Source {
    public static final String CONFIG_FILE = "fu_config.xml";

    /**
     * A point in a media. Could be, for example, a path to a directory in the file system or
     * a path to an archive file.
     */
    protected String path;

    /**
     * Constructs a source with the specified path.
     *
     * @param path The point where the source can be reached in the media.
     */
    protected Source(String path) {
        this.path = path;
    }

    /**
     * Retrieves the current source point.
     *
     * @return The path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Retrieves a config file from the package.
     *
     * @return An opened InputStream.
     */
    public InputStream readConfiguration() throws IOException {
        return readFile(CONFIG_FILE);
    }

    /**
     * Creates a config file with the specified input as it's contents.
     *
     * @param is The InputStream containing the file data
     */
    public void writeConfiguration(InputStream is) throws IOException {
        writeFile(CONFIG_FILE, is);
    }

    /**
     * Checks if the source is usable. If not, throws an exception.
     */
    public abstract void open() throws IOException;

    /**
     * Retrieves all files present in the directory the class is assigned to work in.
     *
     * @param includeDirs Determines if the file paths returned include directories.
     *
     * @return The list of files (and directories, if specified).
     */
    public abstract String[] getFileList(boolean includeDirs) throws IOException;

    /**
     * Retrieves the specified file as an InputStream.
     *
     * @param file The file to retrieve.
     */
    public abstract InputStream readFile(String file) throws IOException;

    /**
     * Retrieves the specified file as a byte array.
     *
     * @param file The file to retrieve.
     */
    public abstract byte[] readFileByteArray(String file) throws IOException;

    /**
     * Creates a file with the specified input as it's contents.
     *
     * @param file The name of the file inside the package.
     * @param is   The InputStream containing the file data
     */
    public abstract void writeFile(String file, InputStream is) throws IOException;

    /**
     * Closes the source.
     */
    public abstract void close();
}
