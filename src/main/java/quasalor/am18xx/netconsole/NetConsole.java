/*
 * Receives UDP status messages from the target CPU on port 49981 in a background thread and turns
 * them into user-interface output and task state. run reads datagrams until one of three things
 * happens: an !END message sets completed, an !ERROR or terminate sets abort, or 120 consecutive
 * receive failures occur. With the 1000 ms socket timeout, that limit is about two minutes of
 * silence. !START, !DONE and !FAILED messages create and update NetConsoleTask objects, which
 * other threads poll through isTaskCompleted and waitForTaskCompleted. waitForEnd and terminate
 * block, polling every 200 ms, until the thread has stopped; before start is called, isAlive is
 * false and they return at once.
 */
package quasalor.am18xx.netconsole;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import quasalor.upbuserinterface.UserInterface;

public class NetConsole extends Thread
{
    // Network settings
    public static final int NETCONSOLE_UDPPORT = 49981;
    private static final int NETCONSOLE_TIMEOUT = 1000;
    private static final int NETCONSOLE_READCOUNT = 120;

    // User interface
    private UserInterface ui;
    // Local interface IP address
    private String localIP;
    // Abort flag
    private volatile boolean abort;
    // Completed flag
    private boolean completed;
    // Debug
    private boolean debug;
    // Task manager
    private NetConsoleTaskManager taskman;

    /**
     * Constructor that initializes NetConsole
     */
    public NetConsole(UserInterface ui, String localIP, boolean debug)
    {
        this.ui = ui;
        this.debug = debug;
        this.localIP = localIP;
        abort = false;
        completed = false;
        taskman = new NetConsoleTaskManager();
    }

    /**
     * Returns true if task is in NCTASK_STATE_COMPLETED, false if task does not exist, is in NCTASK_STATE_WAITING or NCTASK_STATE_FAILED.
     */
    public boolean isTaskCompleted(String title)
    {
        // A null task, meaning none registered under this title, counts as not completed.
        NetConsoleTask task = taskman.getTask(title);
        if (task != null)
            return task.isTaskCompleted();
        else
            return false;
    }

    /**
     * Waits for the task to be completed. Returns true if completed, false if the task failed or the NetConsole stopped before the task reported back.
     */
    public boolean waitForTaskCompleted(String title)
    {
        NetConsoleTask task;

        // Polls every 200 ms, treating a task not yet registered as still pending. The loop ends
        // with false once the NetConsole thread has stopped without this method having seen the
        // task reach either end state.
        while (isAlive())
        {
            try
            {
                // Get task from the manager
                task = taskman.getTask(title);

                if (task != null)
                {
                    // Return if the task is either completed or failed
                    if (task.isTaskCompleted())
                        return true;
                    else if (task.isTaskFailed())
                        return false;
                }

                // Wait before polling again
                Thread.sleep(200);
            }
            catch (InterruptedException x)
            {
            }
        }

        return false;
    }

    /**
     * Waits for the reception of END message. Returns true if END message was received before the thread has stopped, false if not.
     */
    public boolean waitForEnd()
    {
        while (isAlive())
        {
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException x)
            {
            }
        }

        // completed is set only by an !END message, so a timeout, abort or socket failure yields
        // false.
        return completed;
    }

    /**
     * Terminates the thread
     */
    public void terminate()
    {
        // run sees abort at its next loop check, which comes after the current receive returns or
        // times out. Waiting here therefore takes up to about one NETCONSOLE_TIMEOUT (1000 ms)
        // plus one 200 ms poll.
        abort = true;
        while (isAlive())
        {
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException x)
            {
            }
        }
    }

    /**
     * Main function handling NetConsole messages
     */
    @Override
    public void run()
    {
        DatagramSocket socket;
        String message, type;
        int i, j;

        // Create UDP socket binding it to the local IP address and the defined port
        try
        {
            // Binding to a given local address limits reception to that interface; without one,
            // the socket listens on all interfaces through 0.0.0.0.
            if (localIP != null)
                socket = new DatagramSocket(new InetSocketAddress(localIP, NETCONSOLE_UDPPORT));
            else
                socket = new DatagramSocket(new InetSocketAddress("0.0.0.0", NETCONSOLE_UDPPORT));
            // The receive timeout keeps the loop from blocking forever, so abort and the failure
            // count are rechecked at least about once per second.
            socket.setSoTimeout(NETCONSOLE_TIMEOUT);
        }
        catch (Exception x)
        {
            // A bind failure, such as the port already being in use, ends the thread immediately
            // and leaves completed false.
            ui.showAndLogMessage(-2, "NetConsole reported '" + x.getMessage() + "'.", null);
            return;
        }

        // Prepare receive buffers
        byte[] buffer = new byte[1500];
        // One packet and one 1500-byte buffer are reused for every receive; a longer datagram is
        // truncated to the buffer length.
        DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);

        // Read messages sent by CPU
        int count = NETCONSOLE_READCOUNT;
        while (!completed && !abort && count > 0)
        {
            try
            {
                socket.receive(receivePacket);
                // Any received datagram, even one ignored below, resets the failure counter to
                // 120.
                count = NETCONSOLE_READCOUNT;

                // Parse message
                if (receivePacket.getLength() > 2)
                {
                    // Only datagrams longer than 2 bytes are parsed, and the last byte of each is
                    // dropped before decoding with the platform default charset.
                    message = new String(receivePacket.getData(), 0, receivePacket.getLength() - 1);

                    // Debug
                    if (debug)
                        ui.showAndLogMessage(0, "NETCONSOLE_DEBUG: " + message, null);

                    if (message.startsWith("!"))
                    {
                        // Separate message type and message
                        i = message.indexOf(' ');
                        // Messages that do not start with "!", or that have no space, are shown
                        // only in debug mode and otherwise ignored.
                        if (i != -1)
                        {
                            // For example, "!START flash Writing flash" splits into type "!START"
                            // and message "flash Writing flash". The !START branch then registers
                            // task "flash" and shows "CPU: Writing flash".
                            type = message.substring(0, i);
                            message = message.substring(i + 1);

                            // Parse message types
                            if (type.equalsIgnoreCase("!INFO"))
                                ui.showAndLogMessage(0, "CPU: " + message, null);

                            if (type.equalsIgnoreCase("!WARNING"))
                                ui.showAndLogMessage(-1, "CPU: " + message, null);

                            if (type.equalsIgnoreCase("!ERROR"))
                            {
                                ui.showAndLogMessage(-2, "CPU: " + message, null);
                                // An !ERROR ends the read loop after this message and makes the
                                // closing message report an abort; tasks still waiting keep their
                                // WAITING state.
                                abort = true;
                            }

                            if (type.equalsIgnoreCase("!START"))
                            {
                                j = message.indexOf(" ");
                                // If no space follows the task title, indexOf gives -1 and
                                // substring throws. Control then lands in the
                                // IndexOutOfBoundsException handler below, and the task is not
                                // added.
                                taskman.addTask(message.substring(0, j));
                                message = message.substring(j + 1);
                                ui.showAndLogMessage(0, "CPU: " + message, null);
                            }

                            if (type.equalsIgnoreCase("!FAILED"))
                            {
                                j = message.indexOf(" ");
                                // If getTask returns null for this title, the resulting
                                // NullPointerException is caught below and reported as a syntax
                                // error.
                                taskman.getTask(message.substring(0, j)).taskFailed();
                                message = message.substring(j + 1);
                                ui.showAndLogMessage(-2, "CPU: " + message, null);
                            }

                            if (type.equalsIgnoreCase("!DONE"))
                            {
                                j = message.indexOf(" ");
                                taskman.getTask(message.substring(0, j)).taskCompleted();
                                message = message.substring(j + 1);
                                ui.showAndLogMessage(1, "CPU: " + message, null);
                            }

                            if (type.equalsIgnoreCase("!PROGRESS"))
                            {
                                j = message.indexOf(" ");
                                // Expects two space-separated integers; for example, "!PROGRESS 3
                                // 10" calls showProgress(3, 10, null, null). Non-numeric values
                                // raise NumberFormatException, which is handled below.
                                ui.showProgress(Integer.parseInt(message.substring(0, j)), Integer.parseInt(message.substring(j + 1)), null, null);
                            }

                            if (type.equalsIgnoreCase("!END"))
                            {
                                ui.showAndLogMessage(1, "CPU: " + message, null);
                                // Setting completed ends the read loop, and waitForEnd returns
                                // this flag once the thread stops.
                                completed = true;
                            }
                        }
                    }
                }
            }
            catch (IOException ioe)
            {
                // Timeouts and other receive errors count toward the limit, and the next
                // successful receive resets the counter.
                count--;
            }
            catch (IndexOutOfBoundsException aibe)
            {
                // Malformed messages are reported but neither stop the loop nor change the failure
                // count.
                ui.showAndLogMessage(-2, "Syntax error in NetConsole message.", aibe.getMessage());
            }
            catch (NumberFormatException nfe)
            {
                ui.showAndLogMessage(-2, "Syntax error in NetConsole message.", nfe.getMessage());
            }
            catch (NullPointerException npe)
            {
                ui.showAndLogMessage(-2, "Syntax error in NetConsole message.", npe.getMessage());
            }
        }

        // Show error if a NetConsole connection error occurred
        if (count == 0)
            ui.showAndLogMessage(-2, "NetConsole time out.", null);

        // Close NetConsole
        try
        {
            socket.close();
            // A timeout alone leaves abort false, so in that case "NetConsole closed." is logged
            // right after the time-out error.
            if (abort)
                ui.showAndLogMessage(-2, "NetConsole aborted.", null);
            else
                ui.showAndLogMessage(0, "NetConsole closed.", null);
        }
        catch (Exception x)
        {
            ui.showAndLogMessage(-2, "NetConsole reported '" + x.getMessage() + "'.", null);
        }
    }
}
