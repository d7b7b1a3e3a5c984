/*
 * Turns the backup text from the backup action into restore text, optionally by running JavaScript
 * conversion scripts listed on the device's node in the firmware package. setInput must be given a
 * BackupBootloadTaskActionData before runAction, which fills the RestoreBootloadTaskActionData
 * returned by getOutput. A backup that did not succeed yields a SKIPPED output, and a missing or
 * empty script list passes the raw backup through as SUCCESS. Otherwise every listed script is
 * evaluated into one Nashorn engine, and its convert function supplies the restore text and an
 * optional warning.
 */
package quasalor.upbsw.GUI.wizard.task.actions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.Device;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.DeviceFactory;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskAction;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskActionData;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskActionException;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.utilities.logger.LwLogger;

import org.xml.sax.SAXException;

public class ConvertBootloadTaskAction implements BootloadTaskAction {

    private static final String DESC_CONVERT = "Convert script";

    static private final String CONVERT_SCRIPT_PATH = "convertScript";
    /**
     * The delimiter is combined with "+" when splitting, so one or more spaces separate script
     * paths.
     */
    static private final String CONVERT_SCRIPT_PATH_DELIMETER = " ";
    static private final String SCRIPT_CONVERT_FUNC = "convert";
    static private final String SCRIPT_PARAM_WARNING = "warning";
    static private final String SCRIPT_PARAM_RESTORE = "restore";

    static {
        try
        {
            // Runs once when the class loads, before any engine is created. A failure to set the
            // Nashorn regexp property is only logged, so the class still loads.
            System.setProperty("nashorn.regexp.impl", "jdk");
        }
        catch (Exception e)
        {
            LwLogger.logException(e);
        }
    }

    private Device device;
    private Manager manager;

    private BackupBootloadTaskActionData input;
    private RestoreBootloadTaskActionData output;

    public ConvertBootloadTaskAction(BootloadDevice device, Manager manager, DeviceFactory devFactory) throws IllegalArgumentException {
        devFactory.checkInterface(device.getInterface());

        this.manager = manager;
        // The device is built once here and used again by getScriptPaths each time runAction
        // reaches it.
        this.device = devFactory.createDevice(manager, device.getInterface(), device.getProtocol());
    }

    @Override
    public void runAction() throws BootloadTaskActionException {
        // if preceeding backup failed, restore actions will be run to get the proper info notifications
        if( !BootloadTaskActionData.MessageType.SUCCESS.equals(input.getType()))
        {
            output = new RestoreBootloadTaskActionData(null, BootloadTaskActionData.MessageType.SKIPPED, null);
            return;
        }

        String[] scriptPaths;

        // no conversion script or specified package, just pass raw backup
        try {
            scriptPaths = getScriptPaths();
        } catch (FirmwarePackageException | SAXException | IOException | DeviceInformationException e) {
            // Any failure while reading the package or querying the device is treated like having
            // no script, so the unchanged backup goes through as SUCCESS.
            output = new RestoreBootloadTaskActionData(null, BootloadTaskActionData.MessageType.SUCCESS, input.getBackupData());
            return;
        }
        if( null == scriptPaths || scriptPaths.length < 1) {
            output = new RestoreBootloadTaskActionData(null, BootloadTaskActionData.MessageType.SUCCESS, input.getBackupData());
            return;
        }

        // All scripts share this one engine, so later scripts see the functions defined by earlier
        // ones. A later definition of convert replaces an earlier one.
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
        try {
            for( String scriptPath: scriptPaths) {
                engine.eval(new InputStreamReader(new ByteArrayInputStream(this.manager.getPackage().getFile(scriptPath))));
            }
        } catch(ScriptException | IOException e) {
            // A script that fails to evaluate, or a package file that cannot be read, aborts the
            // action instead of falling back to the raw backup.
            throw new BootloadTaskActionException(e);
        }

        JSObject retValue;

        try {
            // convert is called with four arguments: backup text, version, revision and part
            // number. Its result is cast to JSObject, so the script is expected to return an
            // object.
            retValue = (JSObject) ((Invocable) engine).invokeFunction(SCRIPT_CONVERT_FUNC, input.getBackupData()
                    , input.getVersion(), input.getRevision(), input.getPartNo());
        } catch(NoSuchMethodException e) {
            throw new BootloadTaskActionException(e);
        } catch (ScriptException e) {
            // script ended with error
            throw new BootloadTaskActionException(e.getMessage());
        }


        // The presence of a warning member switches the type to WARNING and uses its text as the
        // message. The restore member supplies the restore text in both branches.
        if(retValue.hasMember(SCRIPT_PARAM_WARNING)) {
            output = new RestoreBootloadTaskActionData((String)retValue.getMember(SCRIPT_PARAM_WARNING)
                    , BootloadTaskActionData.MessageType.WARNING
                    , (String) retValue.getMember(SCRIPT_PARAM_RESTORE));
        } else {
            output = new RestoreBootloadTaskActionData(null
                    , BootloadTaskActionData.MessageType.SUCCESS
                    , (String) retValue.getMember(SCRIPT_PARAM_RESTORE));
        }
    }

    private String[] getScriptPaths() throws FirmwarePackageException, SAXException, IOException, DeviceInformationException {
        // The device is connected only long enough to read its name. It is closed in finally even
        // when the package lookup throws.
        device.connect();
        FirmwarePackageNode deviceNode;
        try {
            deviceNode = manager.getPackage().getDevice(device.getName()).getDevice();
        } finally {
            device.close();
        }

        String value = deviceNode.getAttribute(CONVERT_SCRIPT_PATH).getValue().trim();
        // Example: the attribute "  a.js   b.js " trims to "a.js   b.js" and splits on " +" into
        // ["a.js", "b.js"]. An all-blank attribute gives an empty array, which runAction treats as
        // no script.
        return value.isEmpty() ? new String[0] : value.split(CONVERT_SCRIPT_PATH_DELIMETER + "+");
    }

    @Override
    public void setInput(BootloadTaskActionData input) throws BootloadTaskActionException {
        // null is rejected here as well, since instanceof is false for null.
        if (!(input instanceof BackupBootloadTaskActionData)) {
            throw new BootloadTaskActionException("Invalid input provided (expected BackupBootloadTaskActionData): " + input);
        }
        this.input = (BackupBootloadTaskActionData) input;
    }

    @Override
    public BootloadTaskActionData getOutput() throws BootloadTaskActionException {
        return output;
    }

    @Override
    public String getDescription() {
        return DESC_CONVERT;
    }
}
