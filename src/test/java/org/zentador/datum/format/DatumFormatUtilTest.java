/*
 * Checks the formatter that DatumFormatUtil.bestFormatter picks from a range's start and end by
 * formatting a seconds Datum through one shared helper.
 */
package org.zentador.datum.format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.zentador.datum.Datum;
import org.zentador.datum.Units;

public class DatumFormatUtilTest {

    private static String format( double start, double end, double value ) {
        return DatumFormatUtil.bestFormatter( start, end ).format( new Datum( value, Units.seconds ) );
    }

    @Test
    public void bestFormatterUsesTheDecimalsOfTheRange() {
        // A range from 0 to 1.5 is expected to give one decimal, so 0.25 rounds up to 0.3.
        assertEquals( "0.3", format( 0, 1.5, 0.25 ) );
    }

    @Test
    public void smallOrWideRangesUseScientificNotation() {
        assertEquals( "3e-04", format( 1e-6, 1e-3, 0.00025 ) );
    }

    @Test
    public void nonFiniteEndUsesGeneralFormat() {
        // An infinite end is expected to fall back to six decimals.
        assertEquals( "0.250000", format( 0, Double.POSITIVE_INFINITY, 0.25 ) );
    }
}
