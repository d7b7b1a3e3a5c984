/*
 * Builds a demo window that puts menus, buttons, a combo box, a spinner, a progress bar, a table,
 * a tree and a list under the Quasalor look and feel. main installs the look and feel, then queues
 * frame creation on the event dispatch thread. The constructor builds every component and wires
 * the listeners. The listeners capture the constructor's locals directly, so those locals must
 * stay effectively final. addPopup attaches the right-click menu to the "Other tests" panel.
 */
package quasalor.gui.test;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.table.QuasalorTableAligner;
import quasalor.utilities.OemVersion;
import quasalor.utilities.logger.LwLogger;

/**
 * Demo frame that lays out common Swing components under the Quasalor look and feel. The "check
 * me" box flips the enabled state of several of them at once.
 */
public class SynthTest extends JFrame
{

	private JPanel contentPane;
	private JTable table;
	private JTextField txtTextfield;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
	{
		// Runs before the look and feel and the frame are created, so it is in place for both.
		LwLogger.initStandardLogger();
		try
		{
			// The look and feel must be installed before any component exists, because components
			// built earlier keep the UI delegates of the look and feel that was active then. A
			// failure is only printed, and the frame still opens under whatever look and feel was
			// already active.
			UIManager.setLookAndFeel(new QuasalorLookAndFeel(OemVersion.QUASALOR, false));

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Swing components should be created and shown on the event dispatch thread, so
		// construction is queued there instead of running on the main thread.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					SynthTest frame = new SynthTest();
					frame.setVisible(true);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public SynthTest()
	{
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Places the frame at screen point (100, 100) with a size of 800 by 500 pixels.
		setBounds(100, 100, 800, 500);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);

		JMenuItem mntmOpen = new JMenuItem("Open");
		mntmOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
		mnFile.add(mntmOpen);

		JMenuItem mntmSave = new JMenuItem("Save");
		// Disabled while still carrying an accelerator, so the menu shows both the greyed label
		// and the greyed shortcut text.
		mntmSave.setEnabled(false);
		mntmSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		mnFile.add(mntmSave);
		
		JSeparator separator = new JSeparator();
		mnFile.add(separator);
		
		JMenu mnNewMenu = new JMenu("New menu");
		mnFile.add(mnNewMenu);
		
		JMenuItem mntmAsdasd = new JMenuItem("asdasd");
		mnNewMenu.add(mntmAsdasd);
		
		JMenuItem mntmAaa = new JMenuItem("aaa");
		mnNewMenu.add(mntmAaa);
		
		JMenu mnNewMenu_1 = new JMenu("New menu");
		// Because the submenu is disabled, its item "sdsdf" cannot be opened.
		mnNewMenu_1.setEnabled(false);
		mnFile.add(mnNewMenu_1);
		
		JMenuItem mntmSdsdf = new JMenuItem("sdsdf");
		mnNewMenu_1.add(mntmSdsdf);
		
		JSeparator separator_1 = new JSeparator();
		mnFile.add(separator_1);
		
		JCheckBoxMenuItem chckbxmntmTest = new JCheckBoxMenuItem("Test");
		mnFile.add(chckbxmntmTest);
		
		JCheckBoxMenuItem chckbxmntmDisabled = new JCheckBoxMenuItem("disabled");
		// Selected and disabled together, so the menu shows a checked item in its disabled style.
		chckbxmntmDisabled.setSelected(true);
		chckbxmntmDisabled.setEnabled(false);
		mnFile.add(chckbxmntmDisabled);
		
		// The radio items are not in a ButtonGroup, so selecting one does not clear the other.
		JRadioButtonMenuItem rdbtnmntmTest = new JRadioButtonMenuItem("Test");
		mnFile.add(rdbtnmntmTest);
		
		JRadioButtonMenuItem rdbtnmntmDisabled = new JRadioButtonMenuItem("disabled");
		rdbtnmntmDisabled.setSelected(true);
		rdbtnmntmDisabled.setEnabled(false);
		mnFile.add(rdbtnmntmDisabled);
		contentPane = new JPanel();
		// Sets a 5-pixel margin on each side. The BorderLayout below has no gaps between its
		// regions.
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		JButton btnEnabledButton = new JButton("Enabled button");
		contentPane.add(btnEnabledButton, BorderLayout.WEST);

		JPanel panel_1 = new JPanel();
		// A JPanel's default layout is FlowLayout, so this cast holds. Left alignment packs the
		// top row of controls from the left edge.
		FlowLayout flowLayout = (FlowLayout) panel_1.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		contentPane.add(panel_1, BorderLayout.NORTH);

		JCheckBox chckbxCheckMe = new JCheckBox("check me");
		chckbxCheckMe.setOpaque(false);
		chckbxCheckMe.setBackground(Color.RED);
		chckbxCheckMe.setToolTipText("Enable or disable components");
		panel_1.add(chckbxCheckMe);

		JComboBox<Object> comboBox = new JComboBox<Object>();
		// Only "question", "info", "warning" and "error" map to dialog types in the Error button
		// listener. Every other entry, repeats included, falls through to the error default there.
		comboBox.setModel(new DefaultComboBoxModel(new String[] { "question", "info", "warning", "error", "adasdsasd", "asdas", "asd", "asd", "s", "sd", "sd", "sd" }));
		panel_1.add(comboBox);

		JToggleButton tglbtnToggle = new JToggleButton("Toggle");
		panel_1.add(tglbtnToggle);

		txtTextfield = new JTextField();
		txtTextfield.setText("textfield");
		panel_1.add(txtTextfield);
		// Ten columns sets the field's preferred width.
		txtTextfield.setColumns(10);

		JSpinner spinner = new JSpinner();
		panel_1.add(spinner);

		JProgressBar progressBar = new JProgressBar();
		// Draws the percentage as text on the bar. It starts at 50, and the "Enabled button"
		// listener steps it from there.
		progressBar.setStringPainted(true);
		progressBar.setValue(50);
		contentPane.add(progressBar, BorderLayout.SOUTH);

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		// When the tabs don't fit on one row, they wrap onto extra rows instead of scrolling.
		tabbedPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		contentPane.add(tabbedPane, BorderLayout.CENTER);

		JScrollPane scrollPane = new JScrollPane();

		// The model declares String, Integer and Boolean column classes, so the table picks a
		// matching renderer and editor for each column.
		table = new JTable(new TestTableModel());
		
		QuasalorTableAligner.applyAlignment(table);

		scrollPane.setViewportView(table);

		// The left side holds the tree inside scrollPane_1, and the right side holds the table
		// inside the scroll pane filled above.
		JSplitPane splitPane = new JSplitPane();
		tabbedPane.addTab("Split pane test", null, splitPane, null);
		// Adds arrow buttons to the divider that collapse either side in one click.
		splitPane.setOneTouchExpandable(true);
		JScrollPane scrollPane_1 = new JScrollPane();
		splitPane.setLeftComponent(scrollPane_1);

		splitPane.setRightComponent(scrollPane);

		JTree tree = new JTree();

		// The very long root label forces the left pane to scroll horizontally. The root is an
		// anonymous subclass whose instance initializer adds three categories of four leaves each
		// before the model receives it.
		tree.setModel(new DefaultTreeModel(
				new DefaultMutableTreeNode("JTreeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee") {
					{
						DefaultMutableTreeNode node_1;
						node_1 = new DefaultMutableTreeNode("colors");
						node_1.add(new DefaultMutableTreeNode("blue"));
						node_1.add(new DefaultMutableTreeNode("violet"));
						node_1.add(new DefaultMutableTreeNode("red"));
						node_1.add(new DefaultMutableTreeNode("yellow"));
						add(node_1);
						node_1 = new DefaultMutableTreeNode("sports");
						node_1.add(new DefaultMutableTreeNode("basketball"));
						node_1.add(new DefaultMutableTreeNode("soccer"));
						node_1.add(new DefaultMutableTreeNode("football"));
						node_1.add(new DefaultMutableTreeNode("hockey"));
						add(node_1);
						node_1 = new DefaultMutableTreeNode("food");
						node_1.add(new DefaultMutableTreeNode("hot dogs"));
						node_1.add(new DefaultMutableTreeNode("pizza"));
						node_1.add(new DefaultMutableTreeNode("ravioli"));
						node_1.add(new DefaultMutableTreeNode("bananas"));
						add(node_1);
					}
				}));
		scrollPane_1.setViewportView(tree);

		JPanel panel = new JPanel();
		tabbedPane.addTab("Other tests", null, panel, null);
		
		JPopupMenu popupMenu = new JPopupMenu();
		// Registers the mouse listener on the panel now. The items added to the popup afterwards
		// still appear, because the listener keeps a reference to this same popup object.
		addPopup(panel, popupMenu);
		
		JMenu mnNewMenu_2 = new JMenu("New menu");
		popupMenu.add(mnNewMenu_2);
		
		JMenuItem mntmNewMenuItem = new JMenuItem("New menu item");
		mnNewMenu_2.add(mntmNewMenuItem);
		
		JMenuItem mntmNewMenuItem_1 = new JMenuItem("New menu item");
		popupMenu.add(mntmNewMenuItem_1);
		// Stacks the label, the buttons and the list vertically.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JLabel lblAsdasd = new JLabel("asdasd");
		panel.add(lblAsdasd);

		JButton btnError = new JButton("Error");
		btnError.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				
				// ERROR_MESSAGE is the default, so an unmatched selection shows the error
				// icon under the title "unknown error".
				int type = JOptionPane.ERROR_MESSAGE;
				
				// DefaultComboBoxModel selects its first item when it is built from a non-empty
				// array. So the selection starts as "question" and is not null here, and the cast
				// holds because the model holds only Strings.
				String selection = (String) comboBox.getSelectedItem();
				
				
				// Matching ignores case. The "error" branch reassigns the default so that the
				// title stays "error", while any other unmatched text is replaced by "unknown
				// error".
				if(selection.equalsIgnoreCase("question"))
				{
					type = JOptionPane.QUESTION_MESSAGE;
				} else if (selection.equalsIgnoreCase("info"))
				{
					type = JOptionPane.INFORMATION_MESSAGE;
				} else if (selection.equalsIgnoreCase("warning"))
				{
					type = JOptionPane.WARNING_MESSAGE;
				} else if (selection.equalsIgnoreCase("error"))
				{
					type = JOptionPane.ERROR_MESSAGE;
				} else
				{
					selection = "unknown error";
				}
				
				// With the frame as parent, the modal dialog is positioned over it. A newline in
				// the message splits it onto two lines.
				JOptionPane.showMessageDialog(SynthTest.this, "Test error message\nDon't worry, be happy! :)", selection, type);
			}
		});
		panel.add(btnError);

		JButton btnFile = new JButton("File");
		btnFile.addActionListener(new ActionListener()
		{
			

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// A new chooser is built on every click, so no directory is remembered between
				// openings.
				JFileChooser fc = new JFileChooser();
				
				fc.showOpenDialog(SynthTest.this);
			}
		});
		panel.add(btnFile);

		JButton btnAsdasd_1 = new JButton("asdasd");
		panel.add(btnAsdasd_1);

		JList<Object> list = new JList<Object>();

		DefaultListCellRenderer r = (DefaultListCellRenderer) list.getCellRenderer();
		String name = r.getName();
		list.setModel(new AbstractListModel<Object>()
		{
			// The four values are fixed, so the model never needs to fire change events.
			String[] values =
			{ "1", "12", "123", "1234" };

			public int getSize()
			{
				return values.length;
			}

			public Object getElementAt(int index)
			{
				return values[index];
			}
		});
		panel.add(list);

		btnEnabledButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// Each click adds 10. Starting from 50, clicks give 60, 70, 80, 90 and 100, and
				// the next click resets the bar to 0.
				int val = progressBar.getValue();

				if (val < 100)
				{
					progressBar.setValue(val + 10);
				} else
				{
					progressBar.setValue(0);
				}
			}
		});

		// Each block inverts one component's own enabled flag rather than reading the check box's
		// state. The components flip together only because they all start enabled. Disabling the
		// tabbed pane also blocks switching tabs.
		chckbxCheckMe.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (tglbtnToggle.isEnabled())
				{
					tglbtnToggle.setEnabled(false);
				} else
				{
					tglbtnToggle.setEnabled(true);
				}

				if (btnEnabledButton.isEnabled())
				{
					btnEnabledButton.setEnabled(false);
				} else
				{
					btnEnabledButton.setEnabled(true);
				}

				if (txtTextfield.isEnabled())
				{
					txtTextfield.setEnabled(false);
				} else
				{
					txtTextfield.setEnabled(true);
				}

				if (comboBox.isEnabled())
				{
					comboBox.setEnabled(false);
				} else
				{
					comboBox.setEnabled(true);
				}

				if (list.isEnabled())
				{
					list.setEnabled(false);
				} else
				{
					list.setEnabled(true);
				}

				if (tree.isEnabled())
				{
					tree.setEnabled(false);
				} else
				{
					tree.setEnabled(true);
				}

				if (table.isEnabled())
				{
					table.setEnabled(false);
				} else
				{
					table.setEnabled(true);
				}
				
				if(tabbedPane.isEnabled())
				{
					tabbedPane.setEnabled(false);
				} else
				{
					tabbedPane.setEnabled(true);
				}
			}
		});

	}

	/**
	 * Checks the popup trigger on both press and release, because some platforms report it on
	 * press and others on release.
	 */
	private static void addPopup(Component component, final JPopupMenu popup)
	{
		component.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					showMenu(e);
				}
			}
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					showMenu(e);
				}
			}
			private void showMenu(MouseEvent e)
			{
				// Opens the menu at the mouse point, in the coordinates of the component that was
				// clicked.
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}
}
