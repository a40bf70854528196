// Stand-in for the host platform: a filter condition with and/or chains folded left to right.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Expr;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] {"and", filter});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] {"or", filter});
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** The properties this filter and its chain read. */
	public List<String> properties() {
		List<String> out = new ArrayList<>();
		out.add(property);
		for (Object[] nest : nests) {
			out.addAll(((QFilter) nest[1]).properties());
		}
		return out;
	}

	/**
	 * Tests the filter; {@code values} gives the candidate values of a property (several through an entry: any
	 * of them may match).
	 */
	public boolean test(Function<String, List<Object>> values) {
		// In the platform a filter becomes a condition of the database query; this stub instead
		// tests it in memory against the candidate values the callback returns.
		boolean result = matches(values.apply(property));
		for (Object[] nest : nests) {
			boolean next = ((QFilter) nest[1]).test(values);
			result = "and".equals(nest[0]) ? result && next : result || next;
		}
		return result;
	}

	private boolean matches(List<Object> candidates) {
		if (candidates.isEmpty()) {
			candidates = Collections.singletonList(null);
		}
		for (Object c : candidates) {
			if (matches(c)) {
				return true;
			}
		}
		return false;
	}

	private boolean matches(Object actual) {
		Object expected = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		switch (cp) {
		case "is null":
			return isEmpty(actual);
		case "is not null":
			return !isEmpty(actual);
		case "in":
			return in(actual, expected);
		case "not in":
			return !in(actual, expected);
		case "like":
			return like(actual, expected);
		case "not like":
			return !like(actual, expected);
		default:
			break;
		}
		Object a = defaulted(actual, expected);
		if (a == null || expected == null) {
			return false;
		}
		switch (cp) {
		case "=":
		case "==":
			return Expr.equal(a, expected);
		case "!=":
		case "<>":
			return !Expr.equal(a, expected);
		case ">":
			return Expr.compare(a, expected) > 0;
		case ">=":
			return Expr.compare(a, expected) >= 0;
		case "<":
			return Expr.compare(a, expected) < 0;
		case "<=":
			return Expr.compare(a, expected) <= 0;
		default:
			throw new IllegalArgumentException("operator " + cp);
		}
	}

	/** A value never stored reads as the empty value of the type it is compared with, as in a table. */
	private static Object defaulted(Object actual, Object expected) {
		if (actual != null || expected == null || expected instanceof Date) {
			return actual;
		}
		if (expected instanceof String) {
			return "";
		}
		if (expected instanceof Boolean) {
			return Boolean.FALSE;
		}
		return expected instanceof Number ? 0L : null;
	}

	private static boolean isEmpty(Object v) {
		return v == null || "".equals(v);
	}

	private static boolean in(Object actual, Object expected) {
		for (Object e : items(expected)) {
			Object x = e instanceof DynamicObject ? ((DynamicObject) e).getPkValue() : e;
			Object a = defaulted(actual, x);
			if (a != null && x != null && Expr.equal(a, x)) {
				return true;
			}
		}
		return false;
	}

	private static Collection<?> items(Object v) {
		if (v instanceof Collection) {
			return (Collection<?>) v;
		}
		List<Object> out = new ArrayList<>();
		if (v != null && v.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(v); i++) {
				out.add(Array.get(v, i));
			}
		} else {
			out.add(v);
		}
		return out;
	}

	private static boolean like(Object actual, Object pattern) {
		return pattern != null && Expr.like(actual == null ? "" : actual.toString(), pattern.toString());
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value);
		for (Object[] nest : nests) {
			s.append(' ').append(nest[0]).append(' ').append(nest[1]);
		}
		return s.append(')').toString();
	}
}
