package quasalor.protocol.client.lw3.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;

/**
 * Instances of this class represent the backup response as returned for a ":b"
 * command (backup current configuration)
 *
 */
public class BackupResponse extends Response {

    /**
     * Commands are kept in the order their lines appear in the backup text.
     */
    List<Command> backupCommands = new ArrayList<Command>();

    protected BackupResponse(Path path) {
        super(path);
    }

    void addCommand(Command command) {
        backupCommands.add(command);
    }

    /**
     * Read-only view; only addCommand in this package can extend the list.
     */
    public List<Command> getCommands() {
        return Collections.unmodifiableList(backupCommands);
    }
}
