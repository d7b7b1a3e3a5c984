/*
 * Hosts an undecorated wizard window that swaps step panels into the centre of a fixed frame of
 * header, footer and toolbars. A static block fixes one timestamped log folder per process, and
 * the constructor creates it on disk. initialize() must run once after construction; it builds the
 * chrome and then calls loadPanel, which needs the progress display, buttons and footer panel it
 * creates. Back and Next go through actionPrev and actionNext, which ask the shown panel for
 * permission before loadPanel swaps panels. The session flag decides whether closing asks for
 * confirmation first.
 */
package quasalor.upbsw.GUI.wizard.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.utility.WindowDragger;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.gui.component.window.toolbar.SimpleBottomMainToolbar;
import quasalor.gui.component.window.toolbar.UpperMainToolbar;
import quasalor.gui.font.QuasalorFont;
import quasalor.upbsw.GUI.wizard.panel.AbstractPanel;
import quasalor.upbsw.GUI.wizard.panel.Panel;
import quasalor.upbsw.GUI.wizard.panel.PanelSummary;
import quasalor.upbsw.GUI.wizard.panel.PanelTasks;
import quasalor.upbsw.GUI.wizard.progress.ProgressDisplay;
import quasalor.upbsw.UPBSWMain;
import quasalor.upbsw.about.UPBSWAboutHandler;
import quasalor.utilities.OemVersion;
import quasalor.utilities.Resource;
import quasalor.utilities.Version;
import quasalor.utilities.logger.LwLogger;

public class WizardGUIMainFrame extends JFrame {

  private static final String LOG_DIR = "Quasalor_Device_Updater_logs";
  /**
   * The pattern has no colons or spaces, so the formatted time works as a folder name; it is used
   * only in the static block below.
   */
  private static final SimpleDateFormat LOG_DATE_FORMAT =
      new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
  /**
   * Resolved once per class load, so every frame in this process shares one folder. For example, a
   * temp dir "/tmp" gives "/tmp/Quasalor_Device_Updater_logs/" followed by a millisecond
   * timestamp.
   */
  public static final String WORK_DIR;
  static {
    String tempPath = System.getProperty("java.io.tmpdir");
    // Appends the separator only when it is missing, so a temp path that already ends in one does
    // not get a doubled separator.
    if (!tempPath.endsWith(File.separator)) {
      tempPath += File.separator;
    }

    tempPath +=
        LOG_DIR + File.separator + LOG_DATE_FORMAT.format(Calendar.getInstance().getTime());
    WORK_DIR = tempPath;
  }

  /**
   * Both fields get defaults in the constructor; setOemVersion must run before initialize for the
   * company name to appear in the title and toolbar.
   */
  private OemVersion oemVersion;
  private boolean serviceMode;

  /**
   * Null until initialize loads the welcome panel; loadPanel relies on this being set before any
   * SPECIAL request.
   */
  private AbstractPanel shownPanel;
  private ProgressDisplay wProg;
  private JPanel contentPane;
  private JPanel panelMisc;
  private JButton btnNext;
  private JButton btnPrev;

  /**
   * A non-null prevSize means actionMaximize has filled the screen; the pair holds the bounds to
   * restore on the next toggle.
   */
  private Point prevLocation;
  private Dimension prevSize;
  /**
   * Kept in a field so the very same listener instance can later be removed from the Next button.
   */
  private ActionListener warningPopUp;
  /**
   * When true, closing without a running bootloader asks before exiting.
   */
  private boolean isSessionStarted;

  /**
   * Create the frame.
   */
  WizardGUIMainFrame() {
    // Runs before any UI exists, so the log folder is there before initialize is called.
    createTemp();
    oemVersion = OemVersion.QUASALOR;
    serviceMode = false;
  }

  void initialize() {
    // With no native title bar, the toolbar below supplies the window buttons, and WindowDragger
    // lets it move the frame.
    setUndecorated(true);

    setMinimumSize(new Dimension(900, 700));
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setBounds(100, 100, 1000, 700);
    // A failed icon read is ignored and the frame keeps its default icon; try-with-resources
    // closes the stream either way.
    try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png")) {
      setIconImage(
          ImageIO.read(iconStream));
    } catch (IOException e1) {
      // Do nothing
    }
    setTitle(oemVersion.getCompanyShort() + " " + "Device Updater" + " "
        + UPBSWMain.getApplicationVersionString());
    contentPane = new JPanel();
    contentPane.setDoubleBuffered(true);
    contentPane.setLayout(new BorderLayout(0, 0));
    setContentPane(contentPane);

    // Panel contains toolbar and progress display
    JPanel panelTop = new JPanel();
    panelTop.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
    panelTop.setLayout(new BoxLayout(panelTop, BoxLayout.Y_AXIS));
    contentPane.add(panelTop, BorderLayout.NORTH);

    UpperMainToolbar panelToolbar = new UpperMainToolbar(true, true, true, true, false,
        oemVersion.getCompanyShort() + " " + "Device Updater" + " - "
            + Version.convertVersionToString(UPBSWMain.APPLICATION_VERSION, false));
    panelToolbar.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionWindowToolbar(e);
      }
    });
    panelTop.add(panelToolbar);
    new WindowDragger(this, panelToolbar);

    wProg = ProgressDisplay.createArrowStyle(null);
    wProg.setFont(QuasalorFont.createRegular(14f));
    wProg.setForeground(Color.WHITE);
    wProg.setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
    wProg.setBorder(new EmptyBorder(5, 5, 5, 5));
    // This panel is wProg's parent, so hiding it in loadPanel hides the whole progress strip along
    // with its border.
    JPanel panelHeader = new BorderPanel();
    panelHeader.setLayout(new BoxLayout(panelHeader, BoxLayout.Y_AXIS));
    panelHeader.setBorder(new CuttingBorder(10f, 10f, new Insets(8, 20, 8, 20)));
    panelHeader.add(wProg);
    panelTop.add(panelHeader);

    // Panel contains navigation footer and bottom toolbar
    JPanel panelBottom = new JPanel();
    panelBottom.setLayout(new BoxLayout(panelBottom, BoxLayout.Y_AXIS));
    contentPane.add(panelBottom, BorderLayout.SOUTH);

    // This panel is panelMisc's parent; loadPanel hides it on the welcome step, which hides Back
    // and Next as well.
    JPanel panelFooter = new JPanel();
    panelBottom.add(panelFooter);
    panelFooter.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
    panelFooter.setLayout(new BorderLayout(0, 0));
    panelFooter.setBorder(new EmptyBorder(20, 20, 0, 20));

    JPanel panelPrev = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panelPrev.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
    panelFooter.add(panelPrev, BorderLayout.WEST);

    panelMisc = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
    panelMisc.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
    panelFooter.add(panelMisc, BorderLayout.CENTER);

    JPanel panelNext = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    panelNext.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
    panelFooter.add(panelNext, BorderLayout.EAST);

    btnNext = new JButton("NEXT");
    btnNext.setEnabled(true);
    btnNext.setPreferredSize(new Dimension(105, 37));
    btnNext.addActionListener(e -> actionNext());
    warningPopUp = (event) -> PanelTasks.warningPopUp();
    panelNext.add(btnNext);

    btnPrev = new JButton("BACK");
    btnPrev.setEnabled(true);
    btnPrev.setPreferredSize(new Dimension(105, 37));
    btnPrev.addActionListener(e -> actionPrev());
    panelPrev.add(btnPrev);

    SimpleBottomMainToolbar panelBottomToolbar = new SimpleBottomMainToolbar(this);
    panelBottom.add(panelBottomToolbar);

    // Shows the first step and then clears the session flag, so a fresh window closes without a
    // prompt.
    loadPanel(Panel.WELCOME, true);
    isSessionStarted = false;
  }

  void setServiceMode(boolean enabled) {
    serviceMode = enabled;
  }

  public boolean isServiceMode() {
    return serviceMode;
  }

  void setOemVersion(OemVersion oemVersion) {
    this.oemVersion = oemVersion;
  }

  public OemVersion getOemVersion() {
    return oemVersion;
  }

  /***
   * Loads given panels.
   * 
   * @param panel should be loaded
   * @param fwd passed to panelIsHidden() of the hidden panel and panelIsShown() of the shown
   *        panel; true when moving forward
   */
  public void loadPanel(Panel panel, boolean fwd) {
    // SPECIAL does not swap panels: it drops the warning listener while TASKS is shown, calls
    // panelSpecial on the current panel, then only rebuilds the footer below.
    if (Panel.SPECIAL.equals(panel)) {
      if (Panel.TASKS.getPanel().equals(shownPanel)) {
        btnNext.removeActionListener(warningPopUp);
      }
      shownPanel.panelSpecial();
    } else if (Panel.EXIT.equals(panel)) {
      // exit() ends the process, so the panel swap that follows does not run.
      exit();
    }

    if (!Panel.SPECIAL.equals(panel)) {
      if (shownPanel != null) {
        // The old panel is taken off the content pane before it is told it is hidden.
        contentPane.remove(shownPanel);
        shownPanel.panelIsHidden(fwd);
      }
      shownPanel = panel.getPanel();
      // Header
      String[] header = shownPanel.getHeader();
      // A panel with no header steps hides the progress strip; otherwise the strip shows its steps
      // and highlights the panel's step number.
      if (header == null) {
        wProg.getParent().setVisible(false);
      } else {
        wProg.getParent().setVisible(true);

        wProg.setSteps(header);
        wProg.setStep(shownPanel.getStepNumber());
        wProg.getParent().revalidate();
      }

      // Footer
      panelMisc.getParent().setVisible(!Panel.WELCOME.equals(panel));
      // A neighbour of EXIT turns the matching button's label into EXIT.
      if (Panel.EXIT.equals(shownPanel.getPrevPanel())) {
        btnPrev.setText("EXIT");
      } else {
        btnPrev.setText("BACK");
      }
      if (Panel.EXIT.equals(shownPanel.getNextPanel())) {
        btnNext.setText("EXIT");
      } else {
        btnNext.setText("NEXT");
      }

      shownPanel.setNextButton(btnNext);
      if (Panel.TASKS.getPanel().equals(shownPanel)) {
        // Removing before adding keeps a single registration when TASKS is loaded again; every
        // other panel ends up without the listener.
        btnNext.removeActionListener(warningPopUp);
        btnNext.addActionListener(warningPopUp);
      } else {
        btnNext.removeActionListener(warningPopUp);
      }
      shownPanel.setPrevButton(btnPrev);

      contentPane.add(shownPanel, BorderLayout.CENTER);
      shownPanel.panelIsShown(fwd);
    }
    // The footer is cleared and refilled on every call, SPECIAL included, so a panel's special
    // mode can change its footer components.
    panelMisc.removeAll();
    Component[] footer = shownPanel.getFooter();
    if (footer != null) {
      for (Component item : footer) {
        panelMisc.add(item);
      }
    }

    // Components were added and removed on a visible frame, so layout and painting must be redone.
    revalidate();
    repaint();
  }

  private void actionWindowToolbar(ActionEvent e) {
    String cmd = e.getActionCommand();
    // The current state is ORed with ICONIFIED, so bits such as maximized are kept while
    // minimizing.
    int state = getExtendedState();
    if (cmd.equals("UPPERMAINTOOLBAR_BUTTON_MAXIMIZE")
        || cmd.equals("UPPERMAINTOOLBAR_BUTTON_DOUBLE_CLICK")) {
      actionMaximize();
    } else if (cmd.equals("UPPERMAINTOOLBAR_BUTTON_MINIMIZE")) {
      setExtendedState(state | Frame.ICONIFIED);
    } else if (cmd.equals("UPPERMAINTOOLBAR_BUTTON_HELP")) {
      actionAbout();
    } else if (cmd.equals("UPPERMAINTOOLBAR_BUTTON_SCREENLOCK")) {
      // The SCREENLOCK command is handled as a close request.
      actionClose();
    }
  }

  public void actionNext() {
    // Next always re-enables Back and restores its label before the shown panel decides whether to
    // move.
    btnPrev.setEnabled(true);
    btnPrev.setText("BACK");
    // The session ends as soon as the next panel is the summary, even if the shown panel then
    // refuses to load it.
    if (shownPanel.getNextPanel().getPanel() instanceof PanelSummary) {
      sessionEnded();
    }
    if (shownPanel.isNextPanelLoadingAllowed()) {
      loadPanel(shownPanel.getNextPanel(), true);
    }
  }

  public void actionPrev() {
    // Back always re-enables Next and restores its label, then moves only if the shown panel
    // allows it.
    btnNext.setEnabled(true);
    btnNext.setText("NEXT");
    if (shownPanel.isPrevPanelLoadingAllowed()) {
      loadPanel(shownPanel.getPrevPanel(), false);
    }
  }

  private void actionClose() {
    // If the check throws, it is logged and the bootloader is treated as not running.
    boolean isBootloaderRunning = false;

    try {
      isBootloaderRunning = AbstractPanel.isBootloaderRunning();
    } catch (IOException e) {
      LwLogger.logException(e);
    }

    if (isBootloaderRunning) {
      int opt = QuasalorOptionPane.showConfirmDialog(this,
          "Bootloader is running.\nDo you want to abort the process?", "Confirmation",
          22);
      // Only a dialog result of 1 aborts; any other answer leaves the bootloader running and the
      // window open.
      if (opt == 1) {
        try {
          AbstractPanel.abortBootloader();
        } catch (IOException e) {
          LwLogger.logException(e);
        }
      }
    } else if (isSessionStarted) {
      int closeApplication = QuasalorOptionPane.showConfirmDialog(WizardGUI.getMainFrame(),
          "Are you sure you want to quit?", "Quit LDU?",
          22);
      // Only a result of 1 quits; the dialog is parented to WizardGUI.getMainFrame() rather than
      // this frame.
      if (closeApplication == 1) {
        exit();
      }
    } else {
      // With no bootloader running and no session started, the window exits without asking.
      exit();
    }
  }

  private void actionMaximize() {
    // Toggles the frame. On the primary screen with bounds (0,0,1920,1080) and a 40-pixel bottom
    // inset, the frame moves to (0,0) at 1920x1040; on any other screen insets are ignored and the
    // full bounds are used.
    if (prevSize == null) {
      Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
      Rectangle bounds = getGraphicsConfiguration().getBounds();
      prevSize = getSize();
      prevLocation = getLocation();
      if (bounds.x == 0 && bounds.y == 0) { // Primary screenbounds
        setLocation(bounds.x + screenInsets.left, bounds.y + screenInsets.top);
        setSize(bounds.width - screenInsets.left - screenInsets.right,
            bounds.height - screenInsets.top - screenInsets.bottom);
      } else {
        setLocation(bounds.x, bounds.y);
        setSize(bounds.width, bounds.height);
      }
    } else {
      setLocation(prevLocation);
      setSize(prevSize);
      // Clearing both fields marks the frame as restored, so the next toggle fills the screen
      // again.
      prevLocation = null;
      prevSize = null;
    }
  }

  private void actionAbout() {
    // Runs on its own thread so the toolbar's event handling does not wait for the about dialog.
    new Thread(new Runnable() {
      @Override
      public void run() {
        UPBSWAboutHandler.getInstance().showAbout();
      }
    }, "About dialog thread").start();
  }

  private void createTemp() {
    File dir = new File(WORK_DIR);
    // mkdirs also creates the shared parent log folder; its boolean result is not checked.
    dir.mkdirs();
  }

  @SuppressWarnings("unused")
  private void deleteTemp() {
    File tempDir = new File(WORK_DIR);

    if (tempDir.exists()) {
      deleteFilesDeep(tempDir);
    }
  }

  private void deleteFilesDeep(File parent) {
    // Children are deleted before their parent, since File.delete does not remove a directory that
    // still has entries.
    if (parent.isDirectory()) {
      File files[] = parent.listFiles();
      for (File file : files) {
        deleteFilesDeep(file);
      }
    }
    parent.delete();
  }

  /**
   * Marks work in progress, so actionClose asks before quitting.
   */
  public void sessionStarted() {
    isSessionStarted = true;
  }

  public void sessionEnded() {
    isSessionStarted = false;
  }
  
  public void exit() {
    // Logs a notice, then ends the JVM with status 0 without returning.
    LwLogger.logNotice("UPBSW quit.");
    System.exit(0);
  }
}
