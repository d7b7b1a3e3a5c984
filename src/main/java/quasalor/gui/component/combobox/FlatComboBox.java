package quasalor.gui.component.combobox;

import javax.swing.JComboBox;

/**
 * Combo box painted flat by the FlatComboBoxPainter. The synth definition finds it by its name
 * and gives it the same insets as a 2-pixel RoundLineBorder with a 10-pixel side margin, so such a
 * border can replace the look and feel's one without moving the content.
 */
public class FlatComboBox<E> extends JComboBox<E> {

	public FlatComboBox() {
		super();
		// Renaming makes the look and feel look up the style bound to this name.
		setName("FlatComboBox");
	}
}
