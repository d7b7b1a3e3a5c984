/*
 * Implements the DFUInterface bootloader operations by delegating each one to a USBDFUWrapper and
 * turning its DFUException into a transferFailed call on the listener, plus a false or null
 * result. The wrapper is given this object as its progress listener, so progress values it reports
 * come back through progressChanged and are forwarded to the listener as percent events.
 */
package quasalor.stm32upb.dfu.usb;

import quasalor.stm32upb.dfu.DFUInterface;
import quasalor.upbuserinterface.eventlistener.TransferEventListener;

/**
 * DFU interface over USB that reports its progress to a TransferEventListener.
 */
public class USBDFU extends DFUInterface implements USBDFUProgressListener{

    private static final int PROGRESS_TOTAL = 100;

    //graphical user interface
    private TransferEventListener listener;

    //interfacing to USB DFU
    private USBDFUWrapper usbdfu;

    /**
     * Creates a new USBDFU reporting to the given listener.
     * @param listener The listener receiving transfer events.
     */
    public USBDFU(TransferEventListener listener){
        this.listener = listener;
        this.usbdfu = new USBDFUWrapper(this);
    }

    @Override
    public boolean writeBootLoaderImage(byte[] aData){
        boolean ret = false;
        try{
            // The length sent is the constant program length, not aData.length.
            usbdfu.dnloadFile(UPB_PROGRAM_ADDRESS,aData,UPB_PROGRAM_LENGTH);
            ret = true;
        }catch (USBDFUWrapper.DFUException e){
            listener.transferFailed(e.getMessage(),null);
        }
        return ret;
    }

    @Override
    public byte[] readBootloaderImage(){
        byte[] ret = null;
        try{
            ret = usbdfu.uloadFile(UPB_PROGRAM_ADDRESS,UPB_PROGRAM_LENGTH);
        }catch (USBDFUWrapper.DFUException e){
            listener.transferFailed(e.getMessage(),null);
        }
        return ret;
    }

    @Override
    public boolean verifyBootloaderImage(byte[] aData){
        byte[] mem = readBootloaderImage();
        // Reads back the whole program region and compares only the first aData.length bytes; a
        // failed read (null) or a shorter read gives false. For example, a 3-byte aData checks
        // only mem[0..2].
        if((mem != null)&&(mem.length >= aData.length)) {
            for (int i = 0; i < aData.length; i++) {
                if (mem[i] != aData[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean runBootloader(boolean zeroboot){
        int startaddress;
        if(zeroboot){
            //jump to zero boot routine
            startaddress = UPB_ZEROBOOT_ADDRESS;
        }else{
            startaddress = UPB_PROGRAM_ADDRESS;
        }
        boolean ret = false;
        try{
            usbdfu.gotoApp(startaddress);
            ret = true;
        }catch (USBDFUWrapper.DFUException e){
            listener.transferFailed(e.getMessage(),null);
        }
        return ret;
    }

    @Override
    public void progressChanged(int progress){
        // Progress 0 announces the start before its event. Any value of 100 or more sends a last
        // event and then completion, so 100 yields transferEvent(100,100,"%") followed by
        // transferCompleted(100,"%").
        if(progress == 0){
            listener.transferStarted("Connection established with USB DFU.");
            listener.transferEvent(progress, PROGRESS_TOTAL, "%");
        }else if(progress >= PROGRESS_TOTAL){
            listener.transferEvent(progress, PROGRESS_TOTAL, "%");
            listener.transferCompleted(progress,"%");
        }else{
            listener.transferEvent(progress,PROGRESS_TOTAL,"%");
        }

    }

}
