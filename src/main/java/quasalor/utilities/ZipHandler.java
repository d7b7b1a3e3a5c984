package quasalor.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import quasalor.utilities.logger.LwLogger;

/**
 * Support class for handling ZIP data packs.
 */
public abstract class ZipHandler {
    /**
     * The map which passes files to be added to zip to addFiles()
     */
    public static class FileMap extends HashMap<String, String> {
        /**
         * Adds a file to given path in the ZIP. If given file is a directory,
         * adds all files inside and subdirectories inside that directory. The
         * folder itself is only added when no path is given.
         * @param _zipPath Path where to add
         * @param _file File to add
         */
        public void addFile(String _zipPath, File _file) {
            // A directory's contents go directly under _zipPath. The directory name itself is
            // added only when _zipPath is empty.
            addFilesDeep(_zipPath, _file, true);
        }
        
        /**
         * Adds a file to given path in the ZIP. If given file is a directory,
         * adds all files inside and subdirectories inside that directory. The
         * folder itself is only added when no path is given.
         * @param _zipPath Path where to add
         * @param _filePath path to file to add
         */
        public void addFile(String _zipPath, String _filePath) {
            addFilesDeep(_zipPath, new File(_filePath), true);
        }
        
        /**
         * Adds a file to given path in the ZIP. If given file is a directory,
         * adds all files inside and subdirectories inside that directory, with the
         * folder itself unless it is the root directory and a path is given
         * @param _zipPath Path where to add
         * @param _filename File to add
         * @param _root TRUE if the file is the directory the adding started from
         */
        private void addFilesDeep(String _zipPath, File _filename, boolean _root) {
            // Keys are path + "/" + name, and values are absolute file paths. Take a directory d
            // holding f and s/g. With path "a" the keys are "a/f" and "a/s/g"; with a null or
            // empty path they are "/d/f" and "/d/s/g".
            if(_zipPath==null) _zipPath = "";
            if(_filename.isDirectory()) {
                if(_zipPath.isEmpty() || _root==false)
                    _zipPath += "/" + _filename.getName();
                
                // Empty directories add no key, since only files are put into the map.
                for( File curFile:_filename.listFiles() )
                    addFilesDeep(_zipPath, curFile, false);
            }
            else
                put(_zipPath+"/"+_filename.getName(), _filename.getAbsolutePath());
        }
    }
    
    /**
     * Add new files to a ZIP.
     *
     * @param _zHandle ZIP handle. If NULL, it is opened from the given path.
     *      The handle is closed in this method.
     * @param _zFilePath ZIP file to add to
     * @param _files Files to add, mapped from path inside the ZIP to file path.
     * @throws IOException
     */
    public static void addFiles(ZipHandle _zHandle, String _zFilePath, FileMap _files)
                            throws IOException {
        // Nothing to do
        if( _files.size()==0 )
            return;
        else if( _zHandle==null)
            _zHandle = open(_zFilePath);
        
        // The new archive is built in a sibling file named after the original with "out" appended.
        // The original is replaced only once that file is complete and closed.
        ZipOutputStream tempFile = new ZipOutputStream(new FileOutputStream(_zFilePath+"out"));
        boolean okToWrite = true;
        
        ArrayList<String> failedFiles = new ArrayList<>();
        
        try {
        // Copy all files to new created ZIP
        Enumeration inFiles = _zHandle.entries();
        while( inFiles.hasMoreElements() ) {
            ZipEntry entry = (ZipEntry)inFiles.nextElement();
            // Entries whose names are keys of _files are not copied, so a new file with the same
            // name replaces the old entry.
            if( !_files.containsKey(entry.getName()) ) {
                // Only the name is carried over. The copy gets default compression, and its
                // modification time becomes the time of writing.
                ZipEntry curFile = new ZipEntry(entry.getName());

                tempFile.putNextEntry(curFile);

                InputStream zipStr = _zHandle.getInputStream(entry);

                // Read all data
                byte[] bin = new byte[zipStr.available()];
                // The buffer is sized by available(). Reaching end of stream before it fills marks
                // the entry as failed, but copying goes on so every failed name is reported.
                int offset = 0;
                int readBytes = 0;
                while( offset<bin.length ) {
                    readBytes = zipStr.read(bin, offset, bin.length-offset);
                    if( readBytes==-1 ) {
                        failedFiles.add(curFile.getName());
                        okToWrite = false;
                        break;
                    }
                    offset += readBytes;
                }

                tempFile.write(bin);
                tempFile.closeEntry();
                zipStr.close();
            }
        }
        
        Iterator<Map.Entry<String, String>> addFiles = _files.entrySet().iterator();
        while(addFiles.hasNext()) {
            Map.Entry<String, String> entry = addFiles.next();
            // Add new file
            ZipEntry curFile = new ZipEntry(entry.getKey());

            tempFile.putNextEntry(curFile);
            
            // An empty file path adds an entry with no data.
            if(!entry.getValue().isEmpty()) {
                // Fetch file
                FileInputStream inputFile = new FileInputStream( new File(entry.getValue()) );
                // Read all data
                byte[] bin = new byte[inputFile.available()];
                int offset = 0;
                while( offset<bin.length )
                    offset += inputFile.read(bin, offset, bin.length-offset);
                inputFile.close();
                // Write to new file
                tempFile.write(bin);
            }
            
            tempFile.closeEntry();
        }
        } catch(IOException e) {
            discardCopy(tempFile, _zHandle, _zFilePath);
            throw e;
        }
        
        tempFile.close();

        // close() drops this caller's reference and the cached entry data. forceClose then closes
        // the file even if other references remain, which the delete below depends on.
        _zHandle.close();
        forceClose(_zHandle);
        
        // On a read failure, only the temporary archive is deleted and the original is left as it
        // was.
        if(!okToWrite) {
            File dFile = new File(_zFilePath+"out");
            dFile.delete();
            
            StringBuilder sb = new StringBuilder();
            sb.append("Reverting! Read error on the following file(s), they might be ");
            sb.append("damaged! ");
            for( int i=0; i<failedFiles.size(); i++ ) {
                sb.append(failedFiles.get(i));
                if( i<failedFiles.size()-1 )
                    sb.append(", ");
            }

            throw new IOException(sb.toString());
        }
        
        // Delete old file
        File dFile = new File(_zFilePath);
        // The original has to be deleted before the rename. If the delete fails, the temporary
        // archive is discarded and the original stays.
        if( !dFile.delete() ) {
            dFile = new File(_zFilePath+"out");
            dFile.delete();
            throw new IOException("The file is being used by another program. "+
                "Please close that application and try again.");
        }

        // Rename new zip
        dFile = new File(_zFilePath+"out");
        // renameTo reports failure by returning false, not by throwing.
        if( !dFile.renameTo(new File(_zFilePath)) ) {
            dFile.delete();
            throw new IOException("Unknown error occured while trying to create zip.");
        }
    }
    
    /**
     * Remove files from a ZIP.
     *
     * @param _zHandle ZIP handle. If NULL, it is opened from the given path.
     *      The handle is closed in this method.
     * @param _zFilePath ZIP file to remove from
     * @param _files Files to remove, keyed by path inside the ZIP
     * @throws IOException
     */
    public static void removeFiles(ZipHandle _zHandle, String _zFilePath,
                                    FileMap _files) throws IOException {
        // Nothing to do
        if( _files.size()==0 )
            return;
        else if( _zHandle==null)
            _zHandle = open(_zFilePath);

        // Same rewrite-and-replace sequence as addFiles, but only the keys of _files are used.
        // Every entry whose name is a key is left out of the copy.
        ZipOutputStream tempFile = new ZipOutputStream(new FileOutputStream(_zFilePath+"out"));
        boolean okToWrite = true;
        
        ArrayList<String> failedFiles = new ArrayList<>();

        try {
        Enumeration inFiles = _zHandle.entries();
        while( inFiles.hasMoreElements() ) {
            ZipEntry entry = (ZipEntry)inFiles.nextElement();
            if( !_files.containsKey(entry.getName()) ) {
                ZipEntry curFile = new ZipEntry(entry.getName());

                tempFile.putNextEntry(curFile);

                InputStream zipStr = _zHandle.getInputStream(entry);

                byte[] bin = new byte[zipStr.available()];
                int offset = 0;
                int readBytes = 0;
                while( offset<bin.length ) {
                    readBytes = zipStr.read(bin, offset, bin.length-offset);
                    if( readBytes==-1 ) {
                        failedFiles.add(curFile.getName());
                        okToWrite = false;
                        break;
                    }
                    offset += readBytes;
                }
                
                zipStr.close();
                tempFile.write(bin);
                tempFile.closeEntry();
            }
        }
        } catch(IOException e) {
            discardCopy(tempFile, _zHandle, _zFilePath);
            throw e;
        }

        tempFile.close();

        _zHandle.close();
        forceClose(_zHandle);
        
        if(!okToWrite) {
            // Delete new temporary zip file
            File dFile = new File(_zFilePath+"out");
            dFile.delete();
            
            StringBuilder sb = new StringBuilder();
            sb.append("Reverting! Read error on the following file(s), they might be ");
            sb.append("damaged! ");
            for( int i=0; i<failedFiles.size(); i++ ) {
                sb.append(failedFiles.get(i));
                if( i<failedFiles.size()-1 )
                    sb.append(", ");
            }
            throw new IOException(sb.toString());
        }

        // Delete old file
        File dFile = new File(_zFilePath);
        if( !dFile.delete() ) {
            dFile = new File(_zFilePath+"out");
            dFile.delete();
            throw new IOException("The file is being used by another program. "+
                "Please close that application and try again.");
        }

        // Rename new zip
        dFile = new File(_zFilePath+"out");
        if( !dFile.renameTo(new File(_zFilePath)) ) {
            dFile.delete();
            throw new IOException("Unknown error occured while trying to create zip.");
        }
    }
    
    /**
     * Modify a file inside a ZIP, adds it if it doesn't exist.
     * 
     * @param _zHandle ZIP handle. If NULL, it is opened from the given path.
     * The handle is closed in this method.
     * @param _zFilePath ZIP file to modify
     * @param _zSrcFile File changed / added inside ZIP
     * @param _bin New file data
     * @throws IOException
     */
    public static void modifyFile(ZipHandle _zHandle, String _zFilePath,
                                  String _zSrcFile, byte[] _bin) throws IOException {
        // Names match ignoring case. The replacement takes the spelling of _zSrcFile and keeps the
        // old entry's position; without a match it is appended last.
        if(_zHandle==null)
            _zHandle = open(_zFilePath);

        ZipOutputStream tempFile = new ZipOutputStream(new FileOutputStream(_zFilePath+"out"));
        boolean okToWrite = true;
        boolean found = false;
        
        ArrayList<String> failedFiles = new ArrayList<>();

        try {
        Enumeration inFiles = _zHandle.entries();
        // Unlike addFiles and removeFiles, copying stops at the first read failure, so only one
        // name is reported.
        while( inFiles.hasMoreElements() && okToWrite) {
            ZipEntry entry = (ZipEntry)inFiles.nextElement();
            if( !entry.getName().equalsIgnoreCase(_zSrcFile) ) {
                ZipEntry curFile = new ZipEntry(entry.getName());

                tempFile.putNextEntry(curFile);

                InputStream zipStr = _zHandle.getInputStream(entry);

                byte[] bin = new byte[zipStr.available()];
                int offset = 0;
                int readBytes = 0;
                while( offset<bin.length ) {
                    readBytes = zipStr.read(bin, offset, bin.length-offset);
                    if( readBytes==-1 ) {
                        failedFiles.add(curFile.getName());
                        okToWrite = false;
                        break;
                    }
                    offset += readBytes;
                }
                
                zipStr.close();
                tempFile.write(bin);
            }
            else {
                found = true;
                ZipEntry curFile = new ZipEntry(_zSrcFile);
                tempFile.putNextEntry(curFile);
                tempFile.write(_bin);
            }
            tempFile.closeEntry();
        }

        if(!found) {
            ZipEntry curFile = new ZipEntry(_zSrcFile);
            tempFile.putNextEntry(curFile);
            tempFile.write(_bin);
            tempFile.closeEntry();
        }
        } catch(IOException e) {
            discardCopy(tempFile, _zHandle, _zFilePath);
            throw e;
        }
        
        tempFile.close();

        _zHandle.close();
        forceClose(_zHandle);
        
        if(okToWrite) {
            // Delete old file
            File dFile = new File(_zFilePath);
            if( !dFile.delete() ) {
                dFile = new File(_zFilePath+"out");
                dFile.delete();
                throw new IOException("The file is being used by another program. "+
                    "Please close that application and try again.");
            }

            // Rename new zip
            dFile = new File(_zFilePath+"out");
            if( !dFile.renameTo(new File(_zFilePath)) ) {
                dFile.delete();
                throw new IOException("Unknown error occured while trying to create zip.");
            }
        }
        else {
            // Delete new temporary zip file
            File dFile = new File(_zFilePath+"out");
            dFile.delete();
            
            StringBuilder sb = new StringBuilder();
            sb.append("Reverting! Read error on the following file(s), they might be ");
            sb.append("damaged! ");
            for( int i=0; i<failedFiles.size(); i++ ) {
                sb.append(failedFiles.get(i));
                if( i<failedFiles.size()-1 )
                    sb.append(", ");
            }

            throw new IOException(sb.toString());
        }
    }
    
    /**
     * Creates a new ZIP file.
     * @param _zipPath
     * @param _inputFiles
     * @throws IOException 
     */
    public static void createZip(String _zipPath, FileMap _inputFiles) throws IOException {
        // Creates or overwrites the file at _zipPath. Entries follow HashMap iteration order, not
        // insertion order, and empty values give entries without data.
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(_zipPath));
        
        try {
        Iterator<Map.Entry<String, String>> files = _inputFiles.entrySet().iterator();
        while(files.hasNext()) {
            Map.Entry<String, String> entry = files.next();
            // Add new file
            ZipEntry curFile = new ZipEntry(entry.getKey());

            zipOut.putNextEntry(curFile);
            
            if(!entry.getValue().isEmpty()) {
                // Fetch file
                FileInputStream inputFile = new FileInputStream( new File(entry.getValue()) );
                // Read all data
                byte[] bin = new byte[inputFile.available()];
                int offset = 0;
                while( offset<bin.length )
                    offset += inputFile.read(bin, offset, bin.length-offset);
                inputFile.close();
                // Write to new file
                zipOut.write(bin);
            }
            
            zipOut.closeEntry();
        }
        } catch(IOException e) {
            try { zipOut.close(); } catch(IOException e2) { }
            new File(_zipPath).delete();
            throw e;
        }
        
        zipOut.close();
    }
    
    /**
     * Container for zip handles
     */
    private final static HashMap<String, ZipHandle> pool = new HashMap<>();
    
    /**
     * Opens a zip handle. Throws exception for processing.
     *
     * @param _zipFilename
     * @return zip handle for files
     * @throws IOException when file doesn't exist
     */
    public static ZipHandle open(String _zipFilename) throws IOException {
        return open(_zipFilename, false);
    }
    
    /**
     * Opens a zip handle without adding a reference to it. Throws exception for processing. 
     * 
     * @param _zipFilename
     * @return zip handle for files
     * @throws IOException when file doesn't exist
     */
    public static ZipHandle openWeak(String _zipFilename) throws IOException {
        return open(_zipFilename, true);
    }
    
    /**
     * Opens a zip handle. Throws exception for processing
     * @param _zipFilename
     * @param _weakHandle
     * @return zip handle for files
     * @throws IOException when file doesn't exist
     */
    protected static ZipHandle open(String _zipFilename, boolean _weakHandle) throws IOException {
        // All pool changes and reference counts share this lock.
        synchronized(pool) {
            // Standardize filename
            if(_zipFilename == null)
                throw new IOException("Invalid filename: "+_zipFilename);
            File file = new File(_zipFilename);
            // Pool keys are File.getPath() forms, so spellings that normalize to the same path
            // share one handle. A relative path and an absolute path to the same file do not.
            _zipFilename = file.getPath();
            // Get handle
            if(pool.containsKey(_zipFilename)) {
                ZipHandle handle = pool.get(_zipFilename);
                // A strong open adds a reference to the pooled handle; a weak open returns it
                // without counting.
                if(!_weakHandle) ++handle.references;
                return handle;
            }
            else {
                // The handle gets the normalized name, so its getName() matches the pool key used
                // by close and forceClose. New handles start with one reference and weak ones with
                // none.
                ZipHandle handle = new ZipHandle(_zipFilename);
                if(_weakHandle) handle.references = 0;
                pool.put(_zipFilename, handle);
                return handle;
            }
        }
    }
    
    /**
     * Fetches a ZIP handle if it already exists.
     *
     * @param _zipFilename
     * @return zip handle if it exists in the pool
     */
    public static ZipHandle get(String _zipFilename) {
        synchronized(pool) {
            // Standardize filename
            if(_zipFilename != null) {
                File file = new File(_zipFilename);
                _zipFilename = file.getPath();
            }
            // Returns null when nothing is pooled under the name. A null name also gives null,
            // since open never pools one.
            return pool.get(_zipFilename);
        }
    }
    
    /**
     * Close a zip handle, dereferencing it and if necessary actually closing it.
     *
     * @param _zipHandle
     * @throws IOException if there is an error closing all file descriptors or
     * writing the central directory to the file system
     */
    public static void close(ZipHandle _zipHandle) throws IOException {
        // Only the last reference closes the file, and the count is decremented even then, so it
        // can reach 0 or below. If forceClose has already replaced this handle in the pool, the
        // newer handle is left in place.
        synchronized(pool) {
            // Remove references
            if(_zipHandle.references <= 1) {
                // Make sure it hasn't been forcibly removed and replaced by another handle
                //  We forced close it, so we want to ignore this handle, unless it's the
                //  final reference (which only occurs when this handle was forced closed)
                ZipHandle curHandle = pool.get(_zipHandle.getName());
                if(curHandle == _zipHandle)
                    pool.remove(_zipHandle.getName());
                _zipHandle.closeFinal();
            }
            --_zipHandle.references;
        }
    }
    
    /**
     * After a failed copy: closes the temporary archive and the package, and deletes the
     * temporary archive, so the package stays as it was.
     */
    private static void discardCopy(ZipOutputStream _tempFile, ZipHandle _zHandle, String _zFilePath) throws IOException {
        try { _tempFile.close(); } catch(IOException e) { }
        _zHandle.close();
        forceClose(_zHandle);
        new File(_zFilePath+"out").delete();
    }

    /**
     * Forcibly close a zip handle. If other threads are using this handle, then exceptions
     * will be thrown when they try to use it. Only use if you know what you're doing - for instance,
     * when renaming, moving or deleting a zip file (or overwriting it if it hasn't been saved out)
     * or otherwise need to ensure that it's no longer open
     * @param _zipHandle
     * @throws IOException
     */
    public static void forceClose(ZipHandle _zipHandle) throws IOException {
        synchronized(pool) {
            ZipHandle curHandle = pool.get(_zipHandle.getName());
            // The handle is removed only if it is still the pooled one, and the file is closed
            // whatever the count. ZipFile also closes every stream it has returned, so readers of
            // this handle fail afterwards.
            if(curHandle == _zipHandle)
                pool.remove(_zipHandle.getName());
            _zipHandle.closeFinal();
        }
    }
    
    /**
     * Handle access to files inside a zip.
     *
     * This inherits ZipFile and just adds a reference count on top of it,
     * to increment every time an object is opened
     */
    public static class ZipHandle extends ZipFile {
        /** Entry map */
        protected HashMap<String, ZipEntryPool> entryMap;
        
        /** Internal use */
        protected volatile int references = 1;
    
        /**
         * Default constructor
         *
         * @param _filename Filename of zip
         * @throws IOException
         */
        protected ZipHandle(String _filename) throws IOException {
            // The name given here becomes getName(), which has to equal the pool key.
            super(_filename);
            entryMap = new HashMap<>();
        }
        
        /**
         * Clear the cached entries and dereference the handle
         *
         * @throws IOException
         */
        @Override
        public void close() throws IOException {
            // Clear the map: has to be closed here so that we are able to release the files
            synchronized(pool) {
            Iterator it = entryMap.entrySet().iterator();
            // Cached arrays are dropped before the reference is released. Arrays already handed
            // out stay with their callers but are no longer shared through the cache.
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                ((ZipEntryPool) pair.getValue()).close();
            }
            entryMap.clear();
            }
            // Finalize
            ZipHandler.close(this);
        }
        
        /**
        * Gets a byte array for the entry so that it can be read from memory during use
        * @param _entry ZIP entry to get as a byte array
        * @return a byte array of the entry
        * @throws IOException 
        */
        public byte[] getByteArray(ZipEntry _entry) throws IOException {
            if(_entry==null) return null;
            // Takes the global pool lock, so reads through this method are serialized across all
            // handles.
            synchronized(pool) {
                // Get the pool
                ZipEntryPool entryPool = entryMap.get(_entry.getName());
                // Initialize return array
                byte[] array = null;
                // Initialize temporary IO utilities
                ByteArrayOutputStream bos = null;   // Used to fill the pool array
                InputStream in = null;              // Used to read data from the ZIP
                // The first request for an entry reads it fully in 10 KiB chunks and caches it by
                // entry name. Later requests get the same array instance, so a change made by one
                // caller is seen by all. The array lives in memory, so it holds no handle
                // reference and the file closes with its last close. A read error returns null.
                try {
                    // If the array isn't already loaded
                    if(entryPool==null) {
                        // Open the ZIP entry
                        in = super.getInputStream(_entry);
                        bos = new ByteArrayOutputStream(10240);
                        byte[] buffer = new byte[10240];
                        while(true) {
                            // Read the ZIP entry
                            int read = in.read(buffer, 0, buffer.length);
                            // Operation complete, break
                            if( read<0 ) {
                                // The array that will be used as long as this entry is not removed
                                entryPool = new ZipEntryPool(bos.toByteArray());
                                // Add the pool into the map
                                entryMap.put(_entry.getName(), entryPool);
                                break;
                            }
                            // Increment the array
                            bos.write(buffer, 0, read);
                        }
                    }
                    // Grab the array from the pool
                    array = entryPool.getReference();
                }
                catch(IOException e) {
                    LwLogger.logError("Error during reading byte array from entry: "+_entry.getName());
                }
                finally {
                    // Close streams
                    if(in!=null) in.close();
                    if(bos!=null) bos.close();
                }
                return array;
            }
        }
        
        /**
        * Opens an input stream like zipFile would, but increases the reference counter as well
        * @param _entry
        * @return InputStream
        * @throws IOException 
        */
        @Override
        public InputStream getInputStream(ZipEntry _entry) throws IOException {
            // Get the input stream
            final InputStream in = super.getInputStream(_entry);
            // Increment the number of references
            final ZipHandle zip = this;
            // Every stream returned holds a handle reference until it is closed, so the file stays
            // open while the stream is in use.
            synchronized(pool) { ++zip.references; }
            // Return as anonymous class that decrements references
            return new InputStream() {
                // Only read() and available() are forwarded. Bulk reads go through InputStream's
                // default, which calls read() once per byte.
                private InputStream is = in;
                private boolean closed = false;
                
                @Override
                public int read() throws IOException {
                    return is.read();
                }
                
                @Override
                public int available() throws IOException {
                    return is.available();
                }
                
                // The closed flag makes sure repeated close calls release the reference only once.
                @Override
                public void close() throws IOException {
                    // Prevent closing two times
                    if(closed) return;
                    // Close object
                    closed = true;
                    is.close();
                    // Decrement references
                    ZipHandler.close(zip);
                }
                
                @Override
                public void finalize() {
                    // Releases the reference if the caller never closed the stream, whenever the
                    // garbage collector finalizes it.
                    try { this.close(); }
                    catch(IOException e) { }
                }
            };
        }
        
        /**
         * Actually attempt to close.
         * @throws IOException 
         */
        protected void closeFinal() throws IOException {
            // Closes the underlying file without touching the pool or the count.
            super.close();
        }
    }
    
    /**
     * Cached contents of one entry with a use count. close() drops the array whatever the count
     * is.
     */
    private static class ZipEntryPool {
        private byte[] array;
        private int refs = 0;
        
        public ZipEntryPool(byte[] _array) {
            array = _array;
        }
        
        public byte[] getReference() {
            ++refs;
            return array;
        }
        
        public boolean removeReference() throws IOException {
            if(refs>0) {
                --refs;
                if(refs==0) {
                    array = null;
                    return true;
                }
            }
            return false;
        }
        
        public void close() {
            refs = 0;
            array = null;
        }
    }
}
