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

  /**
   * Created on first call. The protected constructor leaves room for subclasses.
   */
  public static QuasalorLookAndFeelGuiBridge getInstance() {
    if (instance == null) instance = new QuasalorLookAndFeelGuiBridge();
    return instance;
  }

  /** Maps a message type of the bridge to the option pane's message type. */
  public static int convType(int type) {
    switch (type) {
      case 10:
        return 11;
      case 11:
        return 12;
      case 12:
        return 13;
      case 13:
        return 14;
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /** Maps an option set of the bridge to the option pane's option set. */
  public static int convOptions(int options) {
    switch (options) {
      case 20:
        return 20;
      case 21:
        return 22;
      case 22:
        return 23;
    }
    throw new IllegalArgumentException("Invalid options: " + options);
  }

  /** Maps the option pane's return value to the bridge's return value. */
  public static int convReturn(int ret) {
    switch (ret) {
      case 1:
        return 1;
      case 2:
        return 0;
    }
    return -1;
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
    panel.setBorder(new CuttingBorder(10, 10));
    return panel;
  }

  @Override
  public JButton createButton(String text) {
    // Button labels are always upper-cased. A null text throws here.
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
    // The bridge takes the title before the message, but the option pane takes the message before
    // the title.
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
    // Modal and shown last, so this call blocks until the dialog closes. The listener is attached
    // before showing so it sees the opening events.
    dialog.setModal(true);
    dialog.setTitle(title);
    dialog.setContent(content);
    dialog.setLocationRelativeTo(owner);
    dialog.setVisible(true);
  }
}
