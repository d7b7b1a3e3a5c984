/*
 * Shows a modal "please wait" dialog with a progress indicator while other work runs, and records
 * whether the user tried to close it. start stores the close mode, clears the interrupt flag,
 * builds a new dialog and queues its display; stop queues disposal of the dialog current at that
 * moment; callers poll isInterrupted. The state is held in static fields, so only one dialog is
 * tracked and a new start replaces the one stop will dispose.
 */
package quasalor.gui.component.window;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.decoration.ProgressIndicator;
import quasalor.gui.component.panel.BorderPanel;

public class QuasalorWaitDialog {
    private static QuasalorDialog dialog;
    private static boolean isHandled;
    /**
     * Volatile because the window listener writes it on the event dispatch thread while other
     * threads read it through isInterrupted.
     */
    private static volatile boolean isInterrupted; 
    
    // The class cannot be instantiated 
    private QuasalorWaitDialog()
    { }
    
    private static void createDialog(final Component owner)
    {
        JPanel panel = new JPanel();
        panel.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        
        JPanel contentPanel = new BorderPanel();
		contentPanel.setBorder(new CuttingBorder(10, 10));
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{300, 0};
		gbl_contentPanel.rowHeights = new int[]{14, 50, 0};
		gbl_contentPanel.columnWeights = new double[]{0.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		panel.add(contentPanel);
		
		JLabel text = new JLabel("Working. Please wait...");
		text.setAlignmentX(Component.CENTER_ALIGNMENT);
				
		GridBagConstraints gbc_text = new GridBagConstraints();
		gbc_text.insets = new Insets(0, 0, 5, 0);
		gbc_text.gridx = 0;
		gbc_text.gridy = 0;
		contentPanel.add(text, gbc_text);

		GridBagConstraints gbc_progress = new GridBagConstraints();
		gbc_progress.fill = GridBagConstraints.BOTH;
		gbc_progress.anchor = GridBagConstraints.CENTER;
		gbc_progress.insets = new Insets(7, 0, 7, 0);
		gbc_progress.gridx = 0;
		gbc_progress.gridy = 1;
		contentPanel.add(new ProgressIndicator(), gbc_progress);
        
        dialog = new QuasalorDialog(false, owner);
        dialog.setTitle("Please wait...");
        dialog.setModal(true);
        dialog.setContent(panel);
        // Clicking close never hides the dialog by itself; the listener below decides what
        // happens.
        dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event)
            {
            	// When handled, the dialog stays open and only the flag is set, so the caller must
            	// check isInterrupted and then call stop; otherwise the whole process exits.
            	if(isHandled)
            		isInterrupted = true;
            	else
            		System.exit(0);                
            }
        });
    }
    
    public static void start(final Component owner, boolean isHandled)
    {
    	QuasalorWaitDialog.isHandled = isHandled;
    	isInterrupted = false;
        createDialog(owner);
        // Captured so the queued task shows this dialog even if a later start reassigns the field.
        final QuasalorDialog shown = dialog;
        // Showing a modal dialog blocks its caller until disposal, so it is queued here and start
        // returns at once.
        EventQueue.invokeLater(new Runnable() {
            public void run()
            {
                shown.setLocationRelativeTo(owner);
                shown.setVisible(true);
            }
        });
    }
    
    public static void stop()
    {
        final QuasalorDialog current = dialog;
        EventQueue.invokeLater(new Runnable() {
            public void run()
            {
                // The field is null if start was never called.
                if (current != null)
                    current.dispose();
            }
        });
    }
    
    public static boolean isInterrupted()
    {
    	return isInterrupted;
    }
}
