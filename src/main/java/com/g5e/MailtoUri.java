/*
 * Parses a mailto string into a map from lowercase header names to decoded values, with the
 * address part merged into "to", and writes the map back as a mailto string. KDUtils reads body,
 * cc, subject and to from it and may replace the body before rebuilding.
 */
package com.g5e;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Provides some level of abstraction around the content within a mailto
 * URI.
 */
public class MailtoUri {

    /**
     * Keys are lowercase. A key without "=" maps to null, and a repeated key keeps its last value.
     */
    private final HashMap<String, String> values;

    private MailtoUri() {
      values = new HashMap<>();
    }

    /**
     * Parses a Mailto URI and returns a new instance of the mailto URI
     * representation class
     */
    public static MailtoUri parse(String mailtoUri) throws InvalidMailtoException {
      Objects.requireNonNull(mailtoUri);

      if (!isMailto(mailtoUri)) {
        throw new InvalidMailtoException("Not a mailto scheme");
      }

      // The scheme is cut off first, so "a@b?subject=x" parses as a relative URI with the address
      // as its path and the headers as its query.
      Uri uri = Uri.parse(mailtoUri.substring("mailto:".length()));
      MailtoUri mailtoUriReference = new MailtoUri();

      String query = uri.getEncodedQuery();
      if (query != null) {
        String[] pairs = query.split("&");
        for (String pair : pairs) {
          // A pair made only of "=" characters splits to nothing and is skipped. A value
          // containing "=" keeps only the part before it: "body=a=b" stores "a".
          String[] pairSplit = pair.split("=");
          if (pairSplit.length == 0) {
            continue;
          }
          String key = Uri.decode(pairSplit[0]).toLowerCase(Locale.ROOT);
          String value = pairSplit.length > 1 ? Uri.decode(pairSplit[1]) : null;
          mailtoUriReference.values.put(key, value);
        }
      }

      // The path address goes before any "to" header: "mailto:a@x?to=b@y" gives "a@x, b@y".
      String to = uri.getPath();
      if (to != null && !to.isEmpty()) {
        String currentTo = mailtoUriReference.getTo();
        String newTo = currentTo != null ? to + ", " + currentTo : to;
        mailtoUriReference.values.put("to", newTo);
      }

      return mailtoUriReference;
    }

    public static boolean isMailto(String mailtoUri) {
      return mailtoUri != null && mailtoUri.startsWith("mailto:");
    }

    public String getBody() {
      return values.get("body");
    }

    public String getCc() {
      return values.get("cc");
    }

    public String getSubject() {
      return values.get("subject");
    }

    public String getTo() {
      return values.get("to");
    }

    public void setBody(String body) {
      values.put("body", body);
    }

    /**
     * Writes every entry into the query after "mailto:", leaving the path empty and a trailing
     * "&". Entry order follows the HashMap's iteration order.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("mailto:");

      sb.append("?");
      for (Map.Entry<String, String> pair : values.entrySet()) {
        sb.append(Uri.encode(pair.getKey()));
        sb.append("=");
        sb.append(Uri.encode(pair.getValue()));
        sb.append("&");
      }

      return sb.toString();
    }
}
