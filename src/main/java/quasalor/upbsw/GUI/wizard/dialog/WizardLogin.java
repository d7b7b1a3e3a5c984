package quasalor.upbsw.GUI.wizard.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.window.QuasalorDialog;
import quasalor.gui.font.QuasalorFont;
import quasalor.utilities.Resource;

/**
 * Dialog to ask for user and password.
 * 
 *
 */
public class WizardLogin extends QuasalorDialog {

    /**
     * Contains the list of all users
     */
	private JList<String> listUsers;
	/**
     * Contains the password input
     */
	private JPasswordField txtPassword;
	/**
     * Proceeds with the wizard
     */
	private JButton btnNext;	
	
	/**
     * Creates a new login dialog.
     * 
     * @param owner
     * 		  - the parent component to this dialog
     */
	public WizardLogin(Component owner) {
        super(true, owner);
        setModal(true);
		setMinimumSize(new Dimension(400, 500));
		setPreferredSize(new Dimension(300, 300));
        // The window close button is routed through actionCancel by the listener below, so closing
        // behaves like CANCEL.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setTitle("Authentication");
		try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png")) {
			setIconImage(ImageIO.read(iconStream));
		}
		catch (IOException e) {
		}
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				actionCancel();
			} 
		});
		
		final JPanel panelContent = new JPanel();
		panelContent.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		panelContent.setLayout(new BoxLayout(panelContent, BoxLayout.Y_AXIS));
		panelContent.setBorder(new EmptyBorder(20, 20, 0, 20));
		
		final JPanel panelUsersTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		panelUsersTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		panelContent.add(panelUsersTitle);
		panelContent.add(Box.createVerticalStrut(4));
		
		final JLabel lblUsersTitle = new JLabel("Select user");
		lblUsersTitle.setFont(lblUsersTitle.getFont().deriveFont(14.0f));
		panelUsersTitle.add(lblUsersTitle);
		
		final JPanel panelUsers = new BorderPanel();
		panelUsers.setLayout(new BorderLayout(0, 0));
		panelUsers.setBorder(new CuttingBorder(10.0f, 10.0f));
		panelUsers.setPreferredSize(new Dimension(1, Short.MAX_VALUE));
		panelContent.add(panelUsers);
		panelContent.add(Box.createVerticalStrut(15));	
		
		JScrollPane scrollPane = new JScrollPane();
		panelUsers.add(scrollPane, BorderLayout.CENTER);
		
		listUsers = new JList<String>();
		listUsers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Skip intermediate events so Next is updated once per final selection.
		listUsers.addListSelectionListener((e) -> {
			if (e.getValueIsAdjusting()) {
				return;
			}
			actionSelect();
		});
		scrollPane.setViewportView(listUsers);
		
		final JPanel panelPasswordTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		panelPasswordTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		panelContent.add(panelPasswordTitle);
		panelContent.add(Box.createVerticalStrut(4));
		
		final JLabel lblPasswordTitle = new JLabel("Password");
		lblPasswordTitle.setFont(lblPasswordTitle.getFont().deriveFont(14.0f));
		panelPasswordTitle.add(lblPasswordTitle);
		
		final JPanel panelPassword = new BorderPanel();
		panelPassword.setBorder(new CuttingBorder(10.0f, 10.0f));
		panelPassword.setLayout(new BorderLayout(0, 0));
		panelContent.add(panelPassword);
		panelContent.add(Box.createVerticalStrut(15));

		txtPassword = new JPasswordField();
		txtPassword.setFont(QuasalorFont.createMedium(14.0f));
		txtPassword.setEchoChar('•');
		panelPassword.add(txtPassword);
		
		final JPanel panelButtons = new JPanel();
		panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));
		panelButtons.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		panelContent.add(panelButtons);

		final JButton btnCancel = new JButton("CANCEL");
		btnCancel.setPreferredSize(new Dimension(105, 39));
		btnCancel.addActionListener((e) -> actionCancel());
		panelButtons.add(btnCancel);
		panelButtons.add(Box.createHorizontalGlue());

		btnNext = new JButton("NEXT");
		// Stays disabled until a user is selected.
		btnNext.setEnabled(false);
		btnNext.setPreferredSize(new Dimension(105, 39));
		btnNext.addActionListener((e) -> actionNext());
		panelButtons.add(btnNext);

		setContent(panelContent);		
	}
	
	/**
	 * 
	 * @return the selected user for login 
	 */
	public String getUser() {
		// After cancel the selection is cleared, so null here means the dialog was cancelled.
		return listUsers.getSelectedValue();
	}
	
	/**
	 * 
	 * @return the password that is currently stored in the password field
	 */
	public String getPassword() {
		// Returns a new String built from the field's character array on every call.
		return new String(txtPassword.getPassword());
	}

	/**
	 * Sets a new List of users  
	 * @param users
	 * 		  - a String array representing the list of the users
	 */
	public void setUsers(String[] users) {
		// Rebuild the list only when the users changed. A new model would clear the current
		// selection.
		if (!sameUsers(users)) {
			DefaultListModel<String> model = new DefaultListModel<String>();
			for (String item : users) {
				model.addElement(item);
			}
			listUsers.setModel(model);
		}
	}
	
	/**
	 * Checks whether the passed list of users is equal to the currently set user-list  
	 * @param users
	 * 		  - a String array representing the list of the users
	 */
	private boolean sameUsers(String[] users) {
		if (listUsers.getModel() == null) {
			return false;
		}
		if (listUsers.getModel().getSize() != users.length) {
			return false;
		}
		for (int i = 0; i < users.length; i++) {
			// Comparison is order sensitive, so the same names in another order rebuild the list.
			if (!users[i].equals(listUsers.getModel().getElementAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
     * Enables or disables the next button of the dialog
     * depending on the user selection.
     */
	private void actionSelect() {
		if (listUsers.getSelectedIndex() >= 0) {
			btnNext.setEnabled(true);
		} else {
			btnNext.setEnabled(false);
		}
	}

	/**
     * Finalizes the dialog and proceeds with the wizard
     */
	private void actionNext() {
		// The user selection is kept so callers can read it after the dialog closes.
		dispose();
	}

	/**
     * Cancels the wizard dialog
     */	
	private void actionCancel() {
		// Clearing first makes getUser return null, so callers can tell cancel from Next.
		listUsers.clearSelection();
		dispose();
	}
	
}
