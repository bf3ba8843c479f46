/*
 * Re-locates a Jython syntax error by rescanning the script up to the reported line and column,
 * tracking open brackets on a stack and whether the scan is inside a single- or triple-quoted
 * string. A stray or mismatched closer is returned at once; otherwise an open string, then the
 * innermost open bracket, then the last colonless compound header, each begun before the error
 * line, replaces the parser's location.
 */
package org.sybevia.jythonsupport.ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;

/**
 * Best-effort refinement of Jython syntax errors. Simple Python lexical facts
 * are checked when the parser has already reported an error.
 */
public final class SyntaxErrorRefiner {

    private SyntaxErrorRefiner() {
    }

    /**
     * Result with 1-based line and column; length is the number of characters to mark, 3 for an
     * opening triple quote and 1 otherwise.
     */
    public static final class Location {

        public final int line;
        public final int column;
        public final int length;
        public final String message;

        public Location(int line, int column, int length, String message) {
            this.line = line;
            this.column = column;
            this.length = length;
            this.message = message;
        }

        @Override
        public String toString() {
            return line + ":" + column + ": " + message;
        }
    }

    /**
     * Opening bracket with its 1-based position, kept so a mismatch or unclosed bracket is
     * reported where it began.
     */
    private static final class Delimiter {

        final char ch;
        final int line;
        final int column;

        Delimiter(char ch, int line, int column) {
            this.ch = ch;
            this.line = line;
            this.column = column;
        }
    }

    /**
     * Tested against the trimmed line with strings collapsed to S and comments dropped; the word
     * boundary excludes names like iffy while if( still matches.
     */
    private static final Pattern COMPOUND_STATEMENT = Pattern.compile(
            "^(if|elif|else|for|while|def|class|try|except|finally)\\b.*");

    /**
     * Any character other than ( [ or { comes back unchanged.
     */
    private static char closing(char ch) {
        switch (ch) {
            case '(':
                return ')';
            case '[':
                return ']';
            case '{':
                return '}';
            default:
                return ch;
        }
    }

    public static Location refine(String script, int errorLine, int errorColumn, String message) {
        Location original = new Location(errorLine, errorColumn, 1, message);
        // The -1 limit keeps trailing empty lines so line numbers stay aligned with the parser's.
        String[] lines = script.split("\\r\\n|\\n|\\r", -1);
        Deque<Delimiter> stack = new ArrayDeque<>();
        char quote = 0;
        boolean triple = false;
        int quoteLine = 0;
        int quoteColumn = 0;
        Location missingColon = null;

        for (int i = 0; i < lines.length; i++) {
            int line = i + 1;
            if (line > errorLine) {
                break;
            }
            String s = lines[i];
            StringBuilder code = new StringBuilder();
            // Where the code ends: a comment, if any, is not part of it.
            int codeEnd = s.length();
            boolean continuation = false;
            // A line begins a statement only if no bracket or string carried over from earlier
            // lines.
            boolean startsStatement = stack.isEmpty() && quote == 0;

            for (int j = 0; j < s.length(); j++) {
                char ch = s.charAt(j);
                int column = j + 1;
                // Text past the reported column is never scanned, so it cannot produce a hint.
                if (line == errorLine && column > errorColumn) {
                    break;
                }

                if (quote != 0) {
                    // A backslash skips the next character; as the last character it continues the
                    // string onto the next line.
                    if (ch == '\\') {
                        if (j == s.length() - 1) {
                            continuation = true;
                        }
                        j++;
                    } else if (ch == quote) {
                        if (!triple) {
                            quote = 0;
                        } else if (j + 2 < s.length() && s.charAt(j + 1) == quote && s.charAt(j + 2) == quote) {
                            quote = 0;
                            triple = false;
                            j += 2;
                        }
                    }
                    continue;
                }

                if (ch == '#') {
                    codeEnd = j;
                    break;
                }
                if (ch == '\'' || ch == '"') {
                    quote = ch;
                    quoteLine = line;
                    quoteColumn = column;
                    // Example: for """doc at j=0, positions 1 and 2 also hold a double quote, so
                    // triple is true and j moves to 2.
                    triple = j + 2 < s.length() && s.charAt(j + 1) == ch && s.charAt(j + 2) == ch;
                    // Recording the string as S hides any colons or brackets inside it from later
                    // checks.
                    code.append('S');
                    if (triple) {
                        j += 2;
                    }
                    continue;
                }
                if (ch == '(' || ch == '[' || ch == '{') {
                    stack.push(new Delimiter(ch, line, column));
                } else if (ch == ')' || ch == ']' || ch == '}') {
                    if (stack.isEmpty()) {
                        return new Location(line, column, 1, "Unexpected '" + ch + "'");
                    }
                    Delimiter d = stack.peek();
                    if (closing(d.ch) != ch) {
                        return new Location(line, column, 1,
                                "Expected '" + closing(d.ch) + "' to match '" + d.ch
                                + "' on line " + d.line);
                    }
                    stack.pop();
                }
                code.append(ch);
            }

            // A single-quoted string cannot span lines without a trailing backslash, so it is
            // reported when its line ends.
            if (quote != 0 && !triple && !continuation && line < errorLine) {
                return new Location(quoteLine, quoteColumn, 1, "Possibly unterminated string");
            }

            String statement = code.toString().trim();
            if (line < errorLine && startsStatement && stack.isEmpty() && quote == 0
                    && COMPOUND_STATEMENT.matcher(statement).matches()
                    && statement.indexOf(':') == -1 && !statement.endsWith("\\")) {
                missingColon = new Location(line, lastNonWhitespaceColumn(s.substring(0, codeEnd)),
                        1, "Possibly missing ':' at end of statement");
            }
        }

        if (quote != 0 && quoteLine < errorLine) {
            return new Location(quoteLine, quoteColumn, triple ? 3 : 1,
                    "Possibly unterminated string");
        }
        if (!stack.isEmpty()) {
            Delimiter d = stack.peek();
            // A bracket first opened on the error line leaves the parser's location in place.
            if (d.line < errorLine) {
                return new Location(d.line, d.column, 1,
                        "Possibly missing '" + closing(d.ch) + "' to match '" + d.ch + "'");
            }
        }
        if (missingColon != null) {
            return missingColon;
        }
        return original;
    }

    /**
     * Gives the 1-based column of the last non-whitespace character; for "if x  " the scan stops
     * at index 3 and returns 4.
     */
    private static int lastNonWhitespaceColumn(String s) {
        int i = s.length() - 1;
        while (i > 0 && Character.isWhitespace(s.charAt(i))) {
            i--;
        }
        return i + 1;
    }
}
