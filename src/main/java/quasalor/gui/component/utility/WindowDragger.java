package quasalor.gui.component.utility;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Lets the user move an undecorated window by dragging a handle component, usually its header.
 * Creating the dragger installs it; no reference needs to be kept.
 */
public class WindowDragger extends MouseAdapter {
	private Window window;
	/** Offset of the pointer from the window's top-left corner when the drag started. */
	private Point offset;

	public WindowDragger(Window window, Component handle) {
		this.window = window;
		handle.addMouseListener(this);
		handle.addMouseMotionListener(this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Screen coordinates, because the handle moves with the window while it is dragged.
		Point p = e.getLocationOnScreen();
		offset = new Point(p.x - window.getX(), p.y - window.getY());
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		Point p = e.getLocationOnScreen();
		window.setLocation(p.x - offset.x, p.y - offset.y);
	}
}
