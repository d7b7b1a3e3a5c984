package quasalor.utilities;

import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Listener class that keeps track of characters and change font if unicode
 */
public class UnicodeKeyListener extends KeyAdapter {
    /** Text field */
    private JTextField textField;
    
    /** Unicode font */
    private Font unicodeFont;
    
    /** Standard font, that should be used for default ascii characters */
    private Font font;
    
    /**
     * Default constructor
     * @param _textField  Text field to listen to
     * @param _unicodeFont  Unicode font to set to the text field
     * @param _font  Font that the text fields font should be when there's no unicode
     */
    public UnicodeKeyListener(JTextField _textField, Font _unicodeFont, Font _font) {
        textField = _textField;
        unicodeFont = _unicodeFont;
        font = _font;
    }
    
    @Override
    public void keyReleased(KeyEvent e) {
        // The unicode font is used exactly when the text holds a character at or above 128, and
        // the standard font otherwise. The text is read on release, once the field has inserted
        // or deleted the typed character.
        if(textField.getText().chars().anyMatch(c -> c >= 128))
            textField.setFont(unicodeFont);
        else
            textField.setFont(font);
    }
}
