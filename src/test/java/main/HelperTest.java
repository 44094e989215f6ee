/*
 * Tests the hex and byte helpers: hex text to bytes and back, and comparing byte ranges from given
 * offsets.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HelperTest {

    @Test
    void hexStringsConvertBothWays() {
        byte[] bytes = Helper.hexStringToByteArray("8084000008ff");
        assertArrayEquals(new byte[] { (byte)0x80, (byte)0x84, 0, 0, 8, (byte)0xFF }, bytes);
        assertEquals("80 84 00 00 08 FF", Helper.byteArrayToHexString(bytes));
        // A null array yields an empty string.
        assertEquals("", Helper.byteArrayToHexString(null));
    }

    @Test
    void byteArraysEqualComparesFromTheOffsetsAndIsFalseWhenTooShort() {
        byte[] response = { 1, 2, 3, (byte)0x90, 0 };
        byte[] expected = { (byte)0x90, 0 };
        assertTrue(Helper.byteArraysEqual(response, expected, 3, 0, 2));
        // From offset 2 the bytes are 3 and 0x90, which do not match; from offset 4 only one byte
        // remains for a length of 2.
        assertFalse(Helper.byteArraysEqual(response, expected, 2, 0, 2));
        assertFalse(Helper.byteArraysEqual(response, expected, 4, 0, 2));
    }
}
