/*
 * Shows a modal, read-only dialog describing one wizard mode for a given OEM version. Each static
 * entry point builds a fresh dialog and passes a fixed Mode to showDialog, which fills the
 * scrollable InfoPanel and sets the title before making the dialog visible. The constructor only
 * builds the layout: a bordered, scrolling information area above a right-aligned OK button that
 * disposes the dialog.
 */
package quasalor.upbsw.GUI.wizard.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.window.QuasalorDialog;
import quasalor.upbsw.GUI.wizard.dialog.modeinfo.InfoPanel;
import quasalor.upbsw.GUI.wizard.panel.options.Mode;
import quasalor.utilities.OemVersion;
import quasalor.utilities.Resource;

/**
 * Wizard mode information dialog.
 */
public class WizardModeInformation extends QuasalorDialog
{

    /** Title format. */
    private static final String FORMAT_TITLE = "%s mode information";

    /** Information panel. */
    private InfoPanel panelInfo;

    /**
     * Shows information about Extender mode.
     *
     * @param oem
     *        OEM version
     * @param owner
     *        owner component
     */
    public static void showExtenderInformation(final OemVersion oem, final Component owner)
    {
        // A new instance is built on every call, so nothing carries over between showings.
        WizardModeInformation dialog = new WizardModeInformation(owner);
        dialog.showDialog(oem, Mode.EXTENDER);
    }

    /**
     * Shows information about Matrix mode.
     *
     * @param oem
     *        OEM version
     * @param owner
     *        owner component
     */
    public static void showMatrixInformation(final OemVersion oem, final Component owner)
    {
        WizardModeInformation dialog = new WizardModeInformation(owner);
        dialog.showDialog(oem, Mode.MATRIX);
    }

    /**
     * Shows information about 25G mode.
     *
     * @param oem
     *        OEM version
     * @param owner
     *        owner component
     */
    public static void show25GInformation(final OemVersion oem, final Component owner)
    {
        WizardModeInformation dialog = new WizardModeInformation(owner);
        dialog.showDialog(oem, Mode._25G);
    }

    /**
     * Creates new {@link WizardModeInformation} instance.
     *
     * @param owner
     *        owner component
     */
    private WizardModeInformation(final Component owner)
    {
        // Modality, size limits and dispose-on-close are set here, before any content exists, so
        // every entry point gets the same window behaviour.
        super(true, owner);

        setModal(true);
        setPreferredSize(new Dimension(500, 500));
        setMinimumSize(new Dimension(300, 300));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // A failure to read the icon is swallowed, so the dialog is still built, just without its
        // icon.
        try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png"))
        {
            setIconImage(ImageIO.read(iconStream));
        }
        catch (IOException e)
        {
        }

        JPanel panelContent = new JPanel();
        panelContent.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelContent.setLayout(new BoxLayout(panelContent, BoxLayout.Y_AXIS));
        panelContent.setBorder(new EmptyBorder(20, 20, 0, 20));

        JPanel panelInfoContainer = new BorderPanel();
        panelInfoContainer.setLayout(new BorderLayout(0, 0));
        // The oversized preferred height lets this panel take the vertical space left by the fixed
        // rows under the vertical BoxLayout, and the 1-pixel width keeps it from widening the
        // dialog.
        panelInfoContainer.setPreferredSize(new Dimension(1, Short.MAX_VALUE));
        panelInfoContainer.setBorder(new CuttingBorder(10f, 10f));
        panelContent.add(panelInfoContainer);
        panelContent.add(Box.createVerticalStrut(20));

        JScrollPane scrollPane = new JScrollPane();
        // Raises scrolling from the default 1 pixel to 16 pixels per unit, so wheel and arrow
        // scrolling move at a usable speed through long text.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        panelInfoContainer.add(scrollPane, BorderLayout.CENTER);

        panelInfo = new InfoPanel();
        scrollPane.setViewportView(panelInfo);

        JPanel panelButtons = new JPanel();
        panelButtons.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));
        panelContent.add(panelButtons);

        JButton btnOK = new JButton("OK");
        btnOK.setPreferredSize(new Dimension(100, 39));
        btnOK.addActionListener(e -> dispose());
        // Glue before the button pushes OK to the right edge of the button row.
        panelButtons.add(Box.createHorizontalGlue());
        panelButtons.add(btnOK);

        // Dialog
        setContent(panelContent);
    }

    /**
     * Shows dialog.
     *
     * @param oem
     *        OEM version
     * @param mode
     *        mode
     */
    private void showDialog(final OemVersion oem, final Mode mode)
    {
        // The panel is filled and the title set before the dialog becomes visible, so it never
        // appears empty or untitled; a mode name X gives the title "X mode information".
        panelInfo.setup(oem, mode);
        setTitle(String.format(FORMAT_TITLE, mode.getName(oem)));
        setVisible(true, getOwner());
    }

}
