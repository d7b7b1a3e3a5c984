/*
 * Decodes boot-control flags from bytes 16 and 17 of the status bytes held by GeneralStatus. Every
 * query returns false while the component is not configured. The forced-zero-boot, UID and
 * extension flags are also reported only while the bootloader flag is set, so they read false
 * whenever only the application runs.
 */
package quasalor.stm32upb.component.bootctrl;

import quasalor.stm32upb.fileioctrl.GeneralStatus;

public class BootCtrlStatus extends GeneralStatus {

    // List of flags for the Bootloader status
    private static final int BOOTCTRLSTATUS_BEX_INIT = 0x10;
    private static final int BOOTCTRLSTATUS_BEX_ERROR = 0x20;
    private static final int BOOTCTRLSTATUS_BOOTLOADER = 0x40;
    /**
     * These two flags live in byte 16 next to the application bit. The BOOTCTRLSTATUS_ bits split
     * between byte 16 (0x80) and byte 17 (0x10, 0x20, 0x40), so no two flags share a bit within a
     * byte.
     */
    private static final int BOOTSTATUSFLAG_FORCED_ZEROBOOT = 0x01;
    private static final int BOOTSTATUSFLAG_UID_VALID = 0x02;
    private static final int BOOTCTRLSTATUS_APPLICATION = 0x80;

    public BootCtrlStatus(final byte[] message) {
        super(message);
    }

    public boolean isBootloaderRunning() {
        if (!isComponentConfigured()) {
            return false;
        }

        return (status[17] & BOOTCTRLSTATUS_BOOTLOADER) == BOOTCTRLSTATUS_BOOTLOADER;
    }

    public boolean isApplicationRunning() {
        if (!isComponentConfigured()) {
            return false;
        }

        return (status[16] & BOOTCTRLSTATUS_APPLICATION) == BOOTCTRLSTATUS_APPLICATION;
    }

    /**
     * Goes through isBootloaderRunning, which already checks configuration, so one guard covers
     * both conditions.
     */
    public boolean isForcedZeroBoot() {
        if (!isBootloaderRunning()) {
            return false;
        }

        return (status[16] & BOOTSTATUSFLAG_FORCED_ZEROBOOT) == BOOTSTATUSFLAG_FORCED_ZEROBOOT;
    }

    public boolean isUIDValid() {
        if (!isBootloaderRunning()) {
            return false;
        }

        return (status[16] & BOOTSTATUSFLAG_UID_VALID) == BOOTSTATUSFLAG_UID_VALID;
    }

    public boolean isExtensionInitializing() {
        if (!isBootloaderRunning()) {
            return false;
        }

        return (status[17] & BOOTCTRLSTATUS_BEX_INIT) == BOOTCTRLSTATUS_BEX_INIT;
    }

    public boolean isExtensionError() {
        if (!isBootloaderRunning()) {
            return false;
        }

        return (status[17] & BOOTCTRLSTATUS_BEX_ERROR) == BOOTCTRLSTATUS_BEX_ERROR;
    }

    @Override
    public String toString() {
        final String general = super.toString();
        if (general == "") {
            return "";
        }
        // Prints bytes 17 and 16 as one 16-bit value with byte 17 high. The & 0xFF stops sign
        // extension: status[17]=0x40 and status[16]=(byte)0x81 give STATUS=4081, not a negative
        // int.
        return general + String.format("  BOOTCTRL: STATUS=%04X",
                (status[17] & 0xFF) << 8 | (status[16] & 0xFF));
    }
}
