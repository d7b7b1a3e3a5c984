package quasalor.upbsw.GUI.wizard.dialog.select;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;

import javax.swing.Icon;
import javax.swing.JLabel;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.utilities.Resource;
import quasalor.utilities.logger.LwLogger;

/**
 * Small label, which can have different icons and text with different colors.
 */
public class StateIndicator extends JLabel
{
	/**
	 * Each state pairs a glyph string, drawn with the indicator's font, with a text color. DEFAULT
	 * shows nothing.
	 */
	public enum State
	{
		DEFAULT( "", QuasalorLookAndFeel.COLOR_TEXT ),
		OK( "\uF058", QuasalorLookAndFeel.COLOR_GREEN ),
		ERROR( "\uF071", QuasalorLookAndFeel.COLOR_YELLOW );

		private String	text;
		private Color	color;

		State( String text, Color color )
		{
			this.text = text;
			this.color = color;
		}

		String getText()
		{
			return text;
		}

		Color getColor()
		{
			return color;
		}
	}

	private static final Font	FONT_AWESOME;
	static
	{
		Font font;
		// If the font cannot be loaded, a size 1 fallback is used. The constructor rescales it
		// to 14 anyway.
		try( InputStream in = Resource.getResourceAsStream( "/META-INF/resources/webjars/font-awesome/4.5.0/fonts/fontawesome-webfont.ttf" ) )
		{
			font = Font.createFont( Font.TRUETYPE_FONT, in );
		}
		catch( Exception e )
		{
			LwLogger.logException( e );
			font = new Font( "Arial", Font.PLAIN, 1 );
		}
		FONT_AWESOME = font;
	}

	private static final float	FONT_SIZE	= 14.0f;

	private State				currentState;

	/**
	 * Construct the state indicator label.
	 */
	public StateIndicator()
	{
		// Goes through super because this class's own setters ignore every call.
		super.setFont( FONT_AWESOME.deriveFont( FONT_SIZE ) );
		setState( State.DEFAULT );
	}

	/**
	 * Set the state of the label.
	 * 
	 * @param state The state to set
	 */
	public void setState( State state )
	{
		super.setText( state.getText() );
		super.setForeground( state.getColor() );
		currentState = state;
	}

	/**
	 * Get the current state of the label.
	 * 
	 * @return The current state of the label
	 */
	public State getState()
	{
		return currentState;
	}

	/**
	 * These setters do nothing, so only setState can change the text, color or font. Calls from
	 * outside, or from Swing itself, cannot override the state.
	 */
	@Override
	public void setText( String text )
	{
	}

	@Override
	public void setIcon( Icon icon )
	{
	}

	@Override
	public void setFont( Font font )
	{
	}

	@Override
	public void setForeground( Color fg )
	{
	}
}
