package org.zentador.datum.format;

import java.util.Locale;

import org.zentador.datum.Datum;

/**
 * Formats the value with a format string such as "%.2f", followed by the units when asked.
 */
public class FormatStringFormatter extends DatumFormatter {

    private final String format;
    private final boolean units;

    public FormatStringFormatter( String format, boolean units ) {
        this.format = format;
        this.units = units;
    }

    @Override
    public String format( Datum datum ) {
        String s = String.format( Locale.ROOT, format, datum.doubleValue( datum.getUnits() ) );
        return units ? s + " " + datum.getUnits() : s;
    }
}
