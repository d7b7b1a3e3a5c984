/*
 * Builds a Swing UI-resource font from QuasalorFont at the given size, using the medium weight
 * when bold is requested and the regular weight otherwise.
 */
package quasalor.gui.synth.common;

import javax.swing.plaf.FontUIResource;

import quasalor.gui.font.QuasalorFont;

public class FontLoader extends FontUIResource {
	public FontLoader(int size, boolean bold) {
		super(bold ? QuasalorFont.createMedium(size) : QuasalorFont.createRegular(size));
	}
}
