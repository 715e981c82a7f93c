/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.ws.ConnectionException;

/**
 * The part of SOQL the program sends, run against an {@link InMemoryOrg}: SELECT of fields,
 * parent paths ("Channel__r.Instrument__r.Name") and child subqueries ("(SELECT Id FROM
 * Channels__r ORDER BY ...)"), FROM one object, WHERE with AND, OR, NOT, parentheses, =, !=, <>,
 * <, <=, >, >=, LIKE, IN and NOT IN (values or a subquery), ORDER BY with ASC/DESC and NULLS
 * FIRST/LAST, LIMIT and OFFSET. Names and keywords are case-insensitive.
 */
final class Soql {

	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:(?<datetime>\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:?\\d{2}))"
					+ "|(?<date>\\d{4}-\\d{2}-\\d{2})|(?<number>-?\\d+(?:\\.\\d+)?)|(?<string>'(?:\\\\.|[^'\\\\])*')"
					+ "|(?<op>!=|<>|<=|>=|=|<|>)|(?<punct>[(),])|(?<name>[A-Za-z_][A-Za-z0-9_.]*))");

	private final List<Object[]> tokens = new ArrayList<>();
	private int position;

	private Soql(String text) throws ConnectionException {
		Matcher m = TOKEN.matcher(text);
		int at = 0;
		while (at < text.length()) {
			if (text.substring(at).isBlank()) {
				break;
			}
			if (!m.find(at) || m.start() != at) {
				throw malformed("unexpected text at \"" + text.substring(at).trim() + "\"");
			}
			for (String kind : new String[] { "datetime", "date", "number", "string", "op", "punct", "name" }) {
				if (m.group(kind) != null) {
					tokens.add(new Object[] { kind, m.group(kind) });
					break;
				}
			}
			at = m.end();
		}
	}

	private static ConnectionException malformed(String message) {
		return new ConnectionException("MALFORMED_QUERY: " + message);
	}

	// -- the parsed query --------------------------------------------------------------

	static final class Query {
		String from;
		final List<Object> items = new ArrayList<>();
		Condition where;
		final List<Object[]> order = new ArrayList<>();
		Integer limit;
		int offset;
	}

	interface Condition {
		boolean test(InMemoryOrg org, Map<String, Object> record) throws ConnectionException;
	}

	static Query parse(String text) throws ConnectionException {
		Soql parser = new Soql(text);
		Query query = parser.query();
		if (parser.position < parser.tokens.size()) {
			throw malformed("unexpected \"" + parser.peek() + "\"");
		}
		return query;
	}

	private String peek() {
		return position < tokens.size() ? (String) tokens.get(position)[1] : null;
	}

	private String kind() {
		return position < tokens.size() ? (String) tokens.get(position)[0] : "end";
	}

	private boolean keyword(String word) {
		if ("name".equals(kind()) && peek().equalsIgnoreCase(word)) {
			position++;
			return true;
		}
		return false;
	}

	private void expect(String text) throws ConnectionException {
		if (peek() == null || !peek().equalsIgnoreCase(text)) {
			throw malformed("expected " + text + " but found " + (peek() == null ? "the end" : "\"" + peek() + "\""));
		}
		position++;
	}

	private String name() throws ConnectionException {
		if (!"name".equals(kind())) {
			throw malformed("expected a name but found " + (peek() == null ? "the end" : "\"" + peek() + "\""));
		}
		return (String) tokens.get(position++)[1];
	}

	private Query query() throws ConnectionException {
		expect("SELECT");
		Query query = new Query();
		do {
			if ("(".equals(peek())) {
				position++;
				query.items.add(query());
				expect(")");
			} else {
				query.items.add(name());
			}
		} while (comma());
		expect("FROM");
		query.from = name();
		if (keyword("WHERE")) {
			query.where = or();
		}
		if (keyword("ORDER")) {
			expect("BY");
			do {
				String field = name();
				boolean descending = keyword("DESC");
				if (!descending) {
					keyword("ASC");
				}
				boolean nullsLast = descending;
				if (keyword("NULLS")) {
					nullsLast = keyword("LAST");
					if (!nullsLast) {
						expect("FIRST");
					}
				}
				query.order.add(new Object[] { field, descending, nullsLast });
			} while (comma());
		}
		if (keyword("LIMIT")) {
			query.limit = Integer.parseInt(number());
		}
		// OFFSET has no upper bound here, whereas Salesforce rejects an OFFSET above 2000.
		if (keyword("OFFSET")) {
			query.offset = Integer.parseInt(number());
		}
		return query;
	}

	private String number() throws ConnectionException {
		if (!"number".equals(kind())) {
			throw malformed("expected a number");
		}
		return (String) tokens.get(position++)[1];
	}

	private boolean comma() {
		if (",".equals(peek())) {
			position++;
			return true;
		}
		return false;
	}

	private Condition or() throws ConnectionException {
		List<Condition> parts = new ArrayList<>();
		parts.add(and());
		while (keyword("OR")) {
			parts.add(and());
		}
		if (parts.size() == 1) {
			return parts.get(0);
		}
		return (org, r) -> {
			for (Condition c : parts) {
				if (c.test(org, r)) {
					return true;
				}
			}
			return false;
		};
	}

	private Condition and() throws ConnectionException {
		List<Condition> parts = new ArrayList<>();
		parts.add(not());
		while (keyword("AND")) {
			parts.add(not());
		}
		if (parts.size() == 1) {
			return parts.get(0);
		}
		return (org, r) -> {
			for (Condition c : parts) {
				if (!c.test(org, r)) {
					return false;
				}
			}
			return true;
		};
	}

	private Condition not() throws ConnectionException {
		if (keyword("NOT")) {
			Condition inner = not();
			return (org, r) -> !inner.test(org, r);
		}
		if ("(".equals(peek())) {
			position++;
			Condition inner = or();
			expect(")");
			return inner;
		}
		return comparison();
	}

	private Condition comparison() throws ConnectionException {
		String field = name();
		boolean negated = keyword("NOT");
		if (keyword("IN")) {
			expect("(");
			if ("SELECT".equalsIgnoreCase(peek())) {
				Query sub = query();
				expect(")");
				return (org, r) -> {
					Object value = value(org, r, field);
					boolean found = false;
					for (Map<String, Object> row : run(org, sub)) {
						Object candidate = value(org, row, (String) sub.items.get(0));
						if (compare(value, candidate) == 0) {
							found = true;
							break;
						}
					}
					return found != negated;
				};
			}
			List<Object> values = new ArrayList<>();
			do {
				values.add(literal());
			} while (comma());
			expect(")");
			return (org, r) -> {
				Object value = value(org, r, field);
				boolean found = false;
				for (Object candidate : values) {
					if (value != null && compare(value, candidate) == 0) {
						found = true;
						break;
					}
				}
				return found != negated;
			};
		}
		if (keyword("LIKE")) {
			Object pattern = literal();
			// unescape has already removed the backslashes, so an escaped % or _ still acts as a
			// wildcard here, whereas SOQL LIKE matches it literally.
			Pattern like = Pattern.compile(likeToRegex(String.valueOf(pattern)), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			return (org, r) -> {
				Object value = value(org, r, field);
				return (value != null && like.matcher(value.toString()).matches()) != negated;
			};
		}
		if (negated) {
			throw malformed("NOT must be followed by IN or LIKE here");
		}
		if (!"op".equals(kind())) {
			throw malformed("expected an operator after " + field);
		}
		String op = (String) tokens.get(position++)[1];
		Object literal = literal();
		return (org, r) -> {
			Object value = value(org, r, field);
			if (literal == null || value == null) {
				boolean same = literal == null && value == null;
				switch (op) {
				case "=":
					return same;
				case "!=":
				case "<>":
					return !same;
				default:
					return false;
				}
			}
			int c = compare(value, literal);
			switch (op) {
			case "=":
				return c == 0;
			case "!=":
			case "<>":
				return c != 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			case ">":
				return c > 0;
			default:
				return c >= 0;
			}
		};
	}

	private static String likeToRegex(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			if (ch == '%') {
				regex.append(".*");
			} else if (ch == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		return regex.toString();
	}

	private Object literal() throws ConnectionException {
		String kind = kind();
		String text = peek();
		position++;
		switch (kind) {
		case "string":
			return unescape(text.substring(1, text.length() - 1));
		case "number":
			return Double.valueOf(text);
		case "date": {
			Calendar calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
			return calendar;
		}
		case "datetime": {
			String iso = text.matches(".*[+-]\\d{4}$") ? text.substring(0, text.length() - 2) + ":" + text.substring(text.length() - 2) : text;
			Calendar calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(OffsetDateTime.parse(iso, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli());
			return calendar;
		}
		case "name":
			if (text.equalsIgnoreCase("null")) {
				return null;
			}
			if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
				return Boolean.valueOf(text.toLowerCase(Locale.ENGLISH));
			}
			// Date literals such as TODAY or LAST_N_DAYS:n are rejected here as malformed, whereas
			// SOQL accepts them.
			throw malformed("unsupported value " + text);
		default:
			throw malformed("expected a value but found " + (text == null ? "the end" : text));
		}
	}

	private static String unescape(String text) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\\' && i + 1 < text.length()) {
				char next = text.charAt(++i);
				switch (next) {
				case 'n':
					result.append('\n');
					break;
				case 'r':
					result.append('\r');
					break;
				case 't':
					result.append('\t');
					break;
				default:
					result.append(next);
				}
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}

	// -- running -------------------------------------------------------------------------

	/**
	 * A field's value on a stored record, following parent relationships along the path.
	 */
	static Object value(InMemoryOrg org, Map<String, Object> record, String path) {
		String[] parts = path.split("\\.");
		Map<String, Object> current = record;
		int start = 0;
		if (parts.length > 1 && parts[0].equalsIgnoreCase(String.valueOf(record.get("attributes.type")))) {
			start = 1;
		}
		for (int i = start; i < parts.length - 1 && current != null; i++) {
			Object id = current.get(InMemoryOrg.referenceField(parts[i]));
			current = id == null ? null : org.get(id.toString());
		}
		return current == null ? null : current.get(parts[parts.length - 1]);
	}

	/**
	 * Compares a stored value with a query value: numbers as numbers, dates as instants, text
	 * ignoring case.
	 */
	static int compare(Object a, Object b) {
		if (a instanceof Calendar && b instanceof Calendar) {
			return Long.compare(((Calendar) a).getTimeInMillis(), ((Calendar) b).getTimeInMillis());
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
			} catch (NumberFormatException e) {
				// compared as text below
			}
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(Boolean.parseBoolean(a.toString()), Boolean.parseBoolean(b.toString()));
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}

	/**
	 * The stored records the query selects, filtered, ordered and cut.
	 */
	static List<Map<String, Object>> run(InMemoryOrg org, Query query) throws ConnectionException {
		return select(org, org.all(query.from), query);
	}

	static List<Map<String, Object>> select(InMemoryOrg org, List<Map<String, Object>> candidates, Query query)
			throws ConnectionException {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> record : candidates) {
			if (query.where == null || query.where.test(org, record)) {
				rows.add(record);
			}
		}
		if (!query.order.isEmpty()) {
			Comparator<Map<String, Object>> comparator = null;
			for (Object[] order : query.order) {
				String field = (String) order[0];
				boolean descending = (Boolean) order[1];
				boolean nullsLast = (Boolean) order[2];
				Comparator<Map<String, Object>> next = (x, y) -> {
					Object a = value(org, x, field);
					Object b = value(org, y, field);
					if (a == null || b == null) {
						if (a == b) {
							return 0;
						}
						return (a == null) == nullsLast ? 1 : -1;
					}
					int c = compare(a, b);
					return descending ? -c : c;
				};
				comparator = comparator == null ? next : comparator.thenComparing(next);
			}
			rows.sort(comparator);
		}
		int from = Math.min(query.offset, rows.size());
		int to = query.limit == null ? rows.size() : Math.min(rows.size(), from + query.limit);
		return new ArrayList<>(rows.subList(from, to));
	}

	/**
	 * Builds the answer's record objects with the selected fields.
	 */
	static SObject[] records(InMemoryOrg org, Query query, List<Map<String, Object>> rows) throws ConnectionException {
		SObject[] result = new SObject[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			result[i] = record(org, query, rows.get(i));
		}
		return result;
	}

	private static SObject record(InMemoryOrg org, Query query, Map<String, Object> row) throws ConnectionException {
		String type = (String) row.get("attributes.type");
		SObject record = InMemoryOrg.newRecord(type);
		record.setId((String) row.get("Id"));
		for (Object item : query.items) {
			if (item instanceof Query) {
				Query sub = (Query) item;
				String[] child = InMemoryOrg.child(type, sub.from);
				if (child == null) {
					throw new ConnectionException("INVALID_TYPE: Didn't understand relationship '" + sub.from + "' of " + type);
				}
				List<Map<String, Object>> children = new ArrayList<>();
				for (Map<String, Object> candidate : org.all(child[0])) {
					if (row.get("Id").equals(candidate.get(child[1]))) {
						children.add(candidate);
					}
				}
				Query childQuery = new Query();
				childQuery.from = child[0];
				childQuery.items.addAll(sub.items);
				childQuery.where = sub.where;
				childQuery.order.addAll(sub.order);
				childQuery.limit = sub.limit;
				childQuery.offset = sub.offset;
				List<Map<String, Object>> selected = select(org, children, childQuery);
				// Salesforce leaves a child relationship without records null.
				record.setField(sub.from, selected.isEmpty() ? null : new QueryResult(records(org, childQuery, selected)));
			} else {
				copy(org, row, record, ((String) item).split("\\."), 0);
			}
		}
		return record;
	}

	private static void copy(InMemoryOrg org, Map<String, Object> row, SObject target, String[] path, int index) {
		if (index == 0 && path.length > 1 && path[0].equalsIgnoreCase(String.valueOf(row.get("attributes.type")))) {
			index = 1;
		}
		if (index == path.length - 1) {
			Object value = row.get(path[index]);
			if (value instanceof Calendar) {
				value = ((Calendar) value).clone();
			} else if (value instanceof byte[]) {
				value = ((byte[]) value).clone();
			}
			target.setField(path[index], value);
			return;
		}
		Object id = row.get(InMemoryOrg.referenceField(path[index]));
		Map<String, Object> parent = id == null ? null : org.get(id.toString());
		if (parent == null) {
			return;
		}
		Object existing = target.getField(path[index]);
		SObject parentRecord;
		if (existing instanceof SObject) {
			parentRecord = (SObject) existing;
		} else {
			parentRecord = InMemoryOrg.newRecord((String) parent.get("attributes.type"));
			parentRecord.setId((String) parent.get("Id"));
			target.setField(path[index], parentRecord);
		}
		copy(org, parent, parentRecord, path, index + 1);
	}
}
