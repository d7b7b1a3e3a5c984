package quasalor.ssh.sftp;

import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import quasalor.ssh.TransferProgressListener;

/**
 * Class to represent a single file in an SFTP repository.
 *
 */
public class SFTPFile {
	/**
	 * Represents a list with normal results
	 */
	public static final int LIST_NORMAL = 0;
	
	/**
	 * Represents a list with files only
	 */
	public static final int LIST_FILES_ONLY = 1;
	
	/**
	 * Represents a list with directories only
	 */
	public static final int LIST_DIRS_ONLY = 2;

	/**
	 * Reference to the connection in which the file resides
	 */
	protected SFTPClient sftp;
	
	/**
	 * The path of this file
	 */
	protected String path;
	
	/**
	 * Progress listener object to pass info to
	 */
	protected TransferProgressListener listener;
	
	/**
	 * Constructor for a new SFTPFile object
	 * @param remotePath The path to the remote file
	 * @param sftp A reference to the connection in which this SFTPFile object resides
	 */
	public SFTPFile(String remotePath, SFTPClient sftp) {
		// Both arguments are required; the client is shared, not copied.
		if( remotePath == null || sftp == null ) throw new IllegalArgumentException("Both remotePath and sftp must be non-null");
		
		this.sftp = sftp;
		// One trailing slash is removed, but the root is kept: "/data/" becomes "/data", "/" stays
		// "/". An empty path throws StringIndexOutOfBoundsException at charAt.
		if( remotePath.charAt(remotePath.length()-1) == '/' && remotePath.length() > 1 ) {
			this.path = remotePath.substring(0, remotePath.length()-1);
		} else {
			this.path = remotePath;
		}
	}
	
	
	/**
	 * Close the connection to the SFTP server
	 */
	public void close() {
		// This closes the whole client, including for every other SFTPFile sharing it, such as
		// children from listFiles.
		this.sftp.close();
	}
	
    /**
     * Destructor method
     */
    protected void finalize() throws Throwable {
      // The client is shared with other SFTPFile objects, such as children from listFiles, so
      // only close() closes it.
      super.finalize();
    }

	/**
	 * Sets the progress listener to be used
	 * @param listener TransferProgressListener object to wrap and update
	 */
	public void setProgressListener(TransferProgressListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Gets the remote path of this SFTPFile object
	 * @return Remote path of this SFTPFile object
	 */
	public String getPath() {
		return this.path;
	}
	
	/**
	 * Gets the name of this SFTPFile object, without the path
	 * @return Just the filename of this SFTPFile object
	 */
	public String getName() {
		// "/a/b.txt" gives "b.txt" and "b.txt" gives "b.txt". A path whose only slash is at index
		// 0, e.g. "/b.txt", gives "b.txt"; the root "/" is returned whole.
		int sIndex = this.path.lastIndexOf('/');
		if( sIndex >= 0 && this.path.length() > 1 ) return this.path.substring(sIndex+1);
		else return this.path;
	}
	
	/**
	 * Gets the parent item of this SFTPFile object.  Not supported.
	 * @throws UnsupportedOperationException always
	 */
	public String getParent() {
		throw new java.lang.UnsupportedOperationException();
	}
	
	
	/**
	 * The time when this SFTPFile object was created, taken from the remote access time
	 * @return Time represented as milliseconds from Jan 1, 1970
	 * @throws IOException if can't get attributes
	 */
	public long created() throws IOException {
		// The seconds value is multiplied by 1000L so the product is long. For example, 3,000,000
		// s would exceed int range as 3,000,000,000 ms.
		return this.sftp.getStats(path).getATime() * 1000L;
	}
	
	/**
	 * Attempts to delete the remote file
	 * @return true if delete is successful, false if not
	 * @throws FileNotFoundException
	 * @throws IOException if unable to gather connection data
	 */
	public boolean delete() throws FileNotFoundException, IOException {
		try {
			// isDirectory stats the path first, so a missing path throws FileNotFoundException
			// rather than returning false. Only SFTPFailedException becomes false.
			if( this.isDirectory() ) this.sftp.deleteDir(this.path);
			else this.sftp.delete(this.path);
			return true;
		} catch (SFTPFailedException e) {
			return false;
		}
	}
	
	/**
	 * Tests to see if this object exists on the remote filesystem
	 * @return true if this SFTPFile object exists, false if not
	 * @throws IOException if unable to gather connection data
	 */
	public boolean exists() throws IOException {
		try {
			// Only a missing path means false; connection and other errors still propagate.
			this.sftp.getStats(this.path);
			return true;
		} catch (FileNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Test to see if this SFTPFile object is a directory
	 * @return true if the item is a directory, false if not
	 * @throws FileNotFoundException
	 * @throws IOException if unable to gather connection data
	 */
	public boolean isDirectory() throws FileNotFoundException, IOException {
		// Each call makes a fresh remote stat; nothing is cached. A missing path throws, so
		// isFile() throws too instead of returning true or false.
		return this.sftp.getStats(this.path).isDir();
	}


	/**
	 * Test to see if this SFTPFile object is a file.  Equivalent to !this.isDirectory()
	 * @return true if the item is a file, false if a directory
	 * @throws FileNotFoundException
	 * @throws IOException if unable to gather connection data
	 */
	public boolean isFile() throws FileNotFoundException, IOException {
		return !this.isDirectory();
	}
	
	/**
	 * The last modified time of the remote object
	 * @return Last modified time in milliseconds from Jan 1, 1970
	 * @throws FileNotFoundException if the remote object doesnt exist
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public long lastModified() throws FileNotFoundException, IOException {
		return this.sftp.getStats(this.path).getMTime() * 1000L;
	}
	
	/**
	 * The length of the remote file
	 * @return Length of the remote file
	 * @throws FileNotFoundException if the remote file doesnt exist
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public long length() throws FileNotFoundException, IOException {
		// Size in bytes, as reported by the server's stat.
		return this.sftp.getStats(this.path).getSize();
	}

	/**
	 * Gets a string listing of this SFTPFile object
	 * @return The remote path of the object - the same as this.getPath()
	 */
	public String toString() {
		return this.path;
	}
	
	/**
	 * List the contents of this directory
	 * @return String array containing the contents of the SFTPFile object
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public String[] list() throws FileNotFoundException, IOException {
		return this.files2Strings(this.listFiles());
	}
	
	/**
	 * List the contents of this directory with a filter applied
	 * @param filter The file filter should only return files that the SFTPFile filter's accept method returns true
	 * @return String array containing the contents of the SFTPFile object
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public String[] list(FileFilter filter) throws FileNotFoundException, IOException {
		return this.files2Strings(this.listFiles(filter));
	}

	/**
	 * List the contents of this directory with specific type flags applied as desired
	 * @param type Allowed types of objects to return
	 * @return String array containing the contents of the SFTPFile object
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public String[] list(int type) throws FileNotFoundException, IOException {
		return this.files2Strings(this.listFiles(type));
	}
	
	/**
	 * Gets a list of SFTPFile objects
	 * @return SFTPFile array containing any file objects contained in this SFTPFile object
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public SFTPFile[] listFiles() throws FileNotFoundException, IOException {
		// A plain file gives null, as java.io.File does. An empty directory gives an empty array,
		// and a missing path throws FileNotFoundException.
		if( this.isFile() ) return null;
		return this.sftp.list(this.path, null, SFTPFile.LIST_NORMAL);
	}
	
	/**
	 * Gets a list of SFTPFile objects with a filter applied
	 * @param filter The file filter should only return files that the SFTPFile filter's accept method returns true
	 * @return SFTPFile array containing any file objects contained in this SFTPFile object
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public SFTPFile[] listFiles(FileFilter filter) throws FileNotFoundException, IOException {
		if( this.isFile() ) return null;
		return this.sftp.list(this.path, filter, SFTPFile.LIST_NORMAL);
	}
	
	/**
	 * Gets a list of SFTPFile objects with specific type flags applied as desired
	 * @param type Allowed types of objects to return
	 * @return SFTPFile array containing any file objects contained in this SFTPFile object
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public SFTPFile[] listFiles(int type) throws FileNotFoundException, IOException {
		if( this.isFile() ) return null;
		return this.sftp.list(this.path, null, type);
	}

	/**
	 * Creates a directory based on the path of this object
	 * @return True if successful, false otherwise
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public boolean mkdir() throws FileNotFoundException, IOException {
		try {
			// Only SFTPFailedException becomes false; FileNotFoundException and other errors
			// propagate.
			this.sftp.mkdir(path);
			return true;
		} catch (SFTPFailedException e) {
			return false;
		}
	}

	public boolean mkdirs() {
		// Always unsupported.
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Renames the remote file or directory
	 * @param newPath The new path to rename the remote object in traditional sftp pathname style (e.g /remote/path/file)
	 * @return True if successful, false otherwise
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public boolean renameTo(String newPath) throws FileNotFoundException, IOException {
		try {
			this.sftp.renameTo(this.path, newPath);
			return true;
		} catch (SFTPFailedException e) {
			return false;
		}
	}

	/**
	 * Upload an InputStream to the remote location specified by this SFTPFile object
	 * @param is InputStream to upload
	 * @return True if successful, false otherwise
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public synchronized boolean upload(InputStream is) throws FileNotFoundException, IOException {
		SftpProgressMonitor monitor = null;
		// A new monitor per transfer keeps the byte counts starting at zero.
		if( this.listener != null ) monitor = new SFTPProgressMonitorImp(this.listener);
		// Uploads always overwrite the remote file.
		this.sftp.upload(is, path, monitor, SFTPClient.MODE_OVERWRITE);
		
		// Cancellation is checked after put returns. The listener's cancel flag, seen through the
		// monitor's count(), ends the transfer early, and the partial remote file is then deleted.
		if( this.listener != null && listener.isTransferCancelled() ) {
			this.sftp.delete(path);
			return false;
		}
		
		return true;
	}

	/**
	 * Upload a file to the remote location specified by this SFTPFile object
	 * @param filePath The path of the local file to upload
	 * @return True if successful, false otherwise
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public synchronized boolean upload(String filePath) throws FileNotFoundException, IOException {
		SftpProgressMonitor monitor = null;
		if( this.listener != null ) monitor = new SFTPProgressMonitorImp(this.listener);
		this.sftp.upload(filePath, path, monitor, SFTPClient.MODE_OVERWRITE);
		
		if( this.listener != null && listener.isTransferCancelled() ) {
			this.sftp.delete(path);
			return false;
		}

		return true;
	}

	/**
	 * Download remote SFTPFile object from the server to a local output stream
	 * @param os The OutputStream to write the remote file to
	 * @return True if successful, false otherwise
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public synchronized boolean download(OutputStream os) throws FileNotFoundException, IOException {
		SftpProgressMonitor monitor = null;
		if( this.listener != null ) monitor = new SFTPProgressMonitorImp(this.listener);
		// Always starts at byte 0. MODE_OVERWRITE is passed as the channel's transfer mode.
		this.sftp.download(path, os, monitor, SFTPClient.MODE_OVERWRITE, 0L);

		// Nothing is removed on cancel, because the bytes already went to the caller's stream.
		if( this.listener != null && listener.isTransferCancelled() ) return false;
		return true;
	}
	
	/**
	 * Download remote SFTPFile object from the server to a local file
	 * @param filePath The local file in which to write the remote file
	 * @return True if successful, false otherwise
	 * @throws FileNotFoundException if path is a not valid location
	 * @throws IOException Used for general failures of the underlying SFTP protocol
	 */
	public synchronized boolean download(String filePath) throws FileNotFoundException, IOException {
		SftpProgressMonitor monitor = null;
		if( this.listener != null ) monitor = new SFTPProgressMonitorImp(this.listener);
		this.sftp.download(path, filePath, monitor, SFTPClient.MODE_OVERWRITE);
		
		if( this.listener != null && listener.isTransferCancelled() ) {
			// The partial local file is deleted, and the result of that delete is ignored.
			new File(filePath).delete();
			return false;
		}
		
		return true;
	}

	/**
	 * Internal method used to transform a SFTPFile[] to a String[]
	 * @param files Array of SFTPFiles to be converted
	 * @return Array of the names of the SFTPFile objects
	 */
	protected String[] files2Strings(SFTPFile[] files) {
		// null passes through, since listFiles returns null for a plain file.
		if( files == null ) return null;
		
		String[] ret = new String[files.length];
		for( int i = 0; i < ret.length; i++ ) {
			ret[i] = files[i].getName();
		}
		return ret;
	}
}
