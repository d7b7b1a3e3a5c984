package quasalor.utilities.url;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 *
 * Used for {@link PackageURL} connection gateway <br/>
 * format: pack:///packageName:packagePath/filePath<br/>
 * <br/>
 * @see PackageURL
 */
class PackageURLStreamHandler extends URLStreamHandler {
    
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Each opened URL gets a new connection. Parsing is deferred until connect.
        return new PackageURLConnection(url);
    }
}
