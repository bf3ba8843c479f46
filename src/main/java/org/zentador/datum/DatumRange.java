/*
 * Pairs a start and an end Datum and gives their difference as the width.
 */
package org.zentador.datum;

/**
 * The interval from min to max.
 */
public class DatumRange {

    private final Datum min;
    private final Datum max;

    public DatumRange( Datum min, Datum max ) {
        this.min = min;
        this.max = max;
    }

    public Datum min() {
        return min;
    }

    public Datum width() {
        // The result takes max's units: min 0.5 s and max 1.5 s give 1.0 s.
        return max.subtract( min );
    }

    @Override
    public String toString() {
        return min + " to " + max;
    }
}
