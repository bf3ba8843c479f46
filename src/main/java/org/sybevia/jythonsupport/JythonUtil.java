package org.sybevia.jythonsupport;

import org.python.util.InteractiveInterpreter;

/**
 * Makes the interpreters that run the program's scripts.
 */
public class JythonUtil {

    /**
     * Return a new interpreter.
     * @param appContext true to import the program's own names that scripts use.
     */
    public static InteractiveInterpreter createInterpreter(boolean appContext) {
        InteractiveInterpreter interp = new InteractiveInterpreter();
        if (appContext) {
            interp.exec("from org.zentador.datum import Datum, DatumRange, Units\n"
                    + "from org.zentador.datum.format.DatumFormatUtil import bestFormatter\n");
        }
        return interp;
    }
}
