// Stand-in of the platform: the formula engine's parser of rule expressions.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an expression into a tree of maps: "type" (op, field, func, num, str, const, list),
 * "value" and, for op, func and list, "args". A fault throws IllegalArgumentException.
 */
public class FormulaEngine {
    private static final Pattern TOKEN = Pattern.compile("(\\d+(?:\\.\\d+)?)|('(?:[^']|'')*'|\"(?:[^\"]|\"\")*\")"
            + "|([\\p{L}_][\\p{L}\\d_]*(?:\\.[\\p{L}_][\\p{L}\\d_]*)*|<=|>=|<>|[<>=+\\-*/(),])");
    /** Binary operators by level, loosest first; level 2 is NOT, 3 comparison, 6 unary minus. */
    private static final String[][] LEVELS = {{"or"}, {"and"}, {}, {}, {"+", "-"}, {"*", "/"}};

    private final String src;
    /** Tokens: a kind letter (n number, s string, w word or operator) and the text. */
    private final List<String> toks = new ArrayList<>();
    private final List<Integer> pos = new ArrayList<>();
    private int i;

    private FormulaEngine(String src) {
        this.src = src;
    }

    public static Object parseFormula(String expr) {
        if (expr == null || expr.trim().isEmpty()) {
            throw new IllegalArgumentException("表达式为空");
        }
        FormulaEngine p = new FormulaEngine(expr);
        p.scan();
        Object tree = p.expr(0);
        if (p.i < p.toks.size()) {
            throw p.fault("多余的 \"" + p.toks.get(p.i).substring(1) + "\"");
        }
        return tree;
    }

    private void scan() {
        Matcher m = TOKEN.matcher(src);
        for (int k = 0; k < src.length(); k = m.end()) {
            while (k < src.length() && Character.isWhitespace(src.charAt(k))) {
                k++;
            }
            if (k == src.length()) {
                break;
            }
            if (!m.region(k, src.length()).lookingAt()) {
                char c = src.charAt(k);
                String what = c == '\'' || c == '"' ? "字符串未结束" : "无法识别的字符 \"" + c + "\"";
                throw new IllegalArgumentException(what + " (位置 " + (k + 1) + ")");
            }
            String t = m.group();
            if (m.group(2) != null) {
                String q = t.substring(0, 1);
                t = t.substring(1, t.length() - 1).replace(q + q, q);
            }
            toks.add(m.group(1) != null ? "n" + t : m.group(2) != null ? "s" + t : "w" + t);
            pos.add(k + 1);
        }
    }

    private IllegalArgumentException fault(String msg) {
        int p = i < pos.size() ? pos.get(i) : src.length() + 1;
        return new IllegalArgumentException(msg + " (位置 " + p + ")");
    }

    private boolean is(int at, String word) {
        return at < toks.size() && toks.get(at).equalsIgnoreCase("w" + word);
    }

    /** Consumes and returns the first of the words or operators that is next, else null. */
    private String take(String... words) {
        for (String w : words) {
            if (is(i, w)) {
                i++;
                return w;
            }
        }
        return null;
    }

    private void expect(String op) {
        if (take(op) == null) {
            throw fault("缺少 \"" + op + "\"");
        }
    }

    private static Map<String, Object> node(String type, Object value, Object... args) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("type", type);
        n.put("value", value);
        if (args.length > 0) {
            n.put("args", new ArrayList<>(Arrays.asList(args)));
        }
        return n;
    }

    private Object expr(int level) {
        if (level == 2) {
            return take("not") != null ? node("op", "not", expr(2)) : expr(3);
        }
        if (level == 6) {
            return take("-") != null ? node("op", "neg", expr(6)) : primary();
        }
        Object l = expr(level + 1);
        String op;
        if (level == 3) {
            if (is(i, "not") && (is(i + 1, "like") || is(i + 1, "in"))) {
                i++;
                return take("in") != null ? node("op", "notin", l, args(true))
                        : node("op", "not " + take("like"), l, expr(4));
            }
            op = take("in", "notin");
            if (op != null) {
                return node("op", op, l, args(true));
            }
            op = take("=", "<>", "<=", ">=", "<", ">", "like");
            return op == null ? l : node("op", op, l, expr(4));
        }
        while ((op = take(LEVELS[level])) != null) {
            l = node("op", op, l, expr(level + 1));
        }
        return l;
    }

    /** A parenthesized, comma separated list; the "(" is still to read when it is an IN list. */
    private Object args(boolean inList) {
        if (inList) {
            expect("(");
        }
        List<Object> items = new ArrayList<>();
        if (inList || take(")") == null) {
            do {
                items.add(expr(0));
            } while (take(",") != null);
            expect(")");
        }
        return inList ? node("list", null, items.toArray()) : items.toArray();
    }

    private Object primary() {
        if (i >= toks.size()) {
            throw fault("缺少操作数");
        }
        String t = toks.get(i);
        String v = t.substring(1);
        if (t.charAt(0) != 'w') {
            i++;
            return t.charAt(0) == 'n' ? node("num", new BigDecimal(v)) : node("str", v);
        }
        if (take("(") != null) {
            Object e = expr(0);
            expect(")");
            return e;
        }
        if (!v.matches("[\\p{L}_].*") || v.matches("(?i)and|or|not|in|notin|like")) {
            throw fault("意外的 \"" + v + "\"");
        }
        i++;
        if (take("(") != null) {
            return node("func", v, (Object[]) args(false));
        }
        return v.matches("(?i)true|false|null") ? node("const", v.toLowerCase()) : node("field", v);
    }
}
