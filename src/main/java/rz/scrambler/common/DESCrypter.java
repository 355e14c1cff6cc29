package rz.scrambler.common;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESCrypter {
	SecretKey key;
	
	public DESCrypter(String key) {
		try {
			this.key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	// returns the Base64 text of the DES cypher, or null if it fails
	public String encrypt(String plainText) {
		try {
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}
	
	// returns the plain text of a Base64 DES cypher, or null if it is not one
	public String decrypt(String cypherText) {
		try {
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.getDecoder().decode(cypherText)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
