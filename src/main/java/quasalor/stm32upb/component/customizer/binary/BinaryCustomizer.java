/*
 * Applies an ordered list of byte patches to a firmware image and keeps running counts for
 * statistics. config turns each BITWISE or CHECKSUM child node into a customizer, in node order,
 * and ignores other aliases. customize runs them in that order on the same array, so a checksum
 * placed after a bitwise patch covers the patched bytes.
 */
package quasalor.stm32upb.component.customizer.binary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.STM32UPBBootSequencer;
import quasalor.stm32upb.component.CustomizerComponent;
import quasalor.stm32upb.component.customizer.CustomizerException;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;

public class BinaryCustomizer implements CustomizerComponent {
	private Customizer[]	             customizers;
	private long	                     totalLength	= 0;
	/**
	 * Counts per customizer name. They persist across customize calls because reset leaves them
	 * alone, and customizers with the same name share one count.
	 */
	private HashMap<String, Integer>	 stats			= new HashMap<String, Integer>();

	@Override
	public void config(FirmwarePackageNode node) throws FileIOCtrlException, FirmwarePackageException {
		ArrayList<Customizer> custom = new ArrayList<Customizer>();
		for (int i = 0; i < node.getNodeCount(); i++) {
			FirmwarePackageNode child = node.getNode(i);

			if (child.getAlias().equalsIgnoreCase("BITWISE"))
				custom.add(new BitwiseCustomizer(child));
			else if (child.getAlias().equalsIgnoreCase("CHECKSUM"))
				custom.add(new ChecksumCustomizer(child));
		}
		customizers = custom.toArray(new Customizer[0]);
	}

	@Override
	public void reset() throws FileIOCtrlException {
	}

	@Override
	public boolean customize(byte[] bin, FirmwarePackageNode node, STM32UPBBootSequencer sequencer) throws CustomizerException, FirmwarePackageException {
		for (Customizer item : customizers) {
			item.customize(bin);
			totalLength += item.getLength();
			Integer count = stats.get(item.getName());
			count = (count == null) ? 1 : count + 1;
			stats.put(item.getName(), count);
		}
		return true;
	}

	@Override
	public String[][] getStatistics() throws FileIOCtrlException {
		// Two header cells, one name/count pair per entry, then the total pair: three distinct
		// names give 2 + 6 + 2 = 10 cells. HashMap iteration leaves the order of the pairs
		// unspecified.
		String[] ret = new String[stats.size() * 2 + 4];
		ret[0] = "Customizer";
		ret[1] = getClass().getSimpleName();

		int i = 2;
		for (Map.Entry<String, Integer> entry : stats.entrySet()) {
			ret[i] = entry.getKey();
			ret[i + 1] = entry.getValue().toString();
			i += 2;
		}
		ret[i] = "Total bytes modified";
		ret[i + 1] = Long.toString(totalLength);
		return new String[][] { ret };
	}
}
