package quasalor.ssh.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import quasalor.ssh.GenericSshSession;

/**
 * Wraps a JSch "sftp" channel opened on the session from GenericSshSession. Every remote call
 * first checks the channel, then turns SftpException into an IOException subtype so callers never
 * see JSch exceptions.
 */
public class SFTPClient extends GenericSshSession {
	/**
	 * Mirrors the JSch constant so callers can pass a mode without importing JSch.
	 */
	public static final int MODE_OVERWRITE = ChannelSftp.OVERWRITE;
	public static final int MODE_RESUME = 1;
	
	/**
	 * Stays null until open() runs; close() and isConnected() treat null as never opened.
	 */
	private ChannelSftp sftp;
	
	/**
	 * Constructor for a new SFTPClient object.
	 *  
	 * @param host The hostname to connect to.
	 * @throws JSchException
	 */
	SFTPClient(String host) throws JSchException {
		super(host);
	}

	/**
	 * Constructor for a new SFTPClient object.
	 * 
	 * @param user The username to authenticate with
	 * @param host The hostname to connect to
	 * @param port The port number to connect on
	 * @throws JSchException
	 */
	SFTPClient(String user, String host, int port) throws JSchException {
		super(user, host, port);
	}

	/**
	 * @see GenericSshSession#open()
	 */
	public void open() throws JSchException {
		super.open();
		
		// Start ChannelSftp
		sftp = (ChannelSftp)session.openChannel("sftp");
		sftp.connect();
	}
	
	/**
	 * Cleans up session content.
	 */
	public void close() {
		// The channel is disconnected before the session is closed. The null check lets close()
		// run on a client that was never opened.
		if( sftp != null ) sftp.disconnect();
		
		super.close();
	}
	
	/**
	 * Checks to see if a connection is valid
	 */
	public boolean isConnected() {
		// Only the channel's state is checked, so a closed or never-opened channel counts as
		// disconnected.
		if( this.sftp != null && sftp.isConnected() ) {
			return true;
		}
		
		
		return false;
	}
	
	/**
	 * Make sure that a connection is still active
	 * @throws IOException
	 */
	private void checkConnection() throws IOException {
		// Running this before each channel call turns a closed or never-opened channel into an
		// IOException instead of a NullPointerException on sftp.
		if( !this.isConnected() ) throw new IOException("Connection closed.");
	}

	/**
	 * Gets the attributes of a remote file.
	 * @param path The path of the file on the remote filesystem
	 * @return SftpATTRS object representing the remote file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
    public SftpATTRS getStats(String path) throws FileNotFoundException, IOException {
		try {
			this.checkConnection();
		    // A missing path comes back as FileNotFoundException through transformException.
		    return sftp.stat(path);
		} catch( SftpException e ) {
			throw transformException(e);
		}
    }

    /**
     * Gets the current CD of the session.
     * @return String representing the pwd
     * @throws IOException
     */
    public String getCD() throws IOException {
    	try {
    		this.checkConnection();
            return sftp.pwd();
	    } catch( SftpException e ) {
			throw transformException(e);
	    }    	
    }

    /**
     * Sets the working dir of the remote session.
     * @param path A new path to set the working directory to
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void setCD(String path) throws FileNotFoundException, IOException {
		try {
		    this.checkConnection();
	        sftp.cd(path);
		} catch( SftpException e ) {
			throw transformException(e);
		}
    }

    /**
     * Deletes a remote file.
     * @param path The path to a file to delete
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void delete(String path) throws FileNotFoundException, IOException {
		try {
		    this.checkConnection();
            sftp.rm(path);
		} catch( SftpException e ) {
			throw transformException(e);
		}
    }

    /**
     * Deletes a remote directory
     * @param path The remote directory to delete on the given host
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void deleteDir(String path) throws FileNotFoundException, IOException {
		try {
		    this.checkConnection();
            sftp.rmdir(path);
		} catch( SftpException e ) {
			throw transformException(e);
		}
    }

    /**
     * Returns a list of the files contained in a given path on the host
     * @param path The path to list.  This can be any string that corresponds to a remote path.
     * @param filter A filter to apply to the files.  Handy if you want to do some filtering before retrieving an
     * 		entire list of files.
     * @param type Type flag to determine whether this should return only files, directories, or both.
     * 		Acceptable values are: SFTPFile.LIST_NORMAL, SFTPFile.LIST_FILES_ONLY, and SFTPFile.LIST_DIRS_ONLY 
     * @return Returns an array of SFTPFile objects
     * @throws FileNotFoundException
     * @throws IOException
     */
    public SFTPFile[] list(String path, FileFilter filter, int type) throws FileNotFoundException, IOException {
        try {
		    this.checkConnection();
            Vector<?> vector = sftp.ls(path);
            ArrayList<SFTPFile> ret = new ArrayList<SFTPFile>();
            
            // Entries are dropped for ".", "..", the type flag and then the filter. LIST_NORMAL,
            // or any other value, keeps both files and directories. The filter sees a java.io.File
            // built from the bare name only, so File methods that touch the disk refer to the
            // local filesystem, not the remote one.
            for( Object o : vector ) {
                ChannelSftp.LsEntry item = (ChannelSftp.LsEntry)o;

                // Skip nav files
                if( item.getFilename().equals(".") || item.getFilename().equals("..") ) continue;

                // Skip if not files only
                if( type == SFTPFile.LIST_FILES_ONLY && item.getAttrs().isDir() ) continue;

                // Skip if not dirs only
                if( type == SFTPFile.LIST_DIRS_ONLY && !item.getAttrs().isDir() ) continue;

                // Apply filter if it exists
                if( filter != null && !filter.accept(new File(item.getFilename())) ) continue;
                
                // The child path is the listed path as given plus "/" plus the name, e.g.
                // "/home/u" and "a.txt" give "/home/u/a.txt". A relative path gives relative
                // children. Each child shares this client.
                ret.add(new SFTPFile(path + "/" + item.getFilename(), this));
            }
            
            // An empty directory gives a zero-length array, never null.
            return ret.toArray(new SFTPFile[0]);
	    } catch( SftpException e ) {
			throw transformException(e);
	    }
    }

    /**
     * Makes a directory
     * @param newPath The path to add to the current directory.  If this is a full path, that full path will
     * 		be created.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void mkdir(String newPath) throws FileNotFoundException, IOException {
		try {
		    this.checkConnection();
            sftp.mkdir(newPath);
		} catch( SftpException e ) {
			throw transformException(e);
		}
    }
    
    /**
     * Resolves a path into an absolute path
     * @param path A path that contains relative references
     * @return The resolved path
     * @throws IOException
     */
    public String normalize(String path) throws IOException {
    	try {
    		this.checkConnection();
            return sftp.realpath(path);
	    } catch( SftpException e ) {
			throw transformException(e);
	    }	
    }

    /**
     * Renames file or directory
     * @param oldPath The old file or directory path
     * @param newPath The new path for the file or directory
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void renameTo(String oldPath, String newPath) throws FileNotFoundException, IOException {
		try {
		    this.checkConnection();
            sftp.rename(oldPath, newPath);
		} catch( SftpException e ) {
			throw transformException(e);
		}
    }

    /**
     * Attempts to upload an input stream to a given destination.
     * @param src The input stream to send
     * @param dstPath The path to be created on the remote host
     * @param monitor The progress monitor to use 
     * @param mode The mode of the file to be created.  Acceptable values are SFTPClient.MODE_OVERWRITE
     * 		and SFTPClient.MODE_RESUME
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void upload(InputStream src, String dstPath, SftpProgressMonitor monitor, int mode) throws FileNotFoundException, IOException {
    	try {
	        this.checkConnection();
	        // A null monitor selects the put overload that takes no monitor.
	        if( monitor != null ) sftp.put(src, dstPath, monitor, mode);
	        else sftp.put(src, dstPath, mode);
    	} catch( SftpException e ) {
    		// end() is called on failure so the listener still hears that the transfer stopped.
    		// SFTPProgressMonitorImp reports failure unless every byte was counted.
    		if( monitor instanceof SFTPProgressMonitorImp ) ((SFTPProgressMonitorImp) monitor).failed = true;
    		if( monitor != null ) monitor.end();
			throw transformException(e);
    	}
    }

    /**
     * Attempts to upload a local file to a given destination.
     * @param srcPath The local file to be uploaded
     * @param dstPath The path to be created on the remote host
     * @param monitor The progress monitor to use 
     * @param mode The mode of the file to be created.  Acceptable values are SFTPClient.MODE_OVERWRITE
     * 		and SFTPClient.MODE_RESUME
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void upload(String srcPath, String dstPath, SftpProgressMonitor monitor, int mode) throws FileNotFoundException, IOException {
    	try {
	        this.checkConnection();
	        if( monitor != null ) sftp.put(srcPath, dstPath, monitor, mode);
	        else sftp.put(srcPath, dstPath, mode);
    	} catch( SftpException e ) {
    		if( monitor != null ) monitor.end();
			throw transformException(e);
    	}
    }
    
    /**
     *  Attempts to download a remote file to an output stream that is passed to the method
     * @param srcPath The path of the remote file
     * @param dst The output stream to which the file content will be written
     * @param monitor The progress monitor to use, may be null
     * @param mode The transfer mode passed on to the SFTP channel
     * @param startFrom Byte offset to skip ahead to in the file
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void download(String srcPath, OutputStream dst, SftpProgressMonitor monitor, int mode, long startFrom) throws FileNotFoundException, IOException {
		try {
	        this.checkConnection();
            // Unlike upload, the monitor is passed even when null.
            sftp.get(srcPath, dst, monitor, mode, startFrom);
		} catch( SftpException e ) {
    		if( monitor != null ) monitor.end();
    		throw transformException(e);
		}
    }
    
    /**
     * Attempts to download a remote file to a local destination
     * @param srcPath The remote file to download
     * @param dstPath The local destination to write the file
     * @param monitor The progress monitor to use, may be null
     * @param mode The transfer mode passed on to the SFTP channel
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void download(String srcPath, String dstPath, SftpProgressMonitor monitor, int mode) throws FileNotFoundException, IOException {
		try {
	        this.checkConnection();
	        sftp.get(srcPath, dstPath, monitor, mode);
		} catch( SftpException e ) {
    		if( monitor != null ) monitor.end();
    		throw transformException(e);
		}
    }
    
    /**
     * Convert an SFTP exception to a more generic IOException
     * @param e The SFTP exception to convert
     * @return An IOException representing the original exception
     */
    protected IOException transformException(SftpException e) {
		// Mapping: SSH_FX_NO_SUCH_FILE becomes FileNotFoundException, carrying the message but not
		// the cause. SSH_FX_FAILURE becomes SFTPFailedException, which SFTPFile methods catch in
		// order to return false. Every other id is wrapped in a plain IOException.
		if( e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE ) {
			return new FileNotFoundException(e.getMessage());
		} else if( e.id == ChannelSftp.SSH_FX_FAILURE ) {
			return new SFTPFailedException(e);
		} else {
			return new IOException(e);
		}
    }
}
