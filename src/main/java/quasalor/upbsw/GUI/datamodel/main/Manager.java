/*
 * Opens a firmware package from a local path and keeps at most one open at a time. openPackage
 * fully parses the new package's config before replacing the held one, and sets tcpMode from the
 * package's general "client" setup value; closePackage releases the held package and clears it.
 */
package quasalor.upbsw.GUI.datamodel.main;

import java.io.IOException;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.parser.PackageParser;
import quasalor.firmwarepackage.source.PackageSource;

import org.xml.sax.SAXException;

public class Manager {

    protected FirmwarePackage pack;
    protected boolean tcpMode = false;

    public FirmwarePackage getPackage(){
        return pack;
    }

    public boolean getTCPMode(){
        return tcpMode;
    }

    public String[] openPackage(String path) throws IOException, SAXException, FirmwarePackageException {
        FirmwarePackage pack = new FirmwarePackage(new PackageParser());
        pack.open(new PackageSource(path));
        // If config processing fails, only the new package is closed before rethrowing, so the
        // previously held package stays open and current.
        try{
            pack.processConfigFile();
        }catch(IOException | SAXException | FirmwarePackageException | RuntimeException e){
            pack.close();
            throw e;
        }
        // The old package is closed only after the new one parsed successfully.
        if(this.pack != null){
            this.pack.close();
        }
        this.pack = pack;

        String client = pack.getGeneral().getAttribute("client").getSetupValue();
        // tcpMode follows the client value of the package opened last: only "remote" switches it
        // on.
        tcpMode = client.equals("remote");

        return pack.getFileNames(false);
    }

    public void closePackage(){
        if(pack != null){
            pack.close();
            pack = null;
        }
    }
}
