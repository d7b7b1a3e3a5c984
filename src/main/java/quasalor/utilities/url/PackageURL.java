/*
 * Builds "pack" URLs that name a file inside a package archive and registers the JVM-wide handler
 * that opens them, so installProtocolHandler must run before any such URL is created.
 */
package quasalor.utilities.url;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *
 * Install and create simple package URL
 * Install a PackageURLStreamHandlerFactory.
 * Use {@link quasalor.utilities.ZipHandler} underlying
 */
public final class PackageURL {
    public static final String PROTOCOL_NAME = "pack";
    
    /**
     * The JVM accepts only one stream handler factory, so a second call, or a factory set
     * elsewhere, ends as an IllegalStateException wrapping the Error.
     */
    public static void installProtocolHandler() throws IllegalStateException {
        try {
            URL.setURLStreamHandlerFactory(new PackageURLStreamHandlerFactory());
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
    
    public static URL createURL(String packagePath, String fileName) throws MalformedURLException {
        return new URL(PROTOCOL_NAME + ":///" + new File(packagePath).getName() + ":" + packagePath.replace("\\", "/") + "/" + fileName.replace("\\", "/"));
    }
    
    private PackageURL() {
        // Not used
    }
}
