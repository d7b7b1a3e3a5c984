/*
 * Writes the one's-complement byte sum of one range of the image into another range, least
 * significant byte first.
 */
package quasalor.stm32upb.component.customizer.binary;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.customizer.CustomizerException;

class ChecksumCustomizer implements Customizer {
	private int	outputOffset;
	private int	outputLength;
	private int	offset;
	private int	length;

	public ChecksumCustomizer(FirmwarePackageNode node) throws FirmwarePackageException {
		outputOffset = node.getAttribute("outputOffset").getValueAsInt();
		outputLength = node.getAttribute("outputLength").getValueAsInt();
		offset = node.getAttribute("offset").getValueAsInt();
		length = node.getAttribute("length").getValueAsInt();
	}

	@Override
	public String getName() {
		return outputLength + " byte checksum customizer";
	}

	@Override
	public int getLength() {
		return outputLength;
	}

	@Override
	public void customize(byte[] bin) throws CustomizerException {
		long checksum = 0;

		// Both ranges are checked before anything is written, so an error leaves the image
		// unchanged.
		if (offset + length > bin.length)
			throw new CustomizerException("Data exceeds binary size!");

		if (outputOffset + outputLength > bin.length)
			throw new CustomizerException("Output exceeds binary size!");

		for (int i = offset; i < offset + length; i++) {
			checksum += bin[i] & 0xff;
		}
		// -1 - sum equals ~sum: bytes 0x01 and 0x02 sum to 3, which gives -4, and a 2-byte output
		// stores that as 0xFC, 0xFF.
		checksum = -1 - checksum;

		for (int i = 0; i < outputLength; i++) {
			bin[outputOffset + i] = (byte) ((checksum & (0xffL << (i * 8))) >> (i * 8));
		}
	}
}
