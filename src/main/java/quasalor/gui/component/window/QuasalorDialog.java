package quasalor.gui.component.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import quasalor.gui.component.utility.WindowDragger;
import quasalor.gui.component.window.toolbar.SimpleBottomMainToolbar;
import quasalor.gui.component.window.toolbar.SimpleUpperMainToolbar;

/**
 * Customized JDialog, it extends JDialog, but it has a personalized header and footer.<br>
 * 自定义JDialog，它扩展了JDialog，但它有一个个性化的页眉和页脚。<br>
 */
public class QuasalorDialog extends JDialog {
	protected static final Color BORDER_COLOR = Color.BLACK;	
	private static final int BORDER_THICKNESS = 3;
	private static final int WINDOW_MIN_WIDTH = 250;
	private static final int WINDOW_MIN_HEIGHT = 72;
	
	private SimpleUpperMainToolbar header;
	private JPanel panelBg;
	
	/**
	 * Constructor for the QuasalorDialog.
	 * QuasalorDialog 的构造函数。
	 * 
	 * @param resizable
	 *            If false, will hide the resize handle.
	 * @param owner
	 *            Component whose frame becomes the owner of the dialog.
	 */
	public QuasalorDialog(final boolean resizable, final Component owner) {
		// The dialog is owned by the frame that contains owner, not by owner itself.
		super(JOptionPane.getFrameForComponent(owner));

		// These bounds hold only until setContent calls pack().
		setBounds(100, 100, 200, 200);
		setLayout(new BorderLayout(0, 0));

		// The native title bar is removed; the header and footer stand in for it. This is set in
		// the constructor, before the dialog can be shown.
		setUndecorated(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		panelBg = new JPanel();
		// This line border is the visible window edge. setBorderColor swaps it for one of the same
		// thickness.
		panelBg.setBorder(new LineBorder(BORDER_COLOR, BORDER_THICKNESS));
		panelBg.setLayout(new BorderLayout(0, 0));
		getContentPane().add(panelBg, BorderLayout.CENTER);

		// Header
		header = new SimpleUpperMainToolbar(false, false);
		header.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				actionWindowButton(e.getActionCommand());
			}
		});
		panelBg.add(header, BorderLayout.NORTH);

		// Footer
		SimpleBottomMainToolbar footer;
		// Only the footer built with the window gets a resize handle.
		if (resizable) {
			footer = new SimpleBottomMainToolbar(this);
		} else {
			footer = new SimpleBottomMainToolbar();
		}
		panelBg.add(footer, BorderLayout.SOUTH);

		// Dragging the window
		new WindowDragger(this, header);
	}

	/**
	 * Sets the content of the dialog window.
	 * 设置对话框窗口的内容。
	 * 
	 * @param content
	 *            Object to be used as content.
	 */
	public void setContent(final Component content) {
		// The cast needs panelBg to keep the BorderLayout set in the constructor.
		BorderLayout layout = (BorderLayout) panelBg.getLayout();
		// The old content is replaced, not stacked. Header and footer sit in NORTH and SOUTH, so
		// they are untouched.
		Component component = layout.getLayoutComponent(BorderLayout.CENTER);
		if (component != null) {
			this.panelBg.remove(component);
		}
		panelBg.add(content, BorderLayout.CENTER);
		panelBg.revalidate();
		// The window is resized to the preferred size of the new content.
		pack();
		panelBg.repaint();
	}
	
	/**
	 * If you want your window to pop up intimately close to the parent component, use this override.
	 * 如果希望窗口弹出与父组件非常接近，请使用此重写。
	 * 
	 * @param visible
	 *            Visible?
	 * @param parentComponent
	 *            The parent component.
	 */
	public void setVisible(final boolean visible, Component parentComponent) {
		// Repositioning happens only when showing. Hiding ignores parentComponent.
		if (parentComponent != null && visible) {
			setLocationRelativeTo(parentComponent);
		}
		
		setVisible(visible);
	}

	/**
	 * Sets the title in the custom header and on the dialog window.
	 * 在自定义页眉和对话框窗口上设置标题。
	 * 
	 * @param title
	 *            New window title.
	 */
	@Override
	public void setTitle(String title) {
		header.setTitle(title);
		super.setTitle(title);
	}
	
	/**
	 * Sets the icon in the custom header and on the dialog window.
	 * 在自定义页眉和对话框窗口上设置图标。
	 * 
	 * @param image
	 *            New window icon.
	 */
	@Override
	public void setIconImage(Image image) {
		header.setIcon(image);
		super.setIconImage(image);
	}
	
	/**
	 * Changes the minimum size of the window.
	 * 更改窗口的最小大小。
	 * 
	 * @param minimumSize
	 *            The new dimension
	 */
	@Override
	public void setMinimumSize(Dimension minimumSize) {
		// Values below the floor are raised: 100x50 becomes 250x72.
		int w = minimumSize.width < WINDOW_MIN_WIDTH ? WINDOW_MIN_WIDTH : minimumSize.width;
		int h = minimumSize.height < WINDOW_MIN_HEIGHT ? WINDOW_MIN_HEIGHT : minimumSize.height;

		super.setMinimumSize(new Dimension(w, h));
	}
	
	/**
	 * Changes the border color. Can be used to express alerts.
	 * 更改边框颜色。可用于表达警报。
	 * 
	 * @param color
	 *            The new color.
	 */
	public void setBorderColor(final Color color) {
		panelBg.setBorder(new LineBorder(color, BORDER_THICKNESS));
	}

	/**
	 * Action listener for button clicks.
	 * 按钮点击的动作侦听器。
	 */
	private void actionWindowButton(final String action) {
		if (action.equals("btnCloseAction")) {
			// The close goes through normal window-closing handling, so listeners run and
			// DISPOSE_ON_CLOSE disposes the dialog.
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		}
	}
}
