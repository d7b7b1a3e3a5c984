/*
 * Looks up a device in a firmware package by the name a DeviceInformation reports. It then picks a
 * concrete processor from the device node's "device" attribute, and that processor compares the
 * installed firmware versions against the package. Subclasses fill fwInfo and upbInfo through
 * addItem, placing each entry at its slot index, and set the factory-reset and critical-change
 * flags. processFirmwares then copies the flags and the compacted lists back into the
 * DeviceInformation. The helpers cover board lookup, FVS slot index, version comparison and
 * numbering of repeated firmware names. A new processor is built for each processFirmwares call.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import quasalor.firmwarepackage.DeviceTree;
import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.datamodel.deviceinfo.firmware.AM18XXFirmwareProcessor;
import quasalor.upbsw.GUI.datamodel.deviceinfo.firmware.FirmwareInformation;
import quasalor.upbsw.GUI.datamodel.deviceinfo.firmware.RemoteFirmwareProcessor;
import quasalor.upbsw.GUI.datamodel.deviceinfo.firmware.STM32FirmwareProcessor;
import quasalor.utilities.Version;

public abstract class FirmwareProcessor {
    
    protected static final String UPB_FW_NAME = "Bootloader firmware";
    
    /**
     * Matches names ending in a space and one or more digits, e.g. "Main 2"; generateFwName uses
     * it to drop that trailing number before renumbering.
     */
    protected static final String FIRMWARE_NAME_REGEX = ".*[ ][\\d]+";
    
    /**
     * Yields "<base name> <occurrence>", e.g. "Main" and 1 give "Main 1".
     */
    protected static final String MULTI_OCC_FIRMWARE_NAME = "%s %s";
    
    protected PackageInformation pack;
    
    /**
     * Installed firmware entries placed at their slot index, so the list can hold null gaps until
     * getArray compacts it.
     */
    protected ArrayList<FirmwareInformation> fwInfo;

    /**
     * Bootloader firmware entries, with the same slot and null-gap rule as fwInfo.
     */
    protected ArrayList<FirmwareInformation> upbInfo;

    protected boolean isFactoryForced;

    protected boolean isCriticalChange;
    
    /**
     * The order is fixed: resolve the device node, choose the processor, run process, then copy
     * results. fws holds one array of installed version strings per board, and upbFw holds the
     * bootloader version. Reading the firmware arrays also strips null slots from the processor's
     * lists.
     */
    public static void processFirmwares(FirmwarePackage pack, DeviceInformation info, String[][] fws, String upbFw) throws DeviceInformationException, FirmwarePackageException {
        DeviceTree dt = getDevice(pack, info.getName());
        String type = dt.getDevice().getAttribute("device").getValueAsString();
        FirmwareProcessor fp;
        if (type.equalsIgnoreCase("STM32")) {
            fp = new STM32FirmwareProcessor(pack.getInformation());
        } else if (type.equalsIgnoreCase("AM18XX")) {
            fp = new AM18XXFirmwareProcessor(pack.getInformation());
        } else if (type.equalsIgnoreCase("SBC") || type.equalsIgnoreCase("EXEC")) {
            fp = new STM32FirmwareProcessor(pack.getInformation());
        } else if (type.equalsIgnoreCase("REMOTE")) {
            fp = new RemoteFirmwareProcessor(pack.getInformation());
        } else {
            // Any other device type stops here with reason IMPLEMENT.
            throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
        }
        try {
            fp.process(dt.getDevice(), fws, upbFw);
        } catch (IllegalArgumentException e) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "WrongResponse #2 " + e.getMessage());
        }
        // info is only written after process succeeds; on any exception it is left unchanged.
        info.setFactoryForced(fp.isFactoryForced());
        info.setCriticalChange(fp.isCriticalChange());
        info.setBootloaderFirmwares(fp.getBootloaderFirmwares());
        info.setFirmwares(fp.getFirmwares());
    }
    
    /**
     * Any exception from the package lookup becomes reason PACKAGE; a null result becomes reason
     * DEVICE.
     */
    private static DeviceTree getDevice(FirmwarePackage pack, String name) throws DeviceInformationException {
        DeviceTree dt;
        try {
            dt = pack.getDevice(name);
        } catch (Exception e) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.PACKAGE, e.getMessage());
        }
        if (dt == null) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.DEVICE, "Device found: " + name);
        }
        return dt;
    }

    protected FirmwareProcessor(PackageInformation pack) {
        this.pack = pack;
        fwInfo = new ArrayList<>();
        upbInfo = new ArrayList<>();
        isFactoryForced = false;
        isCriticalChange = false;
    }
    
    protected abstract void process(FirmwarePackageNode device, String[][] firmwares, String upbFirmware) throws FirmwarePackageException, IllegalArgumentException;
    
    protected boolean isFactoryForced() {
        return isFactoryForced;
    }

    protected boolean isCriticalChange() {
        return isCriticalChange;
    }

    protected FirmwareInformation[] getBootloaderFirmwares() {
        return getArray(upbInfo);
    }
    
    protected FirmwareInformation[] getFirmwares() {
        return getArray(fwInfo);
    }
    
    /**
     * Counts only children whose alias is BOARD (ignoring case). For example, with children
     * [BOARD, FW, BOARD] and boardIndex 1, it returns the third child. It returns null when there
     * are not enough boards.
     */
    protected FirmwarePackageNode getBoard(FirmwarePackageNode device, int boardIndex) throws FirmwarePackageException {
        int index = 0;
        for (int i = 0; i < device.getNodeCount(); i++) {
            FirmwarePackageNode node = device.getNode(i);
            if (node.getAlias().equalsIgnoreCase("BOARD")) {
                if (index++ == boardIndex) {
                    return node;
                }
            }
        }
        return null;
    }
    
    /**
     * A null or empty attribute gives -1, the literal "upb_fw" gives 32, and anything else is read
     * as an int.
     */
    protected int getFVSIndex(FirmwarePackageNode firmware) throws FirmwarePackageException {
        String fvsBlockNumber = firmware.getAttribute("fvs_block_number").getValue();
        if (fvsBlockNumber == null || fvsBlockNumber.isEmpty()) {
            return -1;
        }
        if (fvsBlockNumber.equals("upb_fw")) {
            return 32;
        }
        return firmware.getAttribute("fvs_block_number").getValueAsInt();
    }
    
    /**
     * Both versions pass through getSimpleVersion, so revision suffixes are ignored: installed
     * "1.2 r5" compares as "1.2". A missing needsFactoryReset attribute falls back to "0".
     */
    protected boolean checkFactory(FirmwarePackageNode fw, String iVersion) throws FirmwarePackageException {
        String fVersion = fw.getAttributeDefault("needsFactoryReset", "0").getSetupValue();
        return (
                Version.convertStringToVersion(getSimpleVersion(iVersion), true) <
                Version.convertStringToVersion(getSimpleVersion(fVersion), true)
        );
    }
    
    /**
     * Same comparison as checkFactory, against criticalChange with the same "0" fallback.
     */
    protected boolean checkCritical(FirmwarePackageNode fw, String iVersion) throws FirmwarePackageException {
        String fVersion = fw.getAttributeDefault("criticalChange", "0").getSetupValue();
        return (
                Version.convertStringToVersion(getSimpleVersion(iVersion), true) <
                Version.convertStringToVersion(getSimpleVersion(fVersion), true)
        );
    }
    
    /**
     * Cuts at the first 'r' or 'R' and trims, so "1.4 r7" becomes "1.4". A null version throws
     * NullPointerException.
     */
    protected String getSimpleVersion(String version) {
        int index = version.toLowerCase().indexOf("r");
        if (index >= 0) {
            version = version.substring(0, index);
        }
        version = version.trim();
        return version;
    }
    
    /**
     * First pass over the names: the first sighting stores false and any later sighting stores
     * true, which marks duplicates. Null and empty names are skipped.
     */
    protected void initFwName(String name, HashMap<String, Boolean> nameMulti) {
        if (name == null || name.isEmpty()) {
            return;
        }
        nameMulti.put(name, nameMulti.containsKey(name));
    }
    
    /**
     * Second pass: a duplicated name gets its per-name counter incremented, its trailing "
     * <digits>" removed, and the counter appended. If "Main 2" appears twice, the calls return
     * "Main 1" and then "Main 2". Unique names come back unchanged, and null or empty names return
     * null. The counter is keyed by the unmodified name.
     */
    protected String generateFwName(String initName, HashMap<String, Boolean> nameMulti, HashMap<String, Integer> nameOccurence) {
        String name = initName;
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (nameMulti.containsKey(name)) {
            if (nameMulti.get(name)) {
                nameOccurence.put(name, nameOccurence.containsKey(name) ? nameOccurence.get(name) + 1 : 1);
                String newFirmwareName = name.matches(FIRMWARE_NAME_REGEX) ? name.substring(0, name.lastIndexOf(" ")) : name;
                name = String.format(MULTI_OCC_FIRMWARE_NAME, newFirmwareName, nameOccurence.get(name));
            }
        }
        return name;
    }
    
    /**
     * Pads with nulls until index is valid, then overwrites, so a second item at the same index
     * replaces the first. A negative index throws from set.
     */
    protected void addItem(ArrayList<FirmwareInformation> list, FirmwareInformation item, int index) {
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, item);
    }
    
    /**
     * Removes null placeholders from the list itself, not a copy, so indexes shift after this
     * call.
     */
    protected FirmwareInformation[] getArray(ArrayList<FirmwareInformation> list) {
        Iterator<FirmwareInformation> i = list.iterator();
        while (i.hasNext()) {
            if (i.next() == null) {
                i.remove();
            }
        }
        return list.toArray(new FirmwareInformation[0]);
    }
    
}
