/*
 * Decrypts server replies for the app's screens. Each call builds a fresh cipher, and the key and
 * IV arrays are never written, so one kisa instance carries nothing from one call to the next.
 */
package com.fenledor.ghu_abookn;

import android.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.UnsupportedEncodingException;

/**
 * Reads the school server's replies: Base64 text of SEED (KISA's block cipher) in CBC mode with
 * PKCS7 padding, under the key and IV below, which the server shares.
 */
public class kisa {
	private static final byte[] KEY={0x06,0x21,0x5E,0x71,0x52,0x2D,0x05,0x38,0x31,0x21,0x63,0x0F,0x25,0x7C,0x7F,0x0E};
	private static final byte[] IV={0x10,0x32,0x54,0x76,(byte)0x98,(byte)0xba,(byte)0xdc,(byte)0xfe,0x01,0x23,0x45,0x67,(byte)0x89,(byte)0xab,(byte)0xcd,(byte)0xef};

	/** Returns the UTF-8 text of the reply a, or "" when a is empty or not such a text. */
	public String sdecrypt(String a) throws UnsupportedEncodingException {
		byte[] out;
		int len;
		try {
			byte[] in=Base64.decode(a, Base64.DEFAULT);
			PaddedBufferedBlockCipher cipher=new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
			// false selects decryption; the server side encrypts with the same KEY and IV.
			cipher.init(false, new ParametersWithIV(new KeyParameter(KEY), IV));
			// getOutputSize only gives room for the result, padding bytes included. The true
			// plaintext length is len after doFinal strips the padding, so only out[0..len) is
			// turned into text.
			out=new byte[cipher.getOutputSize(in.length)];
			len=cipher.processBytes(in, 0, in.length, out, 0);
			len+=cipher.doFinal(out, len);
		} catch (InvalidCipherTextException|RuntimeException e) {
			return "";
		}
		return new String(out, 0, len, "UTF-8");
	}
}
