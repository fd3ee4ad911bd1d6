/*
 * Builds a Base64-encoded "username:password" credential string from two configured values, and
 * refuses to build it when either value is unusable. createValue checks the username first, then
 * the password, through validate, which logs a fatal message and throws IllegalStateException
 * before any encoding is done.
 */
package com.talrabex.uploader.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ServiceAuthHeader {

    private static final Log logger = LogFactory.getLog(ServiceAuthHeader.class);

    private ServiceAuthHeader() {
    }

    public static String createValue(final String username, final String password) {
        validate(username, "uploader.authUsername");
        validate(password, "uploader.authPassword");
        // The username check rejects ':' but the password check does not, so the first colon in
        // this string always marks where the username ends.
        final String credentials = username + ":" + password;
        final byte[] encoded = Base64.encodeBase64(
                credentials.getBytes(StandardCharsets.UTF_8));
        // Base64 output is plain ASCII, so decoding it as US_ASCII keeps every character; for
        // example "a:b" becomes "YTpi".
        return new String(encoded, StandardCharsets.US_ASCII);
    }

    // Rejects blank values, unresolved "$PLACEHOLDER$" values and usernames containing ':'.
    private static void validate(final String value, final String property) {
        final String trimmed = value == null ? null : value.trim();
        // Only the trimmed copy is checked, and createValue still encodes the untrimmed value. A
        // value such as "$AUTH_USER$" matches the placeholder pattern.
        if (trimmed == null || trimmed.isEmpty() || trimmed.matches("^\\$[A-Z0-9_]+\\$$")
                || "uploader.authUsername".equals(property) && trimmed.indexOf(':') >= 0) {
            final String message = "Invalid " + property
                    + ": configure uploader service credentials.";
            logger.fatal(message);
            throw new IllegalStateException(message);
        }
    }
}
