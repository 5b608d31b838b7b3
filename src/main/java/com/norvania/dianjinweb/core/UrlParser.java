/*
 * Two helpers: one strips a known prefix from URL-encoded content and decodes the rest, the other
 * parses a JSON result into an ActionRequest.
 */
package com.norvania.dianjinweb.core;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlParser {
	public static String stripPrefixAndDecode(String content, String stripPrefix) {
		String stripped = "";
		// The prefix is matched against the raw content, but the decoded string is cut at the
		// prefix's length. For example, content "act:%7B%7D" with prefix "act:" decodes to
		// "act:{}" and yields "{}". Empty, null or unmatched content gives "".
		if (!TextUtils.isEmpty(content) && content.startsWith(stripPrefix)) {
			String encoded;
			try {
				encoded = URLDecoder.decode(content, "UTF-8");

				stripped = encoded.substring(stripPrefix.length());
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// On a malformed escape, the undecoded content is returned with the prefix still
				// attached.
				stripped = content;
				e.printStackTrace();
			}
		}
		return stripped;
	}

	public static ActionRequest parseResult(String result) {
		ActionRequest actionRequest = null;
		try {
			// Any parse failure is logged and the method returns null.
			actionRequest = JsonParser.fromJson(result, new JsonParser.TypeResolver<ActionRequest>() {
			}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return actionRequest;
	}
}
