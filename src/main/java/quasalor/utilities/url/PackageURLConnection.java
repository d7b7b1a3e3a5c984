/*
 * Resolves a "pack" URL into a package handle and an entry name, then streams that entry. connect
 * parses the path once, guarded by the connected flag, and opens the package through ZipHandler.
 * getInputStream calls connect first and then looks the handle up again in ZipHandler by the name
 * it stored.
 */
package quasalor.utilities.url;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import quasalor.utilities.ZipHandler;

/**
 * Used for {@link PackageURL} connection gateway <br/>
 * format: pack:///packageName:packagePath/filePath<br/>
 * <br/>
 * @see PackageURL
 */
class PackageURLConnection extends URLConnection {
    
    private String zipPath;
    private String fileName;
    
    protected PackageURLConnection(URL url) {
        super(url);
    }
    
    @Override
    public void connect() throws IOException {
        if (!connected) {
            // Spaces in package paths arrive encoded as %20 in the URL path, so they are restored
            // before any file test.
            String path = getURL().getPath().replace("%20", " ");
            path = path.startsWith("/") ? path.substring(1) : path;
            int index = path.indexOf(":");
            // Without a colon there is no package name to split on.
            if (index < 0) {
                throw new MalformedURLException("Provided path is not correct! " + path);
            }
            // For "app.zip:/data/app.zip/img/a.png", index is 7, zipName is "app.zip" and
            // indexPath is 14, so zipPath is "/data/app.zip" and fileName is "img/a.png". The
            // first occurrence of zipName ending a path of an existing file or open package wins.
            String zipName = path.substring(0, index);
            int indexPath = path.indexOf(zipName, index + 1);
            // A match only ends the search if the text up to it is a real file on disk or a
            // package ZipHandler already holds, so a directory also named like the package is
            // skipped.
            while (indexPath >= 0 && !new File(path.substring(index + 1, indexPath + zipName.length())).isFile()
                    && ZipHandler.get(path.substring(index + 1, indexPath + zipName.length())) == null)
                indexPath = path.indexOf(zipName, indexPath + 1);
            if (indexPath < 0) {
                throw new MalformedURLException("Provided path is not correct! " + path);
            }
            String zipPath = path.substring(index + 1, indexPath + zipName.length());
            // The +1 skips the slash between the package path and the entry name.
            String fileName = path.substring(indexPath + zipName.length() + 1);
            ZipHandler.ZipHandle zip = ZipHandler.open(zipPath);
            // The handle's own name is kept, not zipPath, because getInputStream finds the handle
            // again by that name.
            this.zipPath = zip.getName();
            this.fileName = fileName;
            connected = true;
        }
    }
    
    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        ZipHandler.ZipHandle zip = ZipHandler.get(zipPath);
        if (zip == null) {
            throw new IOException("Package not found in map!");
        }
        // Entries are scanned in order and compared exactly, so fileName must match the stored
        // entry name, with forward slashes and no leading slash.
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().equals(fileName)) {
                return zip.getInputStream(entry);
            }
        }
        throw new IOException("File \"" + fileName + "\" not found in package \"" + zip.getName() + "\"");
    }
}
