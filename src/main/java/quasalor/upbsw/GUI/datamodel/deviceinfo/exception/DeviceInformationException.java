package quasalor.upbsw.GUI.datamodel.deviceinfo.exception;

/**
 * Carries a reason alongside an optional detail message; getMessage joins the two into one text.
 */
public class DeviceInformationException extends Exception {

    private DeviceInformationExceptionReason reason;

    public DeviceInformationException(DeviceInformationExceptionReason reason) {
        // A null reason becomes UNKNOWN, so the stored reason is never null and getMessage can use
        // it without a check.
        this.reason = (reason == null) ? DeviceInformationExceptionReason.UNKNOWN : reason;
    }

    public DeviceInformationException(DeviceInformationExceptionReason reason, String msg) {
        super(msg);
        this.reason = (reason == null) ? DeviceInformationExceptionReason.UNKNOWN : reason;
    }

    /**
     * Returns false if the {@link #reason} variable or the argument is null or the given parameter
     * is not equals with the reason.
     *
     * @param reason the reason of the exception
     * @return true if {@link #reason} is not null and equals with the given parameter, otherwise
     * false
     */
    public boolean checkReason(DeviceInformationExceptionReason reason) {
        // After construction the stored reason is never null, so in practice only a null argument
        // returns false here.
        if (this.reason == null || reason == null) {
            return false;
        }
        return this.reason.equals(reason);
    }

    /**
     * Returns the exception reason, default value is {@link DeviceInformationExceptionReason#UNKNOWN}.
     * Never returns null.
     *
     * @return the reason of the exception
     */
    public DeviceInformationExceptionReason getReason() {
        return reason;
    }

    /**
     * Returns the message given by the constructor.
     *
     * @return the details of the exception
     */
    public String getDetails() {
        return super.getMessage();
    }

    @Override
    public String getMessage() {
        // Example: SEND with the detail "x" gives "Failed to send message! The software may be
        // outdated. x". Without a detail only the reason text is returned.
        String reason = this.reason.getMessage();
        String msg = (super.getMessage() == null) ? "" : " " + super.getMessage();
        return reason + msg;
    }

}
