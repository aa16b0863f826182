package com.cytavex.tools.requests;

import ch.boye.httpclientandroidlib.Header;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One header of a reply, as RequestManager hands them to its listeners. Header names are
 * case-insensitive on the wire; they are given in their usual form ("Content-Length",
 * "Content-Range", "Date"), whatever case the server wrote them in.
 */
final class ReplyHeader implements Header {

	private final String name;
	private final String value;

	ReplyHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	static Header[] of(HttpURLConnection c) {
		List<Header> list = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
			// the null key holds the status line
			if (e.getKey() == null) {
				continue;
			}
			String name = canonical(e.getKey());
			for (String v : e.getValue()) {
				list.add(new ReplyHeader(name, v));
			}
		}
		return list.toArray(new Header[list.size()]);
	}

	private static String canonical(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		boolean start = true;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			sb.append(start ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
			start = ch == '-';
		}
		return sb.toString();
	}
}
