/*
 * Pins the edge cases of DataUtils' conversions in one plain JUnit test: hex text, BCD, IP
 * packing, checks, bit access, unit conversions and rounding.
 */
package net.renvonia.cmsv6.util;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class DataUtilsTest {

    /** The edge cases that the comments state. */
    @Test
    public void conversionsKeepTheirStatedEdgeCases() {
        assertNull(DataUtils.bytesToHexString(null));
        assertEquals("", DataUtils.bytesToHexString(new byte[0]));
        assertEquals("0AFF05", DataUtils.bytesToHexString(new byte[]{0x0A, -1, 0x05}));
        // Surrounding spaces are accepted and letter case is ignored, but an odd digit count or an
        // inner space gives null.
        assertArrayEquals(new byte[]{0x0A, -1, (byte) 0xC0}, DataUtils.StringToBytes(" 0aFfC0 "));
        assertNull(DataUtils.StringToBytes("0AF"));
        assertNull(DataUtils.StringToBytes("0 AF"));
        // An odd-length digit string is padded with a leading zero, so "123" packs as 0x01 0x23.
        assertArrayEquals(new byte[]{0x01, 0x23}, DataUtils.str2Bcd("123"));
        assertEquals(0x45, DataUtils.bin2bcd(45));
        // Only the low byte's two BCD digits count: 0x145 gives 45, not 145.
        assertEquals(45, DataUtils.bcd2bin(0x145));
        assertEquals("10.0.0.200", DataUtils.intToIp(DataUtils.ipToInt("10.0.0.200")));
        assertEquals(2, DataUtils.check((byte) 0, new byte[]{1, 3, 7}, 2));
        assertEquals(1, DataUtils.getBitValue((byte) 0x80, (byte) 7));
        assertEquals(7, DataUtils.setBitValue(5, (byte) 1, (byte) 1));
        assertEquals(5, DataUtils.setBitValue(5, (byte) 0, (byte) 2));
        // (short) 0x8000 is negative, and clearing bit 15 must still give 0.
        assertEquals(0, DataUtils.setBitValue((short) 0x8000, (byte) 15, (byte) 0));
        assertEquals(255, DataUtils.getUnsignedByte((byte) -1));
        assertEquals(100f, DataUtils.getCentigrade(212f), 1e-4);
        assertEquals(212f, DataUtils.getHuaCelsius(100f), 1e-4);
        assertEquals(97, DataUtils.MPH2KMP((short) 60));
        assertEquals(62, DataUtils.KMP2MPH((short) 100));
        assertEquals(2.5f, DataUtils.float2Decimal(2.46f, 0), 0f);
        assertFalse(DataUtils.checkIsRepeat((int[]) null));
    }
}
