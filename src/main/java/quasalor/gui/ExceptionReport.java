/*
 * Shows a throwable in a modal error dialog after passing it to LwLogger. report builds a
 * plain-text stack trace headed by the current thread's name, and an HTML summary from the
 * caller's brief text. It loads both into one shared panel and shows that panel through
 * JOptionPane. registerUncaughtHandler routes uncaught exceptions into report with a fixed
 * summary. The panel is reused, so each call overwrites the previous texts.
 */
package quasalor.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import quasalor.utilities.logger.LwLogger;

public abstract class ExceptionReport
{
  /**
   * The brief is wrapped in HTML so the JLabel can show several lines, with each newline turned
   * into a break; e.g. "Save failed\nDisk full" renders as two lines, a blank line and then
   * "Details:".
   */
  private static final String
    FORMAT_HTML = "<html>$$TEXT$$<br><br>Details:</html>",
    FORMAT_BREAK = "<br>";
  private static final ExceptionDialog dialog = new ExceptionDialog();

  public static void report(Throwable e, String brief)
  {
    LwLogger.logException(e);
    StackTraceElement[] elements = e.getStackTrace();

    String report = "Thread \"" + Thread.currentThread().getName() + "\" " + e.toString();
    // Each frame goes on its own indented line, marked with "@", under the header line.
    for(int i = 0; i < elements.length; i++) report += "\n   @ " + elements[i].toString();
    brief = brief.replace("\n", FORMAT_BREAK);
    brief = FORMAT_HTML.replace("$$TEXT$$", brief);

    dialog.setText(brief, report);
    JOptionPane.showMessageDialog(null, dialog, "Exception occured", JOptionPane.ERROR_MESSAGE);
  }

  public static void registerUncaughtHandler()
  {
    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
    // The property names a class with a public no-argument constructor and a handle(Throwable)
    // method, which is why ExceptionHandler is public and static and declares handle.
    System.setProperty("sun.awt.exception.handler", ExceptionHandler.class.getName());
  }

  private static class ExceptionDialog extends JPanel
  {
    private JTextArea txtMessage;
    private JLabel lblBrief;

    public ExceptionDialog()
    {
      setPreferredSize(new Dimension(400,250));
      GridBagLayout gridBagLayout = new GridBagLayout();
      gridBagLayout.columnWidths = new int[]{0, 0};
      gridBagLayout.rowHeights = new int[]{0, 0, 0};
      gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
      // Row 0 keeps the label at its natural height, while row 1 takes all extra space for the
      // trace.
      gridBagLayout.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
      setLayout(gridBagLayout);

      lblBrief = new JLabel("New label");
      GridBagConstraints gbc_lblBrief = new GridBagConstraints();
      gbc_lblBrief.fill = GridBagConstraints.HORIZONTAL;
      gbc_lblBrief.insets = new Insets(0, 0, 5, 0);
      gbc_lblBrief.gridx = 0;
      gbc_lblBrief.gridy = 0;
      add(lblBrief, gbc_lblBrief);

      JScrollPane scrollPane = new JScrollPane();
      GridBagConstraints gbc_scrollPane = new GridBagConstraints();
      gbc_scrollPane.fill = GridBagConstraints.BOTH;
      gbc_scrollPane.gridx = 0;
      gbc_scrollPane.gridy = 1;
      add(scrollPane, gbc_scrollPane);

      txtMessage = new JTextArea();
      txtMessage.setFont(new Font("Monospaced", Font.PLAIN, 11));
      txtMessage.setEditable(false);
      scrollPane.setViewportView(txtMessage);
    }

    public void setText(String brief, String msg)
    {
      lblBrief.setText(brief);
      txtMessage.setText(msg);
      // Moves the caret back to the start so the scroll pane shows the top of the trace rather
      // than its end.
      txtMessage.setCaretPosition(0);
    }
  }

  public static class ExceptionHandler implements Thread.UncaughtExceptionHandler
  {
    public void handle(Throwable thrown)
    {
      report(thrown, "Uncaught exception occured.");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable thrown)
    {
      report(thrown, "Uncaught exception occured.");
    }
  }
}
