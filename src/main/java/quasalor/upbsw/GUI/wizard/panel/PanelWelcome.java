/*
 * Builds the wizard's first step, a single shared panel with a welcome heading, a support message
 * carrying the main frame's OEM support email, and a centred row of three mode buttons, each
 * followed by an info icon. Pressing a mode button stores the bootloader client (remote or local)
 * in the wizard options and asks the main frame to advance. Clicking an icon opens that mode's
 * description dialog. getNextPanel reads the stored client back to choose the next step. Showing
 * the panel resets the client to local, and the footer navigation hooks do nothing because the
 * mode buttons replace them.
 */
package quasalor.upbsw.GUI.wizard.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.font.QuasalorFont;
import quasalor.upbsw.GUI.wizard.dialog.WizardModeInformation;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.options.Mode;
import quasalor.upbsw.GUI.wizard.panel.options.Options.BootloaderClient;
import quasalor.utilities.OemVersion;
import quasalor.utilities.Resource;

public class PanelWelcome extends AbstractPanel {
    /**
     * Loaded once for all three info labels; if reading the resource throws IOException the field
     * stays null and the labels are built without an icon.
     */
    private static final ImageIcon INFO_ICON;

    static {
        ImageIcon icon = null;
        try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/upbsw/GUI/wizard/icon/info.png")) {
            icon = new ImageIcon(ImageIO.read(iconStream));
        } catch (IOException e) {}
        // Assigned after the try block so the final field is set exactly once, on both the success
        // and the failure path.
        INFO_ICON = icon;
    }

    /**
     * The %s receives the OEM support email in the constructor; the html wrapper makes the label
     * break at each br and centre its lines.
     */
    private static final String WELCOME_TEXT =
            "<html><center>This wizard will walk you through the process of updating the firmware<br>" +
            "on your device. Please follow the provided instructions.<br><br>" +
            "Should you have any questions or problems to report, contact us at:<br>" +
            "%s</center></html>";

    private static PanelWelcome instance;

    /**
     * Lazily creates the single instance without synchronisation. The constructor reads the main
     * frame's OEM version, so the first call needs the main frame to exist.
     */
    static PanelWelcome getInstance() {
        if (instance == null) {
            instance = new PanelWelcome();
        }
        return instance;
    }

    private PanelWelcome() {
        setLayout(new BorderLayout(0,0));
        setBorder(new EmptyBorder(20, 20, 0, 20));

        OemVersion oemVersion = WizardGUI.getMainFrame().getOemVersion();

        JPanel panelBorder = new BorderPanel();
        panelBorder.setLayout(new BoxLayout(panelBorder, BoxLayout.Y_AXIS));
        panelBorder.setBorder(new CuttingBorder(10.0f, 10.0f));
        this.add(panelBorder, BorderLayout.CENTER);

        JLabel lblWelcome = new JLabel("WELCOME!");
        lblWelcome.setFont(QuasalorFont.createLight(36.f));
        lblWelcome.setAlignmentX(CENTER_ALIGNMENT);
        panelBorder.add(Box.createVerticalStrut(50));
        panelBorder.add(lblWelcome);

        panelBorder.add(Box.createVerticalStrut(30));
        JLabel lblBrief = new JLabel(String.format(WELCOME_TEXT, oemVersion.getSupportEmail()));
        lblBrief.setFont(QuasalorFont.createLight(14.f));
        lblBrief.setAlignmentX(CENTER_ALIGNMENT);
        lblBrief.setHorizontalAlignment(SwingConstants.CENTER);
        panelBorder.add(lblBrief);

        JPanel panelButtons = new JPanel();
        panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));
        panelButtons.setAlignmentX(CENTER_ALIGNMENT);
        // A preferred height of Short.MAX_VALUE makes this row take the column's spare height, and
        // a width of 1 keeps it from widening the panel.
        panelButtons.setPreferredSize(new Dimension(1, Short.MAX_VALUE));
        panelBorder.add(panelButtons);
        panelBorder.add(Box.createVerticalStrut(150));

        // The button text is the mode's OEM-specific name, upper-cased.
        JButton btn25G = new JButton(Mode._25G.getName(oemVersion).toUpperCase());
        btn25G.setPreferredSize(new Dimension(130, 39));
        btn25G.addActionListener(e -> selectMode(Mode._25G));
        // Glue at both ends of the row centres the three button and icon groups.
        panelButtons.add(Box.createHorizontalGlue());
        panelButtons.add(btn25G);
        panelButtons.add(Box.createHorizontalStrut(5));
        JLabel lbl25GInfo = new JLabel(INFO_ICON);
        // Reacts on mouse press, not on a full click.
        lbl25GInfo.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showModeInfo(Mode._25G);
            }
        });
        panelButtons.add(lbl25GInfo);

        JButton btnMatrix = new JButton(Mode.MATRIX.getName(oemVersion).toUpperCase());
        btnMatrix.setPreferredSize(new Dimension(130, 39));
        btnMatrix.addActionListener(e -> selectMode(Mode.MATRIX));
        // 100 pixels separate the groups, and 5 pixels separate each button from its icon.
        panelButtons.add(Box.createHorizontalStrut(100));
        panelButtons.add(btnMatrix);
        panelButtons.add(Box.createHorizontalStrut(5));
        JLabel lblMatrixInfo = new JLabel(INFO_ICON);
        lblMatrixInfo.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showModeInfo(Mode.MATRIX);
            }
        });
        panelButtons.add(lblMatrixInfo);

        JButton btnExtenders = new JButton(Mode.EXTENDER.getName(oemVersion).toUpperCase());
        btnExtenders.setPreferredSize(new Dimension(130, 39));
        btnExtenders.addActionListener(e -> selectMode(Mode.EXTENDER));
        panelButtons.add(Box.createHorizontalStrut(100));
        panelButtons.add(btnExtenders);
        panelButtons.add(Box.createHorizontalStrut(5));
        JLabel lblExtendersInfo = new JLabel(INFO_ICON);
        lblExtendersInfo.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showModeInfo(Mode.EXTENDER);
            }
        });
        panelButtons.add(lblExtendersInfo);
        panelButtons.add(Box.createHorizontalGlue());
    }

    @Override
    public Component[] getFooter() {
        return null;
    }

    @Override
    public String[] getHeader() {
        return null;
    }

    @Override
    public int getStepNumber() {
        // Step 0 marks this panel as the first step.
        return 0;
    }

    @Override
    public Panel getNextPanel() {
        // For example, the 25G button stores REMOTE and leads to CONNECT, while Matrix or Extender
        // store LOCAL and lead to OPEN.
        return (BootloaderClient.REMOTE.equals(options.getClient())) ?
                Panel.CONNECT : Panel.OPEN;
    }

    @Override
    public Panel getPrevPanel() {
        // Going back from the first step leads to EXIT.
        return Panel.EXIT;

    }

    @Override
    public void setNextButton(JButton nextButton) {
        // We do not use the buttons at the footer, so this method has no effect.
    }

    @Override
    public void setPrevButton(JButton prevButton) {
        // We do not use the buttons at the footer, so this method has no effect.
    }

    @Override
    public void panelIsShown(boolean fwd) {
        // Runs on every showing, forward or back, so the client is local until a mode button
        // overrides it.
        options.setClient(BootloaderClient.LOCAL);
    }

    @Override
    public void panelIsHidden(boolean fwd) {
        // We do not need this method, so it has no effect.
    }

    @Override
    public void panelSpecial() {
        // We do not need this method, so it has no effect.
    }

    @Override
    public void panelSpecialCancel() {
        // We do not need this method, so it has no effect.
    }

    /**
     * Maps the mode to a client: 25G to remote, Extender and Matrix to local. Any other mode
     * returns early, so the wizard does not advance.
     */
    private void selectMode(Mode mode) {
        switch(mode) {
        case EXTENDER:
            // Fall through intended.
        case MATRIX:
            options.setClient(BootloaderClient.LOCAL);
            break;
        case _25G:
            options.setClient(BootloaderClient.REMOTE);
            break;
        default:
            return;
        }

        WizardGUI.getMainFrame().actionNext();
    }

    /**
     * Opens the mode's information dialog, owned by the main frame, using the current OEM version.
     * Any other mode does nothing.
     */
    private void showModeInfo(Mode mode) {
        OemVersion oemVersion = WizardGUI.getMainFrame().getOemVersion();
        switch(mode) {
        case EXTENDER:
            WizardModeInformation.showExtenderInformation(oemVersion, WizardGUI.getMainFrame());
            break;
        case MATRIX:
            WizardModeInformation.showMatrixInformation(oemVersion, WizardGUI.getMainFrame());
            break;
        case _25G:
            WizardModeInformation.show25GInformation(oemVersion, WizardGUI.getMainFrame());
            break;
        default:
            // Should never happen.
        }
    }
}
