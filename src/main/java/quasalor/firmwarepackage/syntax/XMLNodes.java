package quasalor.firmwarepackage.syntax;

import java.util.ArrayList;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

/**
 * An utility class to handle XML nodes and the attribute they can hold. The nodes determine a
 * filter for building a package. Each node can hold one or more other node or can have a list of
 * attributes or be able to take attributes as subnode (maxCount=1). The building of a package need
 * to respect the order in which the nodes appear in the filter definition.
 */
public abstract class XMLNodes {
    public static final int DEVICE_NUM =  4;

    public static final int DEVICE_GENERAL = 0;
    public static final int DEVICE_STM32   = 1;
    public static final int DEVICE_AM18XX  = 2;
    public static final int DEVICE_SBC     = 3;

    public static final String DEVICE_STM32_STR  = "STM32";
    public static final String DEVICE_AM18XX_STR = "AM18XX";
    public static final String DEVICE_SBC_STR = "SBC";

    public static final int LFP_VERSION = 0x0100;

    private static final String gpio[] = {"gpio", "dir", "otype", "speed", "pull", "invert"};

    /** All Firmwares that can be used. */
    public static final String stm32Components[] = {
            "gpio",
            "intflash",
            "i2ceeprom",
            "spiflash",
            "uidcreator",
            "pca9552",
            "pca9673",
            "xc9500",
            "ecp2",
    };

    /** All Firmwares that can be used. */
    public static final String sbcComponents[] = {
            "command",
            "script"
    };

    // Higher level nodes in the order they appear in
    private static final Node[] nodesGeneral = {
            new Node("package", 1, new String[]{"general", "files", "tasks", "device"},
                     new String[]{"name", "version", "companyStr", "descriptionStr", "createdby", "date"}),

              new Node("general", 1, new String[]{"instructions"}, new String[]{"fwversion", "lfpversion", "client"}),
                   new Node("instructions", 1, null, new String[]{"file"}),

              new Node("device", -1, null, null),

              new Node("tasks", 1, new String[]{"task"}, null),
                   new Node("task", -1, null, new String[]{"file"}),

              new Node("files", 1, new String[]{"file"}, null),
                   new Node("file", -1, null, new String[]{"file", "version", "revision", "url", "description", "releaseNote"}),
    };

    private static final Node[] nodesSTM32 = {
            new Node("device", -1, new String[]{"board", "releasenote", "instructions"}, new String[]{"enabled", "name", "device", "interface", "upbInterface", "protocol", "descriptionStr", "discoveryName"}),
                 new Node("releasenote", 1, null, new String[]{"file"}),
                 new Node("instructions", 1,null, new String[]{"file"}),

               new Node("board", -1, new String[]{"upb", "firmwares", "production", "gpios", "uid"}, new String[]{"name", "description"}),
                    new Node("upb", 1, new String[]{"alternativeled", "powerled", "bootselect", "phyreset", "mco1", "mco2", "i2spll",
                                                          "pca", "ethsmi0", "ethsmi1", "ethsmi2", "ethsmi3", "ethsmi4", "ethsmi5", "ethsmi6"},
                                             new String[]{"enabled", "file", "ethernet_phy_bmcr", "ethernet_phy_address", "zeroboot_ipv4_address",
                                                          "usb_vid", "usb_pid", "use_backup_register", "generate_mac_address",
                                                          "ethernet_gpioa_pins", "ethernet_gpiob_pins", "ethernet_gpioc_pins",
                                                          "ethernet_gpiod_pins", "ethernet_gpioe_pins", "ethernet_gpiof_pins",
                                                          "ethernet_gpiog_pins", "ethernet_gpioh_pins", "ethernet_gpioi_pins",
                                                          "vlan_config", "enable_bonjour", "bootloader_extension"}),
                        new Node("alternativeled", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "syson", "sysblink", "acton", "actblink"}),
                        new Node("powerled", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "syson", "sysblink", "acton", "actblink"}),
                        new Node("bootselect", 1, null, gpio),
                        new Node("phyreset", 1, null, gpio),
                        new Node("mco1", 1, null, new String[]{"output_enabled", "source", "prescaler"}),
                        new Node("mco2", 1, null, new String[]{"output_enabled", "source", "prescaler"}),
                        new Node("i2spll", 1, null, new String[]{"n", "r"}),
                        new Node("pca", 1, new String[]{"sda", "sck", "reset"},
                                            new String[]{"address", "altled", "bootmodeselect", "powerled"}),
                        new Node("ethsmi0", 1, null, new String[]{"options", "regaddress", "mask", "data"}),
                        new Node("ethsmi1", 1, null, new String[]{"options", "regaddress", "mask", "data"}),
                        new Node("ethsmi2", 1, null, new String[]{"options", "regaddress", "mask", "data"}),
                        new Node("ethsmi3", 1, null, new String[]{"options", "regaddress", "mask", "data"}),
                        new Node("ethsmi4", 1, null, new String[]{"options", "regaddress", "mask", "data"}),
                        new Node("ethsmi5", 1, null, new String[]{"options", "regaddress", "mask", "data"}),
                        new Node("ethsmi6", 1, null, new String[]{"options", "regaddress", "mask", "data"}),

                    new Node("gpios", 1, new String[]{"boardselect", "boardreset"}, null),
                    new Node("boardselect", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "invert", "enabled"}),
                    new Node("boardreset", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "invert", "enabled"}),

                    new Node("uid", 1, new String[]{"i2ceeprom"}, new String[]{"protocolAccess"}),

                    new Node("firmwares", 1, new String[]{"<firmware>"}, null),
                    new Node("<firmware>", -1, stm32Components, new String[]{"enabled", "description", "file", "fvs_block_number", "needsFactoryReset"}),

                    new Node("production", 1, new String[]{"<prod>"}, null),
                    new Node("<prod>", -1, stm32Components, null),


        // Components for firmwares and production listings
        new Node("gpio",		  -1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "invert", "value"}),
        new Node("intflash",	   1, null, new String[]{"base", "size"}),
        new Node("i2ceeprom",	   1, new String[]{"sda", "sck"},
                                      new String[]{"address", "pagelength", "memsize"}),
        new Node("spiflash",	   1, new String[]{"di", "do", "sel", "clk"},
                                      new String[]{"base", "size", "erase"}),
        new Node("uidcreator",	   1, new String[]{"is",  "hwversions"},
                                      new String[]{"name", "product_part_number", "product_serial_number",
                                                   "accessory_part_number", "accessory_serial_number",
                                                   "system_information_field", "location_of_assembly"}),

            new Node("is", 			1, new String[]{"addr0", "addr1", "addr2", "addr3", "addr4", "addr5", "addr6", "addr7"},
                                               new String[]{"boot_control", "mac_address", "ipv4_address_base", "usb_vid", "usb_pid"}),

                new Node("hwversions", 1, null, new String[]{"hwversion0",  "hwversion1",  "hwversion2",  "hwversion3",
                                                             "hwversion4",  "hwversion5",  "hwversion6",  "hwversion7",
                                                             "hwversion8",  "hwversion9",  "hwversion10", "hwversion11",
                                                             "hwversion12", "hwversion13", "hwversion14", "hwversion15",
                                                             "hwversion16", "hwversion17", "hwversion18", "hwversion19",
                                                             "hwversion20", "hwversion21", "hwversion22", "hwversion23"}),
                    new Node("addr0", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "invert", "value", "address"}),
                    new Node("addr1", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "invert", "value", "address"}),
                    new Node("addr2", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "invert", "value", "address"}),
                    new Node("addr3", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "invert", "value", "address"}),
                    new Node("addr4", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "invert", "value", "address"}),
                    new Node("addr5", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "invert", "value", "address"}),
                    new Node("addr6", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "invert", "value", "address"}),
                    new Node("addr7", 1, null, new String[]{"gpio", "dir", "otype", "speed", "pull", "invert", "value", "address"}),

        new Node("pca9552",		  -1, new String[]{"sda", "sck", "reset"},
                                      new String[]{"address", "psc0", "pwm0", "psc1", "pwm1",
                                                   "pin0", "pin1", "pin2", "pin3", "pin4", "pin5", "pin6", "pin7",
                                                   "pin8", "pin9", "pin10", "pin11", "pin12", "pin13", "pin14", "pin15"}),
        new Node("pca9673",		  -1, new String[]{"sda", "sck", "reset"},
                                      new String[]{"address",
                                                   "pin0", "pin1", "pin2", "pin3", "pin4", "pin5", "pin6", "pin7",
                                                   "pin8", "pin9", "pin10", "pin11", "pin12", "pin13", "pin14", "pin15"}),

        new Node("xc9500",		   1, new String[]{"jtag", "reset"}, null),

        new Node("ecp2",		   1, new String[]{"jtag", "fpgaboot"}, null),

            new Node("jtag",	   1, new String[]{"tms", "tck", "tdi", "tdo"}, null),
                new Node("tms",	 1, null, gpio),
                new Node("tck",	 1, null, gpio),
                new Node("tdi",	 1, null, gpio),
                new Node("tdo",	 1, null, gpio),

            new Node("fpgaboot",   1, new String[]{"prog", "init", "done"}, null),
                new Node("prog",	 1, null, gpio),
                new Node("init",	 1, null, gpio),
                new Node("done",	 1, null, gpio),

        // Functions used by other nodes
           new Node("sda",		  1, null, gpio),
           new Node("sck",		  1, null, gpio),
           new Node("reset",	  1, null, gpio),
           new Node("di",		  1, null, gpio),
           new Node("do",		  1, null, gpio),
           new Node("sel",		  1, null, gpio),
           new Node("clk",		  1, null, gpio),
    };

    private static final Node[] nodesAM18XX = {
            new Node("device", -1, new String[]{"board", "releasenote", "instructions"}, new String[]{"enabled", "name", "device", "cpumanager", "interface", "upbInterface", "descriptionStr", "discoveryName"}),
                 new Node("releasenote", 1, null, new String[]{"file"}),
                 new Node("instructions", 1, null, new String[]{"file"}),

            new Node("board", 1, new String[]{"bootloader", "install"}, new String[]{"description"}),

                    new Node("bootloader", 1, new String[]{"environment", "sft", "ubl", "uboot"}, null),

                        new Node("sft", 1, null, new String[]{"file"}),
                        new Node("ubl", 1, null, new String[]{"file"}),
                        new Node("uboot", 1, null, new String[]{"file"}),

                        new Node("environment", 1, new String[]{"bootfile"}, new String[]{"environment_size", "<var>"}),
                            new Node("bootfile", 1, null, new String[]{"file"}),

                    new Node("install", 1, new String[]{"variables", "<install_file>"}, new String[]{"script"}),

                        new Node("variables", 1, new String[]{"variable"}, null),
                            new Node("variable", -1, null, new String[]{"name", "value", "description", "type"}),

                        new Node("<install_file>", -1, null, new String[]{"description", "variable", "file"}),
    };

    private static final Node[] nodesSBC = {
            new Node("device", -1, new String[]{"board", "releasenote", "instructions"}, new String[]{"enabled", "name", "device", "descriptionStr", "discoveryName"}),
                 new Node("releasenote", 1, null, new String[]{"file"}),
                 new Node("instructions", 1, null, new String[]{"file"}),

             new Node("board", 1, new String[]{"firmwares"}, new String[]{"description"}),
                 new Node("firmwares", 1, new String[]{"upbsw", "<firmware>"}, null),
                     new Node("upbsw", 1, sbcComponents, new String[]{"enabled", "description", "file"}),
                     new Node("<firmware>", -1, sbcComponents, new String[]{"enabled", "description", "file"}),
                    new Node("COMMAND", -1, null, new String[]{"line"}),
                    new Node("SCRIPT", -1, null, new String[]{"file"}),
    };

    private static final XMLReadOnly readOnlyNodes[] = {
            // Nodes that has to be automatically filled by the building process
            new XMLReadOnly("package/files", null),
            new XMLReadOnly("files/file", null),
    };

    protected static class Node {
        public String alias;
        public int maxCount;
        public String[] nodeList;
        public String[] attributeList;

        public Node(String alias, int maxCount, String[] nodelist, String[] attributeList) {
            this.alias = alias;
            this.maxCount = maxCount;
            this.nodeList = nodelist;
            this.attributeList = attributeList;
        }
    }

    /**
     * Returns the device ID for the given device name.
     *
     * @param name The name of the device.
     *
     * @return The ID of the device.
     *
     * @throws FirmwarePackageException Thrown if the device is not yet supported.
     */
    public static int deviceNameToID(String name) throws FirmwarePackageException {
        if (name == null)
            throw new FirmwarePackageException("The device name" + name + " is not supported!");
        if (name.isEmpty())
            return DEVICE_GENERAL;
        else if (name.equalsIgnoreCase(DEVICE_STM32_STR))
            return DEVICE_STM32;
        else if (name.equalsIgnoreCase(DEVICE_AM18XX_STR))
            return DEVICE_AM18XX;
        else if (name.equalsIgnoreCase(DEVICE_SBC_STR))
            return DEVICE_SBC;

        throw new FirmwarePackageException("The device name \"" + name + "\" is not supported!");
    }

    /**
     * Returns the name for the given device ID.
     *
     * @param device The ID of the device.
     *
     * @return The name of the device.
     *
     * @throws FirmwarePackageException Thrown if the device is not yet supported.
     */
    public static String deviceIDToName(int device) throws FirmwarePackageException {
        switch (device) {
            case DEVICE_GENERAL: return "";
            case DEVICE_STM32:   return DEVICE_STM32_STR;
            case DEVICE_AM18XX:  return DEVICE_AM18XX_STR;
            case DEVICE_SBC:  return DEVICE_SBC_STR;
        }

        throw new FirmwarePackageException("The device ID #" + device + " is not supported!");
    }

    /**
     * Select the correct node according to the firmwaredevice ID.
     *
     * @param device The target device of the filters.
     *
     * @return The selected Nodes.
     *
     * @throws FirmwarePackageException Thrown if the device is not yet supported.
     */
    private static Node[] selectDeviceNodes(int device) throws FirmwarePackageException {
        switch (device) {
            case DEVICE_GENERAL: return nodesGeneral;
            case DEVICE_STM32  : return nodesSTM32;
            case DEVICE_AM18XX : return nodesAM18XX;
            case DEVICE_SBC    : return nodesSBC;
        }

        throw new FirmwarePackageException("The device ID #" + device + " is not supported!");
    }

    /**
     * Returns the index of the node according to it's alias and to the firmwaredevice.
     *
     * @param node   The node to search for in the filter.
     * @param device The selected device for the filter.
     *
     * @return The index of the node.
     *
     * @throws FirmwarePackageException Thrown if the device is not yet supported.
     */
    public static int getNodeIndex(FirmwarePackageNode node, int device) throws FirmwarePackageException {
        FirmwarePackageNode parent = node.getParent();

        if (parent != null && parent.getAlias().equalsIgnoreCase("firmwares")
                && !(device == DEVICE_SBC && node.getAlias().equalsIgnoreCase("upbsw")))
            return getIndex("<firmware>", device);
        else if (parent != null && parent.getAlias().equalsIgnoreCase("production"))
            return getIndex("<prod>", device);
        else if (parent != null && parent.getAlias().equalsIgnoreCase("install"))
            if (node.getAlias().equalsIgnoreCase("variables"))
                return getIndex(node.getAlias(), device);
            else
                return getIndex("<install_file>", device);
        else
            return getIndex(node.getAlias(), device);
    }

    /**
     * Gets the index of the given name in the filter.
     *
     * @param name   The alias of the node.
     * @param device The selected device for the filter.
     *
     * @return The index of the node.
     *
     * @throws FirmwarePackageException Thrown if the device is not yet supported.
     */
    public static int getIndex(String name, int device) throws FirmwarePackageException {
        Node[] nodes = selectDeviceNodes(device);
        name = name.toLowerCase();
        String[] s = name.split("/");
        int index = (s.length == 1) ? 0 : 1;

        for (int i = 0; i < nodes.length; i++)
            if (s[index].matches(nodes[i].alias.toLowerCase()))
                return i;

        return -1;
    }

    /**
     * Gets the name of the node given it's index.
     *
     * @param index  The index of the node to lookup.
     * @param device The selected device for the filter.
     *
     * @return The alias of the node.
     *
     * @throws FirmwarePackageException Thrown if the device is not yet supported.
     */
    public static String getAlias(int index, int device) throws FirmwarePackageException {
        Node[] nodes = selectDeviceNodes(device);

        if (index < nodes.length && index != -1)
            return nodes[index].alias;
        else
            return "";
    }

    /**
     * Gets the list of nodes that are to be found inside a node given it's index.
     *
     * @param index  The index of the node to lookup.
     * @param device The selected device for the filter
     *
     * @return The list of inner nodes.
     *
     * @throws FirmwarePackageException Thrown if the device is not yet supported.
     */
    public static String[] getNodeList(int index, int device) throws FirmwarePackageException {
        Node[] nodes = selectDeviceNodes(device);

        if (index < nodes.length && index != -1)
            return nodes[index].nodeList;
        else
            return new String[]{""};
    }

    /**
     * Gets the list of attributes that are to be found inside a node given it's index.
     *
     * @param index  The index of the node to lookup.
     * @param device The selected device for the filter
     *
     * @return The list of attributes.
     *
     * @throws FirmwarePackageException Thrown if the device is not yet supported.
     */
    public static String[] getAttributeList(int index, int device) throws FirmwarePackageException {
        Node[] nodes = selectDeviceNodes(device);

        if (index < nodes.length && index != -1)
            return nodes[index].attributeList;
        else
            return new String[]{""};
    }

    /**
     * Gets the maximum times a node can appear inside it's parent. If X for node A, node A appears
     * maximum X times in it's parent node. A value of -1 means that there is no limits to the
     * number of times the node can appear.
     *
     * @param index  The index of the node to lookup.
     * @param device The selected device for the filter
     *
     * @return The amount of times the node can appear in it's parent node.
     *
     * @throws FirmwarePackageException Thrown if the device is not yet supported.
     */
    public static int getMaxCount(int index, int device) throws FirmwarePackageException {
        Node[] nodes = selectDeviceNodes(device);

        if (index < nodes.length && index != -1)
            return nodes[index].maxCount;
        else
            return 0;
    }

    /**
     * Gets the path (including the node itself) to a node in the nodes list. Nodes in the path will
     * always be placed inside their parents.
     *
     * @param name   The alias of the node.
     * @param device The selected device for the filter
     *
     * @return The node path as an array of aliases, starting from the outermost node.
     *
     * @throws FirmwarePackageException Thrown if the device is not yet supported.
     */
    public static String[] getPathToNode(String name, int device) throws FirmwarePackageException {
        ArrayList<String> list = new ArrayList<>();

        String item = name;
        Node[] nodes = selectDeviceNodes(device);

        for (int i = nodes.length - 1; i >= 0; i--) {
            if (nodes[i].nodeList != null) {
                for (int j = 0; j < nodes[i].nodeList.length; j++) {
                    if (nodes[i].nodeList[j].equalsIgnoreCase(item)) {
                        list.add(0, nodes[i].nodeList[j]);
                        item = nodes[i].alias;

                        break;
                    }
                }

                if (item.equalsIgnoreCase("DEVICE")) {
                    // The device doesn't know where the device alias is in the package tree structure
                    list.add(0, "device");
                    break;
                }
            }
        }

        return list.toArray(new String[0]);
    }

    /**
     * Determines if a node whose base path equals the alias parameter is read-only (not to be edited).
     *
     * @param alias The alias of the node whose read-only status is asked for.
     *
     * @return True if the node is read only.
     */
    public static boolean isReadOnly(String alias) {
        return XMLReadOnly.isReadOnly(readOnlyNodes, alias.toLowerCase());
    }

}
