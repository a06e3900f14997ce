// Part of the game server stand-in: writes maps, lists, strings and numbers as JSON, non-ASCII as \\u escapes.
package gameserver;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class Json {

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	private static void write(Object v, StringBuilder b) {
		if (v instanceof Map) {
			b.append('{');
			for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> e = it.next();
				write(String.valueOf(e.getKey()), b);
				b.append(':');
				write(e.getValue(), b);
				if (it.hasNext()) b.append(',');
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			List<?> l = (List<?>) v;
			for (int i = 0; i < l.size(); i++) {
				if (i > 0) b.append(',');
				write(l.get(i), b);
			}
			b.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else {
			b.append('"');
			for (char c : String.valueOf(v).toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}
}
