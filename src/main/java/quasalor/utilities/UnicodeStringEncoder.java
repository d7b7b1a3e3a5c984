package quasalor.utilities;

/**
 * Unicode encoder and decoder class, capable of translating non-ASCII characters to and from
 * unicode escape sequences.
 *
 */
public class UnicodeStringEncoder {
    /**
     * Encodes given string into unicode
     * @param _input  String to translate to unicode
     * @return Unicode character array as string
     */
    public static String encodeString(String _input) {
        // Initialize
        String out = "";
        
        // Encode per char
        for(char s : _input.toCharArray()) {
            // Characters below 128 other than the backslash pass through. Every other char, each
            // half of a surrogate pair included, becomes a six-character escape.
            if(s<128 && s!='\\')
                out += s;
            else
                out += encodeChar(s);
        }
        
        return out;
    }
    
    /**
     * Decodes given unicode character array (as string) into text
     * @param _input  String to translate from unicode
     * @return Decoded characters
     */
    public static String decodeString(String _input) {
        // Initialize
        String out = "", ch = "";
        int next = 0;
        
        for(char s : _input.toCharArray()) {
            // Start of a new unicode character
            if(s=='\\') {
                if(!ch.isEmpty())
                    out += convertChar(ch);
                
                // An escape takes the five characters after the backslash: the 'u' and four hex
                // digits.
                next = 5;
                ch = "\\";
            }
            // Whitespace ends a pending unicode character and is written as a space
            else if(s==' ' || s=='\n' || s=='\t') {
                if(!ch.isEmpty())
                    out += convertChar(ch);
                ch = "";
                // Spaces, newlines and tabs all come out as a single space, so decoding does not
                // restore newlines or tabs.
                out += " ";
                next = 0;
            }
            // Unicode character detected, build decode string
            else if(next>0) {
                ch += s;
                --next;
            }
            // Normal character
            else {
                // A collected escape is converted only when a normal character, a backslash,
                // whitespace or the end of input follows it.
                if(!ch.isEmpty()) {
                    out += convertChar(ch);
                    ch = "";
                }
                
                out += s;
            }
        }
        // Check if last string remains to be decoded
        if(!ch.isEmpty())
            out += convertChar(ch);
        
        return out;
    }

    /**
     * Hex escape sequence to unicode character
     * @param ch  Escape hex sequence
     * @return Unicode character
     */
    public static char convertChar(String ch) {
        // Adjust if necessary
        if(ch.startsWith("\\u"))
            ch = ch.substring(2);
        
        return (char)Integer.parseInt(ch, 16);
    }
    
    /**
     * Character to hex escape sequence
     * @param ch  Unicode character
     * @return Hex escape sequence
     */
    public static String encodeChar(char ch) {
        // A char is at most 0xffff, so %04x always gives exactly four lowercase hex digits. For
        // example, 0xe9 gives u00e9 after the backslash.
        return "\\u"+String.format("%04x", (int)ch);
    }
}
