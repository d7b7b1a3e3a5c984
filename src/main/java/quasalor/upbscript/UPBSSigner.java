/*
 * Signs a script file by hashing its content with the MD5 digest in UPBSReader and writing a "*
 * key" header line ahead of that content; the header holds the hex digest, the signer name and the
 * time. main takes the input path from a file chooser when there are no arguments, or from
 * --open/--save otherwise. sign then runs calculateKey, createSignature and the byte copy in that
 * order. path, savePath and guiMode are shared across these steps, and guiMode only adds dialog
 * boxes to the console output.
 */
package quasalor.upbscript;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import quasalor.utilities.Version;

public class UPBSSigner
{
    // variables
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static final String APP_TITLE = "Quasalor UPBSW Script Signer";
    private static final int VERSION = 0x01000000;
    
    private String path;
    private String savePath;
    private boolean guiMode;
    
    // entry point
    public static void main(String[] args)
    {
        UPBSSigner signer = new UPBSSigner();

        // With no arguments the GUI path is taken; cancelling the chooser exits with status 0
        // without signing.
        if (args.length == 0)
        {
            // argument count is 0, show gui
            
            signer.guiMode = true;
            
            JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
            fc.setFileFilter(new UPBSFileFilter());
            int opt = fc.showOpenDialog(null);
            
            if (opt == JFileChooser.APPROVE_OPTION)
            {
               signer.path = fc.getSelectedFile().getAbsolutePath();
            }
            else System.exit(0);
        }
        else
        {
            // there is at least one argument
            signer.processArguments(args);

        }

        // Exit status stays 0 only when sign returns normally; each catch below sets it to -1.
        int ret = 0;
        
        signer.displayInfo();
        
        try
        {
            signer.sign();
        }
        catch (InterruptedException e)
        {
            // error while deleting the original file
            String msg = "Original file is being used, could not overwrite. " + signer.path;
            System.out.println("\nERROR: " + msg);
            if (signer.guiMode)
                JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
            ret = -1;
        }
        catch (FileNotFoundException e)
        {
            // the file was not found
            String msg = "File not found. " + e.getMessage(); 
            System.out.println("\nERROR: " + msg);
            if (signer.guiMode)
                JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
            ret = -1;
        }
        catch (Exception e)
        {
            // some other exception has happened
            String msg = "Exception occurred. " + e.getMessage(); 
            System.out.println("\nERROR: " + msg);
            if (signer.guiMode)
                JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            ret = -1;
        }
      
        if (ret == 0)
        {
            String msg = "UPBSW Script signed successfully!";
            System.out.println("\nSUCCESS: " + msg);
            if (signer.guiMode)
                JOptionPane.showMessageDialog(null, msg, "Success", JOptionPane.INFORMATION_MESSAGE);
        }
        
        System.exit(ret);
    }
    
    // constructor
    private UPBSSigner()
    {
        path = null;
        savePath = null;
    }
    
    // process command line arguments
    private void processArguments(String[] args)
    {
        // Arguments are read left to right, and --open and --save consume the next argument as
        // their value. A trailing --open with nothing after it falls to the error branch. Example:
        // "--open a.upbs --save b.upbs" sets both paths.
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equalsIgnoreCase("--help"))
            {
                displayHelp();
                System.exit(0);
            }
            else if (args[i].equalsIgnoreCase("--version"))
            {
                displayVersion();
                System.exit(0);
            }
            else if (args[i].equalsIgnoreCase("--open") && i < args.length - 1)
            {
                path = args[i+1];
                i++;
            }
            else if (args[i].equalsIgnoreCase("--save") && i < args.length - 1)
            {
                savePath = args[i+1];
                i++;
            }
            else
            {
                System.out.println("ERROR: Unknown or not enough argument (" + args[i] + ").");
                System.out.println("Use --help to display available arguments or do not enter any argument to show the GUI.");
                System.exit(-1);
            }
        }
    }
    
    // displays the help
    private void displayHelp()
    {
        displayInfo();
        System.out.println();
        System.out.println("--help         Display available arguments.");
        System.out.println("--version      Display the software version.");
        System.out.println("--open [path]  Open a .upbs file for signing.");
        System.out.println("--save [path]  Save signed file to specified path.");
    }
    
    // displays the version
    private void displayVersion()
    {
        System.out.println(Version.getVersionString(VERSION));
    }
    
    // displays information
    private void displayInfo()
    {
        System.out.println(APP_TITLE);
        System.out.println("Version : " + Version.getVersionString(VERSION));
    }
    
    // sign the file
    private void sign() throws IOException, InterruptedException
    {
        System.out.println();
        System.out.println("Input file: " + path);
        System.out.println("Output file: " + (savePath == null ? path : savePath));
        System.out.println();
        System.out.println("Creating new signature...");
        
        // The key is computed first, from a separate full read, so it describes the input before
        // anything is written.
        String signature = createSignature(calculateKey());
        
        System.out.println("Creating new UPBS file...");
        
        // This reader is opened only so that hasKey can tell whether the input already starts with
        // a "* key " line to drop.
        UPBSReader reader = new UPBSReader(new FileInputStream(path));
        
        // Without --save, the output goes to a file named path plus "old", which later replaces
        // the input.
        File output = new File(savePath == null ? path + "old" : savePath);
        
        // The content is copied byte for byte, as the key covers its bytes: everything after an
        // old signature line, or the whole file.
        byte[] content = Files.readAllBytes(Paths.get(path));
        // With an old key, start ends just past the first '\n'; without one it stays 0. The new
        // header therefore replaces an old one rather than stacking above it.
        int start = 0;
        while (reader.hasKey() && start < content.length && content[start++] != '\n');
        
        FileOutputStream writer = new FileOutputStream(output);
        writer.write(signature.getBytes());
        writer.write(content, start, content.length - start);
        
        writer.close();
        reader.close();
        
        // To replace in place, the input is deleted first, and a failed delete reaches main as the
        // "file is being used" message.
        if (savePath == null)
        {
            File oldFile = new File(path);
            if (oldFile.delete() == false)
                throw new InterruptedException();

            output.renameTo(oldFile);
        }
    }
    
    // calculates the key
    private byte[] calculateKey() throws IOException
    {
        // initialize reader
        UPBSReader reader = new UPBSReader(new FileInputStream(path));
        
        // The lines themselves are discarded. Reading to the end only pushes every content byte
        // through the digest, which never sees an existing signature line, so re-signing a signed
        // file gives the same key as signing its unsigned content.
        String line = reader.readLine();
        while (line != null)
            line = reader.readLine();

        // close reader
        reader.close();

        // The MD5 digest yields 16 bytes. It lives in the reader, not the stream, so it can still
        // be finished after close.
        return reader.getDigestKey();
    }
    
    // creates a signature from the key
    private String createSignature(byte[] key)
    {
        StringBuilder sb = new StringBuilder();
                
        // create new key

        sb.append("* key ");

        for (int i = 0; i < key.length; i++)
        {
            // %02X prints each byte as two upper-case hex digits, with negative bytes as their
            // unsigned value (-1 gives "FF"). So 16 bytes make the 32 characters that UPBSReader
            // parses after "* key ".
            sb.append(String.format("%02X", key[i]));
        }

        // UPBSReader skips everything after the hex key up to the '\n', so the signer and date are
        // not part of the hashed content.
        sb.append(" , ");
        
        // set signer
        
        sb.append("Signed by: " + System.getProperty("user.name") + ", ");
        
        // set date
        
        sb.append("Date: " + DATE_FORMAT.format(Calendar.getInstance().getTime()) + "\r\n");
        
        return sb.toString();
    }
}
