/*
 * Checks StaticCodeAnalysis on small Jython scripts: each fault kind comes back as a list of parse
 * nodes, which the tests compare by line and column, and Java-level faults come back as messages.
 * Other tests cover the narrower entry points (read-but-unassigned, reassign and call errors,
 * unused writes, usages of a name) and how definedness and value kinds flow through branches,
 * loops, scopes, handlers and calls. A script that fails to parse is expected to throw the
 * parser's own error rather than return a result.
 */
package org.sybevia.jythonsupport;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.python.core.PySyntaxError;
import org.python.parser.SimpleNode;
import org.python.parser.ast.Name;
import org.sybevia.jythonsupport.StaticCodeAnalysis.AnalysisResult;
import org.sybevia.jythonsupport.StaticCodeAnalysis.JavaDiagnostic;

public class StaticCodeAnalysisTest {

    /**
     * Passed as already defined, so the scripts below can read None, range and len without those
     * reads being reported.
     */
    private static final Set<String> PREDEFINED = new HashSet<>(Arrays.asList("None", "range", "len"));

    private static AnalysisResult analyze(String script) {
        return StaticCodeAnalysis.analyze(script, PREDEFINED);
    }

    /** Line:column of each node, so the tests say which node was found. */
    private static List<String> at(List<SimpleNode> nodes) {
        List<String> places = new ArrayList<>();
        for (SimpleNode node : nodes) {
            // Columns count from 1: in "print y" the name y is at 1:7.
            places.add(node.beginLine + ":" + node.beginColumn);
        }
        return places;
    }

    private static List<String> messages(AnalysisResult r) {
        List<String> messages = new ArrayList<>();
        for (JavaDiagnostic d : r.javaDiagnostics) {
            messages.add(d.message);
        }
        return messages;
    }

    @Test
    public void analyzeReportsEachKindOfFault() {
        // Each line holds one fault, so each list below should have exactly one entry, at the line
        // of its fault.
        AnalysisResult r = analyze(
                "print y\n"
                + "n = 5\n"
                + "n()\n"
                + "d = {'a':1, 'a':2}\n"
                + "n == 3\n"
                + "def f(a, b):\n"
                + "    return a + b\n"
                + "    print a\n"
                + "f(1)\n"
                + "a, b = 1, 2, 3\n"
                + "z = None\n"
                + "z.foo\n"
                + "from java.util import ArrayList\n"
                + "l = ArrayList()\n"
                + "l.add(1, 2, 3)\n"
                + "l.nosuch()\n");
        assertEquals(Arrays.asList("1:7"), at(r.undefined));
        assertEquals(Arrays.asList("3:1"), at(r.nonCallable));
        // Column 13 is where the second 'a' key begins; the first one is not reported.
        assertEquals(Arrays.asList("4:13"), at(r.duplicateKeys));
        assertEquals(Arrays.asList("5:1"), at(r.discardedComparisons));
        // In "    print a" after the return, 8:11 is the printed name, not the print keyword.
        assertEquals(Arrays.asList("8:11"), at(r.unreachable));
        // f(1) leaves parameter b without a value.
        assertEquals(Arrays.asList("9:1"), at(r.argumentErrors));
        // Three values unpacked into two targets.
        assertEquals(Arrays.asList("10:1"), at(r.unpackingErrors));
        // z holds None, so the attribute read z.foo is reported.
        assertEquals(Arrays.asList("12:1"), at(r.invalidOperations));
        // These messages come from the Java class the name was imported from, in script order.
        assertEquals(Arrays.asList(
                "No declared overload of java.util.ArrayList.add accepts 3 positional arguments",
                "Method nosuch is not declared on java.util.ArrayList"), messages(r));
    }

    @Test
    public void analyzeWithAppContextKnowsTheApplicationsJavaFunctions() {
        // With this overload, bestFormatter is known and its result is typed as DatumFormatter, so
        // only the undeclared method is reported.
        AnalysisResult r = StaticCodeAnalysis.analyze("f = bestFormatter(0, 1)\nf.nosuch()\n", true, null);
        assertEquals(Arrays.asList(
                "Method nosuch is not declared on org.zentador.datum.format.DatumFormatter"), messages(r));
        assertEquals(0, r.undefined.size());
    }

    @Test
    public void pwdIsKnownOnlyWhenADirectoryIsGiven() {
        // PWD counts as defined only when a directory is passed; with null, its read at 1:7 is
        // reported.
        assertEquals(0, StaticCodeAnalysis.showReadButNotAssigned("print PWD\n", false, "/tmp").size());
        assertEquals(Arrays.asList("1:7"),
                at(StaticCodeAnalysis.showReadButNotAssigned("print PWD\n", false, null)));
    }

    @Test
    public void showReassignFunctionCallGathersTheErrorsInItsOrder() {
        List<SimpleNode> nodes = StaticCodeAnalysis.showReassignFunctionCall(
                "from java.util import ArrayList\n"
                + "a, b = 1, 2, 3\n"
                + "n = 5\n"
                + "n()\n"
                + "n[0]\n"
                + "d = {1: 0, +1: 0}\n"
                + "n == 3\n"
                + "l = ArrayList()\n"
                + "l.nosuch()\n"
                + "def f(a):\n"
                + "    return a\n"
                + "    print a\n"
                + "f()\n", false, null);
        // Expected order follows kind, not line: the call on an int at 4:1, n[0] at 5:1, the
        // comparison at 7:1, the equal keys 1 and +1 at 6:12, the unreachable print at 12:11, the
        // short call at 13:1, then the unpacking at 2:1 and the Java method at 9:1.
        assertEquals(Arrays.asList("4:1", "5:1", "7:1", "6:12", "12:11", "13:1", "2:1", "9:1"), at(nodes));
    }

    @Test
    public void onlyTheOverwrittenWriteIsUnusedWhenTheNameIsRead() {
        // With x read, only the first write, overwritten before any read, is unused.
        assertEquals(Arrays.asList("1:1"),
                at(StaticCodeAnalysis.showWriteWithoutRead("x = 1\nx = 2\nprint x\n")));
        // With no read at all, both writes are unused.
        assertEquals(Arrays.asList("1:1", "2:1"), at(analyze("x = 1\nx = 2\n").unused));
    }

    @Test
    public void showUsageFindsTheNameInEveryContext() {
        List<SimpleNode> nodes = StaticCodeAnalysis.showUsage(
                "x = 1\nprint x\ndef f(x):\n    del x\ny = x\n", "x");
        // 3:7 is the parameter and 4:9 the del target, so definitions, deletions and reads all
        // count as usages.
        assertEquals(Arrays.asList("1:1", "2:7", "3:7", "4:9", "5:5"), at(nodes));
        for (SimpleNode node : nodes) {
            assertEquals("x", ((Name) node).id);
        }
    }

    @Test(expected = PySyntaxError.class)
    public void aScriptThatDoesNotParseThrowsTheParsersError() {
        analyze("def bad(:\n    pass\n");
    }

    @Test
    public void flowMergesWhereBranchesAndLoopsJoin() {
        // x is assigned in one branch only, so the read after the if may see no value.
        assertEquals(Arrays.asList("4:7"), at(analyze("c = 1\nif c:\n    x = 1\nprint x\n").undefined));
        assertEquals(0, analyze("c = 1\nif c:\n    x = 1\nelse:\n    x = 2\nprint x\n").undefined.size());
        // The branch that returns never reaches the print, so only the else's write flows to it.
        assertEquals(0, analyze("def f(c):\n    if c:\n        return\n    else:\n        x = 1\n"
                + "    print x\n").undefined.size());
        assertEquals(0, analyze("for i in range(3):\n    x = i\nprint x\n").undefined.size());
        // Unlike range(3), range(0) runs the body zero times, so x is undefined after it.
        assertEquals(Arrays.asList("3:7"), at(analyze("for i in range(0):\n    x = i\nprint x\n").undefined));
        // The body of the while loop is expected not to count as having run before the read.
        assertEquals(Arrays.asList("3:7"), at(analyze("while 1:\n    x = 1\nprint x\n").undefined));
        // a kind survives the join only when both branches agree on it
        assertEquals(Arrays.asList("6:1"),
                at(analyze("c = 1\nif c:\n    n = 5\nelse:\n    n = 6\nn()\n").nonCallable));
        assertEquals(0, analyze("c = 1\nif c:\n    n = 5\nelse:\n    n = []\nn()\n").nonCallable.size());
        // del removes the name, so the later read is reported.
        assertEquals(Arrays.asList("3:7"), at(analyze("x = 1\ndel x\nprint x\n").undefined));
        // An augmented assignment reads x before writing it.
        assertEquals(Arrays.asList("1:1"), at(analyze("x += 1\n").undefined));
        // After break the rest of the loop body is unreachable; 3:11 is the printed i.
        assertEquals(Arrays.asList("3:11"), at(analyze("for i in range(3):\n    break\n    print i\n").unreachable));
    }

    @Test
    public void globalAndNestedScopes() {
        // a local shadows the builtin from the start of its function
        assertEquals(Arrays.asList("2:11"), at(analyze("def f():\n    print len\n    len = 3\n").undefined));
        // h reads y from the enclosing f, so y is neither undefined nor unused.
        AnalysisResult closure = analyze("def f():\n    y = 1\n    def h():\n        return y\n    return h\n");
        assertEquals(0, closure.undefined.size() + closure.unused.size());
        // r is free in the lambda; 1:19 is its place in the expression.
        assertEquals(Arrays.asList("1:19"), at(analyze("g = lambda q: q + r\nprint g\n").undefined));
        // The comprehension's k does not leak into the module scope.
        assertEquals(Arrays.asList("2:7"), at(analyze("print [k for k in range(3)]\nprint k\n").undefined));
        // a global write lands in the module scope, where it is read
        assertEquals(0, analyze("x = 1\ndef f():\n    global x\n    x = 2\nprint x\n").unused.size());
        // Without the module-level read, both the module write and the global write at 4:5 are
        // unused.
        assertEquals(Arrays.asList("1:1", "4:5"), at(analyze("x = 1\ndef f():\n    global x\n    x = 2\n").unused));
    }

    @Test
    public void handlersExecAndStarImportsMakeNamesDynamic() {
        // A read of the unknown q inside the bare except handler is not reported.
        assertEquals(0, analyze("try:\n    x = 1\nexcept:\n    print q\n").undefined.size());
        // the handler starts before the body's writes
        assertEquals(Arrays.asList("5:7"), at(analyze("try:\n    x = 1\nexcept:\n    pass\nprint x\n").undefined));
        // After exec or a star import, any name may be defined, so y is not reported.
        assertEquals(0, analyze("exec 'y = 1'\nprint y\n").undefined.size());
        assertEquals(0, analyze("from os import *\nprint y\n").undefined.size());
    }

    @Test
    public void loopsMarkTheirWritesUsed() {
        // 2:5 is the loop variable i, never read; x = 2 counts as used because the next pass
        // prints it.
        assertEquals(Arrays.asList("2:5"), at(analyze("x = 1\nfor i in range(3):\n    print x\n    x = 2\n").unused));
        // The write i = i + 1 feeds the loop's own condition on the next pass.
        assertEquals(0, analyze("i = 0\nwhile i < 3:\n    i = i + 1\n").unused.size());
    }

    @Test
    public void callsAreBoundToTheDefsParameters() {
        AnalysisResult r = analyze("def f(a, b, c=0):\n    return a\n"
                + "f(1, 2)\nf(1, b=2, a=3)\nf(1, 2, 3, 4)\nf(1, 2, d=5)\nf(1, c=2)\nf(1, 2, c=3, c=4)\n"
                + "def g():\n    x = 1\n    return (x, 2)\np, q = g()\np, q, s = g()\n");
        // f(1, 2) binds cleanly; the errors are a given twice, too many positionals, the unknown
        // keyword d, b missing, and c given twice.
        assertEquals(Arrays.asList("4:1", "5:1", "6:1", "7:1", "8:1"), at(r.argumentErrors));
        // g returns a two-item tuple, so only the three-target unpacking fails.
        assertEquals(Arrays.asList("13:1"), at(r.unpackingErrors));
    }

    @Test
    public void javaCallsOnAClassReferenceSeeOnlyStaticMembers() {
        // Math.max(1, 2) and c.getRGB() on an instance pass; Color.abs() through the class is
        // refused.
        assertEquals(Arrays.asList(
                "No declared overload of java.lang.Math.max accepts 1 positional arguments",
                "Method abs is not declared on java.awt.Color"),
                messages(analyze("from java.lang import Math\nMath.max(1)\nMath.max(1, 2)\n"
                        + "from java.awt import Color\nColor.abs()\nc = Color(1, 2, 3)\nc.getRGB()\n")));
    }

    @Test
    public void anInterfaceValueHasObjectsMethodsAndANestedClassCanBeConstructed() {
        // emptyMap() is typed as the Map interface yet accepts toString, and
        // AbstractMap.SimpleEntry builds without a diagnostic.
        assertEquals(Arrays.asList("Method nosuch is not declared on java.util.Map"),
                messages(analyze("from java.util import Collections\nm = Collections.emptyMap()\n"
                        + "m.toString()\nm.nosuch()\n"
                        + "from java.util import AbstractMap\ne = AbstractMap.SimpleEntry(1, 2)\n")));
    }
}
