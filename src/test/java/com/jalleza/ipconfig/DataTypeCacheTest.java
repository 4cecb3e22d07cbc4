/*
 * Tests DataTypeCache: three entries read back by id in any order, and adding a fourth throws
 * IndexOutOfBoundsException.
 */
package com.jalleza.ipconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DataTypeCacheTest
{
    @Test
    public void looksUpByIdWhateverWasLookedUpLastAndRefusesMoreThanItsSize()
    {
        DataTypeCache cache = new DataTypeCache(3);
        cache.addDataType(10, "Ten", "none", true);
        cache.addDataType(20, "Twenty:", "unknown", false);
        cache.addDataType(30, "Thirty", "none", true);

        // A label gains a colon only when it lacks one, so "Thirty" reads "Thirty:" and "Twenty:"
        // stays as stored.
        assertEquals("Thirty:", cache.getDataTypeLabel(30));
        assertEquals("Twenty:", cache.getDataTypeLabel(20));
        assertEquals("unknown", cache.getDataTypeNullValue(20));
        assertEquals("Ten:", cache.getDataTypeLabel(10));
        assertThrows(IndexOutOfBoundsException.class, () -> cache.addDataType(40, "Forty", "none", true));
    }
}
