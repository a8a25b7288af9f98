/*
 * A lazily created singleton. On first construction it either loads the install's key pair from
 * Base64 strings in the private prefs, or generates a new pair and stores both halves, so later
 * runs reuse the same keys. signMessage signs UTF-8 text with the private key, and encrypt splits
 * data into RSA blocks under the public key. Both turn any crypto failure into
 * IllegalStateException.
 */
package com.velviren.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.velviren.application.Base64;
import com.velviren.application.Utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/*
 * The install's RSA-1024 key pair, made on first use and kept in private prefs: signs and
 * encrypts what the app sends. Licences are checked against the licence server's key.
 */
public class DRMHelper {

	private static final String DRM_PREFS = "AYCE_DRM";
	// Largest plain block for a 1024-bit key with PKCS#1 padding
	private static final int MAX_PLAIN_BLOCK = 117;

	private static DRMHelper instance = null;

	private final KeyPair keyPair;

	/**
	 * Synchronized so that two threads on first use cannot generate two pairs and overwrite each
	 * other's saved keys. Utils.getContext must already be available.
	 */
	public static synchronized DRMHelper getInstance() {
		if (instance == null)
			instance = new DRMHelper(Utils.getContext());
		return instance;
	}

	private DRMHelper(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(DRM_PREFS, Context.MODE_PRIVATE);
		try {
			String publicKey = prefs.getString("publicKey", "");
			// A missing public key means no pair exists yet. The private key is read only when a
			// public key is found, because both are written in the same commit.
			if (publicKey.equals("")) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(1024);
				keyPair = generator.generateKeyPair();
				// getEncoded gives X.509 for the public half and PKCS#8 for the private half,
				// which are the specs the load branch decodes.
				prefs.edit()
						.putString("publicKey", Base64.encodeToString(keyPair.getPublic().getEncoded(), 2))
						.putString("privateKey", Base64.encodeToString(keyPair.getPrivate().getEncoded(), 2))
						.commit();
			} else {
				KeyFactory factory = KeyFactory.getInstance("RSA");
				keyPair = new KeyPair(
						factory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, 2))),
						factory.generatePrivate(new PKCS8EncodedKeySpec(
								Base64.decode(prefs.getString("privateKey", ""), 2))));
			}
		} catch (GeneralSecurityException e) {
			// If construction fails here, instance stays null, so the next getInstance tries
			// again.
			throw new IllegalStateException("RSA unavailable", e);
		}
	}

	/*
	 * SHA1withRSA signature, Base64 without line wrapping (172 characters)
	 */
	public String signMessage(String message) {
		try {
			// A new Signature on each call means callers on different threads share no signing
			// state.
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keyPair.getPrivate());
			signature.update(message.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), 2);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new IllegalStateException("Signing failed", e);
		}
	}

	/*
	 * RSA in blocks, as the data may be longer than one RSA block
	 */
	public byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
			ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
			// Example: 300 bytes are encrypted as chunks of 117, 117 and 66, each giving 128
			// bytes, for 384 bytes in all; empty data gives an empty array.
			for (int i = 0; i < data.length; i += MAX_PLAIN_BLOCK) {
				// Each chunk is padded and encrypted on its own, and the outputs are concatenated
				// in order.
				byte[] block = cipher.doFinal(data, i, Math.min(MAX_PLAIN_BLOCK, data.length - i));
				encrypted.write(block, 0, block.length);
			}
			return encrypted.toByteArray();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/*
	 * The licence's JSON when its signature verifies against the licence server's public key.
	 * This project holds no such key, so no licence verifies: the answer is always null.
	 */
	public String parseSignedLicense(String signedLicense) {
		return null;
	}
}
