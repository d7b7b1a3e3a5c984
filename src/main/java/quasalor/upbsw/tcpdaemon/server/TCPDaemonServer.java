/*
 * Runs the daemon from command-line arguments: processArguments records any backup or restore
 * request, then start either performs that one configuration operation and returns, or builds the
 * node tree and serves TCP connections. start loads the settings first and shares them with the
 * root node, client factory, library and bootloader, which attach their nodes to the same root.
 * Each setup failure is logged and ends start before the server socket is opened. Once listening,
 * each accepted connection is handed to the client factory until accepting fails.
 */
package quasalor.upbsw.tcpdaemon.server;

import java.io.FileNotFoundException;
import java.io.IOException;

import quasalor.protocol.comm.tcp.SocketFactory;
import quasalor.protocol.comm.tcp.TcpCommServer;
import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibrary;
import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibraryException;
import quasalor.upbsw.tcpdaemon.server.bootloader.Bootloader;
import quasalor.upbsw.tcpdaemon.server.clients.ClientFactory;
import quasalor.upbsw.tcpdaemon.server.library.Library;
import quasalor.upbsw.tcpdaemon.server.settings.Settings;
import quasalor.utilities.logger.LwLogger;

/**
 * Creates the TCP server and initializes the nodes.
 * 
 */
public class TCPDaemonServer
{
    /**
     * Set to true to enable SSL.
     */
    public static final boolean USE_SSL = false;

    /**
     * Server port.
     */
    public static final int DEFAULT_PORT = 6107;

    /**
     * Created in start; the shutdown hook reads this field, so it must be set before the hook is
     * registered.
     */
    private Settings options;
    /**
     * Null means no restore was requested; an empty string means restore the factory defaults.
     */
    private String restore;
    private String backup;

    /**
     * Empty constructor.
     */
    public TCPDaemonServer()
    {
        restore = null;
        backup = null;
    }
    
    /**
     * Processes the input arguments.
     * 
     * @param args
     *            arguments
     * @throws IllegalArgumentException
     *             thorws when wrong or missing argument
     */
    public void processArguments(String[] args) throws IllegalArgumentException
    {
        // Parsing begins at index 1, so args[0] is never examined here.
        int index = 1;
        while (index < args.length)
        {
            // The debug value is skipped without being stored; a trailing --debug with no value
            // falls through to the exception.
            if (args[index].equalsIgnoreCase("--debug") && index < (args.length - 1))
            {
                index += 2;
            }
            else if (args[index].equalsIgnoreCase("--restore"))
            {
                // When --restore is the last argument, as in {x, --restore}, restore becomes empty
                // and the factory defaults are used; otherwise the next argument is taken as the
                // file, whatever it is.
                if (index < (args.length - 1))
                {
                    restore = args[index + 1];
                    index += 2;
                }
                else
                {
                    restore = "";
                    ++index;
                }
            }
            else if (args[index].equalsIgnoreCase("--backup") && index < (args.length - 1))
            {
                backup = args[index + 1];
                index += 2;
            }
            else
            {
                // Any unrecognised token, or --backup given without a file, stops parsing here.
                throw new IllegalArgumentException("Unknown or not enough argument (" + args[index] + ").");
            }
        }
    }

    /**
     * Returns the help text.
     * 
     * @return help text
     */
    public static String getHelpText()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("--help                              Display available arguments." + '\n');
        sb.append('\n');
        sb.append("--restore [config file (optional)]  Restore the configuration from the provided file or factory defaults." + '\n');
        sb.append("--backup [config file]              Backup the configuration to the provided file." + '\n');
        return sb.toString();
    }

    /**
     * Starts the server.
     */
    public void start()
    {
        options = new Settings();
        options.loadOptions();

        // The hook saves the options on every JVM exit, including after a backup or restore
        // returns early.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                options.saveOptions();
                LwLogger.logNotice("Application quit.");
            }
        }));

        // Backup is checked first, so when both options are given only the backup runs and the
        // server is not started.
        if (backup != null)
        {
            try
            {
                options.backupConfiguration(backup);
                LwLogger.logNotice("Configuration backup successful: " + backup);
            }
            catch (IOException e)
            {
                LwLogger.logSwWarning("Could not backup configuration: " + e.getMessage());
            }
            return;
        }

        if (restore != null)
        {
            try
            {
                if (restore.isEmpty())
                {
                    options.restoreFactoryDefaults();
                }
                else
                {
                    options.restoreConfiguration(restore);
                }
                // Saved right away so the restored values are stored before returning.
                options.saveOptions();
                LwLogger.logNotice("Configuration restore successful: " + (restore.isEmpty() ? "factory defaults" : restore));
            }
            catch (IOException e)
            {
                LwLogger.logSwWarning("Could not restore configuration: " + e.getMessage());
            }
            return;
        }

        TcpCommServer serverSocket;

        // Only the settings node is added here; the library, clients and bootloader nodes are
        // inserted at their fixed positions by the objects built below.
        RootNode root = new RootNode(options);

        try
        {
            String deviceName = options.getDeviceName();
            // The library must be loaded before the Bootloader is built, because its constructor
            // reads the device mount name from it.
            DeviceLibrary.loadLibrary(options.getDeviceXml());
            DeviceLibrary.getInstance().getLibrarySize(deviceName);
            LwLogger.logNotice("Device is: " + deviceName);
        }
        catch (DeviceLibraryException e)
        {
            LwLogger.logSwError(e.getMessage());
            return;
        }

        ClientFactory clientFactory;
        try
        {
            clientFactory = new ClientFactory(root, options);
        }
        catch (DeviceLibraryException e)
        {
            LwLogger.logSwError(e.getMessage());
            return;
        }
        try
        {
            // The instance is not stored; only the effects of its constructor are relied on.
            new Library(clientFactory.getClientList(), root, options);
        }
        catch (FileNotFoundException e)
        {
            LwLogger.logSwError("Failed to initialize library: " + e.getMessage());
            return;
        }
        try
        {
            // The constructor attaches the bootloader node to root and a listener to the client
            // list, so no reference needs to be kept.
            new Bootloader(clientFactory.getClientList(), root, options);
        }
        catch (DeviceLibraryException e)
        {
            LwLogger.logSwError(e.getMessage());
            return;
        }

        try
        {
            serverSocket = SocketFactory.getInstance().createServerSocket( options.getPort(), USE_SSL, 0 );
        }
        catch (Exception e)
        {
            LwLogger.logSwError("Failed to create server socket. " + e.getMessage());
            return;
        }

        LwLogger.logNotice("Server started, awaiting connections...");

        try
        {
            // The loop ends only when accept or createClient throws; the finally block then closes
            // the socket for any exception.
            while (true)
            {
                clientFactory.createClient(serverSocket.accept());
            }
        }
        catch (IOException e)
        {
            LwLogger.logException(e);
        }
        finally
        {
            try
            {
                serverSocket.close();
            }
            catch (IOException e)
            {
                // Already no server socket, do nothing
            }
            LwLogger.logNotice("Server stopped.");
        }
    }

}
