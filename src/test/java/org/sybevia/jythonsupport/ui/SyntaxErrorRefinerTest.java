package org.sybevia.jythonsupport.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SyntaxErrorRefinerTest {

    private static String refine(String script, int line, int column) {
        SyntaxErrorRefiner.Location l = SyntaxErrorRefiner.refine(script, line, column, "invalid syntax");
        return l.line + ":" + l.column + "+" + l.length + " " + l.message;
    }

    @Test
    public void refineFindsTheUnclosedBracket() {
        assertEquals("1:5+1 Possibly missing ')' to match '('", refine("x = (1,\ny = 2\nz = 3\n", 3, 1));
    }

    @Test
    public void refineFindsTheMissingColon() {
        assertEquals("1:4+1 Possibly missing ':' at end of statement", refine("if x\n    y = 2\n", 2, 5));
        // a colon inside a string does not end the header
        assertEquals("1:10+1 Possibly missing ':' at end of statement", refine("while 'a:'\n    y = 2\n", 2, 5));
        assertEquals("2:5+1 invalid syntax", refine("if x:\n    y = = 2\n", 2, 5));
    }

    @Test
    public void strayAndMismatchedClosersAreReportedWhereTheyStand() {
        assertEquals("1:6+1 Unexpected ')'", refine("x = 1)\n", 1, 6));
        assertEquals("2:3+1 Expected ')' to match '(' on line 1", refine("x = (1,\n 2]\n", 2, 3));
        // brackets inside strings and comments do not count
        assertEquals("1:1+1 invalid syntax", refine("x = ')' # ]\n", 1, 1));
    }

    @Test
    public void unterminatedStringsAreReportedWhereTheyBegin() {
        assertEquals("1:5+1 Possibly unterminated string", refine("x = 'abc\ny = 2\n", 2, 1));
        assertEquals("1:5+3 Possibly unterminated string", refine("x = \"\"\"abc\ny = (2\nz = 3\n", 3, 1));
        // a backslash continues a single-quoted string, and a closed triple quote ends it
        assertEquals("3:1+1 invalid syntax", refine("x = 'a\\\nb'\ny = \"\"\"\n\"\"\"\n", 3, 1));
    }

    @Test
    public void aScriptWithNothingToRefineKeepsTheParsersPlace() {
        assertEquals("1:9+1 invalid syntax", refine("x = 1 + \n", 1, 9));
        // a bracket first opened on the error line is left to the parser
        assertEquals("2:5+1 invalid syntax", refine("x = 1\ny = (\n", 2, 5));
    }
}
