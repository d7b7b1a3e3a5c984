/*
 * Lays out one DevicePanel card per device in a three-column grid, with a progress panel above it,
 * and acts as the ProgressListener for the scan that produces the devices. progressStarted shows
 * only the progress panel, progressEnded hides both, and initialize builds the cards from
 * index-aligned arrays and shows the grid. update and selectDefaultOrNoneTask find the card whose
 * board equals the device's board and forward the call to it. interrupt sets a flag that the
 * scanner reads through progressInterrupted, and progressStarted clears it.
 */
package quasalor.upbsw.GUI.wizard.panel.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.upbsw.GUI.datamodel.deviceinfo.DeviceInformation;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;
import quasalor.upbsw.GUI.wizard.dialog.WizardFirmwareSelect;
import quasalor.upbsw.GUI.wizard.dialog.WizardVersions;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.upbsw.GUI.wizard.panel.options.TcpBootloadInterface;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;

public class DevicesPanel extends JPanel implements ProgressListener {
    private static final int COLUMNS = 3;
    private static final int VERTICAL_GAP = 3;
    private static final int HORIZONTAL_GAP = 3;

    /**
     * Set by interrupt and cleared by progressStarted, so an earlier interrupt does not cancel a
     * new run.
     */
    private volatile boolean interrupted;
    private DevicesProgressPanel progress;
    /**
     * The card grid; in initialize the array parameter shadows this field, so the grid is reached
     * through this.devices there.
     */
    private JPanel devices;

    public DevicesPanel() {
        interrupted = false;

        setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
        setLayout(new BorderLayout(0, 0));

        progress = new DevicesProgressPanel();
        progress.setVisible(false);
        add(progress, BorderLayout.NORTH);

        devices = new JPanel();
        devices.setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
        devices.setVisible(false);
        add(devices, BorderLayout.CENTER);
        // Uses four columns: the first three have weight 1.0 and share the width equally, and the
        // fourth has a tiny weight. The two-entry row settings are replaced once initialize knows
        // the row count.
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] {0, 0};
        gridBagLayout.rowWeights = new double[] {0.0, 0.0};
        gridBagLayout.columnWidths = new int[COLUMNS + 1];
        gridBagLayout.columnWeights = new double[COLUMNS + 1];
        devices.setLayout(gridBagLayout);

        for (int i = 0; i < COLUMNS + 1; ++i) {
            gridBagLayout.columnWidths[i] = 0;
            gridBagLayout.columnWeights[i] = i < COLUMNS ? 1.0 : Double.MIN_VALUE;
        }
    }

    public void interrupt() {
        interrupted = true;
    }

    public void initialize(BootloadDevice[] devices,
            DeviceStatus[] statuses,
            DeviceInformation[] infos,
            DeviceInformationException[] errors,
            PackageInformation info,
            ActionListener actionBootload,
            boolean isAdvanced) throws IndexOutOfBoundsException {
        // The four arrays must be index-aligned; any length mismatch throws before anything is
        // built.
        if (devices.length != infos.length
                || devices.length != statuses.length
                || devices.length != errors.length) {
            throw new IndexOutOfBoundsException("Uneven data supplied!");
        }

        // One versions dialog and one firmware dialog are shared by every card.
        WizardVersions dialogVersions = new WizardVersions(actionBootload, SwingUtilities.getWindowAncestor(this));
        WizardFirmwareSelect dialogFirmwares = new WizardFirmwareSelect(info, SwingUtilities.getWindowAncestor(this));

        // Clears cards from an earlier call, so initialize can run again.
        this.devices.removeAll();

        for (int i = 0; i < devices.length; ++i) {
            DevicePanel panel = new DevicePanel(((TcpBootloadInterface) devices[i].getInterface()).getBoard(),
                    isAdvanced,
                    dialogVersions,
                    dialogFirmwares);
            panel.update(devices[i], statuses[i], infos[i], errors[i]);

            GridBagConstraints gbc_panel = new GridBagConstraints();
            gbc_panel.insets = new Insets(VERTICAL_GAP, HORIZONTAL_GAP, VERTICAL_GAP, HORIZONTAL_GAP);
            gbc_panel.fill = GridBagConstraints.HORIZONTAL;
            gbc_panel.anchor = GridBagConstraints.NORTH;
            // Cards fill row by row; card 4 goes to column 1, row 1.
            gbc_panel.gridx = i % COLUMNS;
            gbc_panel.gridy = i / COLUMNS;
            this.devices.add(panel, gbc_panel);
        }

        if (this.devices.getComponentCount() > 0) {
            // Give the remaining vertical space to the last row weight entry
            double[] weights = new double[(this.devices.getComponentCount() + COLUMNS - 1) / COLUMNS];
            weights[weights.length - 1] = 1.0;
            GridBagLayout layout = (GridBagLayout) this.devices.getLayout();
            layout.rowWeights = weights;
        }

        this.devices.revalidate();

        stateFinished();
    }

    /**
     * Devices without a TCP interface or board are ignored, and only the first card with an equal
     * board is updated.
     */
    public void update(BootloadDevice device, DeviceStatus status, DeviceInformation info, DeviceInformationException error) {
        if (!(device.getInterface() instanceof TcpBootloadInterface)) {
            return;
        }

        RemoteBoard board = ((TcpBootloadInterface) device.getInterface()).getBoard();

        if (board == null) {
            return;
        }

        for (int i = 0; i < devices.getComponentCount(); ++i) {
            Component c = devices.getComponent(i);
            if (!(c instanceof DevicePanel) || !board.equals(((DevicePanel) c).getBoard())) {
                continue;
            }

            ((DevicePanel) c).update(device, status, info, error);

            break;
        }
    }

    /**
     * Uses the same board match as update, then resets the card's combo to the device's default
     * task or to NONE.
     */
    public void selectDefaultOrNoneTask(BootloadDevice device, boolean selectDefault) {
        if (!(device.getInterface() instanceof TcpBootloadInterface)) {
            return;
        }

        RemoteBoard board = ((TcpBootloadInterface) device.getInterface()).getBoard();

        if (board == null) {
            return;
        }

        for (int i = 0; i < devices.getComponentCount(); ++i) {
            Component c = devices.getComponent(i);
            if (!(c instanceof DevicePanel) || !board.equals(((DevicePanel) c).getBoard())) {
                continue;
            }

            if (selectDefault) {
                ((DevicePanel) c).selectDefaultTask();
            }
            else {
                ((DevicePanel) c).selectNoneTask();
            }

            break;
        }
    }

    /**
     * Hides both the progress panel and the grid.
     */
    private void stateDefault() {
        progress.setVisible(false);
        devices.setVisible(false);
        repaint();
    }

    private void stateProgress() {
        progress.setVisible(true);
        devices.setVisible(false);
        repaint();
    }

    private void stateFinished() {
        progress.setVisible(false);
        devices.setVisible(true);
        repaint();
    }

    @Override
    public void progressStarted(int total) {
        // Starts a run at 0 of total and shows only the progress panel.
        interrupted = false;
        progress.setTotalProgress(total);
        progress.setCurrentProgress(0);
        stateProgress();
    }

    @Override
    public void progressUpdate(int completed) {
        progress.setCurrentProgress(completed);
    }

    @Override
    public void progressEnded() {
        stateDefault();
    }

    @Override
    public boolean progressInterrupted() {
        return interrupted;
    }
}
