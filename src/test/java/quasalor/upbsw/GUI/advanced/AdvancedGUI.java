package quasalor.upbsw.GUI.advanced;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import quasalor.SwingSupport;
import quasalor.gui.components.treetable.JTreeTable;

/**
 * Drives the advanced GUI as UPBSWMain starts it (adv_local, adv_remote) in the test's own JVM
 * under Xvfb, as a user would; the package is the wizard's (packages/wizard) and the board the
 * UPB device stand-in (stubs.UpbDevice) named TX.
 */
abstract class AdvancedGUI
{
	static final String UPDATED = "SUCCESS: Components upgraded successfully.";

	@TempDir
	Path dir;
	final List<Process> processes = new ArrayList<>();

	@BeforeEach
	void isolate() throws Exception
	{
		SwingSupport.isolate(dir);
	}

	@AfterEach
	void stop() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for(Window window : Window.getWindows())
			{
				window.dispose();
			}
		});
		for(Process process : processes)
		{
			process.destroy();
			process.waitFor();
		}
	}

	/** File > Open... */
	static void open() throws Exception
	{
		SwingSupport.click(SwingSupport.find(JMenu.class, m -> "File".equals(m.getText())).getItem(0));
	}

	/** Selects and expands the package's DEVICE node, which offers the STM32 operations. */
	static void selectDevice() throws Exception
	{
		final JTree tree = SwingSupport.find(JTreeTable.class, t -> t.getRowCount() > 1).getTree();
		SwingUtilities.invokeAndWait(() -> {
			for(int row = 0; row < tree.getRowCount(); row++)
			{
				final TreePath path = tree.getPathForRow(row);
				if(path.getLastPathComponent().toString().equals("DEVICE"))
				{
					tree.setSelectionPath(path);
					tree.expandPath(path);
				}
			}
		});
	}

	/** Picks the operation and runs it against the stand-in's address. */
	static void run(String operation, String... checkBoxes) throws Exception
	{
		final JComboBox<?> combo = SwingSupport.find(JComboBox.class, c -> c.isEnabled() && c.getItemCount() == 5);
		SwingUtilities.invokeAndWait(() -> combo.setSelectedItem(operation));
		final JLabel label = SwingSupport.label("IP Address");
		SwingUtilities.invokeAndWait(() -> {
			final Container panel = label.getParent();
			((JTextField) panel.getComponent(1 + List.of(panel.getComponents()).indexOf(label))).setText("127.0.0.1");
		});
		for(String text : checkBoxes)
		{
			final JCheckBox box = SwingSupport.find(JCheckBox.class, b -> text.equals(b.getText()));
			SwingUtilities.invokeAndWait(() -> box.setSelected(true));
		}
		SwingSupport.click("Run");
	}

	/** Waits for a message box, closes it and returns its message. */
	static String dismissMessage() throws Exception
	{
		final JOptionPane pane = SwingSupport.find(JOptionPane.class, p -> true);
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		return pane.getMessage().toString();
	}
}
