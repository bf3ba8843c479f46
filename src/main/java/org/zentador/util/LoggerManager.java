package org.zentador.util;

import java.util.logging.Logger;

/**
 * Hands out the loggers that the parts of the program write to.
 */
public class LoggerManager {

    public static Logger getLogger( String name ) {
        return Logger.getLogger( name );
    }
}
