/*
 * Picks a printf-style formatter for a range of doubles: scientific notation for huge, tiny or
 * wide ranges, otherwise fixed-point with as many decimals as either endpoint needs.
 */
package org.zentador.datum.format;

import java.math.BigDecimal;

public class DatumFormatUtil {

    public static DatumFormatter bestFormatter( double dstart, double dend ) {
        // BigDecimal.valueOf throws on NaN or infinity, so these get the generic %g.
        if ( !Double.isFinite(dstart) || !Double.isFinite(dend) ) {
            return new FormatStringFormatter("%g", false);
        }

        BigDecimal bstart = BigDecimal.valueOf(dstart).stripTrailingZeros();
        BigDecimal bend = BigDecimal.valueOf(dend).stripTrailingZeros();

        int nsig = Math.max(bstart.precision(), bend.precision());
        // Negative scales are clamped to zero; for example, 2.5 and 1000 give scales 1 and -3, so
        // nb is 1.
        int nb = Math.max(Math.max(0, bstart.scale()), Math.max(0, bend.scale()));

        double absMax = Math.max(Math.abs(dstart), Math.abs(dend));
        double absMin = Math.min(Math.abs(dstart), Math.abs(dend));

        // use scientific notation for very large or small values, or a wide dynamic range
        boolean sci = absMax >= 1e6
                || (absMin > 0 && absMin < 1e-4)
                || (absMin > 0 && absMax / absMin >= 1e4);

        if (sci) {
            // One digit before the point plus nsig-1 after keeps nsig significant digits.
            return new FormatStringFormatter("%."+(nsig-1)+"e", false);
        } else {
            return new FormatStringFormatter("%."+nb+"f", false);
        }
    }
}
