/*
 * One image patch: display name, number of bytes written, and an in-place apply.
 */
package quasalor.stm32upb.component.customizer.binary;

import quasalor.stm32upb.component.customizer.CustomizerException;

interface Customizer {
	public String getName();

	public int getLength();

	public void customize(byte[] bin) throws CustomizerException;
}
