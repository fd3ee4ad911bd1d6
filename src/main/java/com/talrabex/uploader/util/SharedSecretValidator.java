/*
 * Checks the configured shared secret key and returns it without any trailing comment or
 * surrounding whitespace. It logs a fatal message and throws IllegalStateException when the key is
 * null, empty, "insight" in any letter case, wrapped in '$', or shorter than 16 characters.
 */
package com.talrabex.uploader.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SharedSecretValidator {

    private static final Log logger = LogFactory.getLog(SharedSecretValidator.class);

    private SharedSecretValidator() {
    }

    public static String validate(final String secretKey) {
        // Strips a trailing "#" or "!" comment before checking the value.
        final String value = secretKey == null ? null
                : secretKey.replaceFirst("\\s+[#!].*$", "").trim();
        // Length is counted after the comment is stripped, so "0123456789abcdef # x" passes with
        // exactly 16 characters. A '#' with no whitespace before it is kept as part of the key.
        if (value == null || value.isEmpty() || "insight".equalsIgnoreCase(value)
                || value.startsWith("$") && value.endsWith("$") || value.length() < 16) {
            final String message = "Invalid uploader.sharedSecretKey: configure a random per-install "
                    + "value of at least 16 characters that matches the Editor sharedSecretKey.";
            logger.fatal(message);
            throw new IllegalStateException(message);
        }
        return value;
    }
}
