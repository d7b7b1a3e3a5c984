package quasalor.stm32upb.dfu.usb;

/**
 * This interface receives progress feedback.
 */
public interface USBDFUProgressListener {

    /**
     * Informs the listener that the current progress has been changed.
     * @param progress The current progress value.
     */
    void progressChanged(int progress);

}
