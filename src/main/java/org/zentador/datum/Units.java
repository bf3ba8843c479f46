package org.zentador.datum;

/**
 * The units that a Datum's value is in.
 */
public class Units {

    public static final Units seconds = new Units( "s" );

    private final String id;

    private Units( String id ) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
