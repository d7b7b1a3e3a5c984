package quasalor.upbscript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/*
 * This class 
 * - checks whether a script carries a matching signature key and was not modified,
 * - facilitates the reading of script files.
 */
public class UPBSReader
{
    private BufferedReader in;
    private MessageDigest md;
    private byte[] key;
    private String start;
    private byte[] startBytes;
    
    // initialise a signature object
    public UPBSReader(InputStream is) throws IOException
    {
        try
        {
            start = null;
            key = null;

            setKey(is);

            md = MessageDigest.getInstance("MD5");
            in = new BufferedReader(new InputStreamReader(new DigestInputStream(is, md), "UTF-8"));            
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException("Could not create digest reader!");
        }
    }
    
    // set key
    private void setKey(InputStream is) throws IOException
    {
        byte[] header = new byte[6];
        int n = is.read(header);

        if (!(header[0] == '*' && header[1] == ' ' && header[2] == 'k' && header[3] == 'e' && header[4] == 'y' && header[5] == ' '))
        {
            start = n > 0 ? new String(header, 0, n) : null;
            // The digest takes these bytes as they are in the file, as it does the rest.
            startBytes = n > 0 ? Arrays.copyOf(header, n) : null;
            return;
        }

        try
        {
            key = new byte[16];

            byte[] hex = new byte[32];
            is.read(hex);
            String hexKey = new String(hex);

            for (int i = 0; i < 32; i += 2)
            {
                int value = Integer.parseInt(hexKey.substring(i, i + 2), 16);
                key[i / 2] = (byte) value;
            }
        }
        catch (NumberFormatException e)
        {
            key = new byte[0];
        }

        // skip the rest of the signature line
        int c = 0;
        while (c != 10 && c != -1)
             c = is.read();
    }

    // get key
    public byte[] getKey()
    {
        return key;
    }

    // get the current key of the digest
    public byte[] getDigestKey()
    {
        return md.digest();
    }

    // returns true, if the reader found a key
    public boolean hasKey()
    {
        return key != null;
    }
    
    // returns true, if the script's key matches the digest of its content
    public boolean isAuthentic()
    {
        byte[] digest = md.digest();

        if (key == null || digest == null || key.length != digest.length)
            return false;

        for (int i = 0; i < digest.length; i++)
            if (key[i] != digest[i])
                return false;

        return true;
    }

    // read next line, returns null if end of file reached
    public String readLine() throws IOException
    {
        if (start != null)
        {
            md.update(startBytes);
            String line = in.readLine();
            // At the end of the file the line break read into start ends the line.
            String ret = line != null ? start + line : start.endsWith("\n") ? start.substring(0, start.length() - 1) : start;
            start = null;
            return ret;
        }
        
        return in.readLine();
    }

    // close the reader
    public void close() throws IOException
    {
        in.close();
    }
}
