/*
 * Maps each failure category to a fixed user-facing sentence through a per-constant override of
 * the abstract getMessage. DeviceInformationException stores one of these constants, putting
 * UNKNOWN in place of a null reason. Its getMessage puts the constant's sentence first and adds
 * any detail text after a space.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.exception;

public enum DeviceInformationExceptionReason {

    CONNECTION {
        @Override
        public String getMessage() {
            return ERROR_CONNECTION;
        }
    },
    SEND {
        @Override
        public String getMessage() {
            return ERROR_SEND;
        }
    },
    RESPONSE {
        @Override
        public String getMessage() {
            return ERROR_RESPONSE;
        }
    },
    RESTORE {
        @Override
        public String getMessage() {
            return ERROR_RESTORE;
        }
    },
    DEVICE {
        @Override
        public String getMessage() {
            return ERROR_DEVICE;
        }
    },
    PACKAGE {
        @Override
        public String getMessage() {
            return ERROR_PACKAGE;
        }
    },
    IMPLEMENT {
        @Override
        public String getMessage() {
            return ERROR_IMPLEMENT;
        }
    },
    BOOTLOADER {
        @Override
        public String getMessage() {
            return ERROR_BOOTLOADER;
        }
    },
    /**
     * UNKNOWN is the value DeviceInformationException falls back to when built with a null reason,
     * so the exception's getMessage has a constant to call.
     */
    UNKNOWN {
        @Override
        public String getMessage() {
            return ERROR_UNKNOWN;
        }
    };

    private static final String ERROR_CONNECTION = "Failed to connect! Check your connection settings.";
    private static final String ERROR_SEND = "Failed to send message! The software may be outdated.";

    private static final String ERROR_RESPONSE = "Wrong response received! The software may be outdated.";
    /**
     * The sentence ends with a colon and a space so the number of warnings can follow as detail
     * text, which DeviceInformationException.getMessage adds after its own separating space.
     */
    private static final String ERROR_RESTORE = "Device restore ended with the following number of warnings: ";
    private static final String ERROR_DEVICE = "Device cannot be upgraded with the package!";
    private static final String ERROR_PACKAGE = "Firmware package error! The package may be outdated or incompatible with the device.";
    private static final String ERROR_IMPLEMENT = "Not implemented feature! The software may be outdated.";
    private static final String ERROR_BOOTLOADER = "Incompatible software found. Please update the device with the upb_updater package first.";
    private static final String ERROR_UNKNOWN = "Unexpected exception occurred!";

    /**
     * Each constant supplies its own body for this method, so a new constant without one does not
     * compile.
     */
    public abstract String getMessage();
}
