/*
 * Builds FirmwareInformation entries for every board of an AM18XX device by pairing the installed
 * versions the device reports with the file versions in the firmware package. For each board,
 * process walks one combined sequence: the INSTALL children other than VARIABLES from getFirmware,
 * followed by up to three bootloader nodes from getBootloaderFirmware. The sequence is walked
 * twice: the first pass collects display names and fills the multiplicity map, and the second
 * builds final names and adds the items. Installed-firmware items go into fwInfo at positions set
 * by their FVS index, bootloader items are appended to upbInfo, and a checkFactory hit sets the
 * shared isFactoryForced flag.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.firmware;

import java.util.ArrayList;
import java.util.HashMap;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.FileInformation;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.upbsw.GUI.datamodel.deviceinfo.FirmwareProcessor;

public class AM18XXFirmwareProcessor extends FirmwareProcessor {

    public AM18XXFirmwareProcessor(PackageInformation pack) {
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
        int bootloaderOffset, fvsIndex;
        int i = 0, j;

        // Board i of the package is matched with row i of fws, and boards are read until getBoard
        // returns null.
        while ((board = getBoard(device, i)) != null) {
            ArrayList<String> fwNames = new ArrayList<>();
            HashMap<String, Integer> nameOccurence = new HashMap<>();
            HashMap<String, Boolean> nameMulti = new HashMap<>();

            // collect all firmware names
            j = 0;
            // bootloaderOffset stays -1 while INSTALL children are read, then is fixed at the
            // first index getFirmware cannot serve, so j - bootloaderOffset counts bootloader
            // nodes from 0. With two install firmwares: j=2 gives UBL, j=3 UBOOT, j=4 BOOTFILE,
            // and j=5 asks for index 3, gets null and ends the loop.
            bootloaderOffset = -1;
            while (true) {
                fw = getFirmware(board, j);
                if (fw == null) {
                    // the bootloader firmwares follow the installed ones
                    if (bootloaderOffset < 0) {
                        bootloaderOffset = j;
                    }
                    fw = getBootloaderFirmware(board, j - bootloaderOffset);
                    if (fw == null) {
                        break;
                    }
                }
                file = pack.getFile(fw.getAttribute("file").getSetupValue());
                fwName = file.getDescription();
                // The name falls back from the file description to the node's description
                // attribute, which defaults to the alias, and finally to the alias itself.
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
            bootloaderOffset = -1;
            while (true) {
                fw = getFirmware(board, j);
                if (fw == null) {
                    if (bootloaderOffset < 0) {
                        bootloaderOffset = j;
                    }
                    fw = getBootloaderFirmware(board, j - bootloaderOffset);
                    if (fw == null) {
                        break;
                    }
                }
                file = pack.getFile(fw.getAttribute("file").getSetupValue());
                // fwNames.get(j) matches this node only because both loops visit nodes in the same
                // order, and nameMulti must already cover the whole board before any final name is
                // built.
                fwName = generateFwName(fwNames.get(j), nameMulti, nameOccurence);
                fvsIndex = getFVSIndex(fw);

                if (fvsIndex >= 0) {
                    FirmwareInformation fwInfoItem;
                    // If the device reported fewer boards or slots, the installed version is "",
                    // which FirmwareInformation.checkFormat stores as null.
                    if (fws.length > i && fws[i].length > fvsIndex) {
                        fwInfoItem = new FirmwareInformation(fwName, fws[i][fvsIndex],
                                file.getVersion() + " r" + file.getRevision());
                        if (checkFactory(fw, fws[i][fvsIndex])) {
                            isFactoryForced = true;
                        }
                    } else {
                        fwInfoItem = new FirmwareInformation(fwName, "",
                                file.getVersion() + " r" + file.getRevision());
                    }
                    // bootloaderOffset is still negative only for INSTALL children; bootloader
                    // nodes go to the end of upbInfo whatever their FVS index.
                    if (bootloaderOffset < 0) {
                        addItem(fwInfo, fwInfoItem, index + fvsIndex);
                    } else {
                        addItem(upbInfo, fwInfoItem, upbInfo.size());
                    }
                }
                j++;
            }
            i++;
        }
    }

    /**
     * Counts only children whose alias is not VARIABLES, ignoring case, so index skips that node
     * wherever it sits.
     */
    protected FirmwarePackageNode getFirmware(FirmwarePackageNode board, int index) throws FirmwarePackageException {
        FirmwarePackageNode fws = board.getNode("INSTALL");
        int count = 0;
        for (int i = 0; i < (fws.getNodeCount()); i++) {
            FirmwarePackageNode node = fws.getNode(i);
            if (!node.getAlias().equalsIgnoreCase("VARIABLES")) {
                if (count++ == index) {
                    return node;
                }
            }
        }
        return null;
    }

    protected FirmwarePackageNode getBootloaderFirmware(FirmwarePackageNode board, int index) throws FirmwarePackageException {
        switch (index) {
            case 0:
                return board.getNode("BOOTLOADER").getNode("UBL");
            case 1:
                return board.getNode("BOOTLOADER").getNode("UBOOT");
            case 2:
                return board.getNode("BOOTLOADER").getNode("ENVIRONMENT").getNode("BOOTFILE");
            default:
                return null;
        }
    }
}
