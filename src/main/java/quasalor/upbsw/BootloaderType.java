package quasalor.upbsw;

/**
 * The modes that the first command line argument selects.
 */
public enum BootloaderType
{
	WIZARD,
	ADV_LOCAL,
	ADV_REMOTE,
	STM32UPB,
	AM18XX,
	EXEC,
	REMOTE,
	TCP_SERVER,
	/** Any argument that names no mode. */
	UNKNOWN;
	
	/**
	 * Matches a mode argument without regard to case; "gui" is the wizard.
	 * 
	 * @param	value Mode argument.
	 * @return	The mode, {@link #UNKNOWN} when the argument names none.
	 */
	public static BootloaderType parse(String value)
	{
		if("gui".equalsIgnoreCase(value))
		{
			return WIZARD;
		}
		for(BootloaderType type : values())
		{
			if(type.name().equalsIgnoreCase(value))
			{
				return type;
			}
		}
		return UNKNOWN;
	}
}
