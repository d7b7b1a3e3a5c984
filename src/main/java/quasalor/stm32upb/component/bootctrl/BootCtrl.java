/*
 * Wraps the device's boot-control component as a FileIOCtrl. Each command sends one command id on
 * UDPPORT_CTRL through the inherited transfer, passing FILEIOCTRL_ANS_ACK. getFileSystem builds a
 * FileSystem from the answer bytes. runApplication and resetDevice drop the answer. status wraps
 * the raw status in a BootCtrlStatus.
 */
package quasalor.stm32upb.component.bootctrl;

import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.stm32upb.fileioctrl.FileSystem;

public class BootCtrl extends FileIOCtrl {

    // Boot control command ids
    private static final int CC_BOOTCONTROL_RESET = 0x02;
    private static final int CC_BOOTCONTROL_GETFILESYSTEM = 0x30;
    private static final int CC_BOOTCONTROL_RUNAPPLICATION = 0x41;

    public BootCtrl(final DeviceManager devicemanager) {
        super(devicemanager, "BOOTCTRL0", "BOOTCTRL");
    }

    public FileSystem getFileSystem() throws FileIOCtrlException {
        return FileSystem.createFromDeviceAnswer(transfer(UDPPORT_CTRL, CC_BOOTCONTROL_GETFILESYSTEM, null, FILEIOCTRL_ANS_ACK));
    }

    public void runApplication() throws FileIOCtrlException {
        transfer(UDPPORT_CTRL, CC_BOOTCONTROL_RUNAPPLICATION, null, FILEIOCTRL_ANS_ACK);
    }

    public void resetDevice() throws FileIOCtrlException {
        transfer(UDPPORT_CTRL, CC_BOOTCONTROL_RESET, null, FILEIOCTRL_ANS_ACK);
    }

    /**
     * The override narrows the return type to BootCtrlStatus, so callers of BootCtrl get the boot
     * flag accessors without a cast.
     */
    @Override
    public BootCtrlStatus status() throws FileIOCtrlException {
        return new BootCtrlStatus(rawstatus());
    }
}
