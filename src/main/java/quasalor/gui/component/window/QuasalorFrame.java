package quasalor.gui.component.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import quasalor.gui.component.utility.WindowDragger;
import quasalor.gui.component.window.toolbar.SimpleBottomMainToolbar;
import quasalor.gui.component.window.toolbar.SimpleUpperMainToolbar;

/**
 * Customized JFrame, it extends JFrame, but it has a personalized header and footer.<br>
 * 定制的 JFrame，它扩展了 JFrame，但它有一个个性化的页眉和页脚。<br>
 * You can enable the header buttons when creating the form:<br>
 * 您可以在创建表单时启用标题按钮：<br>
 * - hasMinimize enables the minimize button.<br>
 * - hasMinimize 启用最小化按钮。<br>
 * - hasMaximize enables the maximize button.<br>
 * - hasMaximize 启用最大化按钮。<br>
 * - The close button closes the window.<br>
 * - 关闭按钮关闭窗口。<br>
 */
public class QuasalorFrame extends JFrame {
	private static final Color BORDER_COLOR = Color.BLACK;
	private static final int BORDER_THICKNESS = 3;
	private static final int WINDOW_MIN_WIDTH = 250;
	private static final int WINDOW_MIN_HEIGHT = 72;
		
	private SimpleUpperMainToolbar header;
	private JPanel panelBg;
	
	private Dimension prevSize;
	private Point prevLocation;
	
	/**
	 * Constructor for the QuasalorFrame.
	 * QuasalorFrame 的构造函数。
	 * 
	 * @param resizable
	 *            If false, will hide the resize handle.
	 * @param hasMinimize
	 *            If true, will show the minimize button.
	 * @param hasMaximize
	 *            If true, will show the maximize button.
	 */
	public QuasalorFrame(boolean resizable, boolean hasMinimize, boolean hasMaximize) {
		// Undecorated, so the custom header and footer stand in for the native title bar. This
		// happens before the frame can be shown.
		setUndecorated(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setBackground(BORDER_COLOR);
		
		// Content
		panelBg = new JPanel();
		// This reserves BORDER_THICKNESS pixels on every side around the header, content and
		// footer.
		panelBg.setBorder(new MatteBorder(BORDER_THICKNESS, BORDER_THICKNESS, BORDER_THICKNESS, BORDER_THICKNESS, BORDER_COLOR));
		panelBg.setLayout(new BorderLayout(0, 0));
		getContentPane().add(panelBg, BorderLayout.CENTER);
		
		// Header
		header = new SimpleUpperMainToolbar(hasMinimize, hasMaximize);
		header.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionWindowButton(e.getActionCommand());
			}
		});
		panelBg.add(header, BorderLayout.NORTH);
		
		// Footer
		SimpleBottomMainToolbar footer;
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
	 * Sets the content of the main window.
	 * 设置主窗口的内容。
	 * 
	 * @param content
	 *            Object to be used as content.
	 */
	public void setContent(Component content) {
		BorderLayout layout = (BorderLayout) panelBg.getLayout();	
		Component component = layout.getLayoutComponent(BorderLayout.CENTER);
		if (component != null) {
			this.panelBg.remove(component);
		}
		panelBg.add(content, BorderLayout.CENTER);
		panelBg.revalidate();
		// The frame is resized to the preferred size of the new content.
		pack();
		panelBg.repaint();
	}
	
	/**
	 * If you want your window to pop up intimately close to the parent component, use this override.
	 * 如果希望窗口弹出与父组件非常靠近，请使用此重写。
	 * 
	 * @param visible
	 *            Visible?
	 * @param parentComponent
	 *            The parent component.
	 */
	public void setVisible(boolean visible, Component parentComponent) {
		if (parentComponent != null && visible) {
			setLocationRelativeTo(parentComponent);
		}
		
		setVisible(visible);
	}

	/**
	 * Sets the title in the custom header and on the window.
	 * 在自定义页眉和窗口上设置标题。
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
	 * Sets the icon in the custom header and on the window.
	 * 在自定义页眉和窗口上设置图标。
	 * 
	 * @param image
	 *            New window icon.
	 */
	@Override
	public void setIconImage(Image image) {
		header.setIcon(image);
		super.setIconImage(image);
	}
	
	@Override
	public void setMinimumSize(Dimension minimumSize) {
		// Values below the floor are raised: 100x50 becomes 250x72.
		int w = minimumSize.width < WINDOW_MIN_WIDTH ? WINDOW_MIN_WIDTH : minimumSize.width;
		int h = minimumSize.height < WINDOW_MIN_HEIGHT ? WINDOW_MIN_HEIGHT : minimumSize.height;
		
		super.setMinimumSize(new Dimension(w, h));
	}
	
	/**
	 * Button is clicked to maximize.
	 * 单击按钮以最大化。
	 */
	private void maximize() {
		// prevSize doubles as the maximized flag: null means normal size, so each call toggles.
		if (prevSize == null) {
			Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
			Rectangle bounds = getGraphicsConfiguration().getBounds();

			// The bounds are saved before resizing, so restoring returns to the exact previous
			// size and location.
			prevSize = getSize();
			prevLocation = getLocation();

			// A screen at the origin has its insets subtracted: a 1920x1080 screen with a 40-pixel
			// bottom inset gives 1920x1040. Other screens use their full bounds.
			if (bounds.x == 0 && bounds.y == 0) {
				setLocation(bounds.x + screenInsets.left, bounds.y + screenInsets.top);
				setSize(bounds.width - screenInsets.left - screenInsets.right, bounds.height
						- screenInsets.top - screenInsets.bottom);
			} else {
				setLocation(bounds.x, bounds.y);
				setSize(bounds.width, bounds.height);
			}
		} else {
			setLocation(prevLocation);
			setSize(prevSize);

			// Clearing both fields marks the frame as back at normal size for the next toggle.
			prevLocation = null;
			prevSize = null;
		}
	}

	/**
	 * Action listener for button clicks.
	 * 按钮点击的动作侦听器。
	 */
	private void actionWindowButton(String action) {
		if (action.equals("btnCloseAction")) {
			// The close goes through normal window-closing handling, so listeners run and
			// DISPOSE_ON_CLOSE disposes the frame.
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		} else if (action.equals("btnMinimizeAction")) {
			// OR-ing in ICONIFIED keeps the other extended-state bits.
			setExtendedState(getExtendedState() | Frame.ICONIFIED);
		} else if (action.equals("btnMaximizeAction")) {
			// Maximizing sets the bounds directly instead of using extended state.
			maximize();
		}
	}
}
