/*
 * Tests MapParameters built from a map, with the flag set to true, and read back through its typed
 * getters. It shows an integer read as a Long, the string "2.5" read as a double, and an empty
 * string read as null so that defaults apply. Lists of numbers come back as BigDecimal values with
 * one decimal place. Double prices keep the digits their printed form shows, and an unsupported
 * value type such as Date makes the constructor throw.
 */
package com.talrerel.osmose.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MapParametersTest {

    @Test
    public void serverValuesAreNormalizedToDecimals() {
        final Map<String, Object> map = new HashMap<>();
        map.put("id", 12);
        map.put("visible", true);
        map.put("price", "2.5");
        map.put("name", "");
        map.put("ids", Arrays.asList(1, 2));
        final MapParameters parameters = new MapParameters(map, true);

        assertEquals(Long.valueOf(12L), parameters.getNullableLong("id"));
        assertTrue(parameters.getBoolean("visible", false));
        assertEquals(2.5, parameters.getDouble("price"), 0.0);
        assertNull(parameters.getNullableString("name"));
        // Because the empty name reads as null, the default "none" is returned. A missing key also
        // falls back to its default, as the 7L case shows.
        assertEquals("none", parameters.getStringOrDefault("name", "none"));
        assertEquals(7L, parameters.getLongOrDefault("missing", 7L));
        // The integers 1 and 2 come back as the scale-1 decimals "1.0" and "2.0";
        // BigDecimal.equals compares scale too, so new BigDecimal("1") would not match.
        assertEquals(Arrays.asList(new BigDecimal("1.0"), new BigDecimal("2.0")), parameters.getDecimalList("ids"));
    }

    @Test
    public void aPriceKeepsTheDigitsTheServerGaveIt() {
        final Map<String, Object> map = new HashMap<>();
        // The expected decimals match Double.toString of each double: "90.1" and "0.3".
        map.put("prices", Arrays.asList(90.1, 0.3));
        final MapParameters parameters = new MapParameters(map, true);

        // Not the double's binary value 90.1000000000000014210854715202...
        assertEquals(Arrays.asList(new BigDecimal("90.1"), new BigDecimal("0.3")), parameters.getDecimalList("prices"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownValueTypeIsRejected() {
        final Map<String, Object> map = new HashMap<>();
        map.put("when", new java.util.Date());
        // The rejection happens in the constructor itself, before any getter is called.
        new MapParameters(map, true);
    }
}
