/*
 * Wraps an image loaded through QuasalorLookAndFeel.loadImage, with the resource name trimmed
 * first, in an ImageIcon marked as a UI resource; the constructor passes on IOException.
 */
package quasalor.gui.synth.common;

import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.plaf.UIResource;

import quasalor.gui.QuasalorLookAndFeel;

public class IconLoader extends ImageIcon implements UIResource {
	public IconLoader(String resource) throws IOException {
		super(QuasalorLookAndFeel.loadImage(resource.trim()));
	}
}
