package quasalor.firmwarepackage;

import quasalor.firmwarepackage.node.FirmwarePackageNode;

/**
 * Utility class to operate with FPC device nodes.
 *
 */
public class DeviceTree {
    private FirmwarePackageNode deviceNode;
    private int boardCount;

    /**
     * Create a device object from a FPC device node.
     *
     * @param node The node containing the device tree.
     */
    public DeviceTree(FirmwarePackageNode node) {
        deviceNode = node;
        // -1 marks the count as not yet computed. It is cached on the first getBoardCount call and
        // not recomputed later.
        boardCount = -1;
    }

    /**
     * Gives access to the FPC node.
     *
     * @return The node containing the device tree.
     */
    public FirmwarePackageNode getDevice() {
        return deviceNode;
    }

    /**
     * Gives the amount of boards this device contains.
     *
     * @return The board count.
     * @throws FirmwarePackageException
     */
    public int getBoardCount() throws FirmwarePackageException {
        if (boardCount < 0) {
            int count = 0;
            // A child is a board if its alias starts with BOARD, ignoring case, so "board",
            // "BOARD1" and "Board_2" all count.
            for (int i = 0; i < deviceNode.getNodeCount(); i++)
                if (deviceNode.getNode(i).getAlias().toUpperCase()
                        .startsWith("BOARD"))
                    count++;
            boardCount = count;
        }

        return boardCount;
    }

    /**
     * Returns the name of this device.
     *
     * @return The device name
     * @throws FirmwarePackageException
     */
    public String getDeviceName() throws FirmwarePackageException {
        // Throws FirmwarePackageException if the name attribute is absent, in the same way as
        // other lookups.
        return deviceNode.getAttribute("name").getValueAsString();
    }

    /**
     * Gives access to the board node with the given index. Only the BOARD
     * device nodes are counted, always the first is index = 0.
     *
     * @param index The index of the board.
     * @return The wanted board node.
     * @throws FirmwarePackageException
     */
    public FirmwarePackageNode getBoard(int index)
            throws FirmwarePackageException {
        // The index counts only BOARD children. With children INFO, BOARD_A, X, BOARD_B, index 1
        // gives BOARD_B and index 2 throws. A negative index never matches and always throws.
        int count = 0;
        for (int i = 0; i < deviceNode.getNodeCount(); i++) {
            if (deviceNode.getNode(i).getAlias().toUpperCase()
                    .startsWith("BOARD")) {
                if (count == index)
                    return deviceNode.getNode(i);
                count++;
            }
        }
        throw new FirmwarePackageException(deviceNode, "BOARD at index "
                + index + " not found.");
    }

    /**
     * Gives access to the UID node of the board with the given index.
     *
     * @param index The index of the board.
     * @return The UID node of the wanted board.
     * @throws FirmwarePackageException
     */
    public FirmwarePackageNode getUIDByBoardIndex(int index)
            throws FirmwarePackageException {
        return getBoard(index).getNode("UID");
    }

    /**
     * Gives access to the FIRMWARES node of the board with the given index.
     *
     * @param index The index of the board.
     * @return The FIRMWARES node of the wanted board.
     * @throws FirmwarePackageException
     */
    public FirmwarePackageNode getFirmwaresByBoardIndex(int index)
            throws FirmwarePackageException {
        return getBoard(index).getNode("FIRMWARES");
    }

    /**
     * Gives access to the PRODUCTION node of the board with the given index.
     *
     * @param index The index of the board.
     * @return The PRODUCTION node of the wanted board.
     * @throws FirmwarePackageException
     */
    public FirmwarePackageNode getProductionByBoardIndex(int index)
            throws FirmwarePackageException {
        return getBoard(index).getNode("PRODUCTION");
    }

    /**
     * Gives access to the GPIOS node of the board with the given index.
     *
     * @param index The index of the board.
     * @return The GPIOS node of the wanted board.
     * @throws FirmwarePackageException
     */
    public FirmwarePackageNode getGPIOsByBoardIndex(int index)
            throws FirmwarePackageException {
        return getBoard(index).getNode("GPIOS");
    }

    /**
     * Gives access to the first appearing UPB node in the boards of this
     * device.
     *
     * @return The UPB node.
     * @throws FirmwarePackageException
     */
    public FirmwarePackageNode getUPB() throws FirmwarePackageException {
        // Boards are searched in child order, and the first UPB child of any board wins, ignoring
        // case. A UPB node directly under the device is not searched.
        for (int i = 0; i < deviceNode.getNodeCount(); i++) {
            if (deviceNode.getNode(i).getAlias().toUpperCase()
                    .startsWith("BOARD")) {
                for (int j = 0; j < deviceNode.getNode(i).getNodeCount(); j++) {
                    if (deviceNode.getNode(i).getNode(j).getAlias()
                            .equalsIgnoreCase("UPB")) {
                        return deviceNode.getNode(i).getNode(j);
                    }
                }
            }
        }
        throw new FirmwarePackageException(deviceNode, "No UPB node found.");
    }
}
