/*
 * Swing wizard step where the user picks a firmware package file (.lfp) with a browse button or by
 * dropping it on the path field, and then sees its general details, devices and components in
 * three tabs. Both entry points start a background thread that calls openPackage, which clears the
 * previous session, opens and parses the package, and queues the tab updates onto the Swing thread
 * with invokeLater. If the checks pass, the new Manager and a TaskManager go into the state
 * inherited from AbstractPanel, and the shared options receive the package path and discovery
 * filter. The next button stays disabled until a package is open, unless the remote client is
 * selected; when pressed, it hands the shown path to PanelDeviceInfo.
 */
package quasalor.upbsw.GUI.wizard.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.gui.ExceptionReport;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.table.QuasalorTableAligner;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.gui.component.window.QuasalorWaitDialog;
import quasalor.upbsw.GUI.datamodel.info.ComponentTableModel;
import quasalor.upbsw.GUI.datamodel.info.DeviceTableModel;
import quasalor.upbsw.GUI.datamodel.info.InfoParser;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.datamodel.task.RemoteTaskManager;
import quasalor.upbsw.GUI.datamodel.task.TaskManager;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.open.InfoTableRenderer;
import quasalor.upbsw.GUI.wizard.panel.options.Options;
import quasalor.upbsw.GUI.wizard.panel.utility.Preferences;
import quasalor.upbsw.GUI.wizard.table.UrlTableActionHandler;
import quasalor.upbsw.GUI.wizard.table.UrlTableEditor;
import quasalor.upbsw.GUI.wizard.table.UrlTableRenderer;
import quasalor.utilities.SystemInformation;
import quasalor.utilities.filechooser.FileChooser;
import quasalor.utilities.filechooser.FileExtensionFilter;
import quasalor.utilities.logger.LwLogger;
import quasalor.utilities.url.PackageURL;

public class PanelOpen extends AbstractPanel
{
    /**
     * Created on the first getInstance call and reused afterwards, so the layout below is built
     * once and only the tab contents change between packages.
     */
    private static PanelOpen instance = null;
    
    /**
     * Holds the wizard's next button as last given to setNextButton; it is null until that call,
     * which is why openPackage tests it before toggling it.
     */
    private JButton nextButton = null;
    /**
     * Read-only; the only ways to put a path in it are the browse and drop flows through
     * openPackage, and its text is what the next button passes on.
     */
    private JTextField txtPath = null;
    private GeneralTab tabGeneral = null;
    private DevicesTab tabDevices = null;
    private ComponentsTab tabComponents = null;
    
    // ***********************************************************************************
    // INITIALIZATION
    // ***********************************************************************************
    
    //-----------------------------------------------------------------------------------
    static PanelOpen getInstance()
    {
        if (instance == null)
        {
            instance = new PanelOpen();
        }
        return instance;
    }
    
    //-----------------------------------------------------------------------------------
    private PanelOpen()
    {
        //=== PANEL ===
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
            //=== BROWSE TITLE ===
            JPanel panelBrowseTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
            panelBrowseTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
            add(panelBrowseTitle);
            add(Box.createVerticalStrut(6));
                JLabel lblBrowseTitle = new JLabel("Select a package on the computer");
                lblBrowseTitle.setFont(lblBrowseTitle.getFont().deriveFont(14.0f));
                panelBrowseTitle.add(lblBrowseTitle);
            
            //=== BROWSE ===
            JPanel panelBrowse = new JPanel(new BorderLayout(10, 0));
            panelBrowse.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
            add(panelBrowse);
            add(Box.createVerticalStrut(20));
                
                //=== PACKAGE PANEL ===
                JPanel panelPackage = new BorderPanel();
                panelPackage.setLayout(new BorderLayout(0, 0));
                panelPackage.setBorder(new CuttingBorder(10, 10));
                panelBrowse.add(panelPackage, BorderLayout.CENTER);
                    
                    //=== PACKAGE PATH ===
                    txtPath = new JTextField();
                    txtPath.setEditable(false);
                    txtPath.setColumns(20);
                    // The field doubles as the drop zone; a dropped file list is scanned for the
                    // first package file.
                    txtPath.setDropTarget(new DropTarget()
                    {
                        @Override
                        public synchronized void drop(DropTargetDropEvent dtde)
                        {
                            try
                            {
                                // The drop has to be accepted before getTransferData is called;
                                // otherwise the transfer data cannot be read.
                                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                                // The javaFileListFlavor data arrives as a list of File objects,
                                // one for each dropped item.
                                List<File> droppedFiles = (List<File>)dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                                for (File file: droppedFiles) 
                                {
                                    // The extension test ignores case, so "FW.LFP" matches as well
                                    // as "fw.lfp"; if no file matches, the drop does nothing.
                                    if (file.getName().toLowerCase().endsWith(".lfp"))
                                    {
                                        final String path = file.getAbsolutePath();
                                        // Opening runs on its own thread so the drop handler
                                        // returns at once and the Swing thread stays free to paint
                                        // the wait dialog that openPackage shows.
                                        new Thread(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    openPackage(path);
                                                }
                                            }, "Open dropped package thread"
                                        ).start();
                                        // Only the first matching file is opened; any further
                                        // dropped files are ignored.
                                        break;
                                    }
                                }
                            }
                            catch (Exception e) { ExceptionReport.report(e, "Exception occurred while processing drop event.\nPlease contact the support team."); }
                        }
                    });
                    panelPackage.add(txtPath, BorderLayout.CENTER);
                
                //=== BROWSE BUTTON ===
                JButton btnBrowse = new JButton("BROWSE...");
                // actionBrowse starts its own thread, so the click handler returns immediately.
                btnBrowse.addActionListener(e -> actionBrowse());
                panelBrowse.add(btnBrowse, BorderLayout.EAST);
            
            //=== INFORMATION TITLE ===
            JPanel panelInfoTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
            panelInfoTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
            add(panelInfoTitle);
            add(Box.createVerticalStrut(6));
                JLabel lblInfoTitle = new JLabel("Package information");
                lblInfoTitle.setFont(lblInfoTitle.getFont().deriveFont(14.0f));
                panelInfoTitle.add(lblInfoTitle);
            
            //=== INFORMATION ===
            JPanel panelTab = new JPanel();
            panelTab.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
            panelTab.setLayout(new BorderLayout(0, 0));
            // The huge preferred height makes the vertical BoxLayout hand the tab area whatever
            // height the title rows and struts leave, and the width of 1 leaves the width to the
            // parent.
            panelTab.setPreferredSize(new Dimension(1, Short.MAX_VALUE));
            add(panelTab);
            add(Box.createVerticalStrut(2));
            
                JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
                tabbedPane.setBorder(null);
                panelTab.add(tabbedPane, BorderLayout.CENTER);
                
                tabGeneral = new GeneralTab();
                tabbedPane.addTab("General", null, tabGeneral, null);
                
                tabDevices = new DevicesTab();
                tabbedPane.addTab("Devices", null, tabDevices, null);
                
                tabComponents = new ComponentsTab();
                tabbedPane.addTab("Components", null, tabComponents, null);
    }

    //-----------------------------------------------------------------------------------
    @Override
    public Component[] getFooter()
    {
        // This panel adds nothing to the wizard footer.
        return null;
    }

    //-----------------------------------------------------------------------------------
    @Override
    public String[] getHeader()
    {
        return PANEL_HDR_LOCAL;
    }

    //-----------------------------------------------------------------------------------
    @Override
    public int getStepNumber()
    {
        // Shown as the first numbered step of the wizard.
        return 1;
    }
    
    //-----------------------------------------------------------------------------------
    @Override
    public Panel getNextPanel()
    {
        // When the open package has general instructions and they are not already being shown,
        // next goes to the SPECIAL step, which panelSpecial handles; otherwise it goes straight to
        // DEVICE_INFO.
        if (!isInstructionsMode() && getGeneralInstructions() != null)
        {
            return Panel.SPECIAL;
        }
        return Panel.DEVICE_INFO;
    }

    //-----------------------------------------------------------------------------------
    @Override
    public Panel getPrevPanel()
    {
        // While instructions are shown, back returns OPEN and so stays on this panel rather than
        // leaving for WELCOME.
        if (!isInstructionsMode())
        {
            return Panel.WELCOME;
        }
        return Panel.OPEN;
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void setNextButton(JButton nextButton)
    {
        // When next is pressed, the path shown in the field is handed on to the device info panel.
        // The listener goes on the shared button only the first time, not each time OPEN is shown.
        if (this.nextButton != nextButton)
        {
            // The path is read when the button is pressed, not when the listener is added, so the
            // path of the latest opened package is passed.
            nextButton.addActionListener((ActionEvent event) ->
            {
                PanelDeviceInfo.getInstance().setPackagePath(txtPath.getText());
            });
        }
        this.nextButton = nextButton;
      
        // enable the next button only if the package is available or the remote client is used
        if ((manager == null || manager.getPackage() == null)
            && !options.getClient().equals(Options.BootloaderClient.REMOTE))
        {
            // For example, with the local client and no package opened yet, the button starts
            // disabled; openPackage enables it once a package passes all checks.
            nextButton.setEnabled(false);
        }
        else
        {
            nextButton.setEnabled(true);
        }
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void setPrevButton(JButton prevButton)
    {
        return; // We don't need this.
    }
    
    // ***********************************************************************************
    // TAB PANELS
    // ***********************************************************************************

    //===================================================================================
    private class GeneralTab extends JPanel
    {
        /**
         * Each format wraps a bold caption and the value in HTML so the JLabel can show two
         * styles; the value goes in unchanged through %s, so any markup inside package text is
         * also rendered as HTML.
         */
        private static final String INFO_NAME_FORMAT    = "<html><font face=\"Roboto Bold\">Package name: </font>%s</html>";
        private static final String INFO_VERSION_FORMAT = "<html><font face=\"Roboto Bold\">Version: </font>%s</html>";
        private static final String INFO_COMPANY_FORMAT = "<html><font face=\"Roboto Bold\">Company: </font>%s</html>";
        private static final String INFO_CREATOR_FORMAT = "<html><font face=\"Roboto Bold\">Created by: </font>%s</html>";
        private static final String INFO_DATE_FORMAT    = "<html><font face=\"Roboto Bold\">Creation date: </font>%s</html>";
        private static final String INFO_DESC_FORMAT    = "<html><font face=\"Roboto Bold\">Description: </font>%s</html>";

        private JLabel lblName;
        private JLabel lblVersion;
        private JLabel lblCompany;
        private JLabel lblCreator;
        private JLabel lblDate;
        private JLabel lblDesc;
        
        //-------------------------------------------------------------------------------
        public GeneralTab()
        {
            //=== PANEL ===
            setLayout(new BorderLayout(0, 0));

                //=== GENERAL INFORMATION ===
                JScrollPane scrollPkgInfo = new JScrollPane();
                scrollPkgInfo.setOpaque(true);
                scrollPkgInfo.getVerticalScrollBar().setUnitIncrement(16);
                add(scrollPkgInfo, BorderLayout.CENTER);
                
                    //=== PANEL ===
                    JPanel panelInfo = new JPanel();
                    panelInfo.setLayout(new BoxLayout(panelInfo, BoxLayout.Y_AXIS));
                    scrollPkgInfo.setViewportView(panelInfo);
                    
                        //=== NAME ===
                        lblName = new JLabel();
                        panelInfo.add(lblName);
                        panelInfo.add(Box.createVerticalStrut(10));
                        
                        //=== VERSION ===
                        lblVersion = new JLabel();
                        panelInfo.add(lblVersion);
                        panelInfo.add(Box.createVerticalStrut(10));
                        
                        //=== COMPANY ===
                        lblCompany = new JLabel();
                        panelInfo.add(lblCompany);
                        panelInfo.add(Box.createVerticalStrut(10));
                        
                        //=== CREATED BY ===
                        lblCreator = new JLabel();
                        panelInfo.add(lblCreator);
                        panelInfo.add(Box.createVerticalStrut(10));
                        
                        //=== CREATION DATE ===
                        lblDate = new JLabel();
                        panelInfo.add(lblDate);
                        panelInfo.add(Box.createVerticalStrut(10));
                        
                        //=== DESCRIPTION ===
                        lblDesc = new JLabel();
                        panelInfo.add(lblDesc);
                        panelInfo.add(Box.createVerticalGlue());
        }
        
        //-------------------------------------------------------------------------------
        public void updateInfo(PackageInformation info)
        {
            // With null every label's text is set to null, which empties the tab between packages;
            // with a package, blank fields read "N/A", for example a name of "" shows "Package
            // name: N/A".
            lblName.setText(info == null ? null : String.format(INFO_NAME_FORMAT, formatValue(info.getName())));
            lblVersion.setText(info == null ? null : String.format(INFO_VERSION_FORMAT, formatValue(info.getVersion())));
            lblCompany.setText(info == null ? null : String.format(INFO_COMPANY_FORMAT, formatValue(info.getCompany())));
            lblCreator.setText(info == null ? null : String.format(INFO_CREATOR_FORMAT, formatValue(info.getCreatedBy())));
            lblDate.setText(info == null ? null : String.format(INFO_DATE_FORMAT, formatValue(info.getDate())));
            lblDesc.setText(info == null ? null : String.format(INFO_DESC_FORMAT, formatValue(info.getDescription())));
        }
        
        //-------------------------------------------------------------------------------
        private String formatValue(String value)
        {
            // Treats both null and the empty string as missing.
            return (value == null || value.isEmpty()) ? "N/A" : value;
        }
    }

    //===================================================================================
    private class DevicesTab extends JPanel
    {
        /**
         * Its model is swapped on every updateInfo, and filterDevices builds a new row sorter each
         * time the filter text changes.
         */
        private JTable tblDevices;
        private JTextField txtSearch;
        
        //-------------------------------------------------------------------------------
        public DevicesTab()
        {
            //=== PANEL ===
            setLayout(new BorderLayout(0, 0));
            
                //=== DEVICE INFORMATION ===
                JScrollPane scrollDevices = new JScrollPane();
                scrollDevices.setOpaque(true);
                add(scrollDevices, BorderLayout.CENTER);
                
                    //=== PACKAGE DEVICES ===
                    tblDevices = new JTable();
                    tblDevices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    // Cells of type PackageInformation and URL get their own renderers; the URL
                    // cells are editable so their link action can fire.
                    tblDevices.setDefaultRenderer(PackageInformation.class, new InfoTableRenderer());
                    tblDevices.setDefaultRenderer(URL.class, new UrlTableRenderer());
                    // The editor calls view with the link and row of the clicked cell, and the
                    // release notes window is titled from column 0 of that row.
                    tblDevices.setDefaultEditor(URL.class, new UrlTableEditor(new UrlTableActionHandler()
                    {
                        @Override
                        public void view(String url, int row)
                        {
                            try
                            {
                                // JTable.getValueAt takes view indices, so while a filter is
                                // active this reads the name from the visible row.
                                openBrowserWindow(url, "Release notes - " + tblDevices.getValueAt(row, 0));
                            }
                            catch (IOException e) { ExceptionReport.report(e, "Exception occurred while opening browser.\nPlease contact the support team."); }
                        }
                    }));
                    scrollDevices.setViewportView(tblDevices);
                
                //=== SEARCH DEVICES ===
                JPanel panelSearch = new JPanel();
                panelSearch.setLayout(new BoxLayout(panelSearch, BoxLayout.Y_AXIS));
                add(panelSearch, BorderLayout.SOUTH);
                panelSearch.add(Box.createVerticalStrut(5));
                panelSearch.add(new JSeparator(JSeparator.HORIZONTAL));
                panelSearch.add(Box.createVerticalStrut(5));
                    
                    //=== SEARCH TITLE ===
                    JPanel panelSearchTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                    panelSearch.add(panelSearchTitle);
                    panelSearch.add(Box.createVerticalStrut(5));
                        JLabel lblSearchTitle = new JLabel("Filter devices by name");
                        panelSearchTitle.add(lblSearchTitle);
                
                    //=== SEARCH TEXT FIELD ===
                    txtSearch = new JTextField();
                    txtSearch.setBorder(new BevelBorder(BevelBorder.LOWERED));
                    // Every typed or deleted character refilters the table immediately.
                    txtSearch.getDocument().addDocumentListener(new DocumentListener()
                    {
                        @Override
                        public void removeUpdate(DocumentEvent e)
                        {
                            filterDevices(txtSearch.getText());
                        }

                        @Override
                        public void insertUpdate(DocumentEvent e)
                        {
                            filterDevices(txtSearch.getText());
                        }

                        // Attribute changes do not alter the text, so they need no refilter.
                        @Override
                        public void changedUpdate(DocumentEvent e)
                        {
                        }
                    });
                    panelSearch.add(txtSearch); 
        }
        
        //-------------------------------------------------------------------------------
        private void filterDevices(String filter)
        {
            // A new sorter is built each time because a sorter is bound to one model, and
            // updateInfo may have replaced the model since the last filter.
            TableRowSorter<TableModel> sorter = new TableRowSorter<>(tblDevices.getModel());
            sorter.setRowFilter(DeviceTableModel.getRowFilter(filter));
            tblDevices.setRowSorter(sorter);
            // Filtering changes which rows are visible, and row heights are set per visible row,
            // so they are computed again.
            updateRowHeights(tblDevices);
        }
        
        //-------------------------------------------------------------------------------
        public void updateInfo(DeviceTableModel model)
        {
            // Null becomes the EMPTY model so the table always has columns; setModel rebuilds the
            // columns, so the widths and alignment below must be applied again after every change
            // of model, and every model needs at least three columns.
            tblDevices.setModel(model == null ? DeviceTableModel.EMPTY : model);
            tblDevices.getColumnModel().getColumn(0).setPreferredWidth(450);
            tblDevices.getColumnModel().getColumn(1).setPreferredWidth(350);
            tblDevices.getColumnModel().getColumn(2).setPreferredWidth(200);
            QuasalorTableAligner.applyAlignment(tblDevices);
            updateRowHeights(tblDevices);
            
            // Clearing the text fires removeUpdate only if the field held text; the explicit
            // filterDevices call makes sure a sorter for the new model is installed even when the
            // field was already empty.
            txtSearch.setText(null);
            filterDevices(null);
        }
    }
    
    //===================================================================================
    private class ComponentsTab extends JPanel
    {
        private JTable tblComponents;

        //-------------------------------------------------------------------------------
        public ComponentsTab()
        {
            //=== PANEL ===
            setLayout(new BorderLayout(0, 0));
            
                //=== COMPONENTS INFORMATION ===
                JScrollPane scrollComponents = new JScrollPane();
                scrollComponents.setOpaque(true);
                add(scrollComponents, BorderLayout.CENTER);
                
                    //=== PACKAGE COMPONENTS ===
                    tblComponents = new JTable();
                    tblComponents.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    tblComponents.setDefaultRenderer(URL.class, new UrlTableRenderer());
                    tblComponents.setDefaultEditor(URL.class, new UrlTableEditor(new UrlTableActionHandler()
                    {
                        @Override
                        public void view(String url, int row)
                        {
                            try
                            {
                                openBrowserWindow(url, "Release notes - " + tblComponents.getValueAt(row, 0));
                            }
                            catch (IOException e) { ExceptionReport.report(e, "Exception occurred while opening browser.\nPlease contact the support team."); }
                        }
                    }));
                    scrollComponents.setViewportView(tblComponents);
                    
        }

        //-------------------------------------------------------------------------------
        public void updateInfo(ComponentTableModel model)
        {
            // Same model swap as the devices tab, but without a filter: null shows the EMPTY
            // model, and the widths, alignment and heights are set again after each setModel.
            tblComponents.setModel(model == null ? ComponentTableModel.EMPTY : model);
            tblComponents.getColumnModel().getColumn(0).setPreferredWidth(450);
            tblComponents.getColumnModel().getColumn(1).setPreferredWidth(350);
            tblComponents.getColumnModel().getColumn(2).setPreferredWidth(200);
            QuasalorTableAligner.applyAlignment(tblComponents);
            updateRowHeights(tblComponents);
        }
    }
    
    //***********************************************************************************
    // LOGIC
    //***********************************************************************************

    //-----------------------------------------------------------------------------------
    @Override
    public void panelIsShown(boolean fwd)
    {
        // Whichever direction the wizard came from, the normal package view is restored instead of
        // any instructions page.
        showContent();
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void panelIsHidden(boolean fwd)
    {
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void panelSpecial()
    {
        try
        {
            String instructions = getGeneralInstructions();
            // Builds a URL to the instructions entry inside the currently opened package file, so
            // the shared manager must hold an open package when this runs.
            showInstructions(PackageURL.createURL(manager.getPackage().getInformation().getFile(), instructions).toString());
        }
        catch(IOException e) { ExceptionReport.report(e, "Exception occurred while processing package.\nPlease contact the support team."); }
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void panelSpecialCancel()
    {
        // Leaving the instructions step puts the normal package view back.
        showContent();
    }
    
    //-----------------------------------------------------------------------------------
    public void openPackage(String path)
    {
        // The previous package and its managers are released first, so a failed open leaves no
        // session rather than the old one.
        clearSession();
        WizardGUI.getMainFrame().sessionStarted();
        
        // Kept local until every check has passed; only createSession publishes it, so the failure
        // paths close it without touching the shared session.
        final Manager manager = new Manager();
        try
        {
            // openPackage runs on a background thread, either a drop or browse thread; the wait
            // dialog is stopped on the success path before any message box and again in finally,
            // so every exit closes it.
            QuasalorWaitDialog.start(WizardGUI.getMainFrame(), true);
            // Stops the user from moving on while the package is loading.
            if (nextButton != null) nextButton.setEnabled(false);
            // Devices chosen for the previous package are dropped before the new one is read.
            options.removeAllDevice();

            // before we do the heavy lifting, clear the fields
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the Swing thread because this method is not on it; this clearing
                    // task is queued before the filling task below, and the Swing thread runs them
                    // in the order they were posted, so stale data never overwrites the new
                    // package.
                    txtPath.setText(path);
                    
                    tabGeneral.updateInfo(null);
                    tabDevices.updateInfo(null);
                    tabComponents.updateInfo(null);
                }
            });

            // open the package
            manager.openPackage(path);
            
            // parse the info
            final InfoParser parser = new InfoParser();
            // The parser yields the device and component table models, the discovery filter and
            // the software version check used below.
            parser.parse(manager.getPackage());

            // Queued after the clearing task, so the tabs end up showing this package even though
            // both tasks run later than this thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    tabGeneral.updateInfo(manager.getPackage().getInformation());
                    tabDevices.updateInfo(parser.getDevices());
                    tabComponents.updateInfo(parser.getComponents());
                }
            });
            
            // copy the filter
            options.setDiscoveryFilter(parser.getDiscoveryFilter());
            
            // copy the path
            options.setPkgPath(path);
            
            // stop waiting
            QuasalorWaitDialog.stop();
            
            // SW version not passed
            if (!parser.isSwVersionPassed())
            {
                // Only a warning: the package keeps opening after the dialog is closed.
                QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(),
                    "The firmware package requires newer version of the UPB software.\nPlease update before continuing.",
                    "Update recommended", 
                    12);
            }

            // check for USB - not supported on OSX!
            if (SystemInformation.OsType.MAC.equals(SystemInformation.getType()))
            {
                // On macOS, any device with the interface "USB", in any letter case, stops the
                // open.
                for (int i = 0; i < manager.getPackage().getInformation().getDeviceCount(); i++)
                {
                    String iFaceName = manager.getPackage().getInformation().getDevice(i).getInterface();
                    if (iFaceName.equalsIgnoreCase("USB"))
                    {
                        QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(), 
                            "USB devices are not supported on OSX.\nPlease use the Windows version.", 
                            "Not supported", 
                            12);
                        // The package is closed and the method returns before createSession, so
                        // next stays disabled and no session exists, although the path and tabs
                        // already show this package; finally still stops the wait dialog.
                        manager.closePackage();
                        return;
                    }
                }
            }
            
            // Enabled only after every check has passed, then the new manager becomes the shared
            // session.
            if (nextButton != null) nextButton.setEnabled(true);
            createSession(manager);
        }
        catch (FileNotFoundException e)
        {
            manager.closePackage();
            // The exception's own message is shown to the user.
            QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(), e.getMessage(), "Error", 13);
        }
        catch (FirmwarePackageException e)
        {
            manager.closePackage();
            // Any FirmwarePackageException is reported to the user as an incompatible package, and
            // the details go to the log.
            QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(), 
                "The selected package is incompatible with this version of the software!", 
                "Error", 
                13);
            LwLogger.logException(e);
        }
        catch (Exception e) 
        { 
            manager.closePackage();
            // In every failure branch the local manager is closed, and the session stays cleared
            // by clearSession.
            ExceptionReport.report(e, "Exception occurred while opening package.\nPlease contact the support team."); 
        }
        finally
        {
            // Runs on every exit, including the macOS return and the exception branches.
            QuasalorWaitDialog.stop();
        }
    }

    //-----------------------------------------------------------------------------------
    private void clearSession()
    {
        // Closes the shared manager's package and drops it, so getNextPanel and setNextButton see
        // no package from here on.
        if (manager != null)
        {
            manager.closePackage();
            manager = null;
        }
        // The device manager is destroyed and dropped, so the next session starts without one.
        if (devManager != null)
        {
            devManager.destroy();
            devManager = null;
        }
        // instanceof is false for null, so this needs no separate null test; only a remote task
        // manager is destroyed, while a plain TaskManager is just dropped below.
        if (taskManager instanceof RemoteTaskManager)
        {
            ((RemoteTaskManager)taskManager).destroy();
        }
        if (taskManager != null)
        {
            taskManager = null;
        }
    }
    
    //-----------------------------------------------------------------------------------
    private void createSession(Manager manager)
    {
        // Qualified with AbstractPanel because the parameter has the same name as the shared
        // field.
        AbstractPanel.manager = manager;
        // The new task manager is built from the package that was just opened and checked.
        taskManager = new TaskManager(manager.getPackage());
    }
    
    //-----------------------------------------------------------------------------------
    private void actionBrowse()
    {
        // The chooser and the following package load run on a new thread, so the button's action
        // listener returns at once.
        new Thread(() -> 
        {
            // load the saved directory
            String dir = Preferences.PACKAGE_DIR.getValue();

            // create the file chooser and set the previous selection
            FileChooser fc = new FileChooser();
            // Starts in the folder saved after the last successful choice.
            fc.setInitialDir(dir);
            fc.setFileExtensionFilter(new FileExtensionFilter("*.lfp", "Firmware Package"));

            // Nothing happens if the dialog is cancelled.
            if (fc.showOpenDialog(WizardGUI.getMainFrame()))
            {
                // Only the first selected path is used.
                String path = fc.getSelection()[0];

                // update the preference if there is a new package dir
                String newDir = new File(path).getParent();
                // The saved folder is written only when it changes; for example, picking
                // /pkgs/a.lfp while /pkgs is saved leaves the preference as it is.
                if (!newDir.equals(dir)) Preferences.PACKAGE_DIR.setValue(newDir);

                openPackage(path); // open the selected path and create the connections
            }
        }, "Open package thread").start();
    }
    
    //-----------------------------------------------------------------------------------
    private void updateRowHeights(JTable table)
    {
        // Sizes each visible row to its tallest cell: getRowCount counts rows after filtering, and
        // setRowHeight takes view row indices.
        for (int row = 0; row < table.getRowCount(); row++)
        {
            // The no-argument getRowHeight returns the table's default height, not the per-row
            // value set below, so calling this repeatedly does not make rows grow.
            int rowHeight = table.getRowHeight();

            for (int column = 0; column < table.getColumnCount(); column++)
            {
                // prepareRenderer fills the renderer with the cell's value, so the preferred
                // height reflects the real content.
                Component comp = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
            }

            // Adds 7 pixels of padding; for example, a default height of 16 and a tallest cell of
            // 40 give 47, while cells all smaller than 16 give 23.
            table.setRowHeight(row, rowHeight + 7);
        }
    }

}
