/*
 * Overwrites or masks a fixed run of bytes at a configured offset in the image. The constructor
 * reads type, operation, offset and data from the node and turns data into a byte array according
 * to type. customize then combines those bytes with the image in place.
 */
package quasalor.stm32upb.component.customizer.binary;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.customizer.CustomizerException;

class BitwiseCustomizer implements Customizer {
	private enum CustomizerType {
		BYTE("Byte customizer"), INT16("Int16 customizer"), INT32("Int32 customizer"), BYTEARRAY("Byte array customizer"), STRING("String customizer");

		/**
		 * Matches names case-insensitively and returns null, instead of throwing, for unknown or
		 * null input.
		 */
		public static CustomizerType parseString(String input) {
			try {
				return CustomizerType.valueOf(input.toUpperCase());
			}
			catch (Exception e) {
				return null;
			}
		}

		private String	name;

		CustomizerType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private enum CustomizerOperation {
		REPLACE, AND, OR, XOR;

		public static CustomizerOperation parseString(String input) {
			try {
				return CustomizerOperation.valueOf(input.toUpperCase());
			}
			catch (Exception e) {
				return null;
			}
		}
	}

	private String	           name;
	private int	               offset;
	private byte[]	           data;
	private CustomizerOperation	operation;

	public BitwiseCustomizer(FirmwarePackageNode node) throws FirmwarePackageException {
		CustomizerType type = CustomizerType.parseString(node.getAttribute("type").getValue());
		if (type == null)
			throw new FirmwarePackageException(node, "Invalid type provided");

		operation = CustomizerOperation.parseString(node.getAttribute("operation").getValue());
		if (operation == null)
			throw new FirmwarePackageException(node, "Invalid operation provided");

		name = type.getName();
		offset = node.getAttribute("offset").getValueAsInt();

		FirmwarePackageAttribute attr = node.getAttribute("data");
		switch (type) {
			case BYTE:
				data = new byte[] { (byte) attr.getValueAsInt() };
				break;
			case BYTEARRAY:
				data = attr.getValueAsByteArray();
				break;
			case INT16:
				// Little-endian: 0x1234 becomes {0x34, 0x12}, and bits above 16 are dropped.
				data = new byte[] { (byte) (attr.getValueAsInt() & 0xff), (byte) ((attr.getValueAsInt() & 0xff00) >> 8) };
				break;
			case INT32:
				// Also little-endian: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
				data = new byte[] { (byte) (int) (attr.getValueAsLong() & 0xff),
						(byte) (int) ((attr.getValueAsLong() & 0xff00) >> 8),
						(byte) (int) ((attr.getValueAsLong() & 0xff0000) >> 16),
						(byte) (int) ((attr.getValueAsLong() & 0xff000000) >> 24) };
				break;
			default:
				// STRING bytes use the platform default charset and get no terminator.
				data = attr.getValue().getBytes();
				break;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getLength() {
		return data.length;
	}

	@Override
	public void customize(byte[] bin) throws CustomizerException {
		// Rejects a patch that would run past the end of the image before any byte changes, so a
		// failed patch leaves bin as it was.
		if (offset + data.length > bin.length)
			throw new CustomizerException("Data exceeds binary size!");

		for (int i = 0; i < data.length; i++) {
			byte item = bin[offset + i];
			switch (operation) {
				case AND:
					item &= data[i];
					break;
				case OR:
					item |= data[i];
					break;
				case XOR:
					item ^= data[i];
					break;
				default:
					// REPLACE copies the configured byte over the image byte.
					item = data[i];
					break;
			}
			bin[offset + i] = item;
		}
	}
}
