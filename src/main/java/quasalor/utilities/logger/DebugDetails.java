package quasalor.utilities.logger;

/**
 * Detail levels of the software debug log, from none to the most detailed.
 */
public enum DebugDetails
{
	OFF,
	LOW,
	MED,
	HIGH;
	
	/**
	 * Reads the value of "--debug": a level name in any case, or its number (0-3).
	 * 
	 * @param	value Text to parse.
	 * @return	The level, {@link #OFF} if the text names none.
	 */
	public static DebugDetails parseString(String value)
	{
		for(DebugDetails details : values())
		{
			if(details.name().equalsIgnoreCase(value) || String.valueOf(details.ordinal()).equals(value))
			{
				return details;
			}
		}
		return OFF;
	}
}
