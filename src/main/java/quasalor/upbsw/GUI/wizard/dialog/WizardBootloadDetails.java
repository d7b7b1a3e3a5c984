/*
 * Builds a window that callers fill with text through getDetailsText(), with a checkbox that
 * controls whether the view follows new text. Auto-scrolling is done through the text area's
 * DefaultCaret update policy, not by explicit scroll calls. The checkbox listener switches that
 * policy and catches the view up when following is turned back on.
 */
package quasalor.upbsw.GUI.wizard.dialog;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultCaret;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.window.QuasalorFrame;
import quasalor.utilities.Resource;

/**
 * Window to display detailed information during bootloading.
 *
 */
@SuppressWarnings("serial")
public class WizardBootloadDetails extends QuasalorFrame {
	// The text field representing the details.
	private JTextArea txtDetails;
	
	/**
	 * Creates the dialog and sets the GUI.
	 */
	public WizardBootloadDetails() {
		super(true, true, true);
		setMinimumSize(new Dimension(500, 300));
		setPreferredSize(new Dimension(700, 400));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Bootload process details");
		
		// The icon is optional: an IOException while reading it is swallowed and the window is
		// left without this icon.
		try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png")) {
			setIconImage(ImageIO.read(iconStream));
		} catch (IOException e) {
		}
		
		// Content creation.
		JPanel content = new JPanel();
		content.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		// Details text panel.
		JPanel panelDetails = new BorderPanel();
		panelDetails.setLayout(new BoxLayout(panelDetails, BoxLayout.Y_AXIS));
		panelDetails.setBorder(new CuttingBorder(10.0F, 10.0F));
		// A width of 1 and a height near Short.MAX_VALUE make this panel ask for almost all
		// vertical space in the Y-axis BoxLayout. The checkbox panel below asks for only 1x1.
		panelDetails.setPreferredSize(new Dimension(1, Short.MAX_VALUE - 2));
		content.add(panelDetails);
		
		// Details text.
		JScrollPane scrollPane = new JScrollPane();
		panelDetails.add(scrollPane);
		txtDetails = new JTextArea();
		txtDetails.setEditable(false); //Disable editing.
		((DefaultCaret) txtDetails.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE); // Scroll to last line.
		scrollPane.setViewportView(txtDetails);
		
		content.add(Box.createVerticalStrut(10));
		
		// Scrolling checkbox panel.
		JPanel panelScroll = new BorderPanel(new FlowLayout(FlowLayout.LEFT));
		panelScroll.setBorder(new CuttingBorder(10.0F, 10.0F));
		panelScroll.setPreferredSize(new Dimension(1, 1));
		content.add(panelScroll);
		
		// Scrolling checkbox.
		final JCheckBox chbScroll = new JCheckBox("Auto-scroll the text");
		chbScroll.setSelected(true);
		chbScroll.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (chbScroll.isSelected()) {
					((DefaultCaret) txtDetails.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
					// A policy change affects only later updates, so the caret is moved to the
					// document end here to show text appended while following was off.
					txtDetails.setCaretPosition(txtDetails.getDocument().getLength());
				} else {
					((DefaultCaret) txtDetails.getCaret()).setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
				}
			}
		});
		panelScroll.add(chbScroll);
		
		setContent(content);
	}
	
	/**
	 * Returns the details text area.
	 * @return Details text area.
	 */
	public JTextArea getDetailsText() {
		// The live component is returned, so text a caller appends to it appears directly in this
		// window.
		return txtDetails;
	}
}
