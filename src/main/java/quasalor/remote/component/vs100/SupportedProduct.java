/*
 * Lookup table of product codes to names, loaded once from a bundled text resource at class
 * initialization. Lookups compare only the low byte of a code and fall back to an UNKNOWN entry.
 */
package quasalor.remote.component.vs100;

import java.io.IOException;

import quasalor.utilities.Resource;
import quasalor.utilities.logger.LwLogger;

class SupportedProduct
{
	private static final SupportedProduct[] SUPPORTED_PRODUCTS;
	private static final SupportedProduct UNKNOWN;
	
	private static final int CODE_UNKNOWN = -1;
	private static final String NAME_UNKNOWN = "Unknown";
	
	/**
	 * If reading or parsing the resource throws, the exception is logged and the table is left
	 * empty. Every lookup then returns UNKNOWN.
	 */
	static
	{
		SupportedProduct[] prods;
		try
		{
			prods = new SupportedProductParser(Resource.getResource("/quasalor/remote/component/vs100/resource/TpsDevice.txt")).parse();
		}
		catch(IOException ex) {
			LwLogger.logException(ex);
			prods = new SupportedProduct[0];
		}
		SUPPORTED_PRODUCTS = prods;
		UNKNOWN = new SupportedProduct(CODE_UNKNOWN, NAME_UNKNOWN);
	}
	
	public static SupportedProduct getForCode(int code)
	{
		for(SupportedProduct prod : SUPPORTED_PRODUCTS)
		{
			// Only low bytes are compared, so a signed byte such as -2 matches a product coded
			// 0xFE. With duplicates, the first entry in file order wins.
			if((prod.getCode() & 0xFF) == (code & 0xFF)) return prod;
		}
		
		return UNKNOWN;
	}
	
	private int code;
	private String name;
	
	SupportedProduct(int code, String name)
	{
		this.code = code;
		this.name = name;
	}
	
	public boolean isUnknown()
	{
		// Uses equals, so any product with code -1 and name "Unknown" counts as unknown. The
		// parser only yields codes 0 to 255.
		return UNKNOWN.equals(this);
	}
	
	public int getCode()
	{
		return code;
	}
	
	public String getName()
	{
		return name;
	}
	
	@Override
	public String toString()
	{
		// Code 0x0A with some name formats as "0x0A - " followed by that name.
		return String.format("0x%02X", code) + " - " + name;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof SupportedProduct)) return false;
		
		return this.code == ((SupportedProduct)obj).code &&
				this.name.equals(((SupportedProduct)obj).name);
	}
}
