/*
 * Exposes the execution bootloader: it owns one ExecBootSequencer, turns command-line arguments
 * into calls on it and forwards start to it. processArguments must run before start, so that a
 * package is open and the command, options, firmware name, job selection, log file and SSH host
 * are set. It fails when no --package was given.
 */
package quasalor.exec;

import java.io.FileNotFoundException;
import java.io.IOException;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.bootloaders.Bootloader;
import quasalor.upbuserinterface.UserInterface;

public class ExecBootloader implements Bootloader
{
    private ExecBootSequencer sequencer;

    public ExecBootloader(ApplicationInformation appInfo, UserInterface ui)
    {
        // The sequencer receives the same UI, which processArguments later reaches through getUI
        // to set the log file.
        sequencer = new ExecBootSequencer(appInfo, ui);
    }

    @Override
    public ExecBootSequencer getSequencer()
    {
        return sequencer;
    }

    @Override
    public int start(boolean loadConfig) throws Exception
    {
        return sequencer.start(loadConfig);
    }

    @Override
    public void processArguments(String args[]) throws IllegalArgumentException, FileNotFoundException
    {
        int i;
        // args[0] is skipped; each option advances i by 1, or by 2 when it takes a value.
        for(i = 1; i < args.length; )
        {
            // Options that take a value need a following argument; a trailing one falls to the
            // final else and is rejected.
            if(args[i].equalsIgnoreCase("--package") && i < args.length - 1)
            {
                try
                {
                    // The package is opened during parsing; a repeated --package closes the
                    // earlier one before opening the new one.
                    sequencer.openPackage(args[i + 1]);
                    i += 2;
                }
                catch(IOException ex)
                {
                    // Any IOException while opening, not only a missing file, is reported as the
                    // file not being found.
                    throw new FileNotFoundException("Package file (" + args[i + 1] + ") not found.");
                }
            }
            else if(args[i].equalsIgnoreCase("--production"))
            {
                sequencer.setCommand(ExecBootSequencer.UPBCOMMAND_PRODUCTION);
                i++;
            }
            else if(args[i].equalsIgnoreCase("--ignore_version"))
            {
                sequencer.setOption(ExecBootSequencer.UPBOPTION_IGNORE_VERSION);
                i++;
            }
            else if(args[i].equalsIgnoreCase("--log") && i < args.length - 1)
            {
                sequencer.getUI().setLogFile(args[i + 1]);
                i += 2;
            }
            else if(args[i].equalsIgnoreCase("--firmware") && i < args.length - 1)
            {
                sequencer.selectFirmware(args[i + 1]);
                i += 2;
            }
            else if(args[i].equalsIgnoreCase("--select") && i < args.length - 1)
            {
                sequencer.setUpdateSelection(args[i + 1]);
                i += 2;
            }
            else if(args[i].equalsIgnoreCase("--debug") && i < args.length - 1)
            {
                // The value after --debug is consumed and has no effect.
                i += 2;
            }
            else if(args[i].equalsIgnoreCase("--ssh") && i < args.length - 1)
            {
                sequencer.setHostAddress(args[i + 1]);
                i += 2;
            }
            else if(args[i].equalsIgnoreCase("--factory_reset"))
            {
                sequencer.setIsFactoryResetNeeded(true);
                i++;
            }
            else
                throw new IllegalArgumentException("Unknown or not enough argument (" + args[i] + ").");
        }

        // Checked after all arguments, so --package may appear in any position.
        if(!sequencer.isPackageOpened())
            throw new IllegalArgumentException("Package file is not defined.");
    }

    /**
     * Lists --help, --package, --firmware, --ignore_version, --production, --ssh and --log;
     * --select, --debug and --factory_reset are accepted by processArguments but are not listed.
     */
    public static String getHelpText()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("--help                        Display available arguments.\n");
        sb.append("\n");

        sb.append("--package [package file]      Select [package file] containing the necessary firmware binaries.\n");
        sb.append("--firmware [device name]      Updated with the specified [device name] firmware.\n");
        sb.append("--ignore_version              Update the firmwares without version checking.\n");
        sb.append("--production                  Run the production time processes.\n");
        sb.append("--ssh [IP address]            Perform all operations over SSH on the specified address.\n");
        sb.append("\n");

        sb.append("--log [log file]              Save log to [log file].\n");

        return sb.toString();
    }
}
