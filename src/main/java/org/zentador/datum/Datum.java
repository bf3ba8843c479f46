package org.zentador.datum;

/**
 * A number in its units.
 */
public class Datum {

    private final double value;
    private final Units units;

    public Datum( double value, Units units ) {
        this.value = value;
        this.units = units;
    }

    public Datum subtract( Datum datum ) {
        return new Datum( value - datum.doubleValue( units ), units );
    }

    /**
     * Return the value in the given units; seconds are the only units there are.
     */
    public double doubleValue( Units units ) {
        return value;
    }

    public Units getUnits() {
        return units;
    }

    @Override
    public String toString() {
        return value + " " + units;
    }
}
