package quasalor.gui.component.button;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * Button drawn only by its images: the normal image, and the pressed image while the mouse holds it
 * down. It is exactly as large as the normal image.
 */
public class ImageButton extends JButton {

	public ImageButton(Image normal, Image pressed) {
		super(new ImageIcon(normal));
		setPressedIcon(new ImageIcon(pressed));

		// No body, border, focus ring or margin of the look and feel around the images.
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
	}
}
