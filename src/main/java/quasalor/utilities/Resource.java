/*
 * Loads bundled resources and returns them as streams, URLs or images. In development the class
 * loader is used; otherwise the running JAR is read directly as a zip file. The mode is fixed once
 * at class load from the same system properties JARPath checks. The ZipFile is opened lazily on
 * first use and then kept open for every later lookup.
 */
package quasalor.utilities;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import quasalor.utilities.url.PackageURL;

public class Resource {
	private static ZipFile zip = null;
	private static boolean isDevelopment = false;
	
	static{
		String isDevelopment = System.getProperty("isDevelopment");
		String resourceDir = System.getProperty("devResourceDir");
		
		// Development mode is on when either property is set to any value, even an empty one.
		if(resourceDir == null  && isDevelopment == null) {
			Resource.isDevelopment = false;
		}else {
			Resource.isDevelopment = true;
		}
	}
	
	
	
	public static InputStream getResourceAsStream(String path) throws IOException {
		if(isDevelopment){
				// A class-relative lookup needs a leading slash to resolve from the classpath
				// root, so "img/a.png" becomes "/img/a.png".
				String actualPath = (path.startsWith("/") ? "" : "/") + path;
				InputStream inputStream = Resource.class.getResourceAsStream(actualPath);if (inputStream != null) return inputStream;
				throw new FileNotFoundException(actualPath);
		} else {
			if (zip == null) {
				zip = new ZipFile(JARPath.getJARPath());
			}

			// Zip entry names carry no leading slash, so "/img/a.png" is looked up as "img/a.png".
			if (path.startsWith("/")) {
				path = path.substring(1);
			}

			ZipEntry entry = zip.getEntry(path);
			if (entry == null) {
				throw new FileNotFoundException(zip.getName() + "/" + path);
			}

			return zip.getInputStream(entry);
		}
	}

	public static Image getResourceImage(String path) throws IOException {
		InputStream is = getResourceAsStream(path);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int temp;
			// The whole resource is copied into memory, and the stream is closed even if a read
			// fails.
			while ((temp = is.read()) >= 0) {
				bos.write(temp);
			}
		} finally {
			is.close();
		}
		bos.close();

		return Toolkit.getDefaultToolkit().createImage(bos.toByteArray());
	}

	public static URL getResource(String path) throws IOException {
		if(isDevelopment){
				String actualPath = (path.startsWith("/") ? "" : "/") + path;
				URL url = Resource.class.getResource(actualPath); 
				if(url != null) return url;
				throw new FileNotFoundException(actualPath);
		} else {
			if (zip == null) {
				zip = new ZipFile(JARPath.getJARPath());
			}

			if (path.startsWith("/")) {
				path = path.substring(1);
			}

			ZipEntry entry = zip.getEntry(path);
			if (entry == null) {
				throw new FileNotFoundException(zip.getName() + "/" + path);
			}

			// An IllegalStateException from installing the handler is ignored, so every call can
			// attempt the installation.
			try {
				PackageURL.installProtocolHandler();
			} catch (IllegalStateException e) {
				// ignore exception
			}
			return PackageURL.createURL(zip.getName(), path);
		}
	}
   /**
    * Resolves through clazz's class loader, so the path is taken from the classpath root without a
    * leading slash; an IOException is printed and the method returns null, as it also does when
    * ImageIO finds no reader for the data.
    */
   public static BufferedImage getBufferedImageResource(Class clazz, String resource){
         BufferedImage bufferedImage = null;
         try{
               InputStream imageStream = clazz.getClassLoader().getResourceAsStream(resource);
               try {
                     bufferedImage = ImageIO.read(imageStream);
               } finally {
                     if (imageStream != null) imageStream.close();
               }
         } catch(IOException e){
               e.printStackTrace();
         }
         return bufferedImage;
   }
   
   
}
