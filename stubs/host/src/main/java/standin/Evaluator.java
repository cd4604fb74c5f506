// Stand-in for the host program's command evaluator: a plain one, for only what the project sends.
// Values are numbers (doubles) and strings; statements, expressions and the few functions below.
package standin;

import com.mathworks.jmi.Matlab;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class Evaluator {
    private static final String[] FUNCTIONS = {"addpath", "builtin", "cd", "clear", "disp", "eval",
        "exit", "fschange", "genpath", "get", "matlabpath", "path", "path2rc", "quit", "rehash",
        "rmpath", "set"};
    private static final Set<String> TRY_STOP = Set.of("catch", "end");
    private static final Set<String> END_STOP = Set.of("end");

    static volatile String sCwd = System.getProperty("user.dir");
    private static List<String> sPath = new ArrayList<>();
    private static final Map<String, Object> sVars = new TreeMap<>();
    private static final Map<Double, Map<String, Object>> sHandles = new HashMap<>();

    /** An error of the evaluated code, with the host's status word for it. */
    static class HostError extends RuntimeException {
        // the status word of a run-time error: bit 31 and the code in bits 16 to 22
        static final int RUNTIME_STATUS = statusWord(Matlab.RUNTIME_ERROR);
        final int status;

        HostError(String message, int code) {
            super(message);
            status = statusWord(code);
        }

        private static int statusWord(int code) {
            return 0x80000000 | (code << 16);
        }

        HostError(String message) {
            this(message, Matlab.RUNTIME_ERROR);
        }
    }

    private final String fText;
    private final StringBuilder fOut;
    private int fPos;
    private int fStatementStart;
    private boolean fExec = true;

    private Evaluator(String text, StringBuilder out) {
        fText = text;
        fOut = out;
    }

    static void eval(String text, StringBuilder out) {
        Evaluator e = new Evaluator(text, out);
        e.statements(Set.of());
    }

    /** The value of one expression, as eval gives it when an output is asked for. */
    private static Object value(String text, StringBuilder out) {
        Evaluator e = new Evaluator(text, out);
        Object v = e.expr();
        e.skipSpaces();
        if (e.fPos < text.length())
            throw new HostError("Parse error at '" + text.substring(e.fPos) + "'.");
        return v;
    }

    static String message(RuntimeException e) {
        return e instanceof HostError ? e.getMessage() : e.toString();
    }

    static int status(RuntimeException e) {
        return e instanceof HostError ? ((HostError) e).status : HostError.RUNTIME_STATUS;
    }

    static String[] completions(String prefix) {
        TreeSet<String> names = new TreeSet<>(sVars.keySet());
        names.addAll(Arrays.asList(FUNCTIONS));
        names.removeIf(n -> !n.startsWith(prefix));
        return names.toArray(new String[0]);
    }

    // Statements.

    private void statements(Set<String> stop) {
        for (;;) {
            while (fPos < fText.length() && " \t\r\n,;".indexOf(fText.charAt(fPos)) >= 0)
                fPos++;
            skipSpaces();
            if (fPos >= fText.length()) {
                if (!stop.isEmpty())
                    throw new HostError("Missing 'end'.");
                return;
            }
            int start = fPos;
            String w = word();
            fPos = start;
            if (w != null && stop.contains(w))
                return;
            statement();
        }
    }

    private void statement() {
        fStatementStart = fPos;
        if (fExec && Host.sInterrupt) {
            Host.sInterrupt = false;
            throw new HostError("Interrupted.", Matlab.EXECUTION_CTRLC);
        }
        String name = word();
        if ("try".equals(name)) {
            tryStatement();
            return;
        }
        skipSpaces();
        Object value;
        if (name != null && peek(0) == '=' && peek(1) != '=') {
            fPos++;
            value = expr();
        } else {
            fPos = fStatementStart;
            value = expr();
            // A variable alone shows under its own name.
            String text = fText.substring(fStatementStart, fPos).trim();
            name = sVars.containsKey(text) ? text : "ans";
        }
        skipSpaces();
        if (fPos < fText.length() && ",;\r\n".indexOf(fText.charAt(fPos)) < 0)
            throw new HostError("Parse error at '" + fText.substring(fPos) + "'.");
        if (fExec && value != null) {
            sVars.put(name, value);
            // In this stub a result shows on one line as name = value, unlike the host, which
            // prints the name and the value on separate lines.
            if (peek(0) != ';')
                fOut.append(name).append(" = ").append(show(value)).append('\n');
        }
    }

    private void tryStatement() {
        boolean outer = fExec;
        boolean failed = false;
        try {
            statements(TRY_STOP);
        } catch (HostError e) {
            if (!outer || e.status != HostError.RUNTIME_STATUS)
                throw e;
            failed = true;
            fExec = false;
            fPos = fStatementStart;
            statements(TRY_STOP);
        }
        if ("catch".equals(word())) {
            fExec = failed;
            statements(END_STOP);
            word();
        }
        fExec = outer;
    }

    // Expressions.

    private Object expr() {
        Object v = term();
        for (;;) {
            skipSpaces();
            char c = peek(0);
            // Only + and - are handled here and * and / in term. The host's other operators, such
            // as comparisons and powers, are parse errors in this stub.
            if (c != '+' && c != '-')
                return v;
            fPos++;
            v = arith(c, v, term());
        }
    }

    private Object term() {
        Object v = unary();
        for (;;) {
            skipSpaces();
            char c = peek(0);
            if (c != '*' && c != '/')
                return v;
            fPos++;
            v = arith(c, v, unary());
        }
    }

    private Object unary() {
        skipSpaces();
        if (peek(0) == '-') {
            fPos++;
            return arith('-', 0.0, unary());
        }
        return primary();
    }

    private Object primary() {
        skipSpaces();
        char c = peek(0);
        if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(1)))) {
            int start = fPos;
            while (Character.isDigit(peek(0)) || peek(0) == '.')
                fPos++;
            if (peek(0) == 'e' || peek(0) == 'E') {
                fPos++;
                if (peek(0) == '+' || peek(0) == '-')
                    fPos++;
                while (Character.isDigit(peek(0)))
                    fPos++;
            }
            return Double.valueOf(fText.substring(start, fPos));
        }
        if (c == '\'') {
            StringBuilder s = new StringBuilder();
            for (fPos++; ; fPos++) {
                if (fPos >= fText.length())
                    throw new HostError("String is not terminated.");
                if (peek(0) == '\'') {
                    if (peek(1) != '\'')
                        break;
                    fPos++;
                }
                s.append(fText.charAt(fPos));
            }
            fPos++;
            return s.toString();
        }
        if (c == '[') {
            fPos++;
            List<Object> items = new ArrayList<>();
            for (;;) {
                skipSpaces();
                if (peek(0) == ',') {
                    fPos++;
                } else if (peek(0) == ']') {
                    fPos++;
                    break;
                } else {
                    items.add(expr());
                }
            }
            if (!fExec || items.size() == 1)
                return fExec ? items.get(0) : null;
            // In this stub several items are joined as their shown text, so [1, 2] gives the
            // string '12'. The host instead builds a numeric row vector.
            StringBuilder s = new StringBuilder();
            for (Object item : items)
                s.append(show(item));
            return s.toString();
        }
        if (c == '(') {
            fPos++;
            Object v = expr();
            expect(')');
            return v;
        }
        String name = word();
        if (name == null)
            throw new HostError("Parse error at '" + fText.substring(fPos) + "'.");
        List<Object> args = new ArrayList<>();
        if (peek(0) == '(') {
            fPos++;
            skipSpaces();
            if (peek(0) == ')')
                fPos++;
            else {
                args.add(expr());
                for (skipSpaces(); peek(0) == ','; skipSpaces()) {
                    fPos++;
                    args.add(expr());
                }
                expect(')');
            }
        } else if (fExec && sVars.containsKey(name)) {
            return sVars.get(name);
        }
        return fExec ? call(name, args.toArray(), fOut) : null;
    }

    private Object arith(char op, Object a, Object b) {
        if (!fExec)
            return null;
        if (!(a instanceof Double) || !(b instanceof Double))
            throw new HostError("Operator '" + op + "' needs numbers.");
        double x = (Double) a, y = (Double) b;
        return op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x / y;
    }

    private void expect(char c) {
        skipSpaces();
        if (peek(0) != c)
            throw new HostError("Expected '" + c + "'.");
        fPos++;
    }

    private String word() {
        skipSpaces();
        int start = fPos;
        if (!Character.isLetter(peek(0)))
            return null;
        while (Character.isLetterOrDigit(peek(0)) || peek(0) == '_')
            fPos++;
        return fText.substring(start, fPos);
    }

    private void skipSpaces() {
        while (peek(0) == ' ' || peek(0) == '\t')
            fPos++;
        if (peek(0) == '%')
            while (fPos < fText.length() && peek(0) != '\n')
                fPos++;
    }

    private char peek(int ahead) {
        return fPos + ahead < fText.length() ? fText.charAt(fPos + ahead) : 0;
    }

    static String show(Object v) {
        if (v instanceof Double) {
            double d = (Double) v;
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
        }
        return v instanceof Object[] ? Arrays.deepToString((Object[]) v) : String.valueOf(v);
    }

    // Functions.

    static Object call(String name, Object[] args, StringBuilder out) {
        return call(name, args, 0, out);
    }

    static Object call(String name, Object[] args, int nargout, StringBuilder out) {
        Object[] a = args == null ? new Object[0] : args.clone();
        for (int i = 0; i < a.length; i++) {
            if (a[i] instanceof Number)
                a[i] = ((Number) a[i]).doubleValue();
        }
        switch (name) {
        case "disp":
            out.append(show(arg(a, 0))).append('\n');
            return null;
        case "cd":
            if (a.length == 0)
                return sCwd;
            cd(text(a, 0));
            return null;
        case "builtin":
            return call(text(a, 0), Arrays.copyOfRange(a, 1, a.length), nargout, out);
        case "matlabpath":
        case "path":
            if (a.length == 0)
                return String.join(File.pathSeparator, sPath);
            setPath(split(text(a, 0)));
            return null;
        case "addpath": {
            List<String> dirs = new ArrayList<>();
            boolean end = false;
            for (int i = 0; i < a.length; i++) {
                String s = text(a, i);
                if (s.equals("-end") || s.equals("-begin"))
                    end = s.equals("-end");
                else
                    dirs.addAll(split(s));
            }
            List<String> p = new ArrayList<>(sPath);
            p.removeAll(dirs);
            p.addAll(end ? p.size() : 0, dirs);
            setPath(p);
            return null;
        }
        case "rmpath": {
            List<String> p = new ArrayList<>(sPath);
            for (int i = 0; i < a.length; i++)
                p.removeAll(split(text(a, i)));
            setPath(p);
            return null;
        }
        case "genpath": {
            StringBuilder s = new StringBuilder();
            genpath(new File(text(a, 0)), s);
            return s.toString();
        }
        case "path2rc": {
            File f = a.length > 0 ? new File(text(a, 0)) : new File(sCwd, "pathdef.m");
            try {
                // This writes the path as one separator-joined line, unlike the host's path2rc,
                // which writes pathdef.m as a function returning the path.
                Files.writeString(f.toPath(), String.join(File.pathSeparator, sPath) + "\n");
            } catch (IOException e) {
                throw new HostError("Cannot write " + f + ".");
            }
            return 0.0;
        }
        case "fschange":
        // rehash does nothing in this stub, while the host's rehash refreshes its cached view of
        // the path folders.
        case "rehash":
            return null;
        case "clear":
            if (a.length == 0)
                sVars.clear();
            for (int i = 0; i < a.length; i++)
                sVars.remove(text(a, i));
            return null;
        case "eval":
            if (nargout > 0)
                return value(text(a, 0), out);
            eval(text(a, 0), out);
            return null;
        case "get":
            return get(a);
        case "set":
            set(a);
            return null;
        case "quit":
        case "exit":
            Host.quit();
            return null;
        default:
            throw new HostError("Undefined function or variable '" + name + "'.");
        }
    }

    private static Object arg(Object[] a, int i) {
        if (i >= a.length)
            throw new HostError("Not enough input arguments.");
        return a[i];
    }

    private static String text(Object[] a, int i) {
        if (!(arg(a, i) instanceof String))
            throw new HostError("Argument " + (i + 1) + " must be a string.");
        return (String) a[i];
    }

    private static List<String> split(String path) {
        List<String> dirs = new ArrayList<>();
        for (String d : path.split(File.pathSeparator))
            if (!d.isEmpty())
                dirs.add(d);
        return dirs;
    }

    private static void setPath(List<String> dirs) {
        List<String> p = new ArrayList<>();
        for (String d : dirs)
            if (!p.contains(d))
                p.add(d);
        sPath = p;
        Host.fireInterest(Matlab.PATH_CHANGE, String.join(File.pathSeparator, p));
    }

    private static void cd(String dir) {
        File f = new File(dir);
        if (!f.isAbsolute())
            f = new File(sCwd, dir);
        if (!f.isDirectory())
            throw new HostError("Cannot CD to " + dir + " (Name is nonexistent or not a directory).");
        try {
            sCwd = f.getCanonicalPath();
        } catch (IOException e) {
            sCwd = f.getAbsolutePath();
        }
        Host.fireInterest(Matlab.PATH_CWD_CHANGE, sCwd);
    }

    private static void genpath(File dir, StringBuilder s) {
        if (!dir.isDirectory())
            return;
        s.append(dir.getPath()).append(File.pathSeparator);
        File[] subs = dir.listFiles(File::isDirectory);
        Arrays.sort(subs);
        for (File sub : subs)
            genpath(sub, s);
    }

    private static Object get(Object[] a) {
        Map<String, Object> props = sHandles.get(arg(a, 0));
        if (props == null)
            throw new HostError("Invalid handle.");
        Object p = a.length > 1 ? a[1] : props.keySet().toArray(new String[0]);
        String[] names = p instanceof String[] ? (String[]) p : new String[] {text(a, 1)};
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            if (!props.containsKey(names[i]))
                throw new HostError("There is no '" + names[i] + "' property.");
            values[i] = props.get(names[i]);
        }
        return values.length == 1 ? values[0] : values;
    }

    private static void set(Object[] a) {
        // An unknown handle gets a new empty property set here, unlike the host, where set on an
        // invalid handle raises an error.
        Map<String, Object> props = sHandles.computeIfAbsent((Double) arg(a, 0), h -> new HashMap<>());
        if (arg(a, 1) instanceof String[]) {
            String[] names = (String[]) a[1];
            Object[] values = (Object[]) arg(a, 2);
            for (int i = 0; i < names.length; i++)
                props.put(names[i], values[i]);
        } else {
            props.put(text(a, 1), arg(a, 2));
        }
    }
}
