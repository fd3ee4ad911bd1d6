// Stand-in for the maker's UploaderSecurityService (com.lunaimaging.inscribe.service), written from its callers
// with a scheme of its own:
//   private key = Base64url(HMAC-SHA256(sharedSecret, "key:" + username))
//   ticket      = Base64url(username) "." issuedMillis "." Base64url(HMAC-SHA256(privateKey, username "." issuedMillis [ "." data ]))
// A key is valid only for the user and shared secret it was made from; a ticket names its user and
// verifies only with that user's key.
package com.lunaimaging.inscribe.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UploaderSecurityService {

	public static String createPrivateKey(String username, String sharedSecretKey) {
		return hmac(sharedSecretKey, "key:" + username);
	}

	public static boolean isPrivateKeyValid(String privateKey, String clearText, String sharedSecretKey) {
		if (privateKey == null || clearText == null || sharedSecretKey == null) {
			return false;
		}
		return MessageDigest.isEqual(privateKey.trim().getBytes(StandardCharsets.US_ASCII),
				createPrivateKey(clearText, sharedSecretKey).getBytes(StandardCharsets.US_ASCII));
	}

	public static String generateTicket(String username, String privateKey, String data) {
		String issued = String.valueOf(System.currentTimeMillis());
		String user = Base64.getUrlEncoder().withoutPadding().encodeToString(username.getBytes(StandardCharsets.UTF_8));
		return user + "." + issued + "." + hmac(privateKey, signed(username, issued, data));
	}

	/** The user a ticket names, or null when it is not a ticket. */
	public static String getTicketUsername(String ticket) {
		String[] parts = ticket == null ? new String[0] : ticket.trim().split("\\.");
		if (parts.length != 3) {
			return null;
		}
		try {
			return new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static boolean isTicketValid(String ticket, String privateKey, String data) {
		String username = getTicketUsername(ticket);
		if (username == null || privateKey == null) {
			return false;
		}
		String[] parts = ticket.trim().split("\\.");
		return MessageDigest.isEqual(parts[2].getBytes(StandardCharsets.US_ASCII),
				hmac(privateKey, signed(username, parts[1], data)).getBytes(StandardCharsets.US_ASCII));
	}

	private static String signed(String username, String issued, String data) {
		return username + "." + issued + (data == null ? "" : "." + data);
	}

	private static String hmac(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("HmacSHA256 unavailable", e);
		}
	}
}
