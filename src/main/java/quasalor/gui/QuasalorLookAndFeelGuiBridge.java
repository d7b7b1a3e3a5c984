/*
 * Adapts DefaultGuiBridge to the Quasalor look. Panels, buttons and text fields get its colors,
 * borders and upper-case labels. Message, confirmation and content dialogs go through
 * QuasalorOptionPane and QuasalorDialog. The static conv methods translate the bridge's message
 * types, option sets and return values to and from the option pane's constants, so callers only
 * see bridge codes. One shared instance is obtained through getInstance.
 */
package quasalor.gui;

import java.awt.Component;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.window.QuasalorDialog;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.utilities.gui.DefaultGuiBridge;

public class QuasalorLookAndFeelGuiBridge extends DefaultGuiBridge {
  private static QuasalorLookAndFeelGuiBridge instance;

  public static QuasalorLookAndFeelGuiBridge getInstance() {
    // Created on first use; the constructor is protected, so other code goes through this method
    // or a subclass.
    if (instance == null) instance = new QuasalorLookAndFeelGuiBridge();
    return instance;
  }

  /** Maps a message type of the bridge to the option pane's message type. */
  public static int convType(int type) {
    switch (type) {
      case MESSAGE_INFORMATION:
        return QuasalorOptionPane.INFORMATION_MESSAGE;
      case MESSAGE_WARNING:
        return QuasalorOptionPane.WARNING_MESSAGE;
      case MESSAGE_ERROR:
        return QuasalorOptionPane.ERROR_MESSAGE;
      case MESSAGE_QUESTION:
        return QuasalorOptionPane.QUESTION_MESSAGE;
    }
    // An unknown type fails with an exception instead of producing a dialog with an unmapped
    // message type.
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /** Maps an option set of the bridge to the option pane's option set. */
  public static int convOptions(int options) {
    switch (options) {
      case OPTIONS_OK:
        return QuasalorOptionPane.DEFAULT_OPTION;
      case OPTIONS_YES_NO:
        return QuasalorOptionPane.YES_NO_OPTION;
      case OPTIONS_YES_NO_CANCEL:
        return QuasalorOptionPane.YES_NO_CANCEL_OPTION;
    }
    throw new IllegalArgumentException("Invalid options: " + options);
  }

  /** Maps the option pane's return value to the bridge's return value. */
  public static int convReturn(int ret) {
    switch (ret) {
      case QuasalorOptionPane.YES_OPTION:
        return OPTION_YES;
      case QuasalorOptionPane.NO_OPTION:
        return OPTION_NO;
    }
    // Any value other than yes or no, including a cancel, is reported as OPTION_CANCEL.
    return OPTION_CANCEL;
  }

  protected QuasalorLookAndFeelGuiBridge() {
    super();
  }

  @Override
  public JPanel createBackgroundPanel() {
    JPanel panel = new JPanel();
    panel.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
    return panel;
  }

  @Override
  public JPanel createPanel() {
    JPanel panel = new BorderPanel();
    panel.setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
    // CuttingBorder doubles its arguments, so 10 gives 20-pixel corner arcs and insets of 5 on
    // each side.
    panel.setBorder(new CuttingBorder(10, 10));
    return panel;
  }

  @Override
  public JButton createButton(String text) {
    return super.createButton(text.toUpperCase());
  }

  @Override
  public JTextField createTextField() {
    JTextField text = super.createTextField();
    text.setBorder(new BevelBorder(BevelBorder.LOWERED));
    return text;
  }

  @Override
  public void showMessageDialog(Component owner, String title, String message, int type) {
    // The bridge passes the title before the message, but the option pane takes the message first,
    // hence the swapped order.
    QuasalorOptionPane.showMessageDialog(owner, message, title, convType(type));
  }

  @Override
  public int showConfirmationDialog(Component owner, String title, String message, int type, int options) {
    return convReturn(QuasalorOptionPane.showConfirmDialog(owner, message, title, convOptions(options), convType(type)));
  }

  @Override
  public void showDialog(Component owner, String title, JPanel content, WindowListener listener, boolean resizable) {
    QuasalorDialog dialog = new QuasalorDialog(resizable, owner);
    dialog.addWindowListener(listener);
    // Because the dialog is modal, setVisible below blocks until it closes; the listener is
    // attached before that, so it receives the opening and closing events.
    dialog.setModal(true);
    dialog.setTitle(title);
    dialog.setContent(content);
    // Centering uses the dialog's size at this moment, so it comes after the content is set.
    dialog.setLocationRelativeTo(owner);
    dialog.setVisible(true);
  }
}
