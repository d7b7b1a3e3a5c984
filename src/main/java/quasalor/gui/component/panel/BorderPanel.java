package quasalor.gui.component.panel;

import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel that paints its border on top of its children instead of below them.
 * 在子组件之上（而不是之下）绘制边框的面板。
 */
public class BorderPanel extends JPanel {
	
	public BorderPanel() {
		super();
	}
	
	public BorderPanel(LayoutManager layout) {
		super(layout);
	}
	
	/**
	 * Suppressed so Swing's normal pass does not draw the border under the children; paintChildren
	 * draws it last.
	 */
	@Override
	protected void paintBorder(Graphics g) {
		// Do nothing
	}
	
	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		super.paintBorder(g);
	}
}
