/*
 * Builds FirmwareInformation entries for every board of a remote device from the children of each
 * board's FIRMWARES node. A firmware's slot in the device's version table is its position in that
 * list, so no FVS lookup is done and no node is skipped. One pass gathers display names and
 * multiplicity, and a second pass creates the items with generated names and places them in
 * fwInfo. Factory forcing is not checked here, and isFactoryForced reports false.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.firmware;

import java.util.ArrayList;
import java.util.HashMap;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.FileInformation;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.upbsw.GUI.datamodel.deviceinfo.FirmwareProcessor;

public class RemoteFirmwareProcessor extends FirmwareProcessor {

    public RemoteFirmwareProcessor(PackageInformation pack) {
        super(pack);
    }

    /**
     * Reads the information from the package.
     *
     * @param device the device node
     * @param fws the installed firmware versions
     * @param upbFw the updater firmware version
     * @throws FirmwarePackageException
     * @throws IllegalArgumentException
     */
    @Override
    protected void process(FirmwarePackageNode device, String[][] fws, String upbFw) throws FirmwarePackageException, IllegalArgumentException {

        FirmwarePackageNode board, fw;
        FileInformation file;
        String fwName;
        int fvsIndex;
        int i = 0, j;

        // Row i of fws holds the installed versions for board i.
        while ((board = getBoard(device, i)) != null) {
            ArrayList<String> fwNames = new ArrayList<>();
            HashMap<String, Integer> nameOccurence = new HashMap<>();
            HashMap<String, Boolean> nameMulti = new HashMap<>();

            // collect all firmware names
            j = 0;
            while ((fw = getFirmware(board, j)) != null) {
                file = pack.getFile(fw.getAttribute("file").getSetupValue());
                fwName = file.getDescription();
                if (fwName == null || fwName.isEmpty()) {
                    fwName = fw.getAttributeDefault("description", fw.getAlias()).getValueAsString();
                }
                if (fwName == null || fwName.isEmpty()) {
                    fwName = fw.getAlias();
                }
                fwNames.add(fwName);

                // collect firmware multiplicity information
                initFwName(fwName, nameMulti);
                j++;
            }

            // collect the firmware informations
            int index = fwInfo.size();
            j = 0;
            while ((fw = getFirmware(board, j)) != null) {
                file = pack.getFile(fw.getAttribute("file").getSetupValue());
                fwName = generateFwName(fwNames.get(j), nameMulti, nameOccurence);
                fvsIndex = j;

                FirmwareInformation fwInfoItem;
                // A missing row or column gives an empty installed string, which
                // FirmwareInformation stores as null.
                if (fws.length > i && fws[i].length > fvsIndex) {
                    fwInfoItem = new FirmwareInformation(fwName, fws[i][fvsIndex],
                            file.getVersion() + " r" + file.getRevision());
                } else {
                    fwInfoItem = new FirmwareInformation(fwName, "",
                            file.getVersion() + " r" + file.getRevision());
                }
                addItem(fwInfo, fwInfoItem, index + fvsIndex);
                j++;
            }
            i++;
        }
    }

    // Remote specific methods and parameter
    @Override
    protected boolean isFactoryForced() {
        // Returns false whatever the flag holds, since process here never calls checkFactory.
        return false;
    }

    protected FirmwarePackageNode getFirmware(FirmwarePackageNode board, int index) throws FirmwarePackageException {
        // Children are addressed by position, and an index past the last child returns null, which
        // ends both loops.
        FirmwarePackageNode fws = board.getNode("FIRMWARES");
        return index < fws.getNodeCount() ? fws.getNode(index) : null;
    }
}
