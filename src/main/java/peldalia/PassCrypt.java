/*
 * Turns a password into Base64 text of its AES encryption under a key fixed in the class, and
 * turns that text back; both directions go through one cipher helper.
 */
package peldalia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Reversible encryption of the password kept in the config file (AES, stored as Base64 text). */
public class PassCrypt {

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"Buffer.config#pw".getBytes(StandardCharsets.US_ASCII), "AES");

	private static byte[] run(int mode, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(mode, KEY);
			return c.doFinal(data);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("contraseña guardada no válida", e);
		}
	}

	public static String encrypt(String password) {
		return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, password.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Text that is not valid Base64 fails in the decoder with its own IllegalArgumentException
	 * before run is called; a bad length or bad padding fails inside run.
	 */
	public static String decrypt(String stored) {
		return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(stored)), StandardCharsets.UTF_8);
	}
}
