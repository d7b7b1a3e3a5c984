/*
 * Reads, edits and writes a JAR manifest, either the META-INF/MANIFEST.MF entry inside a .jar or a
 * standalone manifest file, by wrapping java.util.jar.Manifest. Static helpers load the running
 * JAR's manifest afresh on each call through JARPath, and report version, revision, job, build and
 * date, using system-property overrides and falling back to defaults when reading fails. An
 * instance holds the parsed manifest plus an absolute path. write() saves back to that path, while
 * write(String) serialises to bytes, picks jar or file output by suffix and refuses to overwrite
 * the running JAR.
 */
package quasalor.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.zip.ZipEntry;

import quasalor.utilities.logger.LwLogger;

public class Manifest {
	private static final String FILE_NAME = "MANIFEST.MF";
	private static final String FILE_PATH = "META-INF/";
	private static final String NAME_VERSION = "Version";
	private static final String NAME_REVISION = "Revision";
	private static final String NAME_JENKINS_JOB = "Jenkins-Job";
	private static final String NAME_JENKINS_BUILD = "Jenkins-Build";
	private static final String NAME_BUILD_DATE = "Build-Date";
	
	public static final String DEFAULT_VERSION = "0.0.0b0";
	public static final String DEFAULT_REVISION = "0";
	public static final String DEFAULT_STRING = "undefined";

	private String path;
	private java.util.jar.Manifest manifest;

	/**
	 * Loads whatever JARPath.getJARPath returns; in development that path is a directory, so the
	 * FileInputStream fails and the callers below use their defaults.
	 */
	public static Manifest getCurrentJarManifest() throws IOException, FileNotFoundException {
		return new Manifest(JARPath.getJARPath());
	}

	/**
	 * Return current JAR version.
	 *
	 * @return Version (major.minor.micro.qualifier) if set, default version if not set
	 */
	public static String getCurrentJarVersion() {
		// The devVersion property takes precedence over the manifest even in a packaged JAR and is
		// returned unchanged.
		String devVersion = System.getProperty("devVersion");
		if(devVersion != null) {
			return devVersion;
		}
		
		String version;
		try {
			Manifest manifest = getCurrentJarManifest();
			version = manifest.getAttribute(NAME_VERSION);
			// A readable manifest that lacks a Version attribute still yields DEFAULT_VERSION,
			// with a warning logged.
			if (version == null) {
				LwLogger.logSwWarning("Version not specified in manifest, using default: " + DEFAULT_VERSION);
				version = DEFAULT_VERSION;
			}
		} catch (Exception e) {
			LwLogger.logSwWarning("Failed to parse manifest, using default: " + e.getMessage());
			version = DEFAULT_VERSION;
		}
		return version;
	}

	/**
	 * Return current JAR revision.
	 *
	 * @return Revision stored in manifest if set, default revision if not set
	 */
	public static String getCurrentJarRevision() {
		String devRevision = System.getProperty("devRevision");
		if(devRevision != null) {
			return devRevision;
		}
		
		String revision;
		try {
			Manifest manifest = getCurrentJarManifest();
			revision = manifest.getAttribute(NAME_REVISION);
			if (revision == null) {
				LwLogger.logSwWarning("Revision not specified in manifest, using default: " + DEFAULT_REVISION);
				revision = DEFAULT_REVISION;
			}
		} catch (Exception e) {
			LwLogger.logSwWarning("Failed to parse manifest, using default: " + e.getMessage());
			revision = DEFAULT_REVISION;
		}
		return revision;
	}

	/**
	 * Return current JAR Jenkins job.
	 *
	 * @return Jenkins job from manifest, default value in development or if the manifest can't be read
	 */
	public static String getCurrentJarJenkinsJob(){
		// Unlike version and revision, these three attributes have no property override, and only
		// isDevelopment is checked here: any value, even an empty one, returns DEFAULT_STRING
		// without reading the manifest.
		String isDevelopment = System.getProperty("isDevelopment");
		if(isDevelopment != null) {
			return DEFAULT_STRING;
		}
		
		// DEFAULT_STRING is kept when loading throws, and the exception is dropped without
		// logging.
		String jenkinsJob = DEFAULT_STRING;
		try {
			Manifest manifest = getCurrentJarManifest();
			jenkinsJob = manifest.getAttribute(NAME_JENKINS_JOB);
		} catch (Exception e) {
			// ignore exception
		}
		return jenkinsJob;
	}

	/**
	 * Return current JAR Jenkins build.
	 *
	 * @return Jenkins build from manifest, default value in development or if the manifest can't be read
	 */
	public static String getCurrentJarJenkinsBuild() {
		String isDevelopment = System.getProperty("isDevelopment");
		if(isDevelopment != null) {
			return DEFAULT_STRING;
		}
		
		String jenkinsBuild = DEFAULT_STRING;
		try {
			Manifest manifest = getCurrentJarManifest();
			jenkinsBuild = manifest.getAttribute(NAME_JENKINS_BUILD);

		} catch (Exception e) {
			// ignore exception
		}
		return jenkinsBuild;
	}

	/**
	 * Return current JAR build date. Date can be stored in any format.
	 *
	 * @return Build date from manifest, default value in development or if the manifest can't be read
	 */
	public static String getCurrentJarBuildDate() {
		String isDevelopment = System.getProperty("isDevelopment");
		if(isDevelopment != null) {
			return DEFAULT_STRING;
		}
		
		String buildDate = DEFAULT_STRING;
		try {
			Manifest manifest = getCurrentJarManifest();
			buildDate = manifest.getAttribute(NAME_BUILD_DATE);

		} catch (Exception e) {
			// ignore exception
		}
		return buildDate;
	}


	public Manifest() {
		manifest = new java.util.jar.Manifest();
		path = null;
		// A new manifest starts with the Manifest-Version header set to 1.0; path stays null, so
		// write() fails until setPath is called.
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
	}

	public Manifest(String filePath) throws IOException, FileNotFoundException {
		// The suffix test ignores case, so "APP.JAR" is opened as a zip; any other name is parsed
		// as a plain manifest file.
		if (filePath.toLowerCase().endsWith(".jar")) {
			loadFromJar(filePath);
		} else {
			loadFromFile(filePath);
		}
		// Path is set only after a successful load; relative names are resolved against the
		// working directory.
		path = new File(filePath).getAbsolutePath();
	}

	private void loadFromJar(String path) throws IOException, FileNotFoundException {
		ZipHandler.ZipHandle jar = null;
		try {
			jar = ZipHandler.open(path);
			ZipEntry entry = jar.getEntry(FILE_PATH + FILE_NAME);
			// A jar without META-INF/MANIFEST.MF is reported as FileNotFoundException rather than
			// treated as an empty manifest.
			if (entry == null) {
				throw new FileNotFoundException("No manifest found in file: " + path);
			}
			// Parsing finishes here inside the try, before the finally closes the handle.
			manifest = new java.util.jar.Manifest(jar.getInputStream(entry));
		} finally {
			// Close errors are swallowed so they never replace an exception thrown by the load.
			try {
				if (jar != null) {
					jar.close();
				}
			} catch (IOException e) {
				// ignore exception
			}
		}
	}

	private void loadFromFile(String path) throws IOException, FileNotFoundException {
		// The stream is opened outside the try, so if opening fails the exception propagates and
		// there is nothing to close.
		FileInputStream fis = new FileInputStream(path);
		try {
			manifest = new java.util.jar.Manifest(fis);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				// ignore exception
			}
		}
	}

	public String getPath() {
		return path;
	}

	public void setPath(String filePath) {
		path = new File(filePath).getAbsolutePath();
	}

	public String getAttribute(String name) {
		// Only main-section attributes are searched; Attributes names match ignoring case, and a
		// missing name gives null.
		return manifest.getMainAttributes().getValue(name);
	}

	public void setAttribute(String name, String value) {
		// Attributes.Name throws IllegalArgumentException for names containing anything other than
		// letters, digits, '-' and '_'; an existing value under the name is replaced.
		manifest.getMainAttributes().put(new Attributes.Name(name), value);
	}

	public String removeAttribute(String name) {
		// Returns the previous value, or null when the name was absent.
		return (String) manifest.getMainAttributes().remove(new Attributes.Name(name));
	}

	public Iterator<Map.Entry<Object, Object>> getMainAttributesIterator() {
		// The iterator is backed by the manifest's own map, so removing through it changes the
		// manifest.
		return manifest.getMainAttributes().entrySet().iterator();
	}

	public Iterator<String> getNameAttributesNameIterator() {
		return manifest.getEntries().keySet().iterator();
	}

	public Iterator<Map.Entry<Object, Object>> getNameAttributesIterator(String name) {
		Attributes attrib = manifest.getAttributes(name);
		// Returns null, not an empty iterator, when no per-entry section has that name.
		return attrib == null ? null : attrib.entrySet().iterator();
	}

	public void write() throws IOException {
		if (path == null) {
			// Thrown explicitly because the no-argument constructor leaves path null.
			throw new NullPointerException("Path is not set.");
		}
		write(path);
	}

	public void write(String filePath) throws IOException, FileNotFoundException {
		// make sure we're not overwriting current running jar
		File in = new File(JARPath.getJARPath());
		File out = new File(filePath);
		// Canonical forms are compared so that different spellings of the same file match.
		if(in.getCanonicalFile().equals(out.getCanonicalFile())) {
			throw new IOException("Cannot overwrite the running JAR.");
		}

		// Serialising before choosing the target means a serialisation error leaves the
		// destination untouched.
		byte[] data = getData();
		if (out.getName().toLowerCase().endsWith(".jar")) {
			writeToJar(filePath, data);
		} else {
			writeToFile(filePath, data);
		}
	}

	private void writeToJar(String path, byte[] data) throws IOException, FileNotFoundException {
		ZipHandler.ZipHandle jar = null;
		try {
			jar = ZipHandler.open(path);
			// Replacing the manifest entry is delegated to ZipHandler.modifyFile, which receives
			// both the open handle and its path.
			ZipHandler.modifyFile(jar, path, FILE_PATH + FILE_NAME, data);
		} finally {
			try {
				if (jar != null) {
					jar.close();
				}
			} catch (IOException e) {
				// ignore exception
			}
		}
	}

	private void writeToFile(String path, byte[] data) throws IOException, FileNotFoundException {
		FileOutputStream fos = null;
		try {
			// FileOutputStream creates the file or truncates an existing one, so the old content
			// is fully replaced.
			fos = new FileOutputStream(path);
			fos.write(data);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				// ignore exception
			}
		}
	}

	private byte[] getData() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		manifest.write(bos);
		// Closing a ByteArrayOutputStream has no effect; the bytes remain available to
		// toByteArray.
		bos.close();
		return bos.toByteArray();
	}
}
