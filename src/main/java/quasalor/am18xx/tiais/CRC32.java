package quasalor.am18xx.tiais;

/**
 * The CRC-32 (IEEE 802.3) that U-Boot uses for its environment block.
 */
public class CRC32 extends java.util.zip.CRC32 {
}
