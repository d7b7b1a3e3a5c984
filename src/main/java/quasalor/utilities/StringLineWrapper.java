package quasalor.utilities;

/**
 * Hard or soft wrap given text by number of characters.
 */
public class StringLineWrapper {
    /** Default line break */
    private final static String DEFAULT_LINE_BREAK = "\n";
    
    /** Number of lines */
    private int numberOfLines;
    
    /** Soft wrapped text */
    private String text;
    
    /**
     * Default constructor
     * @param _text  Text to soft wrap
     * @param _lineBreak  Line break
     * @param _charLimit  Character count limit per line
     * @param _wordWrap  TRUE if we should use word wrap when breaking long lines
     */
    public StringLineWrapper(String _text, String _lineBreak, int _charLimit, boolean _wordWrap) {
        // Adjust constructor parameters
        if(_lineBreak==null) _lineBreak = DEFAULT_LINE_BREAK;
        // Same defaults as wrap applies; the line count below has to search for the exact break
        // string that wrap inserted.
        if(_charLimit<1) _charLimit = 1;
        
        // Soft wrap text
        text = _text==null ? null : wrap(_text, _lineBreak, _charLimit, _wordWrap);
        
        // Count line breaks
        numberOfLines = 1;
        // Counting starts at one line, so null text or text without breaks gives 1. Each search
        // resumes one character past the start of the previous match.
        int offset = 0;
        while(text!=null && (offset=text.indexOf(_lineBreak, offset)+1)>0)
            ++numberOfLines;
    }
    
    /**
     * Simplified constructor with no word wrap
     * @param _text  Text to soft wrap
     * @param _lineBreak  Line break
     * @param _charLimit  Character count limit per line
     */
    public StringLineWrapper(String _text, String _lineBreak, int _charLimit) {
        this(_text, _lineBreak, _charLimit, false);
    }
    
    /**
     * Simplified constructor using default line break
     * @param _text  Text to soft wrap
     * @param _charLimit  Character count limit per line
     */
    public StringLineWrapper(String _text, int _charLimit) {
        this(_text, DEFAULT_LINE_BREAK, _charLimit);
    }
    
    /**
     * Simplified constructor using default line break and character limit
     * @param _text  Text to soft wrap
     */
    public StringLineWrapper(String _text) {
        this(_text, 50);
    }
    
    /**
     * Static string wrapping. Hard wraps text by inserting a new line break every given number
     * of characters.
     * @param _text  Text that should be hard wrapped
     * @param _lineBreak  Line break (leave NULL for default)
     * @param _charLimit  Character limit per line
     * @param _wordWrap  Word wrap long lines
     * @return Wrapped text
     */
    public static String wrap(String _text, String _lineBreak, int _charLimit, boolean _wordWrap) {
        // Check input
        if(_text==null) return null;
        if(_lineBreak==null) _lineBreak = DEFAULT_LINE_BREAK;
        // With a limit of 0, every slice would be empty and n would never advance.
        if(_charLimit<1) _charLimit = 1;
        
        // Initializations
        boolean ok;
        int tl, n = 0, length = _text.length();
        StringBuilder sb = new StringBuilder(length+32);
        
        // Process
        while(length-n>0) {
            // Temp line -- used in case new line is already present anywhere in the temp line
            String t, temp = _text.substring(n, n+_charLimit<length ? n+_charLimit : length);
            // By default the whole slice is the line, which gives a hard break at exactly
            // _charLimit characters.
            t = temp;
            
            // Handle existing new line
            if((tl=temp.indexOf("\n"))>-1) {
                t = temp.substring(0, tl);
                // An input newline ends the line early. n skips the newline itself, which becomes
                // _lineBreak below, or is dropped when it is the last character of the text.
                n = n + 1;
                ok = true;
            }
            else ok = false;
            
            // Word wrap; find space at end of line, break there
            if(!ok && _wordWrap) {
                // Detect end of text
                if(!ok)
                    ok = length<=(n+temp.length());
                // Detect no wrap (end of line is space, skip it)
                if(!ok && Character.isWhitespace(_text.charAt(n+temp.length()))) {
                    // The character just past the slice is whitespace, so the slice fits as is and
                    // that one character is used up in place of the break.
                    n = n + 1;
                    ok = true;
                }
                // Get real wrap point
                if(!ok) {
                    // tl ends one past the last whitespace in the slice. If the slice has none, tl
                    // is 0 and the line is hard broken at the limit.
                    for(tl=temp.length(); tl>0 && !Character.isWhitespace(temp.charAt(tl-1)); tl--);
                    if(tl>0) {
                        // Example: "hello world" with limit 8 gives the slice "hello wo" and tl is
                        // 6. The line is "hello", the space is skipped and the next slice starts
                        // at "world".
                        t = temp.substring(0, tl-1);
                        n = n + 1;
                    }
                }
            }
            
            // Append line
            sb.append(t);
            // Together with the +1 above, this also skips any dropped newline or whitespace.
            n += t.length();
            
            // Append new line
            if(length-n>0)
                sb.append(_lineBreak);
        }
        
        return sb.toString();
    }
    
    /**
     * Get number of lines
     * @return Number of lines
     */
    public int getNumberOfLines() {
        return numberOfLines;
    }
    
    /**
     * Get wrapped text
     * @return Wrapped text
     */
    @Override
    public String toString() {
        return text;
    }
    
    /**
     * Test equality against another StringLineWrapper
     * @param o  Object to compare against
     * @return TRUE if object is the same as this
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof StringLineWrapper))
            return false;
        return text==null ? ((StringLineWrapper)o).text==null : text.equals(((StringLineWrapper)o).text);
    }
}
