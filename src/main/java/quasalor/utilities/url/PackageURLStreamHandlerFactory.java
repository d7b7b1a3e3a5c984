package quasalor.utilities.url;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 *
 * Used for {@link PackageURL} connection gateway <br/>
 * format: pack:///packageName:packagePath/filePath<br/>
 * <br/>
 * @see PackageURL
 */
class PackageURLStreamHandlerFactory implements URLStreamHandlerFactory {
    
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // The match ignores case. Returning null for other protocols leaves them to the JDK's
        // built-in handlers.
        if (protocol.equalsIgnoreCase(PackageURL.PROTOCOL_NAME)) {
            return new PackageURLStreamHandler();
        }
        return null;
    }
}
