/*
 * Modal dialog listing a device's boards and firmwares in a table so the user can tick which
 * firmwares to update. Callers fill it with setup from a firmware package node and show it with
 * setVisible(owner, true). Because the dialog is modal, that call blocks until it closes. They
 * then read the choice through getValuesString, which the table model builds.
 */
package quasalor.upbsw.GUI.advanced.devices.fwselect;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.gui.ExceptionReport;

public class FWSelectDialog extends JDialog {
    private JTable table;        

    public FWSelectDialog(Dialog dialog) {
        super(dialog);
        
        this.setMinimumSize(new Dimension(450, 250));
        this.setModal(true);
        setBounds(100, 100, 450, 250);
        BorderLayout bl_contentPane = new BorderLayout();
        JPanel contentPane = new JPanel(bl_contentPane);
        contentPane.setBorder(new TitledBorder(null, "Select firmwares to update", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        setContentPane(contentPane);
                                
        JScrollPane scrollPane = new JScrollPane();
        contentPane.add(scrollPane, BorderLayout.CENTER);
                
        FWSelectModel model = new FWSelectModel();
        table = new JTable(model);                         
        // Both the Firmware column and the Boolean column are drawn by FWSelectRenderer, since the
        // model hands the whole row object to each column.
        table.setDefaultRenderer(FWSelectModel.Firmware.class, new FWSelectRenderer());
        table.setDefaultRenderer(Boolean.class, new FWSelectRenderer());
        table.setDefaultEditor(Boolean.class, new FWSelectEditor());
        table.getTableHeader().setReorderingAllowed(false);
        scrollPane.setViewportView(table);                                                                 
    }            
    
    /**
     * Centers the dialog on owner before showing it, with neither coordinate below zero; e.g.
     * owner at (200, 100) sized 800x600 and a 450x250 dialog give (375, 275). Passing false does
     * nothing.
     */
    public void setVisible(Component owner, boolean visible) {
        if (visible) {
            if (owner != null) {
                Point p = owner.getLocation();
                int x = p.x + owner.getWidth()/2 - this.getWidth()/2;
                if (x < 0) x = 0;
                int y = p.y + owner.getHeight()/2 - this.getHeight()/2;
                if (y < 0) y = 0;
                this.setLocation(x, y);
            }
            setVisible(true);
        }
    }
    
    public void setup(FirmwarePackageNode device) {
        try {                                    
            // The descriptionStr attribute becomes the title and the device attribute selects the
            // model's parser; a FirmwarePackageException is reported here, not thrown.
            String description = device.getAttribute("descriptionStr").getSetupValue();
            String type = device.getAttribute("device").getSetupValue();
            this.setTitle(description);
            ((FWSelectModel)table.getModel()).setup(device, type);
        } catch (FirmwarePackageException e) {
            ExceptionReport.report(e, "Exception occurred while parsing XML tree");            
        }        
    }       
        
    public String getValuesString() {
        return ((FWSelectModel)table.getModel()).getValuesString();
    }
    
}
