package quasalor.gui.component.decoration;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;

import javax.swing.JComponent;
import javax.swing.Timer;

import quasalor.gui.QuasalorLookAndFeel;

/**
 * Spinning indicator for work of unknown length: a ring of spokes in which the lit spoke moves on
 * every tick and the ones behind it fade out. It turns only while it is displayed.
 */
public class ProgressIndicator extends JComponent {

	private static final Color COLOR_SPOKE = QuasalorLookAndFeel.COLOR_GREEN;
	private static final int SPOKES = 12;
	private static final int DELAY = 80;

	private Timer timer;
	private int step;

	public ProgressIndicator() {
		setPreferredSize(new Dimension(36, 36));
		timer = new Timer(DELAY, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				step = (step + 1) % SPOKES;
				repaint();
			}
		});
	}

	@Override
	public void addNotify() {
		super.addNotify();
		timer.start();
	}

	@Override
	public void removeNotify() {
		// A hidden dialog keeps no timer running.
		timer.stop();
		super.removeNotify();
	}

	@Override
	protected void paintComponent(Graphics g) {
		final Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The ring is centred and fits the smaller side. The spokes run from half the radius to 2 px
		// short of it, leaving room for the round caps, and are a sixth of it thick; for 36 x 36 that
		// is from 9 to 16 px, 3 px thick.
		final float size = Math.min(getWidth(), getHeight());
		final float radius = size / 2;
		g2.translate(getWidth() / 2.0, getHeight() / 2.0);
		g2.setStroke(new BasicStroke(Math.max(1, radius / 6), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

		for(int i = 0; i < SPOKES; i++) {
			// The spoke at step is opaque; each one behind it is a twelfth more transparent.
			final int age = (step - i + SPOKES) % SPOKES;
			final int alpha = 255 * (SPOKES - age) / SPOKES;
			g2.setColor(new Color(COLOR_SPOKE.getRed(), COLOR_SPOKE.getGreen(), COLOR_SPOKE.getBlue(), alpha));
			// Spoke 0 points up, and the others follow clockwise.
			final double angle = 2 * Math.PI * i / SPOKES;
			final double sin = Math.sin(angle), cos = -Math.cos(angle);
			g2.draw(new Line2D.Double(sin * radius / 2, cos * radius / 2, sin * (radius - 2), cos * (radius - 2)));
		}

		g2.dispose();
	}
}
