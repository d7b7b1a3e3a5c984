package quasalor.firmwarepackage.source;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import quasalor.utilities.ZipHandler;

/**
 * An extension of the Source abstract class to represent a package over an archive file.
 * Currently only archive files with ZIP format are supported.
 */
public class PackageSource extends Source {
    /**
     * Constructs a package source with a path to an archive file.
     *
     * @param path A path to an archive file.
     */
    public PackageSource(String path) {
        super(new File(path).getAbsolutePath());
    }

    /**
     * Opens the archive with the zip handler.
     *
     * @throws IOException Thrown if the zip handler encounters an error when reading the package.
     */
    @Override
    public void open() throws IOException {
        ZipHandler.open(path);
    }

    /**
     * Retrieves all files present in the archive file.
     *
     * @param includeDirs Determines if the file paths returned include directories inside the package.
     *
     * @return The list of files (and directories, if specified).
     */
    @Override
    public String[] getFileList(boolean includeDirs) throws IOException {
        ZipHandler.ZipHandle zipfile = ZipHandler.get(path);

        if (zipfile == null)
            throw new IOException("No package is open! " + path);

        ArrayList<String> list = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zipfile.entries();

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() || includeDirs)
                list.add(entry.getName());
        }

        return list.toArray(new String[0]);
    }

    /**
     * Retrieves a file from the package. If not found inside the archive, the file is retrieved
     * from the same directory as the package file.
     *
     * @param file The name of the file inside the package.
     *
     * @return An opened InputStream.
     */
    @Override
    public InputStream readFile(String file) throws IOException {
        ZipHandler.ZipHandle zipfile = ZipHandler.get(path);

        if (zipfile == null)
            throw new IOException("No package is open! " + path);

        ZipEntry entry = zipfile.getEntry(file);

        if (entry != null)
            return zipfile.getInputStream(entry);
        else
            return new FileInputStream(new File(path).getParent() + File.separator + file);
    }

    /**
     * Retrieves a file from the package. If not found inside the archive, the file is retrieved
     * from the given path or from the same directory as the package file.
     *
     * @param file The name of the file inside the package.
     *
     * @return A byte array with the file contents.
     */
    @Override
    public byte[] readFileByteArray(String file) throws IOException {
        ZipHandler.ZipHandle zipFile = ZipHandler.get(path);

        if (zipFile == null)
            throw new IOException("No package is open! " + path);

        ZipEntry entry = zipFile.getEntry(file);

        if (entry != null) {
            return zipFile.getByteArray(entry);
        } else {
            if (file.contains(File.separator))
                return Files.readAllBytes(Paths.get(file));
            else
                return Files.readAllBytes(Paths.get(new File(path).getParent() + File.separator + file));
        }
    }

    /**
     * Creates a file inside the archive with the specified input as it's contents.
     *
     * @param file    The name of the file inside the package.
     * @param is      The InputStream containing the file data
     */
    @Override
    public void writeFile(String file, InputStream is) throws IOException {
        ZipHandler.ZipHandle zipfile = ZipHandler.get(path);

        if (zipfile == null)
            throw new IOException("No package is open! " + path);

        ByteArrayOutputStream bos = new ByteArrayOutputStream(10240);
        byte[] buffer = new byte[10240];

        for (int read = is.read(buffer, 0, buffer.length); read >= 0; read = is.read(buffer, 0, buffer.length))
            bos.write(buffer, 0, read);

        ZipHandler.modifyFile(zipfile, path, file, bos.toByteArray());
    }

    /**
     * Closes the zip handle of this package, if one is open.
     */
    @Override
    public void close() {
        ZipHandler.ZipHandle zipfile = ZipHandler.get(path);

        if (zipfile != null) {
            try {
                zipfile.close();
            } catch (IOException e) {
            }
        }
    }
}
