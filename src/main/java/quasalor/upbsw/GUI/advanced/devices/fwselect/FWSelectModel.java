/*
 * Table model behind the firmware selection dialog. setup walks a device's firmware package node
 * into a flat list of rows: board header rows, each followed by that board's firmware rows. Only
 * firmware rows in the Select column can be edited. getValues and getValuesString read those rows
 * back in order and skip boards.
 */
package quasalor.upbsw.GUI.advanced.devices.fwselect;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

public class FWSelectModel extends AbstractTableModel {
    
    /**
     * One table row; BOARD rows are read-only headers, FIRMWARE rows carry the selection flag.
     */
    public static class Firmware {
        
        public enum FirmwareType { BOARD, FIRMWARE }
            
        public String name;
        public FirmwareType type;
        public boolean selected;
        
        public Firmware(String name, FirmwareType type, boolean selected) {
            this.name = name;
            this.type = type;
            this.selected = selected;
        }                
    }
    
    private static final String[] cNames = new String[] { "Firmware", "Select" };
    /**
     * Column classes let the dialog bind its renderers and editor by type.
     */
    private static final Class[] cTypes = new Class[] { Firmware.class, Boolean.class };
    
    private ArrayList<Firmware> firmwares = new ArrayList<Firmware>();
    
    public FWSelectModel()
    {        
    }

    @Override
    public int getRowCount() { return firmwares.size(); }

    @Override
    public int getColumnCount() { return cNames.length; }

    @Override
    public String getColumnName(int col) { return cNames[col]; }

    @Override
    public Class<?> getColumnClass(int col) { return cTypes[col]; }

    @Override
    public Object getValueAt(int row, int col) { 
        // Out-of-range rows give an empty string instead of throwing.
        if (row < 0 || row >= firmwares.size()) return "";
        
        switch (col)
        {        
        case 0:
        // Both columns return the whole row object, so whatever renders a column gets name, type
        // and flag together.
        case 1:  return firmwares.get(row);
        }        
        return "";
    }
    
    @Override
    public void setValueAt(Object aValue, int row, int col) {
        if (row < 0 || row >= firmwares.size()) return;
                        
        switch (col)
        {        
        // The value is cast to Boolean, matching the Boolean column class; edits to other columns
        // are ignored.
        case 1:  firmwares.get(row).selected = (Boolean)aValue; break;
        }                
    }
    
    @Override
    public boolean isCellEditable(int row, int col) {
        if (col != 1) return false;
        if (row < 0 || row >= firmwares.size()) return false;
        
        if (firmwares.get(row).type != Firmware.FirmwareType.FIRMWARE) return false;
        
        return true;
    }
    
    /**
     * Clears the rows first, so each call replaces the list; type matches ignoring case, EXEC and
     * SBC use the STM32 layout, any other type leaves the table empty, and the change event fires
     * only once parsing completes.
     */
    public void setup(FirmwarePackageNode device, String type) throws FirmwarePackageException {
        firmwares.clear();
        
        if (type.equalsIgnoreCase("STM32")) parseSTM32Node(device);
        else if (type.equalsIgnoreCase("AM18XX")) parseAM18XXNode(device);
        else if (type.equalsIgnoreCase("EXEC") || type.equalsIgnoreCase("SBC")) parseSTM32Node(device);
        
        fireTableDataChanged();
    }

    /**
     * For each child aliased BOARD, adds a board row from its description, then one firmware row
     * per child of its FIRMWARES node, preselected when enabled is yes or true in any case.
     */
    private void parseSTM32Node(FirmwarePackageNode device) throws FirmwarePackageException 
    {
        for (int i=0; i<device.getNodeCount(); i++) {
            if (device.getNode(i).getAlias().equalsIgnoreCase("BOARD")) 
            {
                firmwares.add(new Firmware(device.getNode(i).getAttribute("description").getSetupValue(), Firmware.FirmwareType.BOARD, false));
                
                FirmwarePackageNode fw = device.getNode(i).getNode("FIRMWARES");
                for (int j=0; j<fw.getNodeCount(); j++) {
                    String name = fw.getNode(j).getAttribute("description").getSetupValue();
                    boolean value = false;
                    String enabled = fw.getNode(j).getAttribute("enabled").getSetupValue();
                    if (enabled.equalsIgnoreCase("yes") || enabled.equalsIgnoreCase("true")) value = true;
                    firmwares.add(new Firmware(name, Firmware.FirmwareType.FIRMWARE, value));
                }
            }
        }
    }
    
    /**
     * Board rows as in the STM32 layout, but firmware rows come from INSTALL/VARIABLES children
     * whose type is update_select, preselected only when value is yes ignoring case; true is not
     * accepted here.
     */
    private void parseAM18XXNode(FirmwarePackageNode device) throws FirmwarePackageException 
    {
        for (int i=0; i<device.getNodeCount(); i++) {
            if (device.getNode(i).getAlias().equalsIgnoreCase("BOARD")) 
            {
                firmwares.add(new Firmware(device.getNode(i).getAttribute("description").getSetupValue(), Firmware.FirmwareType.BOARD, false));
                
                FirmwarePackageNode variables = device.getNode(i).getNode("INSTALL").getNode("VARIABLES");
                for (int j=0; j<variables.getNodeCount(); j++) {                    
                    if (variables.getNode(j).getAttribute("type").getSetupValue().equalsIgnoreCase("update_select"))
                    {                
                        String name = variables.getNode(j).getAttribute("description").getSetupValue();
                        boolean value = false;
                        String enabled = variables.getNode(j).getAttribute("value").getSetupValue();
                        if (enabled.equalsIgnoreCase("yes")) value = true;
                        firmwares.add(new Firmware(name, Firmware.FirmwareType.FIRMWARE, value));
                    }
                }
            }
        }
    }

    /**
     * Same order and filtering as getValuesString, returned as a boolean array.
     */
    public boolean[] getValues() {
        ArrayList<Boolean> array = new ArrayList<Boolean>();
        for (Firmware item : firmwares) {
            if (item.type == Firmware.FirmwareType.FIRMWARE) array.add(item.selected);
        }
        boolean[] ret = new boolean[array.size()];
        for (int i=0; i<ret.length; i++) {
            ret[i] = array.get(i);
        }
        return ret;
    }
    
    // one '1' or '0' per firmware row, board rows are skipped
    public String getValuesString() {
        // E.g. rows BOARD, checked firmware, unchecked firmware, BOARD, checked firmware give
        // "101".
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<firmwares.size(); i++) {
            Firmware fw = firmwares.get(i);
            if (fw.type == Firmware.FirmwareType.FIRMWARE) {
                sb.append(fw.selected ? "1" : "0");
            }
        }
        return sb.toString();
    }
}
