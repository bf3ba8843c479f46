/*
 * Performs a conservative static check of Python scripts parsed by Jython. It reports undefined
 * names, writes never read, calls on non-callable values, bad subscripts, attribute access on
 * None, argument and unpacking mismatches, duplicate dictionary keys, discarded comparisons,
 * unreachable statements, and Java calls that no public overload could satisfy. For each scope,
 * Declarations first collects the names the scope binds. Analyzer then walks the tree in order,
 * carrying a Flow of facts that is copied at branches and merged where paths join. After the walk,
 * run turns the per-scope reads and writes into unused-write reports. The public analyze overloads
 * parse the text and gather the predefined names, callable names and reflected Java functions that
 * seed the walk.
 */
package org.sybevia.jythonsupport;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.python.core.PyBuiltinFunction;
import org.python.core.PyFunction;
import org.python.core.PyInteger;
import org.python.core.PyObject;
import org.python.core.PyReflectedFunction;
import org.python.core.PySystemState;
import org.python.core.parser;
import org.python.parser.SimpleNode;
import org.python.parser.ast.Assign;
import org.python.parser.ast.Attribute;
import org.python.parser.ast.AugAssign;
import org.python.parser.ast.Break;
import org.python.parser.ast.Call;
import org.python.parser.ast.ClassDef;
import org.python.parser.ast.Compare;
import org.python.parser.ast.Continue;
import org.python.parser.ast.Dict;
import org.python.parser.ast.Exec;
import org.python.parser.ast.Expr;
import org.python.parser.ast.For;
import org.python.parser.ast.FunctionDef;
import org.python.parser.ast.Global;
import org.python.parser.ast.If;
import org.python.parser.ast.Import;
import org.python.parser.ast.ImportFrom;
import org.python.parser.ast.Lambda;
import org.python.parser.ast.ListComp;
import org.python.parser.ast.Module;
import org.python.parser.ast.Name;
import org.python.parser.ast.Num;
import org.python.parser.ast.Pass;
import org.python.parser.ast.Raise;
import org.python.parser.ast.Return;
import org.python.parser.ast.Str;
import org.python.parser.ast.Subscript;
import org.python.parser.ast.TryExcept;
import org.python.parser.ast.Tuple;
import org.python.parser.ast.UnaryOp;
import org.python.parser.ast.VisitorBase;
import org.python.parser.ast.While;
import org.python.parser.ast.aliasType;
import org.python.parser.ast.argumentsType;
import org.python.parser.ast.excepthandlerType;
import org.python.parser.ast.exprType;
import org.python.parser.ast.keywordType;
import org.python.parser.ast.listcompType;
import org.python.parser.ast.stmtType;
import org.python.util.InteractiveInterpreter;

/**
 * This is a cursory attempt to analyze Jython scripts.
 */
public class StaticCodeAnalysis {

    /**
     * Base visitor for every pass here. walk accepts a node only when it is not null, so optional
     * children such as a missing else clause or default can be passed without checks. traverse
     * hands the visiting of children back to the node itself.
     */
    private abstract static class Walker extends VisitorBase {
        @Override
        protected Object unhandled_node(SimpleNode node) {
            // Returning null means a node kind without an override adds no result of its own.
            return null;
        }

        @Override
        public void traverse(SimpleNode node) throws Exception {
            node.traverse(this);
        }

        void walk(SimpleNode node) throws Exception {
            if (node != null) {
                node.accept(this);
            }
        }

        /**
         * Array form used for statement lists and argument lists; a null array is skipped.
         * Analyzer overrides it to track reachability.
         */
        void walk(SimpleNode[] nodes) throws Exception {
            if (nodes != null) {
                for (SimpleNode node : nodes) {
                    walk(node);
                }
            }
        }
    }

    /**
     * Gives the name an import binds. An alias always wins. A plain import binds only the first
     * dotted component, so import a.b.c binds a. A from-import binds the imported name unchanged.
     */
    private static String imported(aliasType alias, boolean from) {
        return alias.asname != null ? alias.asname : from ? alias.name : alias.name.split("\\.")[0];
    }

    /**
     * Collects the names one scope binds, following Python's rule that any assignment, def, class
     * or import in a scope makes the name local there. It also collects names declared global.
     * Analyzer uses names to decide which scope owns a name, and globals to send reads and writes
     * to the module scope.
     */
    private static class Declarations extends Walker {
        final Set<String> names = new HashSet<>();
        final Set<String> globals = new HashSet<>();

        @Override
        public Object visitName(Name n) {
            // Any context other than Load, such as a store, a delete or a parameter, counts as a
            // binding in this scope.
            if (n.ctx != Name.Load) {
                names.add(n.id);
            }
            return null;
        }

        @Override
        public Object visitGlobal(Global n) {
            globals.addAll(Arrays.asList(n.names));
            return null;
        }

        @Override
        public Object visitFunctionDef(FunctionDef n) {
            // Only the function's own name is recorded. Returning without traversing keeps names
            // bound inside its body out of this scope.
            names.add(n.name);
            return null;
        }

        @Override
        public Object visitClassDef(ClassDef n) {
            names.add(n.name);
            return null;
        }

        /**
         * Lambda parameters and body belong to the lambda's own scope, so nothing is collected
         * here.
         */
        @Override
        public Object visitLambda(Lambda n) {
            return null;
        }

        @Override
        public Object visitImport(Import n) {
            for (aliasType alias : n.names) {
                names.add(imported(alias, false));
            }
            return null;
        }

        @Override
        public Object visitImportFrom(ImportFrom n) {
            for (aliasType alias : n.names) {
                names.add(imported(alias, true));
            }
            return null;
        }
    }

    /**
     * Per-scope bookkeeping kept until run finishes. writes maps each name to the nodes that
     * assigned it, in source order. reads holds names read with this scope as owner, and external
     * marks names touched from an inner scope. used and overwritten hold single assignment nodes
     * that were later read or replaced. function tells def and lambda scopes, whose locals must be
     * assigned before use, apart from module and class scopes.
     */
    private static class Scope {
        final Scope parent;
        final Declarations declarations;
        final Map<String, Set<SimpleNode>> writes = new LinkedHashMap<>();
        final Set<String> reads = new HashSet<>();
        final Set<String> external = new HashSet<>();
        final Set<SimpleNode> used = new HashSet<>();
        final Set<SimpleNode> overwritten = new HashSet<>();
        final boolean function;

        Scope(Scope parent, Declarations declarations, boolean function) {
            this.parent = parent;
            this.declarations = declarations;
            this.function = function;
        }
    }

    /**
     * Facts that hold on the current path at one program point. defined lists names surely bound,
     * and reaching maps a name to the assignment nodes that may supply its value. kinds,
     * javaValues and signatures record what a name is known to hold. dynamic is set once exec,
     * star imports or exception handlers make bindings unknowable. reachable turns false after
     * return or raise.
     */
    private static class Flow {
        final Set<String> defined = new HashSet<>();
        final Set<String> nonCallable = new HashSet<>();
        final Map<String, JavaValue> javaValues = new HashMap<>();
        final Map<String, ValueKind> kinds = new HashMap<>();
        final Map<String, FunctionDef> signatures = new HashMap<>();
        final Map<String, Set<SimpleNode>> reaching = new HashMap<>();
        boolean dynamic;
        boolean reachable = true;

        /**
         * Copy used for branching. Each set of reaching nodes is duplicated, so a branch adding to
         * it cannot change the original. JavaValue and FunctionDef values are shared as they are.
         */
        Flow copy() {
            Flow f = new Flow();
            f.defined.addAll(defined);
            f.nonCallable.addAll(nonCallable);
            f.kinds.putAll(kinds);
            f.javaValues.putAll(javaValues);
            f.signatures.putAll(signatures);
            for (Map.Entry<String, Set<SimpleNode>> entry : reaching.entrySet()) {
                f.reaching.put(entry.getKey(), new HashSet<>(entry.getValue()));
            }
            f.dynamic = dynamic;
            f.reachable = reachable;
            return f;
        }

        /**
         * Joins two paths. A path that cannot reach the join adds nothing, so the other path is
         * copied. Otherwise the must-facts (defined, nonCallable, kinds, javaValues, signatures)
         * are intersected, keeping only entries that are equal on both sides. Reaching definitions
         * are unioned, and dynamic is ORed. Example: with x = 1 on one side and x = [] on the
         * other, x stays defined but loses its kind, and both assignment nodes reach later reads.
         */
        static Flow merge(Flow left, Flow right) {
            if (!left.reachable) {
                return right.copy();
            }
            if (!right.reachable) {
                return left.copy();
            }
            Flow f = left.copy();
            f.defined.retainAll(right.defined);
            for (Map.Entry<String, Set<SimpleNode>> entry : right.reaching.entrySet()) {
                f.reaching.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(entry.getValue());
            }
            f.nonCallable.retainAll(right.nonCallable);
            // JavaValue equality compares type identity and the class-reference flag, so the same
            // class on both sides survives the merge.
            f.javaValues.entrySet().removeIf(entry -> !entry.getValue().equals(right.javaValues.get(entry.getKey())));
            // Kinds and FunctionDef nodes compare by identity. A missing entry on the right gives
            // null and drops the left entry.
            f.kinds.entrySet().removeIf(entry -> right.kinds.get(entry.getKey()) != entry.getValue());
            f.signatures.entrySet().removeIf(entry -> right.signatures.get(entry.getKey()) != entry.getValue());
            f.dynamic |= right.dynamic;
            return f;
        }
    }

    /**
     * Coarse shape of a value, used to flag calls on non-functions and invalid subscripts. UNKNOWN
     * turns off every check.
     */
    private enum ValueKind {
        FUNCTION, NUMBER, NONE, IMMUTABLE_SEQUENCE, MUTABLE_CONTAINER, UNKNOWN
    }

    /**
     * Static Java type known for a name or expression. classReference is true when the value is
     * the class itself, as bound by a from-import, and then only static members are looked up. It
     * is false for an instance of the type.
     */
    private static final class JavaValue {
        final Class<?> type;
        final boolean classReference;

        JavaValue(Class<?> type, boolean classReference) {
            this.type = type;
            this.classReference = classReference;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof JavaValue)) {
                return false;
            }
            JavaValue v = (JavaValue) other;
            return type == v.type && classReference == v.classReference;
        }

        @Override
        public int hashCode() {
            // Consistent with equals. type is never null here, because instanceType and the import
            // path build values only from non-null types.
            return type.hashCode() * 31 + (classReference ? 1 : 0);
        }
    }

    /** A provable static Java compile-time error. */
    public static final class JavaDiagnostic {
        public final SimpleNode node;
        public final String message;

        JavaDiagnostic(SimpleNode node, String message) {
            this.node = node;
            this.message = message;
        }
    }

    /** Conservative diagnostics which hold under every reachable execution. */
    public static final class AnalysisResult {
        /**
         * Each list holds the AST nodes to mark, in the order the walk found them.
         */
        public final List<JavaDiagnostic> javaDiagnostics = new ArrayList<>();
        public final List<SimpleNode> discardedComparisons = new ArrayList<>();
        public final List<SimpleNode> duplicateKeys = new ArrayList<>();
        public final List<SimpleNode> unreachable = new ArrayList<>();
        public final List<SimpleNode> argumentErrors = new ArrayList<>();
        public final List<SimpleNode> unpackingErrors = new ArrayList<>();
        public final List<SimpleNode> invalidOperations = new ArrayList<>();
        public final List<SimpleNode> undefined = new ArrayList<>();
        public final List<SimpleNode> unused = new ArrayList<>();
        public final List<SimpleNode> nonCallable = new ArrayList<>();
    }

    /**
     * Main pass. It walks statements in order with one current Flow and one current Scope; both
     * are swapped when entering a nested def, lambda or class, and restored afterwards.
     * complexDepth counts enclosing loops, try blocks and comprehensions. While it is positive,
     * type facts are not trusted and assignments are treated as used, because execution there can
     * repeat or stop partway.
     */
    private static class Analyzer extends Walker {
        final AnalysisResult result = new AnalysisResult();
        final Set<String> predefined;
        final Set<String> functions;
        /**
         * Predefined names that resolve to static Java methods, keyed by name, used to check call
         * arity.
         */
        final Map<String, List<Method>> javaFunctions;
        /**
         * Result of getMethods per class, kept for one run only.
         */
        final Map<Class<?>, Method[]> methodCache = new HashMap<>();
        /**
         * Every scope created, so run can inspect their writes after the walk.
         */
        final List<Scope> scopes = new ArrayList<>();
        Scope scope;
        int complexDepth;
        Flow flow = new Flow();

        Analyzer(Set<String> predefined, Set<String> functions, Map<String, List<Method>> javaFunctions) {
            this.predefined = predefined;
            this.functions = functions;
            this.javaFunctions = javaFunctions;
        }

        /**
         * Finds the scope whose variable a name refers to. A global declaration jumps to the
         * module scope. Otherwise it is the innermost scope that binds the name, falling back to
         * the module scope when no scope does.
         */
        Scope owner(String name) {
            Scope s = scope;
            if (s.declarations.globals.contains(name)) {
                // Empty loop body: the loop only climbs to the root scope.
                for (; s.parent != null; s = s.parent) {
                }
                return s;
            }
            for (; s.parent != null && !s.declarations.names.contains(name); s = s.parent) {
            }
            return s;
        }

        /**
         * Records a read and decides whether the name could be undefined here. Every assignment
         * that may reach this read is marked used. A name counts as known when the flow defines
         * it, or when it is predefined and not a local of the current function. Names owned by an
         * enclosing scope are accepted if that scope binds them anywhere, because the inner code
         * may run later.
         */
        void read(Name n) {
            Scope s = owner(n.id);
            s.reads.add(n.id);
            if (s != scope) {
                s.external.add(n.id);
            }
            Set<SimpleNode> defs = flow.reaching.get(n.id);
            if (defs != null) {
                s.used.addAll(defs);
            }
            // Example: in def f(): print(len); len = 3, len is local and not yet defined, so the
            // read is reported even though len is a builtin.
            boolean local = s == scope
                    && scope.function
                    && scope.declarations.names.contains(n.id)
                    && !scope.declarations.globals.contains(n.id);
            boolean known = flow.defined.contains(n.id)
                    || !local && predefined.contains(n.id);
            if (s != scope) {
                known |= s.declarations.names.contains(n.id);
            }
            // Nothing is reported once the flow is dynamic or on a path that cannot run.
            if (!known && !flow.dynamic && flow.reachable) {
                result.undefined.add(n);
            }
        }

        /**
         * Records an assignment of name by node. node is null for defs, classes and starred
         * parameters, which are bound but never listed as writes. The assignments reaching before
         * this one are marked overwritten only outside loops and try blocks, on a normal path. The
         * new node then becomes the only reaching definition, and every fact about the old value
         * is dropped.
         */
        void bind(String name, SimpleNode node, boolean literal) {
            Scope s = owner(name);
            if (node != null) {
                s.writes.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(node);
            }
            if (s != scope) {
                s.external.add(name);
            }
            Set<SimpleNode> previous = flow.reaching.get(name);
            // Inside loops and try blocks the earlier value may still be read on another iteration
            // or path, so it is not marked overwritten.
            if (previous != null && complexDepth == 0 && !flow.dynamic && flow.reachable) {
                s.overwritten.addAll(previous);
            }
            Set<SimpleNode> next = new HashSet<>();
            if (node != null) {
                next.add(node);
            }
            flow.reaching.put(name, next);
            // For the same reason an assignment inside such a block counts as used, so
            // loop-carried values such as counters are never reported.
            if (complexDepth > 0 && node != null) {
                s.used.add(node);
            }
            flow.defined.add(name);
            flow.kinds.remove(name);
            flow.javaValues.remove(name);
            flow.signatures.remove(name);
            if (literal) {
                flow.nonCallable.add(name);
            } else {
                flow.nonCallable.remove(name);
            }
        }

        /**
         * Binds every name in an assignment target, recursing through tuple and list unpacking.
         * Attribute and subscript targets bind nothing; they are walked as expressions so their
         * receivers are read.
         */
        void target(exprType n, boolean literal) throws Exception {
            if (n instanceof Name) {
                bind(((Name) n).id, n, literal);
            } else if (n instanceof Tuple) {
                for (exprType e : ((Tuple) n).elts) {
                    target(e, false);
                }
            } else if (n instanceof org.python.parser.ast.List) {
                for (exprType e : ((org.python.parser.ast.List) n).elts) {
                    target(e, false);
                }
            } else {
                walk(n);
            }
        }

        @Override
        public Object visitName(Name n) {
            if (n.ctx == Name.Load) {
                read(n);
            } else if (n.ctx == Name.Del) {
                // del first reads the name, so deleting an undefined name is reported. It then
                // removes every fact, so a later read counts as undefined again.
                read(n);
                flow.defined.remove(n.id);
                flow.nonCallable.remove(n.id);
                flow.kinds.remove(n.id);
                flow.javaValues.remove(n.id);
                flow.signatures.remove(n.id);
            } else {
                bind(n.id, n, false);
            }
            return null;
        }

        /**
         * The value is walked before the targets, so x = x + 1 reads the old x first. Literal
         * unpacking mismatches are reported; for example, a, b = 1, 2, 3 compares length 3 with 2.
         * Each target is then bound, and a plain name target also receives the value's kind and
         * Java type. bind clears old facts, so these puts must follow it.
         */
        @Override
        public Object visitAssign(Assign n) throws Exception {
            walk(n.value);
            // null when the length of the value is not statically known, which skips the check.
            Integer length = tupleLength(n.value);
            for (exprType target : n.targets) {
                Integer expected = literalLength(target);
                if (flow.reachable && length != null && expected != null && !length.equals(expected)) {
                    result.unpackingErrors.add(target);
                }
            }
            ValueKind kind = kindOf(n.value);
            JavaValue javaValue = javaValue(n.value);
            for (exprType t : n.targets) {
                target(t, false);
                if (t instanceof Name) {
                    if (javaValue != null) {
                        flow.javaValues.put(((Name) t).id, javaValue);
                    }
                    if (kind != ValueKind.UNKNOWN) {
                        flow.kinds.put(((Name) t).id, kind);
                    }
                }
            }
            return null;
        }

        /**
         * x += 1 both reads and rebinds x. The read comes first, so an undefined x is reported and
         * the old assignment counts as used.
         */
        @Override
        public Object visitAugAssign(AugAssign n) throws Exception {
            if (n.target instanceof Name) {
                read((Name) n.target);
            } else {
                walk(n.target);
            }
            walk(n.value);
            // Attribute and subscript targets were walked above; walking them again would report
            // their faults twice.
            if (n.target instanceof Name) {
                bind(((Name) n.target).id, n.target, false);
            }
            return null;
        }

        /**
         * Classifies an expression by its literal form. For a name, it uses the recorded kind when
         * outside loops and try blocks. An unrecorded name that any enclosing scope binds or
         * declares global is UNKNOWN. Only an unshadowed predefined name can be NONE (None) or
         * FUNCTION (a member of functions).
         */
        ValueKind kindOf(exprType expression) {
            if (expression instanceof Num) {
                return ValueKind.NUMBER;
            }
            if (expression instanceof Str || expression instanceof Tuple) {
                return ValueKind.IMMUTABLE_SEQUENCE;
            }
            if (expression instanceof org.python.parser.ast.List
                    || expression instanceof Dict) {
                return ValueKind.MUTABLE_CONTAINER;
            }
            if (expression instanceof Lambda) {
                return ValueKind.FUNCTION;
            }
            if (expression instanceof Name && !flow.dynamic) {
                String name = ((Name) expression).id;
                ValueKind known = complexDepth == 0 ? flow.kinds.get(name) : null;
                if (known != null) {
                    return known;
                }
                for (Scope s = scope; s != null; s = s.parent) {
                    if (s.declarations.names.contains(name) || s.declarations.globals.contains(name)) {
                        return ValueKind.UNKNOWN;
                    }
                }
                if (predefined.contains(name)) {
                    if ("None".equals(name)) {
                        return ValueKind.NONE;
                    }
                    if (functions.contains(name)) {
                        return ValueKind.FUNCTION;
                    }
                }
            }
            return ValueKind.UNKNOWN;
        }

        /**
         * Checks Java arity, the known def signature and callability before descending into the
         * call. Example: after n = 5, calling n() finds kind NUMBER and reports the call as
         * non-callable.
         */
        @Override
        public Object visitCall(Call n) throws Exception {
            checkJavaCall(n);
            FunctionDef definition = signature(n.func);
            if (flow.reachable && definition != null && invalidArguments(n, definition.args)) {
                result.argumentErrors.add(n);
            }
            ValueKind kind = kindOf(n.func);
            if (flow.reachable && kind != ValueKind.UNKNOWN && kind != ValueKind.FUNCTION) {
                result.nonCallable.add(n);
            }
            n.traverse(this);
            return null;
        }

        /**
         * Subscripting a function, number or None is always reported. Storing into or deleting
         * from a string or tuple is reported too, while reading an item from one is allowed. The
         * contains check keeps a node from being listed twice.
         */
        @Override
        public Object visitSubscript(Subscript n) throws Exception {
            ValueKind kind = kindOf(n.value);
            boolean mutation = n.ctx != Subscript.Load;
            if (flow.reachable
                    && (kind == ValueKind.FUNCTION || kind == ValueKind.NUMBER || kind == ValueKind.NONE
                    || mutation && kind == ValueKind.IMMUTABLE_SEQUENCE)
                    && !result.invalidOperations.contains(n)) {
                result.invalidOperations.add(n);
            }
            n.traverse(this);
            return null;
        }

        @Override
        public Object visitAttribute(Attribute n) throws Exception {
            // Dunder attributes are skipped. Any other attribute of a value known to be None is
            // reported.
            if (flow.reachable && kindOf(n.value) == ValueKind.NONE && !n.attr.startsWith("__")) {
                result.invalidOperations.add(n);
            }
            n.traverse(this);
            return null;
        }

        /**
         * Returns null for any name that is not a loadable class. This is how from-imports of
         * Python modules or functions are told apart from Java classes.
         */
        Class<?> loadClass(String name) {
            // Never initialize application classes while scanning.
            try {
                return Class.forName(name, false, StaticCodeAnalysis.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError | SecurityException ex) {
                return null;
            }
        }

        /**
         * True when no enclosing scope binds or declares the name, so a predefined Java function
         * really is the one called.
         */
        boolean unshadowed(String name) {
            for (Scope s = scope; s != null; s = s.parent) {
                if (s.declarations.names.contains(name) || s.declarations.globals.contains(name)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Keeps the overloads that could accept the call's positional count: exact arity, varargs,
         * or a first parameter of type PyObject[], which takes any argument list. Example: f(1, 2)
         * checked against f(int) and f(int, int) keeps only the second.
         */
        List<Method> candidates(Call call, List<Method> methods) {
            List<Method> matches = new ArrayList<>();
            for (Method m : methods) {
                Class<?>[] p = m.getParameterTypes();
                boolean special = p.length > 0 && p[0] == PyObject[].class;
                if (special || m.isVarArgs() || p.length == call.args.length) {
                    matches.add(m);
                }
            }
            return matches;
        }

        /**
         * Public methods of the type, including inherited ones, and Object's for an interface,
         * whose instances have them too. Returns null when reflection on the class fails.
         */
        List<Method> methods(Class<?> type) {
            try {
                // Method lists are cached per class for the duration of one scan.
                return Arrays.asList(methodCache.computeIfAbsent(type, t -> t.isInterface()
                        ? Stream.concat(Arrays.stream(t.getMethods()), Arrays.stream(Object.class.getMethods()))
                                .toArray(Method[]::new)
                        : t.getMethods()));
            } catch (LinkageError | SecurityException ex) {
                return null;
            }
        }

        /**
         * Methods a call could resolve to. For a bare name, it is the predefined Java function
         * list unless the name is shadowed. For obj.m(...), it is the public methods named m on
         * obj's known Java type, only static ones when obj is a class reference. null means
         * unknown; an empty list means the type is known and has no such method.
         */
        List<Method> callMethods(Call call) {
            if (call.func instanceof Name) {
                String name = ((Name) call.func).id;
                return unshadowed(name) ? javaFunctions.get(name) : null;
            }
            if (!(call.func instanceof Attribute)) {
                return null;
            }
            Attribute attr = (Attribute) call.func;
            JavaValue receiver = javaValue(attr.value);
            if (receiver == null) {
                return null;
            }
            List<Method> all = methods(receiver.type);
            if (all == null) {
                return null;
            }
            List<Method> matching = new ArrayList<>();
            for (Method m : all) {
                if (m.getName().equals(attr.attr)
                        && (!receiver.classReference || Modifier.isStatic(m.getModifiers()))) {
                    matching.add(m);
                }
            }
            return matching;
        }

        /**
         * Only calls with positional arguments alone are checked against Java overloads.
         */
        boolean simpleCall(Call call) {
            return call.starargs == null && call.kwargs == null && call.keywords.length == 0;
        }

        /**
         * Infers the Java type of an expression on the current path. Sources are a name's recorded
         * value, a public field or readable bean property of a known receiver, a constructor call
         * on a class reference, or a call whose candidate overloads all return the same type.
         * Anything uncertain gives null. Inference is off inside loops, try blocks, unreachable
         * code and dynamic flows.
         */
        JavaValue javaValue(exprType expression) {
            if (flow.dynamic || complexDepth != 0 || !flow.reachable) {
                return null;
            }
            if (expression instanceof Name) {
                return flow.javaValues.get(((Name) expression).id);
            }
            if (expression instanceof Attribute) {
                Attribute attribute = (Attribute) expression;
                JavaValue receiver = javaValue(attribute.value);
                if (receiver == null) {
                    return null;
                }
                try {
                    Field field = receiver.type.getField(attribute.attr);
                    // A class reference can reach only static fields; an instance reaches both
                    // kinds.
                    if (!receiver.classReference || Modifier.isStatic(field.getModifiers())) {
                        return instanceType(field.getType());
                    }
                } catch (NoSuchFieldException | LinkageError | SecurityException ex) {
                    // Fall back to bean properties below.
                }
                // Bean properties apply only to instances, so class references skip introspection.
                if (!receiver.classReference) {
                    try {
                        for (PropertyDescriptor property
                                : Introspector.getBeanInfo(receiver.type).getPropertyDescriptors()) {
                            if (property.getName().equals(attribute.attr)
                                    && property.getReadMethod() != null) {
                                return instanceType(property.getPropertyType());
                            }
                        }
                    } catch (Exception | LinkageError ex) {
                        return null;
                    }
                }
                return null;
            }
            if (!(expression instanceof Call)) {
                return null;
            }
            Call call = (Call) expression;
            if (!simpleCall(call)) {
                return null;
            }
            // Calling a class reference builds an instance. For example, from java.awt import
            // Color; c = Color(1, 2, 3) gives c an instance JavaValue of Color.
            JavaValue constructor = javaValue(call.func);
            if (constructor != null && constructor.classReference) {
                return instanceType(constructor.type);
            }
            List<Method> methods = callMethods(call);
            if (methods == null) {
                return null;
            }
            Class<?> type = null;
            // Overloads that disagree on return type give no answer. With no candidates, type
            // stays null and instanceType returns null.
            for (Method method : candidates(call, methods)) {
                if (type != null && type != method.getReturnType()) {
                    return null;
                }
                type = method.getReturnType();
            }
            return instanceType(type);
        }

        /**
         * Wraps a type as an instance value. For primitives, Object, String, Boolean, Character,
         * Number subclasses, arrays and PyObject subclasses it returns null instead, so no member
         * checks follow.
         */
        JavaValue instanceType(Class<?> type) {
            if (type == null || type.isPrimitive() || type == Object.class
                    || type == String.class || PyObject.class.isAssignableFrom(type)
                    || type.isArray() || Number.class.isAssignableFrom(type)
                    || type == Boolean.class || type == Character.class) {
                return null;
            }
            return new JavaValue(type, false);
        }

        /**
         * Reports a call obj.m(args) only when obj has a known Java type and one of two things
         * holds: nothing named m exists as a public method, field, bean property or nested class,
         * or no overload of m takes the given number of positional arguments. Calls on bare names
         * are not diagnosed here. Any reflective failure means silence.
         */
        void checkJavaCall(Call call) {
            if (flow.dynamic || complexDepth != 0 || !flow.reachable || !simpleCall(call)) {
                return;
            }
            if (call.func instanceof Attribute) {
                Attribute attribute = (Attribute) call.func;
                if (attribute.attr.startsWith("__")) {
                    return;
                }
                JavaValue receiver = javaValue(attribute.value);
                // A non-null javaValue(attribute) means m resolved to a field or property holding
                // an object, so the call targets that object rather than a method.
                if (receiver == null || javaValue(attribute) != null) {
                    return; // Be silent for dynamic dispatch and callable fields.
                }
                List<Method> methods = callMethods(call);
                if (methods == null) {
                    return;
                }
                // No method is named m, but the attribute may still be a field, bean property or
                // nested class. Only a name that matches none of them is reported.
                if (methods.isEmpty()) {
                    try {
                        receiver.type.getField(attribute.attr);
                        // Callable fields and inherited fields are valid Java.
                        return;
                    } catch (NoSuchFieldException possibleProperty) {
                        // Bean properties are not public fields, but they are valid Java attributes.
                        try {
                            for (PropertyDescriptor property
                                    : Introspector.getBeanInfo(receiver.type).getPropertyDescriptors()) {
                                if (property.getName().equals(attribute.attr)) {
                                    return;
                                }
                            }
                        } catch (Exception | LinkageError ex) {
                            return;
                        }
                        // A public nested class is called to construct it.
                        for (Class<?> nested : receiver.type.getClasses()) {
                            if (nested.getSimpleName().equals(attribute.attr)) {
                                return;
                            }
                        }
                        result.javaDiagnostics.add(new JavaDiagnostic(call,
                                "Method " + attribute.attr + " is not declared on " + receiver.type.getName()));
                    } catch (LinkageError | SecurityException ex) {
                        // Verification errors, linkage errors, and SecurityManager denials mean uncertainty.
                    }
                    return;
                }
                // Methods named m exist but none has a matching arity. Example: add(1, 2, 3) on a
                // java.util.ArrayList, whose add methods take one or two arguments.
                if (candidates(call, methods).isEmpty()) {
                    result.javaDiagnostics.add(new JavaDiagnostic(call,
                            "No declared overload of " + receiver.type.getName() + "."
                                    + attribute.attr + " accepts " + call.args.length + " positional arguments"));
                }
            }
        }

        /**
         * Returns the def that a bare name is known to refer to on this path, or null. This is off
         * in loops, try blocks and dynamic flows.
         */
        FunctionDef signature(exprType expression) {
            if (flow.dynamic || complexDepth != 0 || !(expression instanceof Name)) {
                return null;
            }
            return flow.signatures.get(((Name) expression).id);
        }

        /**
         * Mirrors Python's binding of call arguments to a def's parameters. It fails on too many
         * positionals without *args, a repeated keyword, a keyword naming no parameter when there
         * is no **kwargs, a keyword filling a slot a positional already filled, or a parameter
         * without a default left unfilled. Example: for def f(a, b, c=0), f(1) leaves b unfilled,
         * f(1, b=2, a=3) fills a twice, and f(1, 2) passes.
         */
        boolean invalidArguments(Call call, argumentsType parameters) {
            if (call.starargs != null || call.kwargs != null) {
                return false; // Runtime unpacking is not modeled conservatively enough.
            }
            int count = parameters.args.length;
            if (call.args.length > count && parameters.vararg == null) {
                return true;
            }
            boolean[] supplied = new boolean[count];
            // Positionals fill the first slots; any extras beyond count go to *args.
            Arrays.fill(supplied, 0, Math.min(count, call.args.length), true);
            Set<String> keywords = new HashSet<>();
            for (keywordType keyword : call.keywords) {
                if (!keywords.add(keyword.arg)) {
                    return true;
                }
                int index = -1;
                for (int i = 0; i < count; i++) {
                    // Only simple name parameters are matched, so tuple parameters never match a
                    // keyword.
                    if (parameters.args[i] instanceof Name
                            && keyword.arg.equals(((Name) parameters.args[i]).id)) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) {
                    if (parameters.kwarg == null) {
                        return true;
                    }
                } else if (supplied[index]) {
                    return true;
                } else {
                    supplied[index] = true;
                }
            }
            // Defaults cover the last parameters, so only the first count minus defaults slots
            // need a value. Example: 3 parameters with 1 default require slots 0 and 1.
            for (int i = 0; i < count - parameters.defaults.length; i++) {
                if (!supplied[i]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Element count of a tuple or list display, otherwise null.
         */
        Integer literalLength(exprType expression) {
            if (expression instanceof Tuple) {
                return ((Tuple) expression).elts.length;
            }
            if (expression instanceof org.python.parser.ast.List) {
                return ((org.python.parser.ast.List) expression).elts.length;
            }
            return null;
        }

        /**
         * Length of the value being unpacked. It is known for a literal display, or for a call to
         * a known def whose body has only assignments, expressions and pass, followed by a final
         * return of a literal. Example: def f(): x = 1; return (x, 2) gives 2 for f(). Any other
         * statement in the body makes the length unknown.
         */
        Integer tupleLength(exprType expression) {
            Integer length = literalLength(expression);
            if (length != null || !(expression instanceof Call)) {
                return length;
            }
            FunctionDef definition = signature(((Call) expression).func);
            if (definition == null || definition.body.length == 0) {
                return null;
            }
            for (int i = 0; i < definition.body.length - 1; i++) {
                stmtType statement = definition.body[i];
                if (!(statement instanceof Assign)
                        && !(statement instanceof Expr)
                        && !(statement instanceof Pass)) {
                    return null;
                }
            }
            stmtType last = definition.body[definition.body.length - 1];
            return last instanceof Return ? literalLength(((Return) last).value) : null;
        }

        @Override
        public Object visitExpr(Expr n) throws Exception {
            // A bare comparison statement such as x == 1 computes a result that is thrown away.
            if (flow.reachable && n.value instanceof Compare) {
                result.discardedComparisons.add(n.value);
            }
            walk(n.value);
            return null;
        }

        /**
         * String and integer literal keys are compared, and each repeat after the first is
         * reported. A String never equals a Long, so '1' and 1 stay separate keys, while 1 and +1
         * collide.
         */
        @Override
        public Object visitDict(Dict n) throws Exception {
            Set<Object> keys = new HashSet<>();
            for (exprType key : n.keys) {
                Object value = key instanceof Str ? ((Str) key).s : integerLiteral(key);
                if (flow.reachable && value != null && !keys.add(value)) {
                    result.duplicateKeys.add(key);
                }
            }
            n.traverse(this);
            return null;
        }

        @Override
        void walk(SimpleNode[] nodes) throws Exception {
            if (nodes == null) {
                return;
            }
            for (SimpleNode node : nodes) {
                if (!flow.reachable && node instanceof stmtType) {
                    result.unreachable.add(node);
                    break;
                }
                walk(node);
                if (node instanceof Break || node instanceof Continue) {
                    // indexOf finds the jump by equality, giving its position so the following
                    // statement can be named.
                    int index = Arrays.asList(nodes).indexOf(node);
                    if (index + 1 < nodes.length) {
                        result.unreachable.add(nodes[index + 1]);
                    }
                    break;
                }
            }
        }

        /**
         * Walks one branch from its own copy of the starting facts and returns what holds at its
         * end.
         */
        Flow branch(Flow start, stmtType[] body) throws Exception {
            flow = start.copy();
            walk(body);
            return flow;
        }

        /**
         * The test runs on every path, so it is walked first. Both branches start from the same
         * copy, and their ends are merged; an if without else merges with the unchanged start.
         * Example: if c: x = 1 leaves x undefined afterwards. if c: return followed by else: x = 1
         * leaves x defined, because the returning branch is unreachable.
         */
        @Override
        public Object visitIf(If n) throws Exception {
            walk(n.test);
            Flow start = flow.copy();
            Flow thenFlow = branch(start, n.body);
            Flow elseFlow = branch(start, n.orelse);
            flow = Flow.merge(thenFlow, elseFlow);
            return null;
        }

        /**
         * Integer value of a numeric literal, optionally under unary minus or plus; for example,
         * -3 gives -3. Other numbers and expressions give null.
         */
        Long integerLiteral(exprType expression) {
            if (expression instanceof Num) {
                Object value = ((Num) expression).n;
                if (value instanceof PyInteger) {
                    return (long) ((PyInteger) value).getValue();
                }
                if (value instanceof Integer) {
                    return ((Integer) value).longValue();
                }
            }
            if (expression instanceof UnaryOp) {
                UnaryOp unary = (UnaryOp) expression;
                Long value = integerLiteral(unary.operand);
                if (value != null && unary.op == UnaryOp.USub) {
                    return -value;
                }
                if (value != null && unary.op == UnaryOp.UAdd) {
                    return value;
                }
            }
            return null;
        }

        /**
         * True only when iterating the expression surely yields at least one item. That holds for
         * a non-empty tuple, list or string display, or an unshadowed builtin range or xrange call
         * whose literal integer arguments produce a value. Example: range(2, 5) has start 2 below
         * stop 5 with step 1, so it is true; range(5, 2) and range(0, 10, -1) are false.
         */
        boolean nonempty(exprType expression) {
            if (expression instanceof Tuple) {
                return ((Tuple) expression).elts.length > 0;
            }
            if (expression instanceof org.python.parser.ast.List) {
                return ((org.python.parser.ast.List) expression).elts.length > 0;
            }
            if (expression instanceof Str) {
                return !((Str) expression).s.isEmpty();
            }
            if (expression instanceof Call && !flow.dynamic) {
                Call call = (Call) expression;
                if (!(call.func instanceof Name)) {
                    return false;
                }
                String name = ((Name) call.func).id;
                // By precedence, the name must be range or xrange and must also be predefined.
                if (!"range".equals(name) && !"xrange".equals(name) || !predefined.contains(name)) {
                    return false;
                }
                for (Scope s = scope; s != null; s = s.parent) {
                    if (s.declarations.names.contains(name) || s.declarations.globals.contains(name)) {
                        return false;
                    }
                }
                if (call.starargs != null || call.kwargs != null
                        || call.keywords.length != 0 || call.args.length < 1
                        || call.args.length > 3) {
                    return false;
                }
                Long first = integerLiteral(call.args[0]);
                Long stop = call.args.length == 1 ? first : integerLiteral(call.args[1]);
                // With one argument, that argument is the stop and start is 0; with two or three,
                // the first argument is the start.
                Long start = call.args.length == 1 ? Long.valueOf(0L) : first;
                Long step = call.args.length == 3 ? integerLiteral(call.args[2]) : Long.valueOf(1L);
                return start != null && stop != null && step != null &&
                        (step > 0 && start < stop || step < 0 && start > stop);
            }
            return false;
        }

        /**
         * Reports whether a loop body contains break, continue, return or raise. Nested defs and
         * classes are not entered, because exits inside them do not leave this loop.
         */
        boolean hasEarlyExit(stmtType[] body) throws Exception {
            boolean[] found = {false};
            new Walker() {
                @Override
                public Object visitBreak(Break n) {
                    found[0] = true;
                    return null;
                }

                @Override
                public Object visitContinue(Continue n) {
                    found[0] = true;
                    return null;
                }

                @Override
                public Object visitReturn(Return n) {
                    found[0] = true;
                    return null;
                }

                @Override
                public Object visitRaise(Raise n) {
                    found[0] = true;
                    return null;
                }

                @Override
                public Object visitFunctionDef(FunctionDef n) {
                    return null;
                }

                @Override
                public Object visitClassDef(ClassDef n) {
                    return null;
                }
            }.walk(body);
            return found[0];
        }

        /**
         * The iterable is evaluated once, before the loop. When it is surely non-empty and the
         * body cannot exit early, the body surely runs at least once, so its facts replace the
         * start; otherwise the zero-iteration path is merged in. Example: for i in range(3): x = i
         * leaves x defined after the loop. Type facts are cleared afterwards, since a later
         * iteration may have changed them.
         */
        @Override
        public Object visitFor(For n) throws Exception {
            walk(n.iter);
            Flow start = flow.copy();
            boolean guaranteed = nonempty(n.iter) && !hasEarlyExit(n.body);
            // Assignments reaching the loop may be read by a later iteration after being
            // reassigned, so they are marked used before entering.
            protectReaching();
            complexDepth++;
            target(n.target, false);
            walk(n.body);
            complexDepth--;
            if (!guaranteed) {
                flow = Flow.merge(start, flow);
            }
            flow.signatures.clear();
            flow.javaValues.clear();
            flow.kinds.clear();
            // The else clause is walked with the facts that hold after the loop.
            walk(n.orelse);
            return null;
        }

        /**
         * Works like the for loop, except the body can always run zero times, so the start is
         * always merged. The test is walked once, before the body.
         */
        @Override
        public Object visitWhile(While n) throws Exception {
            walk(n.test);
            Flow start = flow.copy();
            protectReaching();
            complexDepth++;
            walk(n.body);
            complexDepth--;
            flow = Flow.merge(start, flow); // Zero iterations remain possible.
            flow.signatures.clear();
            flow.javaValues.clear();
            flow.kinds.clear();
            walk(n.orelse);
            return null;
        }

        /**
         * The returned value is read first. Every assignment reaching this point then counts as
         * used, and the rest of the path is unreachable until a merge.
         */
        @Override
        public Object visitReturn(Return n) throws Exception {
            n.traverse(this);
            protectReaching();
            flow.reachable = false;
            return null;
        }

        /**
         * A raise ends the path just as return does.
         */
        @Override
        public Object visitRaise(Raise n) throws Exception {
            n.traverse(this);
            protectReaching();
            flow.reachable = false;
            return null;
        }

        /**
         * The body and else clause run as one path. Each handler restarts from the facts before
         * the try, because any statement in the body may raise before its assignments take effect.
         * Handlers run with dynamic set, so names they read are not reported undefined. Every
         * handler end is merged with the normal path.
         */
        @Override
        public Object visitTryExcept(TryExcept n) throws Exception {
            Flow start = flow.copy();
            protectReaching();
            complexDepth++;
            walk(n.body);
            walk(n.orelse);
            Flow merged = flow;
            for (excepthandlerType h : n.handlers) {
                flow = start.copy(); // Any protected statement may raise.
                flow.dynamic = true;
                walk(h.type);
                if (h.name != null) {
                    target(h.name, false);
                }
                walk(h.body);
                // Restoring dynamic keeps a handler's uncertainty from spreading past the try,
                // unless the flow was already dynamic.
                flow.dynamic = start.dynamic;
                merged = Flow.merge(merged, flow);
            }
            flow = merged;
            complexDepth--;
            return null;
        }

        /**
         * Comprehension targets and conditions run zero or more times, so they are walked at
         * positive complexDepth. The result is merged with the state before, which keeps names
         * bound only by the comprehension from counting as defined afterwards.
         */
        @Override
        public Object visitListComp(ListComp n) throws Exception {
            Flow start = flow.copy();
            protectReaching();
            complexDepth++;
            for (listcompType g : n.generators) {
                walk(g.iter);
                target(g.target, false);
                walk(g.ifs);
            }
            walk(n.elt);
            complexDepth--;
            flow = Flow.merge(start, flow);
            return null;
        }

        /**
         * An import binds the alias node, so an unused import is reported like any other write.
         */
        @Override
        public Object visitImport(Import n) {
            for (aliasType alias : n.names) {
                bind(imported(alias, false), alias, false);
            }
            return null;
        }

        /**
         * A star import, or an import list with no names, may bind anything, so the flow becomes
         * dynamic. Each named import is bound. If the module plus the name loads as a Java class,
         * the name becomes a class reference for Java member checks; for example, from java.util
         * import ArrayList makes ArrayList() an instance of that class.
         */
        @Override
        public Object visitImportFrom(ImportFrom n) {
            if (n.names.length == 0) {
                flow.dynamic = true;
            }
            for (aliasType alias : n.names) {
                if ("*".equals(alias.name)) {
                    flow.dynamic = true;
                } else {
                    String name = imported(alias, true);
                    bind(name, alias, false);
                    Class<?> type = loadClass(n.module + "." + alias.name);
                    if (type != null) {
                        flow.javaValues.put(name, new JavaValue(type, true));
                    }
                }
            }
            return null;
        }

        /**
         * exec can read and write any name, so reaching assignments count as used before it, and
         * the flow is dynamic after it.
         */
        @Override
        public Object visitExec(Exec n) throws Exception {
            protectReaching();
            n.traverse(this);
            flow.dynamic = true;
            return null;
        }

        /**
         * Marks every assignment that may reach this point as used in the current scope, so none
         * is reported as overwritten. It is called wherever control may leave or repeat.
         */
        void protectReaching() {
            for (Set<SimpleNode> defs : flow.reaching.values()) {
                scope.used.addAll(defs);
            }
        }

        /**
         * At the end of a scope, live assignments count as used. In a dynamic scope every
         * overwritten assignment is kept as well, since exec or a star import could have read it
         * first.
         */
        void finishScope() {
            protectReaching();
            if (flow.dynamic) {
                scope.used.addAll(scope.overwritten);
            }
        }

        /**
         * Analyzes a def, lambda or class body in a new scope. Declarations first collects the
         * names the body and parameters bind, minus global declarations, so owner and read know
         * the locals before any statement runs. After the body, the outer scope and flow are
         * restored, so nothing the body binds leaks out.
         */
        void nested(argumentsType args, stmtType[] body, exprType expression, boolean function)
                throws Exception {
            Scope old = scope;
            Flow saved = flow;
            Declarations d = new Declarations();
            d.walk(body);
            d.walk(expression);
            if (args != null) {
                d.walk(args.args);
                if (args.vararg != null) {
                    d.names.add(args.vararg);
                }
                if (args.kwarg != null) {
                    d.names.add(args.kwarg);
                }
            }
            d.names.removeAll(d.globals);
            scope = new Scope(old, d, function);
            scopes.add(scope);
            // A fresh flow assumes no outer facts; outer names are resolved through the scope
            // chain in read instead.
            flow = new Flow();
            if (args != null) {
                for (exprType arg : args.args) {
                    target(arg, false);
                }
                if (args.vararg != null) {
                    bind(args.vararg, null, false);
                }
                if (args.kwarg != null) {
                    bind(args.kwarg, null, false);
                }
                scope.writes.clear(); // Parameters are never diagnosed as unused.
            }
            walk(body);
            walk(expression);
            finishScope();
            scope = old;
            flow = saved;
        }

        /**
         * Default values are evaluated at def time in the enclosing scope, so they are walked
         * before the body. The name is bound and then given a kind and signature so later calls
         * can be checked. bind clears facts, so these puts must follow it.
         */
        @Override
        public Object visitFunctionDef(FunctionDef n) throws Exception {
            walk(n.args.defaults);
            bind(n.name, null, false);
            flow.kinds.put(n.name, ValueKind.FUNCTION);
            flow.signatures.put(n.name, n);
            nested(n.args, n.body, null, true);
            return null;
        }

        /**
         * Lambda defaults are walked in the outer scope, and the body, a single expression, is
         * analyzed in its own scope.
         */
        @Override
        public Object visitLambda(Lambda n) throws Exception {
            walk(n.args.defaults);
            nested(n.args, null, n.body, true);
            return null;
        }

        /**
         * Bases are read in the outer scope. The class name is bound only after the body, as in
         * Python, where the name does not exist while the class body runs.
         */
        @Override
        public Object visitClassDef(ClassDef n) throws Exception {
            walk(n.bases);
            nested(null, n.body, null, false); // Class bodies do not close over locals.
            bind(n.name, null, false);
            return null;
        }

        /**
         * Entry point for one module. After the walk, a scope's writes are reported as unused in
         * two cases. If a name is never read in its scope, all its assignments are reported. If it
         * is read only locally, each assignment overwritten before any read is reported. Example:
         * x = 1; x = 2; print(x) reports only the first assignment.
         */
        AnalysisResult run(Module module) throws Exception {
            Declarations d = new Declarations();
            d.walk(module.body);
            scope = new Scope(null, d, false);
            scopes.add(scope);
            walk(module.body);
            finishScope();
            for (Scope s : scopes) {
                for (Map.Entry<String, Set<SimpleNode>> entry : s.writes.entrySet()) {
                    if (!s.reads.contains(entry.getKey())
                            && !"result".equals(entry.getKey())
                            && !entry.getKey().startsWith("_")) {
                        result.unused.addAll(entry.getValue());
                    } else if (!s.external.contains(entry.getKey())
                            && !"result".equals(entry.getKey())
                            && !entry.getKey().startsWith("_")) {
                        for (SimpleNode node : entry.getValue()) {
                            if (s.overwritten.contains(node) && !s.used.contains(node)) {
                                result.unused.add(node);
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Predefined names: the interpreter builtins, plus application names when appContext is set,
     * plus PWD when a working directory is given. The system state is initialized before the
     * builtins are read.
     */
    private static Set<String> names(boolean appContext, String pwd) {
        PySystemState.initialize();
        Set<String> names = new HashSet<>();
        PyObject keys = PySystemState.builtins.invoke("keys");
        for (int i = 0; i < keys.__len__(); i++) {
            names.add(keys.__getitem__(i).toString());
        }
        if (appContext) {
            names.addAll(AppNames.NAMES);
        }
        if (pwd != null) {
            names.add("PWD");
        }
        return names;
    }

    /**
     * Builds the application names once, when the class is first used. The result is a fixed list
     * plus every local left after interpreter setup. Callable values also go to FUNCTIONS.
     * Reflected Java functions whose overloads are all static methods also go to JAVA_FUNCTIONS.
     */
    private static class AppNames {
        static final Set<String> FUNCTIONS = new HashSet<>();
        static final Map<String, List<Method>> JAVA_FUNCTIONS = new HashMap<>();
        /**
         * Must stay declared after FUNCTIONS and JAVA_FUNCTIONS: static fields initialize in
         * order, and load fills those two maps.
         */
        static final Set<String> NAMES = load();

        static Set<String> load() {
            Set<String> names = new HashSet<>(Arrays.asList(
                    "dom", "monitor", "plotx", "plot", "dataset", "annotation"));
            try {
                InteractiveInterpreter interp = JythonUtil.createInterpreter(true);
                // The extra import script runs only in legacy mode, and only when the resource
                // exists.
                if (Util.isLegacyImports()) {
                    try (InputStream in = JythonUtil.class.getResourceAsStream("/appContextImports2025.py")) {
                        if (in != null) {
                            interp.execfile(in, "/appContextImports2025.py");
                        }
                    }
                }

                PyObject keys = interp.getLocals().invoke("keys");
                for (int i = 0; i < keys.__len__(); i++) {
                    PyObject key = keys.__getitem__(i);
                    names.add(key.toString());
                    PyObject value= interp.getLocals().__finditem__(key);
                    if (value instanceof PyFunction || value instanceof PyBuiltinFunction
                            || value instanceof PyReflectedFunction) {
                        FUNCTIONS.add(key.toString());
                        if (value instanceof PyReflectedFunction) {
                            List<Method> methods = reflectedMethods((PyReflectedFunction) value);
                            if (!methods.isEmpty()) {
                                JAVA_FUNCTIONS.put(key.toString(), methods);
                            }
                        }
                    }
                }
                return names;
            } catch (Exception ex) {
                // Thrown during static initialization, so the first use of AppNames fails with an
                // initializer error.
                throw new IllegalStateException("Cannot initialize Sybevia symbols", ex);
            }
        }
    }

    /**
     * Extracts the Java methods behind a reflected function by reading the public data field of
     * each of its first nargs argslist entries. If any entry is not a static Method, or reflection
     * fails, it returns the empty list, so the function is never arity-checked.
     */
    private static List<Method> reflectedMethods(PyReflectedFunction function) {
        List<Method> methods = new ArrayList<>();
        try {
            Object entries = function.argslist;
            for (int i = 0; i < function.nargs; i++) {
                Object entry = Array.get(entries, i);
                Field data = entry.getClass().getField("data");
                data.setAccessible(true);
                Object value = data.get(entry);
                if (!(value instanceof Method) || !Modifier.isStatic(((Method) value).getModifiers())) {
                    return Collections.emptyList();
                }
                methods.add((Method) value);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return Collections.emptyList();
        }
        return methods;
    }

    /**
     * Full analysis with the interpreter's names; application names and Java functions are added
     * when appContext is set.
     */
    public static AnalysisResult analyze(String script, boolean appContext, String pwd) {
        return analyze(script, names(appContext, pwd), functionNames(appContext),
                appContext ? AppNames.JAVA_FUNCTIONS : Collections.emptyMap());
    }

    /**
     * Uses a small fixed set of callable names and no Java functions.
     */
    public static AnalysisResult analyze(String script, Set<String> predefined) {
        return analyze(script, predefined, new HashSet<>(Arrays.asList(
                "zeros", "range", "xrange", "plot")));
    }

    public static AnalysisResult analyze(String script, Set<String> predefined, Set<String> functions) {
        return analyze(script, predefined, functions, Collections.emptyMap());
    }

    /**
     * Parses the whole script as a module; a syntax error from the parser propagates unchanged.
     * Any failure during analysis is rethrown unchecked.
     */
    public static AnalysisResult analyze(String script, Set<String> predefined,
            Set<String> functions, Map<String, List<Method>> javaFunctions) {
        Module module = (Module) parser.parse(script, "exec");
        try {
            return new Analyzer(predefined, functions, javaFunctions).run(module);
        } catch (Exception ex) {
            throw new IllegalStateException("Static analysis failed", ex);
        }
    }

    /**
     * Builtins whose values are built-in functions, plus application functions when appContext is
     * set. It relies on names having initialized the system state first, which every caller here
     * does by evaluating names in an earlier argument.
     */
    private static Set<String> functionNames(boolean appContext) {
        Set<String> functions = new HashSet<>();
        PyObject keys = PySystemState.builtins.invoke("keys");
        for (int i = 0; i < keys.__len__(); i++) {
            PyObject key = keys.__getitem__(i);
            if (PySystemState.builtins.__finditem__(key) instanceof PyBuiltinFunction) {
                functions.add(key.toString());
            }
        }
        if (appContext) {
            functions.addAll(AppNames.FUNCTIONS);
        }
        return functions;
    }

    /**
     * Names that may be read before assignment, without Java function checks.
     */
    public static List<SimpleNode> showReadButNotAssigned(
            String script, boolean appContext, String pwd) {
        return analyze(script, names(appContext, pwd), functionNames(appContext)).undefined;
    }

    /**
     * Collects every error-like diagnostic into one list, grouped by category in a fixed order.
     */
    public static List<SimpleNode> showReassignFunctionCall(
            String script, boolean appContext, String pwd) {
        AnalysisResult result = analyze(script, appContext, pwd);
        List<SimpleNode> nodes = new ArrayList<>(result.nonCallable);
        nodes.addAll(result.invalidOperations);
        nodes.addAll(result.discardedComparisons);
        nodes.addAll(result.duplicateKeys);
        nodes.addAll(result.unreachable);
        nodes.addAll(result.argumentErrors);
        nodes.addAll(result.unpackingErrors);
        for (JavaDiagnostic diagnostic : result.javaDiagnostics) {
            nodes.add(diagnostic.node);
        }
        return nodes;
    }

    /**
     * Unused writes, always computed with application names.
     */
    public static List<SimpleNode> showWriteWithoutRead(String script) {
        return analyze(script, names(true, null), functionNames(true)).unused;
    }

    /**
     * Every Name node whose identifier equals symbol, in any context or scope, found by a plain
     * tree walk with no scope resolution.
     */
    public static List<SimpleNode> showUsage(String script, String symbol) {
        List<SimpleNode> found = new ArrayList<>();
        Module module = (Module) parser.parse(script, "exec");
        try {
            new Walker() {
                @Override
                public Object visitName(Name n) {
                    if (symbol.equals(n.id)) {
                        found.add(n);
                    }
                    return null;
                }
            }.walk(module);
            return found;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
