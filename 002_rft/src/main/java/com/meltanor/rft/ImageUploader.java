/*
 * Uploads a bitmap to a storage URL handed out by a token service, checking server key pins on
 * each HTTPS connection. uploadImage first scales the image and then calls requestUploadToken. The
 * token reply's JSON supplies the signed PUT URL, the self link returned to the caller, and
 * optionally an RSA public key under "d". Each connection is connected and then passed through
 * getTrustedChain and verifyPins before its body is written. When a key is present, the PNG is
 * AES-encrypted and the AES key is RSA-wrapped; otherwise the plain PNG is sent, and failures
 * escape unchecked via sneakyThrow.
 */
package com.meltanor.rft;

import android.graphics.Bitmap;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ImageUploader {

	/**
	 * Maps the base64 SHA-256 pin of a certificate public key to a second pin. verifyPins needs
	 * some certificate in the trusted chain to match a key, and some certificate in that chain to
	 * match the paired value. When key and value are equal, one matching certificate satisfies
	 * both.
	 */
	private static HashMap<String, String> pinnedHashes = new HashMap<String,String>() {
		{
			put("47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=", "47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=");
			put("2kR1kF4rlDZrCCoXm7YgF373oYH1bNAkfNMvBc4Mvss=", "klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=");
			put("epu+dM1vuXCmpB2WmOnWWcAT/shIICuWCA2MIAweNeo=", "klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=");
			put("c+mpGT4NSFfWm8edcUVXu6+zvNQ+scK5aVN9y8XFJc4=", "klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=");
		}
	};
	private String documentType;
	private ArrayList<File> files = new ArrayList<>();
	private String groupId;

	/**
	 * The account id becomes group_id and type becomes document_type in every token request body,
	 * while the account id passed to each method goes into the request headers instead.
	 */
	public ImageUploader(String accountId, String type){
		this.documentType = type;
		this.groupId = accountId;
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	public JSONObject uploadImage(String accountID, String apiKey, Bitmap bm){
		try {
			String publicKey = null;

			// The longest side becomes 800 pixels; see scaleBitmap for worked sizes.
			Bitmap compressedBM = scaleBitmap(bm, 800);
			//request upload token
			JSONObject uploadObj = requestUploadToken(accountID, apiKey);
			String signedURL = uploadObj.getString("signed_url");
			String selfLink = uploadObj.getString("self_link");
			// getString throws when "d" is absent, so publicKey stays null and the image is sent
			// as plain PNG.
			try{
				publicKey = uploadObj.getString("d");
			} catch (Exception e){
				// no key given: the image is sent unencrypted
			}
			Log.d("SELFLINK",selfLink);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());

			// A null KeyStore makes the factory use the platform's default trusted roots.
			tmf.init((KeyStore) null);

			// Get hold of the default trust manager
			X509TrustManager x509Tm = null;
			// The first X509TrustManager found is the one wrapped; X509TrustManagerExtensions
			// needs API 17, hence the annotation on this method.
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					x509Tm = (X509TrustManager) tm;
					break;
				}
			}

			// Wrap it in X509TrustManagerExtensions
			X509TrustManagerExtensions trustManagerExt = new X509TrustManagerExtensions(x509Tm);


			URL url = new URL(signedURL);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("PUT");
			urlConnection.setDoOutput(true);
			// The content type has to agree with the body chosen below: raw PNG without a key,
			// encrypted bytes with one.
			if(publicKey == null){
				urlConnection.setRequestProperty("Content-Type", "image/png");
			} else {
				urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
			}
			urlConnection.connect();


			// Pins are checked on the connected session before getOutputStream, so a mismatch
			// throws before any image bytes are written.
			verifyPins(trustManagerExt, urlConnection, pinnedHashes);

			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			compressedBM.compress(Bitmap.CompressFormat.PNG, 100, blob);
			byte[] buffer = blob.toByteArray();
			if(publicKey != null){
				//AES Encrypt buffer
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				keyGen.init(256);
				Key secKey = keyGen.generateKey();
				// CFB with no padding gives ciphertext exactly as long as its input, so the
				// encrypted part is the PNG length plus the 16 header bytes.
				Cipher cipherAES = Cipher.getInstance("AES/CFB/NoPadding");

				cipherAES.init(Cipher.ENCRYPT_MODE, secKey);
				//RSA ecrypt secKey
				byte [] rsaEncryptedKey = encryptRsa(secKey.getEncoded(),publicKey);

				// The header goes in front of the PNG before encryption, so it forms the first 16
				// bytes of the ciphertext.
				byte[] finalData = cipherAES.doFinal(prependHeader(buffer));


				//append both and send it
				buffer = concatBytes(finalData,rsaEncryptedKey);
			}

			// With a key, the body is the RSA-wrapped AES key followed by the AES ciphertext,
			// because concatBytes writes its second argument first.
			wr.write(buffer);

			// Both 200 and 202 count as success. Any other code throws an Exception whose message
			// is a JSON string with status and message, and the catch below rethrows it unchanged.
			if(urlConnection.getResponseCode()!=HttpURLConnection.HTTP_OK && urlConnection.getResponseCode()!=HttpURLConnection.HTTP_ACCEPTED){
				JSONObject error = new JSONObject();
				error.put("status",urlConnection.getResponseCode());
				error.put("message","unable to update image");
				throw new Exception(error.toString());
			}else{
				JSONObject success = new JSONObject();
				// The caller gets only the self link from the token reply, not the signed URL.
				success.put("url",uploadObj.getString("self_link"));
				return success;
			}



		} catch (Exception e) {
			// sneakyThrow lets the original checked exception escape even though the method
			// declares none.
			throw sneakyThrow(e);
		}

	}

	/**
	 * Posts the document metadata to the fixed token endpoint and returns the parsed JSON reply;
	 * uploadImage reads signed_url, self_link and optionally d from it.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	public JSONObject requestUploadToken(String accountID, String apiKey){

		try {

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());

			tmf.init((KeyStore) null);

			// Get hold of the default trust manager
			X509TrustManager x509Tm = null;
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					x509Tm = (X509TrustManager)tm;
					break;
				}
			}

			// Wrap it in X509TrustManagerExtensions
			X509TrustManagerExtensions trustManagerExt = new X509TrustManagerExtensions(x509Tm);


			URL url = new URL("https://api.docservice.example/v2/uploads/token");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			// Credentials travel as request headers, not in the JSON body.
			conn.setRequestProperty("user_account_id",accountID);
			conn.setRequestProperty("token",apiKey);
			conn.setRequestProperty("Content-type","application/json");

			conn.connect();

			// The same pin check as the upload runs here, before the JSON body is written.
			verifyPins(trustManagerExt, conn, pinnedHashes);

			JSONObject postObj =  new JSONObject();
			postObj.put("group_id", groupId);
			postObj.put("document_type", documentType);
			postObj.put("content_type","image/png");

			Writer writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
			writer.write(postObj.toString());
			// Closing the writer flushes the body; getResponseCode then completes the exchange.
			writer.close();

			// Starts the query
			int respCode = conn.getResponseCode();
			// Only 200 is accepted here, unlike the upload, which also takes 202. Other codes
			// throw an Exception carrying the status and the server's response message as JSON.
			if (respCode == HttpURLConnection.HTTP_OK) {
				//this means success
				String response = readStream(conn.getInputStream());
				return new JSONObject(response);
			}else{
				JSONObject error =  new JSONObject();
				error.put("status",respCode);
				error.put("message",conn.getResponseMessage());
				throw new Exception(error.toString());
			}
		} catch (Exception e) {
			Log.d("EXCEPTION OCCURED >>", e.toString());
			throw sneakyThrow(e);
		}

	}
	/**
	 * Reads the stream line by line and joins the lines with no separator, so line breaks in the
	 * body are dropped. An IOException is printed, and whatever was read so far is returned.
	 */
	private static String readStream(InputStream is) {
		BufferedReader in = null;
		String inputLine = "";
		StringBuilder body = new StringBuilder();
		try {
			in = new BufferedReader(
					new InputStreamReader(is));

			while ((inputLine = in.readLine()) != null) {
				body.append(inputLine);
			}

		}catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return body.toString();
	}

	//public method
	public Bitmap scaleBitmap(Bitmap src, int maxImageSize){
		// Scales so the longer side equals maxImageSize, keeping the aspect ratio and enlarging
		// small images too. For example, 1600x1200 has ratio 1.33 and becomes 800x600, 1200x1600
		// has ratio 0.75 and becomes 600x800, and a square takes the else branch and becomes
		// 800x800.
		int width = src.getWidth();
		int height = src.getHeight();
		float ratio = (float) width / height;
		if (ratio > 1) {
			width = maxImageSize;
			height = (int) (width / ratio);
		} else {
			height = maxImageSize;
			width = (int) (height * ratio);
		}

		// Passing true turns on filtering while resizing.
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	// Prepends a fixed 16-byte block to the data before AES encryption
	private byte[] prependHeader(byte[] blob){
		// The header is the byte values 0 through 15 in order, followed by the data, so the result
		// is blob.length + 16 bytes.
		byte[] iv = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};
		byte[] newblob = new byte[iv.length+blob.length];
		int j = 0;
		for (byte b : iv) {
			newblob[j++] = b;
		}
		for (byte c : blob){
			newblob[j++] = c;
		}
		return newblob;
	}

	/**
	 * Despite the parameter order, the output starts with encryptedKey and ends with block; its
	 * length is the sum of both.
	 */
	private byte [] concatBytes(byte[] block,byte[] encryptedKey){
		byte[] finalbuff = new byte[encryptedKey.length+block.length];
		int j = 0;
		for (byte b : encryptedKey) {
			finalbuff[j++] = b;
		}
		for (byte c : block){
			finalbuff[j++] = c;
		}

		return finalbuff;
	}

	/**
	 * The key string is base64 of an X.509 SubjectPublicKeyInfo. The data is wrapped with RSA OAEP
	 * using SHA-256 through the "BC" provider, so the output length equals the key modulus in
	 * bytes.
	 */
	private static byte[] encryptRsa(byte[] data, String key)  throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

		byte[] keyBytes = decodeBase64(key);

		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey pubKey = keyFactory.generatePublic(keySpec);

		Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWITHSHA256ANDMGF1PADDING","BC");
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		return cipher.doFinal(data);
	}

	private static byte[] decodeBase64(String base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	//SSL Util Private Methods
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void verifyPins(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection con,
							final HashMap<String, String> pins) {
		try {
			List<X509Certificate> trustedChain = null;
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				throw new SSLException(e);
			}
			byte[] publicKey = null;
			String pinString = null;
			String peerChain = "";

			boolean keyPinVerified = false;
			String pinnedKey = null;

			// getTrustedChain throws if the platform does not trust the server chain, so pins are
			// only compared against a validated chain.
			trustedChain = getTrustedChain(trustManagerExt, con);
			final Set<String> keys = pins.keySet();
			// First pass: find any certificate whose pin is a key of pins, and remember its paired
			// pin.
			for (X509Certificate cert : trustedChain) {
				// /!\ Extract SubjectPublicKeyInfo, not the certificate only
				publicKey = cert.getPublicKey().getEncoded();
				// Compute the pin of this cert, and check it out
				md.update(publicKey, 0, publicKey.length);
				// digest() also resets md, so each certificate is hashed on its own; the pin is
				// the unwrapped base64 of the SHA-256 of the encoded public key.
				pinString = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
				// peerChain collects "sha256/pin : subject" lines for the failure message.
				peerChain = peerChain + "    sha256/" + pinString + " : " + cert.getSubjectDN().toString() + "\n";
				if (keys.contains(pinString)) {
					keyPinVerified = true;
					pinnedKey = pins.get(pinString);
					break;
				}
			}

			// Second pass: return as soon as any certificate in the chain has the paired pin,
			// including the certificate that matched the key.
			if (keyPinVerified) {
				for (X509Certificate cert : trustedChain) {
					// /!\ Extract SubjectPublicKeyInfo, not the certificate only
					publicKey = cert.getPublicKey().getEncoded();
					// Compute the pin of this cert, and check it out
					md.update(publicKey, 0, publicKey.length);
					pinString = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
					peerChain = peerChain + "    sha256/" + pinString + " : " + cert.getSubjectDN().toString() + "\n";
					if (pinnedKey.equals(pinString)) {
						return;
					}
				}
				// Reached when the paired pin appears nowhere in the chain.
				throw new SSLPeerUnverifiedException("Certificate pinning failure\n"
						+ "  Peer certificate chain:\n" + peerChain);
			}

			// Reached when no certificate matched any key of pins.
			throw new SSLPeerUnverifiedException("Certificate pinning failure\n"
					+ "  Peer certificate chain:\n" + peerChain);
		} catch (Exception e) {
			// Wrapped SSLExceptions and pin failures reach the caller unchecked.
			throw sneakyThrow(e);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	private List<X509Certificate> getTrustedChain(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection con) {
		try {
			List<X509Certificate> certChain = null;

			Certificate[] certs = null;
			X509Certificate[] x509certs = null;
			try {
				// getServerCertificates needs an established connection, which is why callers
				// connect first.
				certs = con.getServerCertificates();
				x509certs = Arrays.copyOf(certs, certs.length, X509Certificate[].class);

				// Given the host name, checkServerTrusted builds the chain up to a trusted root
				// and returns it; a CertificateException on failure becomes an SSLException.
				certChain = trustManagerExt.checkServerTrusted(x509certs, "RSA", con.getURL().getHost());

			} catch (CertificateException e) {
				throw new SSLException(e);
			}
			return certChain;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so the compiler accepts a checked
		// Throwable. The method never returns; callers write "throw sneakyThrow(e)" only so the
		// compiler sees control flow end.
		throw (T) thrown;
	}
	
}
