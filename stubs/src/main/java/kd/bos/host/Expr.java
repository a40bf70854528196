// Stand-in for the host platform: the small SQL-like expression evaluator behind select items, DataSet select/where/addField and formulas.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * Evaluates SQL-like expressions: literals, dotted identifiers, arithmetic, comparisons,
 * and/or/not, is [not] null, [not] in, [not] like, CASE WHEN, TO_CHAR, TO_DATE, CAST.
 * Nulls propagate as in SQL; a division by zero gives null.
 */
public final class Expr {

	private Expr() {
	}

	private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "is", "null", "in", "like",
			"case", "when", "then", "else", "end", "true", "false", "as");
	private static final Set<String> TYPES = Set.of("long", "integer", "int", "string", "varchar",
			"bigdecimal", "decimal", "double", "boolean", "date");
	private static final int NUM = 0, STR = 1, ID = 2, OP = 3;

	private record Tok(int kind, String text, int start) {
		boolean kw(String k) {
			return kind == ID && text.equalsIgnoreCase(k);
		}

		boolean keyword() {
			return kind == ID && KEYWORDS.contains(text.toLowerCase(Locale.ROOT));
		}
	}

	private interface Node {
		Object eval(Function<String, Object> vars);
	}

	// ---- public API ----

	/** Evaluates expr; identifiers are read through vars with their text as written. */
	public static Object eval(String expr, Function<String, Object> vars) {
		return new Parser(expr).parse().eval(vars);
	}

	/** Splits a select list into {expr, alias} pairs. */
	public static List<String[]> selectItems(String select) {
		List<String[]> out = new ArrayList<>();
		int depth = 0, from = 0;
		boolean quoted = false;
		for (int i = 0; i <= select.length(); i++) {
			char c = i < select.length() ? select.charAt(i) : ',';
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				String item = select.substring(from, Math.min(i, select.length())).trim();
				if (!item.isEmpty()) {
					out.add(splitAlias(item));
				}
				from = i + 1;
			}
		}
		return out;
	}

	/** True when expr is a bare (dotted) identifier. */
	public static boolean isPath(String expr) {
		try {
			List<Tok> t = lex(expr);
			return t.size() == 1 && t.get(0).kind == ID && !t.get(0).keyword();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The identifiers the expression reads, as written. */
	public static Set<String> identifiers(String expr) {
		Parser p = new Parser(expr);
		p.parse();
		return p.ids;
	}

	/** Compares values by meaning; null is the smallest. */
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			Boolean x = boolOrNull(a), y = boolOrNull(b);
			if (x != null && y != null) {
				return Boolean.compare(x, y);
			}
		}
		if (a instanceof Date || b instanceof Date) {
			Date x = dateOrNull(a), y = dateOrNull(b);
			if (x != null && y != null) {
				return Long.compare(x.getTime(), y.getTime());
			}
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = numOrNull(a), y = numOrNull(b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
		}
		return str(a).compareTo(str(b));
	}

	/** Equality by meaning; two nulls are equal, one null is not. */
	public static boolean equal(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		return compare(a, b) == 0;
	}

	/** Converts a value as CAST(v AS type) does; null (and blank text, except to a string) gives null. */
	public static Object cast(Object v, String type) {
		String t = type.trim().toLowerCase(Locale.ROOT);
		if (t.indexOf('(') >= 0) {
			t = t.substring(0, t.indexOf('(')).trim();
		}
		if (!TYPES.contains(t)) {
			throw new IllegalArgumentException("Unknown cast type: " + type);
		}
		boolean text = t.equals("string") || t.equals("varchar");
		if (v == null || (!text && v instanceof String s && s.isBlank())) {
			return null;
		}
		return switch (t) {
			case "long" -> v instanceof Date d ? d.getTime() : toDecimal(v).longValue();
			case "integer", "int" -> toDecimal(v).intValue();
			case "bigdecimal", "decimal" -> toDecimal(v);
			case "double" -> toDecimal(v).doubleValue();
			case "boolean" -> bool(v);
			case "date" -> {
				Date d = dateOrNull(v);
				if (d == null) {
					throw new IllegalArgumentException("Not a date: " + v);
				}
				yield d;
			}
			default -> str(v);
		};
	}

	// ---- lexer ----

	private static List<Tok> lex(String s) {
		List<Tok> out = new ArrayList<>();
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			int st = i;
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				StringBuilder sb = new StringBuilder();
				for (i++;; i++) {
					if (i >= n) {
						throw err("unterminated string", s);
					}
					if (s.charAt(i) == '\'') {
						if (i + 1 < n && s.charAt(i + 1) == '\'') {
							i++;
						} else {
							break;
						}
					}
					sb.append(s.charAt(i));
				}
				i++;
				out.add(new Tok(STR, sb.toString(), st));
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
					i++;
				}
				out.add(new Tok(NUM, s.substring(st, i), st));
			} else if (Character.isLetter(c) || c == '_') {
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
					i++;
				}
				out.add(new Tok(ID, s.substring(st, i), st));
			} else {
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				if (Set.of("<=", ">=", "<>", "!=", "==").contains(two)) {
					i += 2;
				} else if ("=<>+-*/(),".indexOf(c) >= 0) {
					i++;
				} else {
					throw err("unexpected character '" + c + "'", s);
				}
				out.add(new Tok(OP, s.substring(st, i), st));
			}
		}
		return out;
	}

	private static String[] splitAlias(String item) {
		List<Tok> t = lex(item);
		int n = t.size();
		if (n >= 2) {
			Tok last = t.get(n - 1), prev = t.get(n - 2);
			if (last.kind == ID && !last.keyword() && last.text.indexOf('.') < 0) {
				if (prev.kw("as") && n >= 3) {
					return new String[] { item.substring(0, prev.start).trim(), last.text };
				}
				boolean endsOperand = prev.kind == NUM || prev.kind == STR || prev.text.equals(")")
						|| (prev.kind == ID && (!prev.keyword() || prev.kw("end") || prev.kw("null")
								|| prev.kw("true") || prev.kw("false")));
				if (endsOperand) {
					return new String[] { item.substring(0, last.start).trim(), last.text };
				}
			}
		}
		return new String[] { item, item };
	}

	// ---- parser: builds a tree of nodes ----

	private static final class Parser {
		final String src;
		final List<Tok> toks;
		final Set<String> ids = new LinkedHashSet<>();
		int pos;

		Parser(String src) {
			if (src == null || src.isBlank()) {
				throw new IllegalArgumentException("Empty expression");
			}
			this.src = src;
			this.toks = lex(src);
		}

		Node parse() {
			Node n = or();
			if (pos < toks.size()) {
				throw err("unexpected '" + toks.get(pos).text + "'", src);
			}
			return n;
		}

		Tok peek(int ahead) {
			return pos + ahead < toks.size() ? toks.get(pos + ahead) : null;
		}

		boolean isKw(int ahead, String k) {
			Tok t = peek(ahead);
			return t != null && t.kw(k);
		}

		boolean kw(String k) {
			if (isKw(0, k)) {
				pos++;
				return true;
			}
			return false;
		}

		void expectKw(String k) {
			if (!kw(k)) {
				throw err("expected " + k.toUpperCase(Locale.ROOT), src);
			}
		}

		String op(String... ops) {
			Tok t = peek(0);
			if (t != null && t.kind == OP) {
				for (String o : ops) {
					if (o.equals(t.text)) {
						pos++;
						return o;
					}
				}
			}
			return null;
		}

		void expect(String o) {
			if (op(o) == null) {
				throw err("expected '" + o + "'", src);
			}
		}

		Node or() {
			return logic(true);
		}

		/** OR level when isOr, else AND level; SQL three-valued logic, short-circuit on the dominant value. */
		Node logic(boolean isOr) {
			Node l = isOr ? logic(false) : not();
			while (kw(isOr ? "or" : "and")) {
				Node a = l, b = isOr ? logic(false) : not();
				l = v -> {
					Boolean x = bool(a.eval(v));
					if (x != null && x == isOr) {
						return isOr;
					}
					Boolean y = bool(b.eval(v));
					return y != null && y == isOr ? (Boolean) isOr : (x == null || y == null ? null : !isOr);
				};
			}
			return l;
		}

		Node not() {
			if (kw("not")) {
				Node a = not();
				return v -> {
					Boolean x = bool(a.eval(v));
					return x == null ? null : !x;
				};
			}
			return cmp();
		}

		Node cmp() {
			Node l = add();
			String o = op("=", "==", "!=", "<>", "<", "<=", ">", ">=");
			if (o != null) {
				Node r = add();
				return v -> compareOp(o, l.eval(v), r.eval(v));
			}
			if (kw("is")) {
				boolean neg = kw("not");
				expectKw("null");
				return v -> (l.eval(v) == null) != neg;
			}
			boolean neg = isKw(0, "not") && (isKw(1, "in") || isKw(1, "like"));
			if (neg) {
				pos++;
			}
			if (kw("in")) {
				expect("(");
				List<Node> list = new ArrayList<>();
				do {
					list.add(or());
				} while (op(",") != null);
				expect(")");
				return v -> {
					Object x = l.eval(v);
					if (x == null) {
						return null;
					}
					for (Node e : list) {
						if (equal(x, e.eval(v))) {
							return !neg;
						}
					}
					return neg;
				};
			}
			if (kw("like")) {
				Node r = add();
				return v -> {
					Object x = l.eval(v), p = r.eval(v);
					return x == null || p == null ? null : like(str(x), str(p)) != neg;
				};
			}
			return l;
		}

		/** Additive level when additive, else multiplicative; both are left-associative. */
		Node arithLevel(boolean additive) {
			Node l = additive ? arithLevel(false) : unary();
			for (String o; (o = additive ? op("+", "-") : op("*", "/")) != null;) {
				Node a = l, b = additive ? arithLevel(false) : unary();
				char f = o.charAt(0);
				l = v -> arith(f, a.eval(v), b.eval(v));
			}
			return l;
		}

		Node add() {
			return arithLevel(true);
		}

		Node unary() {
			if (op("-") != null) {
				Node a = unary();
				return v -> {
					Object x = a.eval(v);
					if (x == null) {
						return null;
					}
					return x instanceof Long || x instanceof Integer ? (Object) (-((Number) x).longValue()) : toDecimal(x).negate();
				};
			}
			op("+");
			return primary();
		}

		Node primary() {
			Tok t = peek(0);
			if (t == null) {
				throw err("unexpected end", src);
			}
			pos++;
			if (t.kind == NUM) {
				Object n = number(t.text);
				return v -> n;
			}
			if (t.kind == STR) {
				return v -> t.text;
			}
			if (t.kind == OP) {
				if (!t.text.equals("(")) {
					throw err("unexpected '" + t.text + "'", src);
				}
				Node e = or();
				expect(")");
				return e;
			}
			if (t.kw("null")) {
				return v -> null;
			}
			if (t.kw("true") || t.kw("false")) {
				Boolean b = t.kw("true");
				return v -> b;
			}
			if (t.kw("case")) {
				return caseWhen();
			}
			if (t.keyword()) {
				throw err("unexpected " + t.text, src);
			}
			if (op("(") != null) {
				return function(t.text.toUpperCase(Locale.ROOT));
			}
			String name = t.text;
			ids.add(name);
			return v -> v.apply(name);
		}

		Node caseWhen() {
			List<Node[]> arms = new ArrayList<>();
			while (kw("when")) {
				Node c = or();
				expectKw("then");
				arms.add(new Node[] { c, or() });
			}
			if (arms.isEmpty()) {
				throw err("expected WHEN", src);
			}
			Node els = kw("else") ? or() : null;
			expectKw("end");
			return v -> {
				for (Node[] a : arms) {
					if (Boolean.TRUE.equals(bool(a[0].eval(v)))) {
						return a[1].eval(v);
					}
				}
				return els == null ? null : els.eval(v);
			};
		}

		Node function(String name) {
			if (name.equals("CAST")) {
				Node x = or();
				expectKw("as");
				Tok t = peek(0);
				if (t == null || t.kind != ID) {
					throw err("expected a type", src);
				}
				pos++;
				if (op("(") != null) {
					while (op(")") == null) {
						if (++pos > toks.size()) {
							throw err("expected ')'", src);
						}
					}
				}
				expect(")");
				String type = t.text;
				cast(null, type);
				return v -> cast(x.eval(v), type);
			}
			List<Node> args = new ArrayList<>();
			if (op(")") == null) {
				do {
					args.add(or());
				} while (op(",") != null);
				expect(")");
			}
			if ((!name.equals("TO_CHAR") && !name.equals("TO_DATE")) || args.isEmpty() || args.size() > 2) {
				throw err("unknown function or wrong arguments: " + name, src);
			}
			Node x = args.get(0), f = args.size() > 1 ? args.get(1) : null;
			boolean toChar = name.equals("TO_CHAR");
			return v -> {
				Object a = x.eval(v);
				String fmt = f == null ? null : str(f.eval(v));
				return toChar ? toChar(a, fmt) : toDate(a, fmt);
			};
		}
	}

	// ---- evaluation helpers ----

	private static Object number(String text) {
		if (text.indexOf('.') < 0) {
			try {
				return Long.parseLong(text);
			} catch (NumberFormatException e) {
				// too long for a Long
			}
		}
		return new BigDecimal(text);
	}

	private static Object compareOp(String op, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		return switch (op) {
			case "=", "==" -> equal(a, b);
			case "!=", "<>" -> !equal(a, b);
			case "<" -> compare(a, b) < 0;
			case "<=" -> compare(a, b) <= 0;
			case ">" -> compare(a, b) > 0;
			default -> compare(a, b) >= 0;
		};
	}

	private static Object arith(char op, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (op == '+' && (a instanceof String || b instanceof String)) {
			return str(a) + str(b);
		}
		BigDecimal x = toDecimal(a), y = toDecimal(b);
		return switch (op) {
			case '+' -> x.add(y);
			case '-' -> x.subtract(y);
			case '*' -> x.multiply(y);
			default -> y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP);
		};
	}

	/** SQL like: {@code %} any run of characters, {@code _} one character. */
	public static boolean like(String s, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else {
				re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(s).matches();
	}

	/** SQL-style date pattern (YYYY-MM-DD, HH24:MI:SS) to a Java one; Java patterns pass unchanged. */
	private static String javaPattern(String fmt) {
		return fmt.replace("HH24", "HH").replace("YYYY", "yyyy").replace("YY", "yy").replace("DD", "dd")
				.replace("MI", "mm").replace("SS", "ss");
	}

	private static Object toChar(Object a, String fmt) {
		if (a == null) {
			return null;
		}
		if (a instanceof Date d && fmt != null) {
			return new SimpleDateFormat(javaPattern(fmt)).format(d);
		}
		return str(a);
	}

	private static Object toDate(Object a, String fmt) {
		if (a == null || (a instanceof String s && s.isBlank())) {
			return null;
		}
		if (fmt == null) {
			return cast(a, "Date");
		}
		SimpleDateFormat f = new SimpleDateFormat(javaPattern(fmt));
		f.setLenient(false);
		String s = a instanceof Date d ? f.format(d) : str(a).trim();
		ParsePosition pp = new ParsePosition(0);
		Date d = f.parse(s, pp);
		if (d == null || pp.getIndex() != s.length()) {
			throw new IllegalArgumentException("TO_DATE: '" + s + "' does not match " + fmt);
		}
		return d;
	}

	private static Boolean bool(Object v) {
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		return v instanceof Number ? toDecimal(v).signum() != 0 : Boolean.TRUE.equals(boolOrNull(v));
	}

	private static Boolean boolOrNull(Object v) {
		if (v instanceof Boolean b) {
			return b;
		}
		String s = v instanceof BigDecimal d ? d.stripTrailingZeros().toPlainString() : v.toString().trim();
		if (s.equals("1") || s.equalsIgnoreCase("true")) {
			return true;
		}
		return s.equals("0") || s.equalsIgnoreCase("false") ? false : null;
	}

	private static Date dateOrNull(Object v) {
		if (!(v instanceof String)) {
			return v instanceof Date d ? d : null;
		}
		String s = ((String) v).trim();
		for (String p : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			ParsePosition pp = new ParsePosition(0);
			Date d = f.parse(s, pp);
			if (d != null && pp.getIndex() == s.length()) {
				return d;
			}
		}
		return null;
	}

	private static BigDecimal numOrNull(Object v) {
		if (v instanceof Number) {
			return toDecimal(v);
		}
		return v instanceof String s && s.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)") ? new BigDecimal(s.trim()) : null;
	}

	private static BigDecimal toDecimal(Object v) {
		if (v instanceof BigDecimal d) {
			return d;
		}
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Boolean b) {
			return b ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a number: " + v);
		}
	}

	private static String str(Object v) {
		if (v instanceof BigDecimal d) {
			return d.toPlainString();
		}
		if (v instanceof Date d) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
		}
		return String.valueOf(v);
	}

	private static IllegalArgumentException err(String msg, String src) {
		return new IllegalArgumentException(msg + " in expression: " + src);
	}
}
