package quasalor.gui.component.button;

import javax.swing.JButton;

/**
 * Button without the raised look: its body is the plain background, one colour per state, that the
 * look and feel fills for it, like the body of the flat combo box. The synth definition finds it by
 * its name.
 */
public class FlatButton extends JButton {

	public FlatButton() {
		super();
		// Renaming makes the look and feel look up the style bound to this name.
		setName("FlatButton");
		// Keeps the button painter from drawing the raised body over the background. This also makes
		// the button transparent, so it is made opaque again for the background to be filled.
		setContentAreaFilled(false);
		setOpaque(true);
	}
}
