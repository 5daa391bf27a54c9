/*
 * Checks that swigToEnum maps every value from -1 to 6 to a constant that reports the same value,
 * that 6 prints as HDMI, and that -2 and 7 throw IllegalArgumentException.
 */
package com.lanrodex.sdk.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class VxaRenderRouteTest {
    @Test
    public void valuesMapToTheirRoutesAndOthersAreRejected() {
        for (int value = -1; value <= 6; value++)
            assertEquals(value, VxaRenderRoute.swigToEnum(value).swigValue());
        assertEquals("HDMI", VxaRenderRoute.swigToEnum(6).toString());
        assertThrows(IllegalArgumentException.class, () -> VxaRenderRoute.swigToEnum(-2));
        assertThrows(IllegalArgumentException.class, () -> VxaRenderRoute.swigToEnum(7));
    }
}
