/*
 * Builds FirmwareInformation entries for every board of an STM32 device from the children of each
 * board's FIRMWARES node, pairing versions the device reports with package file versions. Each
 * board is walked twice: first for display names and multiplicity, then to create items placed in
 * fwInfo at each firmware's FVS slot. FVS slot 32 is the bootloader, whose installed version comes
 * from upbFw rather than fws. Other slots may set the shared isFactoryForced and isCriticalChange
 * flags. After the slots, a UPB child of the board adds a bootloader entry to upbInfo when upbFw
 * is not null.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.firmware;

import java.util.ArrayList;
import java.util.HashMap;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.FileInformation;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.upbsw.GUI.datamodel.deviceinfo.FirmwareProcessor;

public class STM32FirmwareProcessor extends FirmwareProcessor {

    public STM32FirmwareProcessor(PackageInformation pack) {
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

        FirmwarePackageNode board, fw, upb;
        FileInformation file;
        String fwName, fwVersion;
        int fvsIndex;
        int i = 0, j;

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
                fvsIndex = getFVSIndex(fw);

                // A firmware with a negative FVS index gets no item, though its name still counted
                // toward multiplicity in the first pass.
                if (fvsIndex >= 0) {
                    // index 32 holds the bootloader firmware
                    if (fvsIndex == 32) {
                        fwVersion = file.getVersion() + " r" + file.getRevision();
                        FirmwareInformation fwInfoItem = new FirmwareInformation("Bootloader firmware", upbFw, fwVersion);
                        addItem(fwInfo, fwInfoItem, index + fvsIndex);
                    } else {
                        FirmwareInformation fwInfoItem;
                        // A missing row or column gives an empty installed string, stored by
                        // FirmwareInformation as null, and skips the factory and critical checks.
                        if (fws.length > i && fws[i].length > fvsIndex) {
                            fwInfoItem = new FirmwareInformation(fwName, fws[i][fvsIndex],
                                    file.getVersion() + " r" + file.getRevision());
                            if (checkFactory(fw, fws[i][fvsIndex])) {
                                isFactoryForced = true;
                            }
                            // Both flags are only ever set to true here, so one matching firmware
                            // on any board leaves them set for the rest of the run.
                            if (checkCritical(fw, fws[i][fvsIndex])) {
                                isCriticalChange = true;
                            }
                        } else {
                            fwInfoItem = new FirmwareInformation(fwName, "",
                                    file.getVersion() + " r" + file.getRevision());
                        }
                        addItem(fwInfo, fwInfoItem, index + fvsIndex);
                    }
                }
                j++;
            }

            // parse bootloader firmware information
            upb = getUPB(board);
            // Both the UPB node and upbFw are required; if either is missing, the board adds
            // nothing to upbInfo.
            if (upbFw != null && upb != null) {
                file = pack.getFile(upb.getAttribute("file").getSetupValue());
                fwVersion = file.getVersion() + " r" + file.getRevision();
                addItem(upbInfo, new FirmwareInformation("Bootloader firmware", upbFw, fwVersion), upbInfo.size());
            }

            i++;
        }
    }

    protected FirmwarePackageNode getFirmware(FirmwarePackageNode board, int index) throws FirmwarePackageException {
        FirmwarePackageNode fws = board.getNode("FIRMWARES");
        return index < fws.getNodeCount() ? fws.getNode(index) : null;
    }

    /**
     * Scans the board's direct children and returns the first whose alias is UPB, ignoring case,
     * or null if none is.
     */
    protected FirmwarePackageNode getUPB(FirmwarePackageNode board) throws FirmwarePackageException {
        for (int i = 0; i < board.getNodeCount(); i++) {
            FirmwarePackageNode node = board.getNode(i);
            if (node.getAlias().equalsIgnoreCase("UPB")) {
                return node;
            }
        }
        return null;
    }
}
