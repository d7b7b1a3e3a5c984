/*
 * Pulls the address lines out of a JED file held in a byte array. parse fills two parallel lists,
 * one start address and one bit string for each line that begins with L and holds a '*'. The
 * getters read the lists back by index and return 0 or "" for an index at or past the end.
 */
package quasalor.stm32upb.component.composite.parser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class JEDParser
{
    /**
     * Parallel to lines: entry i is the decimal number after the L of the i-th accepted line.
     */
    private ArrayList<Integer> address = new ArrayList<Integer>();
    private ArrayList<String> lines = new ArrayList<String>();

    public int getLineCount()
    {
        return address.size();
    }

    public int getLineAddress(int index)
    {
        if(index < address.size())
        {
            return address.get(index);
        }
        return 0;
    }

    public String getLine(int index)
    {
        if(index < lines.size())
        {
            return lines.get(index);
        }
        return "";
    }

    /**
     * Appends to the lists without clearing them, so a second call adds after the first call's
     * lines; returns false only when reading throws IOException.
     */
    public boolean parse(byte[] jed)
    {
        ByteArrayInputStream stream = new ByteArrayInputStream(jed);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        try
        {
            while(reader.ready())
            {
                String temp = reader.readLine();
                if(!temp.isEmpty()
                        && temp.getBytes()[0] == 0x004c /* L */
                        && temp.indexOf("*") != -1)
                {
                    // Tokenizes the text between the L and the first '*', e.g. "L0008 10 1*" gives
                    // the tokens "0008", "10" and "1".
                    StringTokenizer st = new StringTokenizer(temp.substring(1, temp.indexOf("*")));
                    address.add(Integer.parseInt(st.nextToken()));
                    String line = "";
                    while(st.hasMoreTokens())
                    {
                        String bits = st.nextToken();
                        // Each token is padded with '0' to 8 characters and its characters are
                        // prepended one by one, so the string builds reversed; "L0008 10 1*"
                        // yields address 8 and line "0000000100000001", and characters past the
                        // eighth are dropped.
                        for (int i = 0; i < 8; i++)
                        {
                            if (i < bits.length())
                            {
                                line = bits.charAt(i) + line;
                            } else
                                line = "0" + line;
                        }
                    }
                    lines.add(line);
                }
            }
            reader.close();
            stream.close();
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }
}
