/*
 * Adapts the AM18xx boot sequencer to the Bootloader interface. The constructor builds one
 * AM18xxBootSequencer from the application information and user interface, and every other
 * instance method forwards to it. processArguments walks the command line and turns each
 * recognized flag into a command, option, variable or setting on that sequencer. Settings reach
 * start only if processArguments has run first, since both act on the same sequencer. After the
 * loop, a run without an opened package is rejected even if every other flag parsed. getHelpText
 * is static and only builds text; it does not consult the parser.
 */
package quasalor.am18xx;

import java.io.FileNotFoundException;
import java.io.IOException;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.bootloaders.Bootloader;
import quasalor.upbuserinterface.UserInterface;

public class AM18xxBootloader implements Bootloader
{
    // Sequencer
    private AM18xxBootSequencer sequencer;

    /**
     * Constructor: AM18xxBootloader
     */
    public AM18xxBootloader(ApplicationInformation appInfo, UserInterface ui)
    {
        // One sequencer is created per bootloader and shared by getSequencer, start and
        // processArguments, so changes made through the returned reference affect later calls to
        // start.
        sequencer = new AM18xxBootSequencer(appInfo, ui);
    }

    /**
     * Returns a reference to the boot sequencer.
     * 
     * @return Boot sequencer
     */
    @Override
    public AM18xxBootSequencer getSequencer()
    {
        return sequencer;
    }

    /**
     * Start installation.
     */
    @Override
    public int start(boolean loadConfig) throws Exception
    {
        // The return value comes straight from the sequencer's start; its meaning is defined
        // there.
        return sequencer.start(loadConfig);
    }

    /**
     * Processes command line argument list
     */
    @Override
    public void processArguments(String[] args) throws IllegalArgumentException, FileNotFoundException
    {
        int i = 0;
        // Scanning starts at index 1, so args[0] is never examined or rejected by this loop.
        i = 1;
        // Each branch advances i by the number of tokens it consumed, the flag plus its values. A
        // flag whose values would run past the array fails its length guard and falls through to
        // the final exception. For example, with args of length 3 and "--install" at index 1, the
        // test 1 < 3 - 2 is false, so "--install COM3" without a baud rate is reported as unknown
        // or not enough argument.
        while (i < args.length)
        {
            if (args[i].equalsIgnoreCase("--reset"))
            {
                sequencer.setCommand(AM18xxBootSequencer.UPBCOMMAND_RESET);
                i++;
            }
            else if (args[i].equalsIgnoreCase("--package") && i < args.length - 1)
            {
                try
                {
                    // Any IOException from opening the package becomes a FileNotFoundException
                    // naming the path; the original exception is not attached as its cause.
                    sequencer.openPackage(args[i + 1]);
                    i += 2;
                }
                catch (IOException ex)
                {
                    throw new FileNotFoundException("Package file (" + args[i + 1] + ") not found.");
                }
            }
            else if (args[i].equalsIgnoreCase("--install") && i < args.length - 2)
            {
                sequencer.setCommand(AM18xxBootSequencer.UPBCOMMAND_INSTALL_CPU);
                // Port and baud rate are passed on as raw strings, with no checks in this method.
                sequencer.setComPortandBaudRate(args[i + 1], args[i + 2]);
                i += 3;
            }
            else if (args[i].equalsIgnoreCase("--production"))
            {
                sequencer.setCommand(AM18xxBootSequencer.UPBCOMMAND_PRODUCTION);
                i += 1;
            }
            else if (args[i].equalsIgnoreCase("--no_uboot"))
            {
                // The --no_* flags clear individual options, while --factory_reset, --nc_debug and
                // the --test_set_* flags set them. Options therefore start from whatever the
                // sequencer already holds and are adjusted one flag at a time, in argument order.
                sequencer.clearOption(AM18xxBootSequencer.UPBOPTION_INSTALL_UBOOT);
                i++;
            }
            else if (args[i].equalsIgnoreCase("--no_kernel"))
            {
                sequencer.clearOption(AM18xxBootSequencer.UPBOPTION_INSTALL_KERNEL);
                i += 1;
            }
            else if (args[i].equalsIgnoreCase("--no_setup"))
            {
                sequencer.clearOption(AM18xxBootSequencer.UPBOPTION_INSTALL_SETUP);
                i += 1;
            }
            else if (args[i].equalsIgnoreCase("--factory_reset"))
            {
                sequencer.setOption(AM18xxBootSequencer.UPBOPTION_FACTORY_RESET);
                i++;
            }
            else if (args[i].equalsIgnoreCase("--set_var") && i < args.length - 2)
            {
                // setVariable signals failure by returning false, which is turned into an
                // IllegalArgumentException naming the variable and value; on success both tokens
                // after the flag are consumed.
                if (!sequencer.setVariable(args[i + 1], args[i + 2]))
                    throw new IllegalArgumentException("Cannot parse attribute " + args[i + 1] + " from " + args[i + 2] + ".");
                i += 3;
            }
            else if (args[i].equalsIgnoreCase("--log") && i < args.length - 1)
            {
                // The log file is set on the sequencer's user interface rather than on the
                // sequencer itself.
                sequencer.getUI().setLogFile(args[i + 1]);
                i += 2;
            }
            else if (args[i].equalsIgnoreCase("--cpu") && i < args.length - 1)
            {
                sequencer.selectCPU(args[i + 1]);
                i += 2;
            }
            else if (args[i].equalsIgnoreCase("--address") && i < args.length - 1)
            {
                sequencer.setAddress(args[i + 1]);
                i += 2;
            }
            else if (args[i].equalsIgnoreCase("--firmware") && i < args.length - 1)
            {
                sequencer.selectFirmware(args[i + 1]);
                i += 2;
            }
            else if (args[i].equalsIgnoreCase("--test_fumode"))
            {
                sequencer.setCommand(AM18xxBootSequencer.UPBCOMMAND_TEST_FUMODE);
                i += 1;
            }
            else if (args[i].equalsIgnoreCase("--test_cpuman"))
            {
                sequencer.setCommand(AM18xxBootSequencer.UPBCOMMAND_TEST_CPUMAN);
                i += 1;
            }
            else if (args[i].equalsIgnoreCase("--test_set_reset"))
            {
                sequencer.setOption(AM18xxBootSequencer.UPBOPTION_TEST_RESET);
                i++;
            }
            else if (args[i].equalsIgnoreCase("--test_set_fwupgrade"))
            {
                sequencer.setOption(AM18xxBootSequencer.UPBOPTION_TEST_FWUPGRADE);
                i++;
            }
            else if (args[i].equalsIgnoreCase("--test_tftpserver"))
            {
                sequencer.setCommand(AM18xxBootSequencer.UPBCOMMAND_TEST_TFTPSERVER);
                i += 1;
            }
            else if (args[i].equalsIgnoreCase("--nc_debug"))
            {
                sequencer.setOption(AM18xxBootSequencer.UPBOPTION_NETCONSOLE_DEBUG);
                i += 1;
            }
            else if (args[i].equalsIgnoreCase("--local_ip") && i < args.length - 1)
            {
                sequencer.setLocalIP(args[i + 1]);
                i += 2;
            }
            else if (args[i].equalsIgnoreCase("--select") && i < args.length - 1)
            {
                sequencer.setUpdateSelection(args[i + 1]);
                i += 2;
            }
            else if (args[i].equalsIgnoreCase("--debug") && i < args.length - 1)
            {
                i += 2;
            }
            else
                throw new IllegalArgumentException("Unknown or not enough argument (" + args[i] + ").");
        }

        // Check if mandatory parameters are defined.
        if (!sequencer.isPackageOpened())
            throw new IllegalArgumentException("Package file is not defined.");
    }

    /**
     * Returns the help text with the available command line arguments
     * 
     * @return String containing the help text
     */
    public static String getHelpText()
    {
        // Builds a fixed, newline-separated text whose groups are separated by blank lines: help,
        // package selection, installation, tests, NetConsole debug, and network and logging
        // settings.
        StringBuilder sb = new StringBuilder();

        sb.append("--help                        Display available arguments.\n");
        sb.append("\n");

        sb.append("--package [package file]      Select [package file] containing the necessary firmware binaries.\n");
        sb.append("\n");

        sb.append("--firmware [device name]      Force the connected device to be updated with the specific [device name] firmware.\n");
        sb.append("--install [com] [baudrate]    Install U-Boot, Kernel, FileSystem and MX160 to the connected CPU.\n");
        sb.append("--production                  Run the production time processes.\n");
        sb.append("--cpu [cpu id]                Connect to the CPU having [cpu id].\n");
        sb.append("--no_uboot                    Skip installing U-Boot.\n");
        sb.append("--no_kernel                   Skip installing Kernel.\n");
        sb.append("--no_setup                    Skip the setup.\n");
        sb.append("--factory_reset               Set the given factory reset variable.\n");
        sb.append("--set_var [variable] [value]  Set variable used in Setup Script.\n");
        sb.append("\n");

        sb.append("--test_fumode                 Trigger firmware upgrade mode.\n");
        sb.append("--test_cpuman                 Test CPU Manager.\n");
        sb.append("--test_set_reset              Set reset signal for the selected CPU in CPU Manager test.\n");
        sb.append("--test_set_fwupgrade          Set fwupgrade signal in CPU Manager test.\n");
        sb.append("--test_tftpserver             Test TFTP Server.\n");
        sb.append("\n");

        sb.append("--nc_debug                    Turn on debug message in NetConsole.\n");
        sb.append("\n");

        sb.append("--local_ip [IPv4 address]     Bind the client to network interface with [IPv4 address].\n");
        sb.append("--log [log file]              Save log to [log file].\n");
        sb.append("--show_dialog                 Show errors in a popup dialog.\n");

        return sb.toString();
    }
}
