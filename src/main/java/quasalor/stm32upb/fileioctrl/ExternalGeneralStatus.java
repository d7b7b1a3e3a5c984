/*
 * Reads three extra little-endian 32-bit fields from the status payload kept by GeneralStatus:
 * file size at bytes 16–19, component id at 20–23 and component status at 24–27. Every getter
 * needs at least 28 bytes; otherwise it returns 0, or "" for the string form.
 */
package quasalor.stm32upb.fileioctrl;

public class ExternalGeneralStatus extends GeneralStatus {

    /**
     * Creates a new ExternalGeneralStatus.
     * @param message Status message from component.
     */
    public ExternalGeneralStatus(byte[] message){
        super(message);
    }

    /**
     * @return External file size.
     */
    public int getFileSize(){
        if((status != null)&&(status.length >= 28)){
            // The lowest byte comes first, so bytes 0x10,0x27,0x00,0x00 give 10000.
            return    ((status[16] & 0xFF) | ((status[17] & 0xFF) << 8)
                    | ((status[18] & 0xFF) << 16) | ((status[19] & 0xFF) << 24));
        }else{
            return 0;
        }
    }

    /**
     * @return External component ID.
     */
    public int getComponentId(){
        if((status != null)&&(status.length >= 28)){
            return    ((status[20] & 0xFF) | ((status[21] & 0xFF) << 8)
                    | ((status[22] & 0xFF) << 16) | ((status[23] & 0xFF) << 24));
        }else{
            return 0;
        }
    }

    public String getComponentIdAsString(){
        if((status != null)&&(status.length >= 28)){
            // Uses the platform default charset, so zero padding shows up as NUL characters. The
            // same bytes 'A','B',0,0 read by getComponentId give 0x00004241.
            return new String(this.status,20,4);

        }else{
            return "";
        }
    }

    /**
     * @return Status of the implementation on the external component.
     */
    public int getStatus(){
        if((status != null)&&(status.length >= 28)){
            return    ((status[24] & 0xFF) | ((status[25] & 0xFF) << 8)
                    | ((status[26] & 0xFF) << 16) | ((status[27] & 0xFF) << 24));
        }else{
            return 0;
        }
    }

    @Override
    public String toString(){
        return super.toString() + String.format(" SIZE:%d  ID:0x%08X  ST:0x%08X",getFileSize(),getComponentId(), getStatus());
    }
}
