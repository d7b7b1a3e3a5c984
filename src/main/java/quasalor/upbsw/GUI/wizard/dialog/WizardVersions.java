/*
 * Shows the firmware versions read from one board, or the reason they could not be read. One
 * bordered content panel holds either the version table or the error panel, and setupVersions or
 * setupError swaps in the right one and sets the title. The caller then calls showDialog. The
 * error panel's bootload button forwards to a listener supplied by the caller and carries the
 * board's name as its action command.
 */
package quasalor.upbsw.GUI.wizard.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.window.QuasalorDialog;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.datamodel.deviceinfo.firmware.FirmwareInformation;
import quasalor.upbsw.GUI.wizard.dialog.versions.VersionsTableModel;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;
import quasalor.utilities.Resource;

/**
 * Wizard Versions dialog.
 */
public class WizardVersions extends QuasalorDialog
{

    /** Title format. */
    private static final String TITLE_FORMAT = "%s - Firmware versions";

    /** Panel: content. */
    private JPanel panelContent;

    /** Panel: version. */
    private VersionPanel panelVersion;

    /** Panel: error. */
    private ErrorPanel panelError;

    /**
     * Creates new {@link WizardVersions} instance
     *
     * @param actionBootload
     *        bootload action listener
     * @param owner
     *        owner component
     */
    public WizardVersions(final ActionListener actionBootload,
                          final Component owner)
    {
        super(true, owner);

        setModal(true);
        setPreferredSize(new Dimension(700, 400));
        setMinimumSize(new Dimension(300, 300));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png"))
        {
            setIconImage(ImageIO.read(iconStream));
        }
        catch (IOException e)
        {
        }

        // Wizard content
        JPanel panelContainer = new JPanel();
        panelContainer.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelContainer.setLayout(new BoxLayout(panelContainer, BoxLayout.Y_AXIS));
        panelContainer.setBorder(new EmptyBorder(20, 20, 0, 20));

        panelVersion = new VersionPanel();
        panelError = new ErrorPanel(actionBootload);

        panelContent = new BorderPanel();
        panelContent.setLayout(new BorderLayout(0, 0));
        panelContent.setBorder(new CuttingBorder(10f, 10f));
        panelContainer.add(panelContent);
        panelContainer.add(Box.createVerticalStrut(20));

        JPanel panelButtons = new JPanel();
        panelButtons.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));
        panelContainer.add(panelButtons);

        JButton btnOK = new JButton("OK");
        btnOK.setPreferredSize(new Dimension(105, 39));
        btnOK.addActionListener(e -> dispose());
        panelButtons.add(Box.createHorizontalGlue());
        panelButtons.add(btnOK);

        // Dialog
        setContent(panelContainer);
    }

    /**
     * Shows version list.
     *
     * @param board
     *        target board
     * @param fws
     *        firmware versions
     */
    public void setupVersions(final RemoteBoard board, final FirmwareInformation[] fws)
    {
        // A board named B gives the title "B - Firmware versions".
        setTitle(String.format(TITLE_FORMAT, board.toString()));

        panelVersion.setup(board, fws);
        // Removing the old child before adding keeps exactly one panel shown; revalidate and
        // repaint then lay out and draw the swapped content.
        panelContent.removeAll();
        panelContent.add(panelVersion, BorderLayout.CENTER);

        panelContent.revalidate();
        panelContent.repaint();
    }

    /**
     * Shows error panel.
     *
     * @param board
     *        target board
     * @param error
     *        error reason
     * @param isUpbModeSupported
     *        is UPB mode supported
     */
    public void setupError(final RemoteBoard board, final DeviceInformationException error, final boolean isUpbModeSupported)
    {
        setTitle(String.format(TITLE_FORMAT, board.toString()));

        panelError.setup(board, error, isUpbModeSupported);
        panelContent.removeAll();
        panelContent.add(panelError, BorderLayout.CENTER);

        panelContent.revalidate();
        panelContent.repaint();
    }

    /**
     * Shows dialog.
     */
    public void showDialog()
    {
        setVisible(true, getOwner());
    }


    /**
     * Error reason panel.
     */
    private class ErrorPanel extends JPanel
    {

        /** Format: error. */
        private static final String ERROR_FORMAT = "<html><center>%s<br>%s</center></html>";

        /** Label: error. */
        private JLabel lblError;

        /** Button: bootload. */
        private JButton btnBootload;

        /**
         * Creates new {@link ErrorPanel} instance
         *
         * @param actionBootload
         *        bootload action listener
         */
        public ErrorPanel(ActionListener actionBootload)
        {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            // Error info
            JPanel panelInfo = new JPanel();
            panelInfo.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

            add(Box.createVerticalStrut(5));
            add(panelInfo);
            add(Box.createVerticalStrut(10));

            // Reason
            lblError = new JLabel();
            panelInfo.add(lblError);

            // Buttons
            JPanel panelButtons = new JPanel();
            panelButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
            // Oversized preferred height lets the button row absorb spare vertical space in the
            // panel's BoxLayout.
            panelButtons.setPreferredSize(new Dimension(1, Short.MAX_VALUE));
            add(panelButtons);
            add(Box.createVerticalGlue());

            // Button: use bootloader
            btnBootload = new JButton("USE BOOTLOADER");
            // The listener comes from the dialog's creator, so bootloading is handled outside this
            // dialog.
            btnBootload.addActionListener(actionBootload);
            panelButtons.add(btnBootload);
        }

        /**
         * Sets up panel.
         *
         * @param board
         *        target board
         * @param error
         *        error
         * @param isUpbModeSupported
         *        is UPB mode supported
         */
        public void setup(final RemoteBoard board, final DeviceInformationException error, final boolean isUpbModeSupported)
        {
            DeviceInformationExceptionReason reason = error.getReason();
            String details = error.getDetails();

            // Null details are shown as an empty second line rather than the text "null".
            lblError.setText(String.format(ERROR_FORMAT,
                                           reason.getMessage(),
                                           details == null ? "" : details));

            // The action command carries the board's name so the shared bootload listener can tell
            // which board it was pressed for.
            btnBootload.setActionCommand(board.toString());
            // Visibility is set on every path, so reusing the panel never keeps the button state
            // of an earlier error.
            if (!isUpbModeSupported)
            {
                btnBootload.setVisible(false);
            }
            else
            {
                switch (reason)
                {
                    // Only connection, response and send failures offer the bootloader, and only
                    // when UPB mode is supported; every other reason hides the button.
                    case CONNECTION:
                    case RESPONSE:
                    case SEND:
                        btnBootload.setVisible(true);
                        break;
                    default:
                        btnBootload.setVisible(false);
                }
            }
        }
    }

    /**
     * Version panel.
     */
    private class VersionPanel extends JScrollPane
    {
        /** Table: verions. */
        private JTable tblVersions;

        /**
         * Creates new {@link VersionPanel} instance.
         */
        public VersionPanel()
        {
            // The table lives in this scroll pane's viewport, so long version lists scroll.
            tblVersions = new JTable(new VersionsTableModel());
            tblVersions.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setViewportView(tblVersions);
        }

        /**
         * Sets up panel.
         *
         * @param board
         *        target board
         * @param fws
         *        firmware versions
         */
        public void setup(final RemoteBoard board, final FirmwareInformation[] fws)
        {
            // Widths are applied on each setup, before the data is loaded; the table model must
            // supply at least four columns.
            tblVersions.getColumnModel().getColumn(0).setPreferredWidth(400);
            tblVersions.getColumnModel().getColumn(1).setPreferredWidth(200);
            tblVersions.getColumnModel().getColumn(2).setPreferredWidth(200);
            tblVersions.getColumnModel().getColumn(3).setPreferredWidth(200);
            ((VersionsTableModel) tblVersions.getModel()).setup(fws);
        }
    }
}
