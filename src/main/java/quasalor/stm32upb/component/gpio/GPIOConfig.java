/*
 * Describes one pin setup as a port base value, a single-bit pin mask and a packed mode word, and
 * converts these to and from text and the 8-byte form the board receives. Pin names such as PA8
 * are parsed into port and mask by two separate methods, and parseFromFirmwarePackageNode combines
 * both with node attributes into a mode word. The mode word holds four 4-bit fields, from high
 * nibble to low: mode, output type, pull and speed. Factory methods build common presets, and
 * toByteArray serializes the result for GPIO and I2CEEPROM.
 */
package quasalor.stm32upb.component.gpio;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

public class GPIOConfig
{
	/**
	 * Port values step by 0x400 from GPIOA, a spacing that stringToPort relies on to compute a
	 * port from its letter.
	 */
	public final static int GPIOA = 0x40020000;
	public final static int GPIOB = 0x40020400;
	public final static int GPIOC = 0x40020800;
	public final static int GPIOD = 0x40020C00;
	public final static int GPIOE = 0x40021000;
	public final static int GPIOF = 0x40021400;
	public final static int GPIOG = 0x40021800;
	public final static int GPIOH = 0x40021C00;
	public final static int GPIOI = 0x40022000;

	/**
	 * Matches exact port values only; any other value, including the 0 that stringToPort returns
	 * for bad text, gives UNKNOWN.
	 */
	public static String portToString(int port)
	{
		switch(port)
		{
		case GPIOA:
			return "GPIOA";
		case GPIOB:
			return "GPIOB";
		case GPIOC:
			return "GPIOC";
		case GPIOD:
			return "GPIOD";
		case GPIOE:
			return "GPIOE";
		case GPIOF:
			return "GPIOF";
		case GPIOG:
			return "GPIOG";
		case GPIOH:
			return "GPIOH";
		case GPIOI:
			return "GPIOI";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Convert a String to a GPIO Port number. The parameter must be given
	 * in the "PA8", "PG7", "PB12", ... form.
	 * @param text The port name as a String
	 * @return The Port Number as an int, or 0 if the text is not valid
	 */
	public static int stringToPort(String text)
	{
		String temp = text.toUpperCase();
		// Only the length and the leading P are checked; the second character is then used as the
		// port letter as it stands.
		if ((temp.length() == 3 || temp.length() == 4) && temp.getBytes()[0] == 'P')
		{
			// The letter's distance from A times 0x400 is added to GPIOA; e.g. PC5 gives 2 * 0x400
			// = 0x800, so 0x40020800, which is GPIOC.
			return GPIOA + (0x400 * (temp.getBytes()[1] - 'A')); 
		}
		return 0;
	}

	/**
	 * Each pin is one bit of a 16-bit mask, bit n for pin n.
	 */
	public final static int GPIO_PIN_0 =  0x00000001;
	public final static int GPIO_PIN_1 =  0x00000002;
	public final static int GPIO_PIN_2 =  0x00000004;
	public final static int GPIO_PIN_3 =  0x00000008;
	public final static int GPIO_PIN_4 =  0x00000010;
	public final static int GPIO_PIN_5 =  0x00000020;
	public final static int GPIO_PIN_6 =  0x00000040;
	public final static int GPIO_PIN_7 =  0x00000080;
	public final static int GPIO_PIN_8 =  0x00000100;
	public final static int GPIO_PIN_9 =  0x00000200;
	public final static int GPIO_PIN_10 = 0x00000400;
	public final static int GPIO_PIN_11 = 0x00000800;
	public final static int GPIO_PIN_12 = 0x00001000;
	public final static int GPIO_PIN_13 = 0x00002000;
	public final static int GPIO_PIN_14 = 0x00004000;
	public final static int GPIO_PIN_15 = 0x00008000;

	/**
	 * Only single-bit masks for pins 0 to 15 have a name; combined masks and 0 give MULTIPIN.
	 */
	public static String pinToString(int pin)
	{
		switch(pin)
		{
		case GPIO_PIN_0:
			return "PIN0";
		case GPIO_PIN_1:
			return "PIN1";
		case GPIO_PIN_2:
			return "PIN2";
		case GPIO_PIN_3:
			return "PIN3";
		case GPIO_PIN_4:
			return "PIN4";
		case GPIO_PIN_5:
			return "PIN5";
		case GPIO_PIN_6:
			return "PIN6";
		case GPIO_PIN_7:
			return "PIN7";
		case GPIO_PIN_8:
			return "PIN8";
		case GPIO_PIN_9:
			return "PIN9";
		case GPIO_PIN_10:
			return "PIN10";
		case GPIO_PIN_11:
			return "PIN11";
		case GPIO_PIN_12:
			return "PIN12";
		case GPIO_PIN_13:
			return "PIN13";
		case GPIO_PIN_14:
			return "PIN14";
		case GPIO_PIN_15:
			return "PIN15";
		default:
			return "MULTIPIN";
		}
	}

	/**
	 * Convert a String into a Pin mask. The parameter must be given
	 * in the "PA1", "PB7", ... or "PA10", "PC15", ... form.
	 * @param text The Pin name as a String
	 * @return The Pin mask as an int, or 0 if the text is not valid
	 */
	public static int stringToPin(String text)
	{
		String temp = text.toUpperCase();
		if ((temp.length() == 3 || temp.length() == 4) && temp.getBytes()[0] == 'P')
		{
			if (temp.length() == 3)
			{
				// With three characters the third is the pin digit; e.g. PB7 gives 1 << 7 = 0x80.
				return (1 << (text.getBytes()[2] - '0')) & 0xFFFF;
			}
			// With four characters the last two are decimal digits; e.g. PC15 gives 1 << 15 =
			// 0x8000, and the 0xFFFF mask turns PA16 (1 << 16) into 0.
			return (1 << (10*(text.getBytes()[2] - '0')	+ (text.getBytes()[3] - '0'))) & 0xFFFF;
		}
		return 0;
	}

	/**
	 * An unknown port returns - whatever the pin; a known port with a mask that is not a single
	 * pin bit gets the suffix ... instead of a number.
	 */
	public static String portAndPinToString(int port, int pin)
	{
		String desc;
		switch(port)
		{
		case GPIOA:
			desc = "PA";
			break;
		case GPIOB:
			desc = "PB";
			break;
		case GPIOC:
			desc = "PC";
			break;
		case GPIOD:
			desc = "PD";
			break;
		case GPIOE:
			desc = "PE";
			break;
		case GPIOF:
			desc = "PF";
			break;
		case GPIOG:
			desc = "PG";
			break;
		case GPIOH:
			desc = "PH";
			break;
		case GPIOI:
			desc = "PI";
			break;
		default:
			return "-";
		}

		switch(pin)
		{
		case GPIO_PIN_0:
			return desc + "0";
		case GPIO_PIN_1:
			return desc + "1";
		case GPIO_PIN_2:
			return desc + "2";
		case GPIO_PIN_3:
			return desc + "3";
		case GPIO_PIN_4:
			return desc + "4";
		case GPIO_PIN_5:
			return desc + "5";
		case GPIO_PIN_6:
			return desc + "6";
		case GPIO_PIN_7:
			return desc + "7";
		case GPIO_PIN_8:
			return desc + "8";
		case GPIO_PIN_9:
			return desc + "9";
		case GPIO_PIN_10:
			return desc + "10";
		case GPIO_PIN_11:
			return desc + "11";
		case GPIO_PIN_12:
			return desc + "12";
		case GPIO_PIN_13:
			return desc + "13";
		case GPIO_PIN_14:
			return desc + "14";
		case GPIO_PIN_15:
			return desc + "15";
		default:
			return desc + "...";
		}
	}

	/* Mode */
	public final static int GPIOCONFIG_MODE_MASK = 0xF000;
	/**
	 * Each field's values fit inside that field's mask, so OR-ing one value per field builds a
	 * word whose fields do not overlap.
	 */
	public final static int GPIOCONFIG_MODE_INPUT = 0x0000;
	public final static int GPIOCONFIG_MODE_OUTPUT = 0x1000;
	public final static int GPIOCONFIG_MODE_ALTERNATEFUNCTION = 0x2000;
	public final static int GPIOCONFIG_MODE_ANALOG = 0x3000;

	/* Output Mode*/
	public final static int GPIOCONFIG_OUTPUTMODE_MASK = 0x0F00;
	public final static int GPIOCONFIG_OUTPUTMODE_PUSHPULL = 0x0000;
	public final static int GPIOCONFIG_OUTPUTMODE_OPENDRAIN = 0x0100;

	/* Pull Mode */
	public final static int GPIOCONFIG_PULLMODE_MASK = 0x00F0;
	public final static int GPIOCONFIG_PULLMODE_NOPULL = 0x0000;
	public final static int GPIOCONFIG_PULLMODE_PULLUP = 0x0010;
	public final static int GPIOCONFIG_PULLMODE_PULLDOWN = 0x0020;

	/* Speed Mode */
	public final static int GPIOCONFIG_SPEED_MASK = 0x000F;
	public final static int GPIOCONFIG_SPEED_2MHZ = 0x0000;
	public final static int GPIOCONFIG_SPEED_25MHZ = 0x0001;
	public final static int GPIOCONFIG_SPEED_50MHZ = 0x0002;
	public final static int GPIOCONFIG_SPEED_100MHZ = 0x0003;

	/**
	 * Only the mode is set; the other fields stay 0, which encodes push-pull, no pull and 2 MHz.
	 */
	public static GPIOConfig GPIOIn(int port, int pin)
	{
		return new GPIOConfig(port, pin, GPIOCONFIG_MODE_INPUT);
	}

	/**
	 * The presets differ only in output type, pull and speed; the high-speed ones use 50 MHz, e.g.
	 * GPIOOutODPullUpHighSpeed is 0x1000 | 0x0100 | 0x0010 | 0x0002 = 0x1112.
	 */
	public static GPIOConfig GPIOOutPPNoPullLowSpeed(int port, int pin)
	{
		return new GPIOConfig(port,
				pin,
				GPIOCONFIG_MODE_OUTPUT
	    	  | GPIOCONFIG_OUTPUTMODE_PUSHPULL
	    	  | GPIOCONFIG_PULLMODE_NOPULL
	    	  | GPIOCONFIG_SPEED_2MHZ);
	}

	public static GPIOConfig GPIOOutPPNoPullHighSpeed(int port, int pin)
	{
		return new GPIOConfig(port,
				pin,
				GPIOCONFIG_MODE_OUTPUT
	    	  | GPIOCONFIG_OUTPUTMODE_PUSHPULL
	    	  | GPIOCONFIG_PULLMODE_NOPULL
	    	  | GPIOCONFIG_SPEED_50MHZ);
	}

	public static GPIOConfig GPIOOutODNoPullLowSpeed(int port, int pin)
	{
		return new GPIOConfig(port,
				pin,
				GPIOCONFIG_MODE_OUTPUT
	    	  | GPIOCONFIG_OUTPUTMODE_OPENDRAIN
	    	  | GPIOCONFIG_PULLMODE_NOPULL
	    	  | GPIOCONFIG_SPEED_2MHZ);
	}
	public static GPIOConfig GPIOOutODNoPullHighSpeed(int port, int pin)
	{
		return new GPIOConfig(port,
				pin,
				GPIOCONFIG_MODE_OUTPUT
	    	  | GPIOCONFIG_OUTPUTMODE_OPENDRAIN
	    	  | GPIOCONFIG_PULLMODE_NOPULL
	    	  | GPIOCONFIG_SPEED_50MHZ);
	}

	public static GPIOConfig GPIOOutODPullUpLowSpeed(int port, int pin)
	{
		return new GPIOConfig(port,
				pin,
				GPIOCONFIG_MODE_OUTPUT
	    	  | GPIOCONFIG_OUTPUTMODE_OPENDRAIN
	    	  | GPIOCONFIG_PULLMODE_PULLUP
	    	  | GPIOCONFIG_SPEED_2MHZ);
	}

	public static GPIOConfig GPIOOutODPullUpHighSpeed(int port, int pin)
	{
		return new GPIOConfig(port,
				pin,
				GPIOCONFIG_MODE_OUTPUT
	    	  | GPIOCONFIG_OUTPUTMODE_OPENDRAIN
	    	  | GPIOCONFIG_PULLMODE_PULLUP
	    	  | GPIOCONFIG_SPEED_50MHZ);
	}

	/**
	 * Set only by the constructor and never changed afterwards.
	 */
	private int port, pin, config;

	public static GPIOConfig parseFromFirmwarePackageNode(FirmwarePackageNode node) throws FirmwarePackageException
	{
		if (node == null)
		{
			// A missing node yields null instead of an exception.
			return null;
		}
		// Port and pin both come from the same gpio attribute, e.g. PB12 gives GPIOB and 0x1000;
		// unparseable text gives 0 for each.
		int port = GPIOConfig.stringToPort(node.getAttribute("gpio").getValueAsString());
		int pin = GPIOConfig.stringToPin(node.getAttribute("gpio").getValueAsString());
		int config = 0;

		// Only dir=out reads otype, speed and pull, and a value matching none of the listed ones
		// adds nothing, which leaves the zero encodings push-pull, 2 MHz and no pull; e.g. otype
		// od, speed 25MHz and pull up give 0x1000 | 0x0100 | 0x0001 | 0x0010 = 0x1111.
		if (node.isAttributeEquals("dir", "out"))
		{
			config = GPIOCONFIG_MODE_OUTPUT;
			if (node.isAttributeEquals("otype", "pp"))
			{
				config |= GPIOCONFIG_OUTPUTMODE_PUSHPULL;
			}else if (node.isAttributeEquals("otype", "od"))
			{
				config |= GPIOCONFIG_OUTPUTMODE_OPENDRAIN;
			}

			if (node.isAttributeEquals("speed", "2MHz"))
			{
				config |= GPIOCONFIG_SPEED_2MHZ;
			}else if (node.isAttributeEquals("speed", "25MHz"))
			{
				config |= GPIOCONFIG_SPEED_25MHZ;
			}else if (node.isAttributeEquals("speed", "50MHz"))
			{
				config |= GPIOCONFIG_SPEED_50MHZ;
			}else if (node.isAttributeEquals("speed", "100MHz"))
			{
				config |= GPIOCONFIG_SPEED_100MHZ;
			}

			if (node.isAttributeEquals("pull", "up"))
			{
				config |= GPIOCONFIG_PULLMODE_PULLUP;
			}else if (node.isAttributeEquals("pull", "down"))
			{
				config |= GPIOCONFIG_PULLMODE_PULLDOWN;
			}

		}else if (node.isAttributeEquals("dir", "in"))
		{
			// The in, af and analog settings set the mode nibble alone and ignore the other
			// attributes.
			config = GPIOCONFIG_MODE_INPUT;
		}else if (node.isAttributeEquals("dir", "af"))
		{
			config = GPIOCONFIG_MODE_ALTERNATEFUNCTION;
		}else if (node.isAttributeEquals("dir", "analog"))
		{
			config = GPIOCONFIG_MODE_ANALOG;
		}else
		{
			// Any dir value other than the four listed is rejected.
			throw new FirmwarePackageException(node,
					"DIR Attribute must be OUT, IN, AF or ANALOG.");
		}

		return new GPIOConfig(port, pin, config);
	}


	public GPIOConfig(int port, int pin, int config)
	{
		this.port = port;
		this.pin = pin;
		this.config = config;
	}

	public int getPort()
	{
		return port;
	}

	public int getPin()
	{
		return pin;
	}

	public boolean isConfig(int conf)
	{
		// True when every bit of conf is also set in config, so zero-valued options such as
		// GPIOCONFIG_SPEED_2MHZ always test true, and 100 MHz (0x3) also tests true for 25 MHz
		// (0x1) and 50 MHz (0x2).
		return (config & conf) == conf;
	}
	
	public byte[] toByteArray()
	{
		// Eight little-endian bytes: port in four, then pin and config in two each, so the upper
		// 16 bits of pin and config are dropped; e.g. GPIOC starts with 00 08 02 40.
		return new byte[]
				{
					(byte)(port&0xFF),
					(byte)((port&0xFF00)>>8),
					(byte)((port&0xFF0000)>>16),
					(byte)((port&0xFF000000)>>24),
					(byte)(pin&0xFF),
					(byte)((pin&0xFF00)>>8),
					(byte)(config&0xFF),
					(byte)((config&0xFF00)>>8)
				};
	}
	
	@Override
	public String toString()
	{
		// e.g. GPIOB with mask 0x0080 gives GPIOB.PIN7.
		return portToString(port)+"."+pinToString(pin);
	}
}
