package org.zentador.datum.format;

import org.zentador.datum.Datum;

/**
 * Turns a Datum into text.
 */
public abstract class DatumFormatter {

    public abstract String format( Datum datum );
}
