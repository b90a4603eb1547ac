/**
 * Computes a 32-bit cyclic redundancy checksum over a byte range, using a 256-entry lookup table
 * that is built the first time it is needed; checksum inverts the register value that crcValue
 * leaves after the last byte.
 */
final class Crc32 {

	private static int[] crcTable;

	private static void buildCrcTable() {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) == 1) {
					c = 0xEDB88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			crcTable[n] = c;
		}
	}

	private static long crcValue(byte[] buf, int start, int len) {
		int c = 0xFFFFFFFF;
		if (crcTable == null) {
			buildCrcTable();
		}
		for (int i = start; i < start + len; i++) {
			c = crcTable[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
		}
		return c;
	}

	public static int checksum(byte[] data, int start, int len) {
		return (int)~ crcValue(data, start, len);
	}

}
