/*
 * Stand-in for the host server's record implementation: an ordered list of key/value pairs,
 * in which keys may repeat.
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class BasicIData implements IData {

	private final List<Object[]> pairs = new ArrayList<Object[]>();

	public IDataCursor getCursor() {
		return new Cursor();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Object[] pair : pairs) {
			if (sb.length() > 1)
				sb.append(", ");
			sb.append(pair[0]).append('=').append(pair[1]);
		}
		return sb.append('}').toString();
	}

	/** Position -1 is before the first pair; a position past the last is off the list. */
	private class Cursor implements IDataCursor {

		private int pos = -1;

		private boolean on() {
			return pos >= 0 && pos < pairs.size();
		}

		private boolean find(String key, int from) {
			for (pos = from; pos < pairs.size(); pos++) {
				if (key.equals(pairs.get(pos)[0]))
					return true;
			}
			return false;
		}

		public void home() {
			pos = -1;
		}

		public boolean first() {
			pos = 0;
			return on();
		}

		public boolean first(String key) {
			return find(key, 0);
		}

		public boolean next() {
			if (pos < pairs.size())
				pos++;
			return on();
		}

		public boolean next(String key) {
			return find(key, Math.min(pos + 1, pairs.size()));
		}

		public boolean last() {
			pos = pairs.size() - 1;
			return on();
		}

		public String getKey() {
			return on() ? (String) pairs.get(pos)[0] : null;
		}

		public Object getValue() {
			return on() ? pairs.get(pos)[1] : null;
		}

		public void setValue(Object value) {
			if (on())
				pairs.get(pos)[1] = value;
		}

		public void insertAfter(String key, Object value) {
			pos = Math.min(pos + 1, pairs.size());
			pairs.add(pos, new Object[] {key, value});
		}

		public boolean delete() {
			if (!on())
				return false;
			pairs.remove(pos);
			return true;
		}

		public void destroy() {
		}
	}
}
