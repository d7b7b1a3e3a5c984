/*
 * Controls an external component through the FileIOCtrl protocol on the device file named EXT plus
 * a number. A four-byte configuration built from the component id is sent as the payload of reset,
 * which goes through the retrying transfer path. The status reply is parsed as
 * ExternalGeneralStatus, and the statistics add three label/value pairs to the base list.
 */
package quasalor.stm32upb.fileioctrl;

import quasalor.stm32upb.device.DeviceManager;

public abstract class ExternalFileIOCtrl extends FileIOCtrl {

    protected static final int CC_EXTERNALPROGRAMMER_RESET         = 2;
    protected static final int CC_EXTERNALPROGRAMMER_SETCONFIG     = 3;
    protected static final int CC_EXTERNALPROGRAMMER_GETCONFIG     = 4;

    /**
     * Identifier of the corresponding component
     * to be changed.
     */
    protected String componentId;

    /**
     * Creates a new ExternalFileIOCtrl object belonging
     * to the device managed by the passed manager.
     * @param devicemanager The device manager of the device this will belong to.
     * @param number Number of the EXTn file.
     * @param componentId Identifier of the external component.
     */
    public ExternalFileIOCtrl(DeviceManager devicemanager, int number, String componentId){
        super(devicemanager,"EXT" + number);
        // Uppercased once here, so getGeneralConfig always sends capitals.
        this.componentId = componentId.toUpperCase();
    }

    public ExternalFileIOCtrl(DeviceManager devicemanager, int number, String componentId, String alias){
        super(devicemanager,"EXT" + number, alias);
        this.componentId = componentId.toUpperCase();
    }

    /**
     * Pads with zeros or truncates to exactly four bytes. For example, "ab" is stored as "AB" and
     * gives {0x41,0x42,0,0}, while "ABCDE" keeps only "ABCD". A char above 0xFF keeps only its low
     * byte.
     */
    protected byte[] getGeneralConfig(){
        byte[] config = new byte[4];
        for(int i = 0; i < config.length; i++){
            if(i < componentId.length()){
                config[i] = (byte)(componentId.charAt(i) & 0xFF);
            }else{
                config[i] = ((byte) 0);
            }
        }
        return config;
    }

    @Override
    public ExternalGeneralStatus status() throws FileIOCtrlException {
        return new ExternalGeneralStatus(this.rawstatus());
    }

    @Override
    public String[] getGeneralStatistics() throws FileIOCtrlException{

        ExternalGeneralStatus stats = status();
        // The base method calls status() again, which is overridden here, so building the
        // statistics makes two status requests to the device.
        String[] generalstats = super.getGeneralStatistics();
        String[] ret = new String[generalstats.length + 6];

        System.arraycopy(generalstats, 0, ret, 0, generalstats.length);
        ret[generalstats.length] = "External Component ID";
        ret[generalstats.length + 1] = stats.getComponentIdAsString();
        ret[generalstats.length + 2] = "External Component Status";
        ret[generalstats.length + 3] = String.format("%d", stats.getStatus());
        ret[generalstats.length + 4] = "External File Size";
        ret[generalstats.length + 5] = String.format("%d", stats.getFileSize());

        return ret;

    }

    @Override
    public void reset() throws FileIOCtrlException{
        // The command value 2 equals the base CC_RESET. Unlike the base reset, this sends the
        // config payload and retries up to RETRY_COUNT times.
        transfer(UDPPORT_CTRL, CC_EXTERNALPROGRAMMER_RESET,getGeneralConfig(),FILEIOCTRL_ANS_ACK);
    }
}
