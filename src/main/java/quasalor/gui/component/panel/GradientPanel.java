package quasalor.gui.component.panel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * The gradient panel, goes from colorTop to colorBottom as height increases.
 * The gradient is rebuilt whenever the panel size changes.
 * 渐变面板，随着高度的增加从顶部颜色变为底部颜色。面板尺寸改变时会重新生成渐变。
 */
public class GradientPanel extends JPanel {
	private GradientPaint gradient;
	private Color colorTop;
	private Color colorBottom;
	/**
	 * This is 0x0 at construction, so the first paint at any real size rebuilds the gradient.
	 */
	private Dimension size = getSize();
	
	public GradientPanel(Color colorTop, Color colorBottom) {
		this.colorBottom = colorBottom;
		this.colorTop = colorTop;
		
		// getHeight() is still 0 here, so this paint spans no height until paintComponent rebuilds
		// it.
		gradient = new GradientPaint(0, 0, colorTop, 0, getHeight(), colorBottom);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
	
	    int w = getWidth();
	    int h = getHeight();
	
	    // The gradient is rebuilt only when the size has changed, so repeated paints at one size
	    // reuse it.
	    if (!size.equals(getSize())) {
	    	size = getSize();
	    	gradient = new GradientPaint(0, 0, colorTop, 0, h, colorBottom);
	    }
	    
	    g2d.setPaint(gradient);
	    g2d.fillRect(0, 0, w, h);
	}
}
