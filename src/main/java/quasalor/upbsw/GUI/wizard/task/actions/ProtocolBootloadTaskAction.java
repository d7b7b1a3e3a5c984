/*
 * Provides four device-protocol steps of a bootload task as private subclasses created through the
 * static factory methods: entering bootload mode, factory reset, backup and restore. The base
 * class builds the device from the chosen interface and protocol. It offers helpers: connect
 * retries for about 15 seconds, checkDeviceConnection probes the device by connecting and reading
 * its name, and close releases it. Each runAction connects, does its work and closes in a finally
 * block. Backup produces a BackupBootloadTaskActionData, and restore consumes a
 * RestoreBootloadTaskActionData, the type the conversion action outputs, waiting up to 90 seconds
 * for the device before restoring.
 */
package quasalor.upbsw.GUI.wizard.task.actions;

import quasalor.upbsw.GUI.datamodel.deviceinfo.device.Device;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.DeviceFactory;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskAction;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskActionData;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskActionException;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.utilities.logger.LwLogger;

public abstract class ProtocolBootloadTaskAction implements BootloadTaskAction {

    private static final String DESC_BOOTLOAD = "Protocol: enter bootload mode";
    private static final String DESC_FACTORY = "Protocol: factory reset";
    private static final String DESC_BACKUP = "Protocol: backup";
    private static final String DESC_RESTORE = "Protocol: restore";

    /**
     * Both values are in milliseconds: the total time connect keeps retrying, and the pause
     * between its attempts.
     */
    private static final int CONNECTION_TIMEOUT = 15000;
    private static final int CONNECTION_SLEEP = 1000;

    protected Device device;
    protected Manager manager;

    public static BootloadTaskAction createEnterBootloadAction(BootloadDevice device, Manager manager,
        DeviceFactory devFactory) throws IllegalArgumentException
    {
        return new EnterBootloadModeAction(device, manager, devFactory);
    }

    public static BootloadTaskAction createFactoryResetAction(BootloadDevice device, Manager manager,
        DeviceFactory devFactory) throws IllegalArgumentException
    {
        return new FactoryResetAction(device, manager, devFactory);
    }

    public static BootloadTaskAction createBackupAction(BootloadDevice device, Manager manager,
        DeviceFactory devFactory) throws IllegalArgumentException
    {
        return new BackupAction(device, manager, devFactory);
    }

    public static BootloadTaskAction createRestoreAction(BootloadDevice device, Manager manager,
        DeviceFactory devFactory) throws IllegalArgumentException
    {
        return new RestoreAction(device, manager, devFactory);
    }

    protected ProtocolBootloadTaskAction(BootloadDevice device, Manager manager,
        DeviceFactory devFactory) throws IllegalArgumentException
    {
        // The interface is validated before the device object is built. The declared
        // IllegalArgumentException passes through the factory methods to their callers.
        devFactory.checkInterface(device.getInterface());

        this.manager = manager;
        this.device = devFactory.createDevice(manager, device.getInterface(), device.getProtocol());
    }

    protected void enterBootloadMode() throws DeviceInformationException
    {
        device.enterBootloadMode();

        // give the device time after switching to bootload mode
        try
        {
            // An interruption is only logged and cuts the pause short.
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            LwLogger.logException(e);
        }
    }

    protected void doFactoryReset() throws DeviceInformationException
    {
        device.restoreFactoryDefaults();
    }

    protected String doDeviceBackup() throws DeviceInformationException
    {
        return device.backup();
    }

    protected void doDeviceRestore(String restoreData) throws DeviceInformationException
    {
        device.restore(restoreData);
    }


    /**
     * Returns true only if connect succeeds within its retry window and the device answers a name
     * query. Any DeviceInformationException gives false, and close runs either way, even when
     * connect itself failed.
     */
    protected boolean checkDeviceConnection()
    {
        try
        {
            connect();
            device.getName();
            return true;
        }
        catch (DeviceInformationException e)
        {
            return false;
        }
        finally
        {
            close();
        }
    }

    protected void connect() throws DeviceInformationException
    {
        // The deadline is checked only after a failed attempt, so the total time can exceed 15 s.
        // For example, an attempt failing at 14.9 s is not yet past the deadline, sleeps 1 s and
        // tries again at about 15.9 s; only when that attempt fails is its exception rethrown.
        long end = System.currentTimeMillis() + CONNECTION_TIMEOUT;
        while (true)
        {
            try
            {
                device.connect();
                return;
            }
            catch (DeviceInformationException e)
            {
                if (System.currentTimeMillis() > end)
                {
                    throw e;
                }
            }
            try
            {
                Thread.sleep(CONNECTION_SLEEP);
            }
            catch (InterruptedException e1)
            {
                // do nothing
            }
        }
    }

    protected void close()
    {
        device.close();
    }

    private static class EnterBootloadModeAction extends ProtocolBootloadTaskAction
    {
        protected EnterBootloadModeAction(BootloadDevice device, Manager manager, DeviceFactory devFactory) throws IllegalArgumentException
        {
        	super(device, manager, devFactory);
        }

        @Override
        public void runAction() throws BootloadTaskActionException
        {
            try
            {
                connect();
                enterBootloadMode();
            }
            catch (DeviceInformationException e)
            {
                // A failure whose reason is CONNECTION is swallowed, so the step completes without
                // error. Any other reason aborts the task with only the exception's message.
                if (!e.checkReason(DeviceInformationExceptionReason.CONNECTION))
                {
                    throw new BootloadTaskActionException(e.getMessage());
                }
            }
            finally
            {
                close();
            }
        }

        @Override
        public String getDescription()
        {
            return DESC_BOOTLOAD;
        }
    }

    private static class FactoryResetAction extends ProtocolBootloadTaskAction
    {
        protected FactoryResetAction(BootloadDevice device, Manager manager, DeviceFactory devFactory) throws IllegalArgumentException
        {
        	super(device, manager, devFactory);
        }

        @Override
        public void runAction() throws BootloadTaskActionException
        {
            try
            {
                try
                {
                    // The reset waits at least 5.5 s in total: a fixed 5 s, then connect's own
                    // retries, then 0.5 s. Interruptions of either sleep are ignored.
                    Thread.sleep(5000); // wait before connecting
                }
                catch(InterruptedException e)
                {
                }
                connect();
                try
                {
                    Thread.sleep(500); // wait after connecting
                }
                catch(InterruptedException e)
                {
                }

                doFactoryReset();
            }
            catch (DeviceInformationException e)
            {
                // Only the message is passed on; the original exception is not attached as the
                // cause.
                throw new BootloadTaskActionException(e.getMessage());
            }
            finally
            {
                close();
            }
        }

        @Override
        public String getDescription()
        {
            return DESC_FACTORY;
        }
    }

    private static class BackupAction extends ProtocolBootloadTaskAction
    {
        /**
         * Stays null until runAction has run.
         */
        private BootloadTaskActionData output;

        protected BackupAction(BootloadDevice device, Manager manager, DeviceFactory devFactory) throws IllegalArgumentException
        {
        	super(device, manager, devFactory);
        }

        @Override
        public void runAction() throws BootloadTaskActionException
        {
            try
            {
                connect();
                String backupData = doDeviceBackup();

                String partNo = device.getPartNumber();
                String[] parsedVersion = parseFWVersion(device.getFirmwares());
                String version = parsedVersion[0];
                String revision = parsedVersion[1];

                // The displayed message is the backup text with CRLF breaks turned into <br> tags,
                // for example "a\r\nb" becomes "a<br>b". The unmodified text is kept as the backup
                // data.
                output = new BackupBootloadTaskActionData(backupData.replace("\r\n", "<br>"), BootloadTaskActionData.MessageType.SUCCESS
                        , backupData, version, revision, partNo);
            }
            catch (DeviceInformationException e1)
            {
                // Any device error, including a connect that timed out, becomes a WARNING with
                // null data rather than an exception. The conversion action then marks its own
                // output SKIPPED because the type is not SUCCESS.
                output = new BackupBootloadTaskActionData("Backup could not be created. Device presets will be lost after the upgrade!"
                    , BootloadTaskActionData.MessageType.WARNING, null, null, null, null);
            }
            finally
            {
                close();
            }
        }

        private String[] parseFWVersion(String[][] firmwares)
        {
            // Only the first entry of the first firmware row is parsed. With no entries, "0.0.0b0"
            // is used; it contains no 'r', so it yields version "0.0.0b0" and revision "0".
            String firmware = ((firmwares.length > 0) && (firmwares[0].length > 0))? firmwares[0][0] : "0.0.0b0";

            String[] parts = new String[2];

            // Uses the first 'r' anywhere in the string. For example, "1.2.3 r45" has its space at
            // 5 and 'r' at 6, giving version "1.2.3" and revision "45". "1.2r7" gives version
            // "1.2" and revision "7".
            int revIndex = firmware.indexOf("r");
            if(revIndex >= 0) {
                int wsIndex = firmware.indexOf(" ");
                // A space ends the version only when it comes before the 'r' and is not at index
                // 0; otherwise the version ends at the 'r'.
                int verEndIndex = (wsIndex > 0 && wsIndex < revIndex)? wsIndex : revIndex;

                parts[0] = firmware.substring(0, verEndIndex);
                parts[1] = firmware.substring(revIndex + 1, firmware.length());
            }
            else {
                parts[0] = firmware;
                parts[1] = "0";
            }

            return parts;
        }

        @Override
        public BootloadTaskActionData getOutput() throws BootloadTaskActionException
        {
            return output;
        }

        @Override
        public String getDescription()
        {
            return DESC_BACKUP;
        }
    }

    private static class RestoreAction extends ProtocolBootloadTaskAction
    {
        /**
         * Upper bound in milliseconds on waiting for the device to answer again before the
         * restore.
         */
        private static final int FACTORY_TIMEOUT = 90000;

        private RestoreBootloadTaskActionData input;
        private BootloadTaskActionData.MessageBootloadTaskActionData output;

        public RestoreAction(BootloadDevice device, Manager manager, DeviceFactory devFactory) throws IllegalArgumentException
        {
        	super(device, manager, devFactory);
        }

        @Override
        public void runAction() throws BootloadTaskActionException
        {
            long endTime;

            // The restore is skipped when the input type is neither SUCCESS nor WARNING, or when
            // there is no restore text. This includes the SKIPPED output, with null data, that the
            // conversion action produces after a failed backup.
            if( (!BootloadTaskActionData.MessageType.SUCCESS.equals(input.getType()) && !BootloadTaskActionData.MessageType.WARNING.equals(input.getType()))
                || (null == input.getRestoreData() || input.getRestoreData().isEmpty()) )
            {
                output = new BootloadTaskActionData.MessageBootloadTaskActionData(null, BootloadTaskActionData.MessageType.SKIPPED);
                return;
            }
            try
            {
                endTime = System.currentTimeMillis() + FACTORY_TIMEOUT;
                // Probes every 7 s until the device answers or 90 s have passed. Each probe can
                // itself retry for up to 15 s, so the wait can overshoot. On timeout the loop ends
                // silently, and the connect below makes the final attempt.
                while(System.currentTimeMillis() < endTime && !checkDeviceConnection())
                {
                    try
                    {
                        Thread.sleep(7000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                connect();
                doDeviceRestore(input.getRestoreData());
                output = new BootloadTaskActionData.MessageBootloadTaskActionData(null, BootloadTaskActionData.MessageType.SUCCESS);
            }
            catch (DeviceInformationException e)
            {
                if (e.getReason() == DeviceInformationExceptionReason.RESTORE)
                {
                    // Removes the reason's own message text from the exception message and turns
                    // each ", " into a line break. For example, a remainder of "a, b, c" gives the
                    // list "a\nb\nc" and a headline ending in 3. An empty remainder still counts
                    // as 1, because splitting "" yields one element.
                    String list = e.getMessage().replace(DeviceInformationExceptionReason.RESTORE.getMessage(), "").replace(", ", "\n");

                    output = new BootloadTaskActionData.MessageBootloadTaskActionData(DeviceInformationExceptionReason.RESTORE.getMessage() + String.valueOf(list.split("\n").length)
                        , list, BootloadTaskActionData.MessageType.DETAILED_WARNING);
                }
                else
                {
                    // Any other failure, including a connect that never succeeds, aborts the task
                    // with only the message.
                    throw new BootloadTaskActionException(e.getMessage());
                }
            }
            finally
            {
                close();
            }
        }

        @Override
        public void setInput(BootloadTaskActionData input) throws BootloadTaskActionException
        {
            // null is rejected here as well, since instanceof is false for null.
            if (!(input instanceof RestoreBootloadTaskActionData))
            {
                throw new BootloadTaskActionException("Invalid input provided (expected RestoreBootloadTaskActionData): " + input);
            }
            this.input = (RestoreBootloadTaskActionData) input;
        }

        @Override
        public BootloadTaskActionData getOutput() throws BootloadTaskActionException
        {
            return output;
        }

        @Override
        public String getDescription()
        {
            return DESC_RESTORE;
        }
    }
}
