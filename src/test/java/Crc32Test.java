/*
 * Checks Crc32.checksum against a fixed value for the bytes "123456789", read both from an offset
 * and from the start, and checks that an empty range gives 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J15 checksum. */
public class Crc32Test {

    @Test
    public void standardCrc32OfARange() {
        byte[] data = "xx123456789yy".getBytes();
        assertEquals(0xCBF43926, Crc32.checksum(data, 2, 9));
        assertEquals(0xCBF43926, Crc32.checksum("123456789".getBytes(), 0, 9));
        assertEquals(0, Crc32.checksum(data, 0, 0));
    }
}
