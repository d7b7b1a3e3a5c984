package quasalor.exec.component.uidcreator;

import quasalor.exec.ExecBootSequencer;
import quasalor.exec.component.DataProcessorComponent;
import quasalor.exec.component.ExecuteComponent;
import quasalor.exec.component.ExecuteIOException;
import quasalor.exec.device.DeviceManager;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.datastruct.uid.UID;

/**
 * This class represents the uid creator which builds the uid from the
 * firmware package node and provides its data as output.
 *
 */
public class UidCreator extends ExecuteComponent implements DataProcessorComponent {
    /**
     * Assigned only in execute, so execute must run on this component before processOutput is
     * called.
     */
    private UID uid;

    /**
     * Create a new uid creator object.
     *
     * @param dm
     *            The device manager to be used to communicate with the device.
     */
    public UidCreator(DeviceManager dm) {
        super(dm);
    }

    /**
     * Checks the alias of the given node, then creates a blank uid and parses
     * the node's content into it.
     *
     * @param node       The firmware package node that contains the uid
     *                   information.
     * @param sequencer  The boot sequencer structure that this component is now
     *                   running in.
     * @param workingDir The full path to the working directory.
     */
    @Override
    public void execute(FirmwarePackageNode node, ExecBootSequencer sequencer, String workingDir)
            throws ExecuteIOException, quasalor.utilities.Process.ProcessErrorException,
            FirmwarePackageException {
        // The alias is compared ignoring case, so "uidcreator" is also accepted. Any other node is
        // rejected with code 255 before anything is logged or built.
        if (!node.getAlias().equalsIgnoreCase("UIDCREATOR"))
            throw new ExecuteIOException(this, EXECUTE_WRONG_ARGUMENT);

        sequencer.getUI().showAndLogMessage(0,
                "Creating UID...\n", null);

        // The blank UID and the parse step both take the same node. The UID is first sized or
        // shaped from the node, then filled from it.
        uid = UID.createBlank(node);
        uid.parseFromFirmwarePackageNode(node);
    }

    /**
     * Input is ignored by this component.
     */
    @Override
    public void processInput(FirmwarePackageNode node, ExecBootSequencer sequencer, String workingDir,
                             byte[] input) {
    }

    /**
     * Returns the UID content.
     *
     * @param node       The firmware package node that contains the uid
     *                   information.
     * @param sequencer  The boot sequencer structure that this component is now
     *                   running in.
     * @param workingDir The full path to the working directory.
     * @return The UID data in byte form.
     */
    @Override
    public byte[] processOutput(FirmwarePackageNode node, ExecBootSequencer sequencer, String workingDir) {
        // Returns the data of the UID built by the last execute call. The node, sequencer and
        // directory arguments are not used here.
        return uid.getData();
    }

    @Override
    public String toString() {
        // This is the same text the alias check in execute accepts.
        return "UIDCREATOR";
    }
}
