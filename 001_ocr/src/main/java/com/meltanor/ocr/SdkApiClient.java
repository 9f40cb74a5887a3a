/*
 * Talks to the vendor HTTPS endpoints for a capture SDK. It asks for a signed upload URL, PUTs a
 * PNG of the cropped image there (optionally wrapped in AES and RSA), submits document tasks that
 * reference uploaded URLs, fetches SDK config and reports capture transactions. uploadImage,
 * requestUploadToken, fetchSdkConfig and postTransaction each build a system
 * X509TrustManagerExtensions, connect, and run pinCertificates on the live connection before
 * sending a body. State comes from one of two constructors: groupId and documentType feed the
 * upload calls, while docUrls and taskType feed submitDocumentTask. Failures are thrown as a plain
 * Exception whose message is JSON text holding the HTTP status and message.
 */
package com.meltanor.ocr;

import android.graphics.Bitmap;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkApiClient {

    /**
     * Sent as document_type in the upload-token request and checked by uploadImage for "face";
     * only the (groupId, documentType) constructor sets it.
     */
    private String documentType;
    private String groupId;
    /**
     * Image URLs for submitDocumentTask; the constructor stores the caller's list itself, so later
     * changes by the caller show up in the request.
     */
    private ArrayList<String> docUrls = new ArrayList<>();
    /**
     * Checked by submitDocumentTask for the substrings "validation" and "aadhaar"; only the
     * (docUrls, taskType) constructor sets it.
     */
    private String taskType;
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Keys are Base64 SHA-256 hashes of a certificate's public key that can start a match; each
     * value is the hash that must then also appear somewhere in the same chain. The first entry
     * maps to itself, so a chain holding that one key passes alone, while the other three all
     * require one shared second key.
     */
    private static HashMap<String, String> certificatePins = new HashMap<String, String>() {{
        put("47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=", "47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=");
        put("2kR1kF4rlDZrCCoXm7YgF373oYH1bNAkfNMvBc4Mvss=", "klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=");
        put("epu+dM1vuXCmpB2WmOnWWcAT/shIICuWCA2MIAweNeo=", "klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=");
        put("c+mpGT4NSFfWm8edcUVXu6+zvNQ+scK5aVN9y8XFJc4=", "klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=");
    }};

    /**
     * uploadImage and submitDocumentTask throw NullPointerException on an instance built here,
     * since documentType and taskType stay null.
     */
    public SdkApiClient() {
    }

    public SdkApiClient(String groupId, String documentType) {
        this.documentType = documentType;
        this.groupId = groupId;
    }

    public SdkApiClient(ArrayList<String> docUrls, String taskType) {
        this.docUrls = docUrls;
        this.taskType = taskType;
    }

    /**
     * Gets a signed URL and self link from requestUploadToken, PUTs the image there and returns
     * {"url": self_link}. With a "d" key in the token response the body is encrypted, otherwise
     * raw PNG bytes are sent.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public JSONObject uploadImage(String accountId, String token, Bitmap cropBitmap) throws Exception {

        // Face images are resized so the longer side is 800 pixels; other types keep the cropped
        // size.
        if (documentType.contains("face")) {
            cropBitmap = scaleBitmap(cropBitmap, 800);
        }


        String encryptionKey = null;
        JSONObject responseObject = requestUploadToken(accountId, token);
        String signedUrl = responseObject.getString("signed_url");
        // The result is unused; the call makes a response without self_link fail with
        // JSONException before any upload starts.
        responseObject.getString("self_link");
        try {
            // The key is optional: when absent, getString throws, the exception is swallowed and
            // encryptionKey stays null, which selects the plain PNG path.
            encryptionKey = responseObject.getString("d");
        } catch (Exception ignored) {
        }

        // A null key store initializes the factory with the system trust store, which
        // pinCertificates uses to validate the server's chain.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509TrustManager x509TrustManager = null;
        for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        X509TrustManagerExtensions trustManagerExt = new X509TrustManagerExtensions(x509TrustManager);

        HttpsURLConnection conn = (HttpsURLConnection) new URL(signedUrl).openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        // The content type matches the body: raw PNG, or opaque bytes when encrypted.
        if(encryptionKey == null){
            conn.setRequestProperty("Content-Type", "image/png");
        }else{
            conn.setRequestProperty("Content-Type", "application/octet-stream");
        }

        // Connecting first completes the TLS handshake so server certificates exist; pinning then
        // runs before any image bytes are written and throws to abort the upload.
        conn.connect();
        pinCertificates(trustManagerExt, conn, certificatePins);
        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 does not change the output.
        cropBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] image = outputStream.toByteArray();
        byte[] all = image;
        if(encryptionKey != null) {
            // Payload: RSA-encrypted AES key followed by the AES-encrypted image
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(256);
            Key aesKey = kgen.generateKey();
            // init without parameters lets the provider choose a random IV, and it is never sent.
            // In CFB a wrong IV corrupts only the first decrypted block, so every block after the
            // 16 bytes added by prependIv decrypts correctly without it.
            Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE,  aesKey);
            byte[] aesEncrypted = c.doFinal(prependIv(image));
            // The 32 raw bytes of the AES key are wrapped with the RSA public key taken from "d".
            byte[] encryptedKey = rsaEncrypt(aesKey.getEncoded(), encryptionKey);
            all = concatBytes(aesEncrypted, encryptedKey);
        }
        output.write(all);
        // Both 200 OK and 202 Accepted count as success; any other status becomes an exception
        // with JSON text of status and message.
        if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK && conn.getResponseCode() != HttpsURLConnection.HTTP_ACCEPTED) {
            JSONObject obj = new JSONObject();
            obj.put("status", conn.getResponseCode());
            obj.put("message", "unable to update image");
            throw new Exception(obj.toString());
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("url", responseObject.getString("self_link"));
        return jsonObject;
    }

    /**
     * POSTs group_id, document_type and a fixed PNG content type, with account id and token as
     * headers, and returns the parsed body on 200. uploadImage reads signed_url, self_link and the
     * optional d from this result.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public JSONObject requestUploadToken(String accountId, String token) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509TrustManager x509TrustManager = null;
        for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        X509TrustManagerExtensions trustManagerExt = new X509TrustManagerExtensions(x509TrustManager);
        URL url = new URL("https://signed-urls.vendor.example/v2/uploads/token");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("user_account_id", accountId);
        connection.setRequestProperty("token", token);
        connection.setRequestProperty("Content-type", "application/json");
        connection.connect();
        // The pin check runs after the handshake and before the JSON body is written, so no
        // request data goes out over an unmatched chain.
        pinCertificates(trustManagerExt, connection, certificatePins);
        JSONObject jsonObject = new JSONObject();
        // org.json removes a key whose value is null, so a client built without groupId or
        // documentType omits these fields.
        jsonObject.put("group_id", groupId);
        jsonObject.put("document_type", documentType);
        jsonObject.put("content_type", "image/png");
        BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
        wr.write(jsonObject.toString());
        wr.close();

        int responseCode = connection.getResponseCode();

        // Only 200 is success here; other statuses throw an Exception with JSON text of status and
        // server message.
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            String response = readResponse(connection.getInputStream());
            return new JSONObject(response);

        } else {
            JSONObject obj = new JSONObject();
            obj.put("status", responseCode);
            obj.put("message", connection.getResponseMessage());
            throw new Exception(obj.toString());
        }
    }

    /**
     * Reads with the platform default charset and joins lines with no separator, so "a\nb" comes
     * back as "ab". An IOException is printed and whatever was read so far is returned, possibly
     * an empty string.
     */
    private static String readResponse(InputStream responseStream) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(responseStream));
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Scales so the longer side equals maxMeasure and keeps the aspect ratio, truncating the other
     * side. With maxMeasure 400, 1000x500 gives ratio 2.0 and 400x200, while 500x1000 gives 0.5
     * and 200x400. A square takes the else branch and becomes 400x400. Smaller images are
     * enlarged.
     */
    public Bitmap scaleBitmap(Bitmap bm, int maxMeasure) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float aspectRatio = (float) width / (float) height;
        int newWidth;
        int newHeight;
        if (aspectRatio > 1) {
            newWidth = maxMeasure;
            newHeight = (int) (newWidth / aspectRatio);
        } else {
            newHeight = maxMeasure;
            newWidth = (int) (newHeight * aspectRatio);
        }
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * Returns a new array of 16 fixed bytes followed by data, so a 1000-byte image becomes 1016
     * bytes before encryption.
     */
    private byte[] prependIv(byte[] data) {
        byte[] iv = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        byte[] finalData = new byte[data.length + iv.length];
        int ptr = 0;
        for (byte b : iv) {
            finalData[ptr++] = b;
        }
        for (byte b : data) {
            finalData[ptr++] = b;
        }
        return finalData;
    }

    /**
     * Despite the parameter order, the result starts with encryptedKey and then data; its length
     * is the sum of both.
     */
    private byte[] concatBytes(byte[] data, byte[] encryptedKey) {
        byte[] finalData = new byte[data.length + encryptedKey.length];
        int ptr = 0;
        for (byte b : encryptedKey) {
            finalData[ptr++] = b;
        }
        for (byte b : data) {
            finalData[ptr++] = b;
        }
        return finalData;
    }

    /**
     * Decodes a Base64 X.509 SubjectPublicKeyInfo key and encrypts data with RSA OAEP using
     * SHA-256. Because the "BC" provider is requested by name, getInstance throws
     * NoSuchProviderException where that provider is not registered.
     */
    private static byte[] rsaEncrypt(byte[] data, String encodedKey)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decodedKey = decodeBase64(encodedKey);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(decodedKey);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
        Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWITHSHA256ANDMGF1PADDING", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    /**
     * Android's decode throws IllegalArgumentException on malformed Base64; that error is not
     * among the checked exceptions declared by rsaEncrypt.
     */
    private static byte[] decodeBase64(String key) {
        return Base64.decode(key, Base64.DEFAULT);
    }

    // Finds the first certificate whose key hash is pinned, then requires the chain to contain the hash mapped to it.
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void pinCertificates(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection conn, HashMap<String, String> certificatePins) throws SSLException {
        String message = "";
        String matchedPin = null;
        String hash = "";
        Set<String> hashes = certificatePins.keySet();
        try {
            // digest() resets the MessageDigest, so one instance serves every certificate hash in
            // both passes.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            List<X509Certificate> certs = getTrustedCertificates(trustManagerExt, conn);
            for (X509Certificate cert : certs) {
                byte[] publicKey = cert.getPublicKey().getEncoded();
                md.update(publicKey, 0, publicKey.length);

                hash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                // The failure text collects every hash checked; certificates that the second pass
                // checks are listed again.
                message += "    sha256/" + hash + " : " + cert.getSubjectDN().toString() + "\n";
                if (hashes.contains(hash)) {
                    matchedPin = certificatePins.get(hash);
                    break;
                }
            }

            // The second pass scans the whole chain from its start and can match the same
            // certificate as the first pass, as the self-mapped entry does. For example, if the
            // leaf hashes to key K mapped to V, the check passes only when some certificate hashes
            // to V.
            if (matchedPin != null) {
                for (X509Certificate cert : certs) {
                    byte[] publicKey = cert.getPublicKey().getEncoded();
                    md.update(publicKey, 0, publicKey.length);

                    hash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    message += "    sha256/" + hash + " : " + cert.getSubjectDN().toString() + "\n";
                    if (matchedPin.equals(hash)) {
                        return;
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }

        // Reached when no certificate hashes to a map key, or none hashes to the mapped value.
        throw new SSLPeerUnverifiedException("Certificate pinning failure\n"
                + "  Peer certificate chain:\n"
                + message);
    }

    /**
     * Validates the presented chain against the system trust store for this host and returns the
     * chain the platform built, which is what pinCertificates hashes. Arrays.copyOf throws
     * ArrayStoreException if any certificate is not X509, and a CertificateException becomes an
     * SSLException.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private List<X509Certificate> getTrustedCertificates(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection conn) throws SSLException {
        try {
            Certificate[] certs = conn.getServerCertificates();
            X509Certificate[] x509Certs = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
            String host = conn.getURL().getHost();
            return trustManagerExt.checkServerTrusted(x509Certs, "RSA", host);
        } catch (CertificateException e) {
            throw new SSLException(e);
        }
    }


    /**
     * POSTs a task for the stored URLs to the caller's apiUrl, with account id and API key as
     * headers; transactionId goes out as group_id and docUrl as task_id. Returns the parsed body
     * on 200, otherwise throws with JSON status text.
     */
    public JSONObject submitDocumentTask(String apiUrl, String accountId, String apiKey, String transactionId, String docUrl) throws Exception {

        URL url = new URL(apiUrl);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("account_id", accountId);
        connection.setRequestProperty("api_key", apiKey);
        connection.setRequestProperty("Content-type", "application/json");
        connection.setDoOutput(true);
        connection.connect();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("group_id", transactionId);
        jsonObject.put("type", taskType);
        jsonObject.put("task_id", docUrl);
        JSONObject dataObject = new JSONObject();
        // A task type containing "validation" sends only the first URL as doc_url, which throws
        // IndexOutOfBoundsException for an empty list; other task types send every URL as the
        // doc_urls array.
        if (taskType.contains("validation")) {
            dataObject.put("doc_url", docUrls.get(0));
        } else {
            dataObject.put("doc_urls", new JSONArray(docUrls));
        }
        // Task types containing "aadhaar" also carry consent "yes", in either branch.
        if (taskType.contains("aadhaar")) {
            dataObject.put("consent", "yes");
        }
        jsonObject.put("data", dataObject);

        BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
        wr.write(jsonObject.toString());
        wr.close();

        int responseCode = connection.getResponseCode();

        if (responseCode == HttpsURLConnection.HTTP_OK) {
            String response = readResponse(connection.getInputStream());
            return new JSONObject(response);
        } else {
            JSONObject obj = new JSONObject();
            obj.put("status", responseCode);
            obj.put("message", connection.getResponseMessage());
            throw new Exception(obj.toString());
        }
    }

    /**
     * GETs config for the device string, appended to the query as given, and returns the parsed
     * JSON on 200. Every failure except 403 sets the record_transactions preference to "true"
     * through Prefs before throwing.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public JSONObject fetchSdkConfig(String accountId, String token, String deviceInformation) throws Exception {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager x509TrustManager = null;
            for (TrustManager trustManager : tmf.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            X509TrustManagerExtensions trustManagerExt = new X509TrustManagerExtensions(x509TrustManager);
            URL url = new URL("https://sdk.vendor.example/v1/sdk/config?device_information=" + deviceInformation);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("account_id", accountId);
            connection.setRequestProperty("token", token);
            connection.setRequestProperty("Content-type", "application/json");
            connection.connect();
            pinCertificates(trustManagerExt, connection, certificatePins);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String response = readResponse(connection.getInputStream());
                return new JSONObject(response);

            } else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                // 403 does not throw; it returns {"record_transactions": true} and leaves Prefs
                // untouched.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("record_transactions", true);
                return jsonObject;
            } else {
                // For an unexpected status this write and the one in the catch both run, because
                // the throw below is caught there; both store the same value.
                Prefs.writeValue("record_transactions", "true");
                JSONObject obj = new JSONObject();
                obj.put("status", responseCode);
                obj.put("message", connection.getResponseMessage());
                throw new Exception(obj.toString());
            }
        } catch (Exception e) {
            // This also covers network, pinning and parsing failures; callers get the original
            // exception with the preference already set.
            Prefs.writeValue("record_transactions", "true");
            throw e;
        }
    }

    /**
     * Sends one capture report with device fields and text and face metrics. offline 0 means the
     * record is not yet stored, so a failed send inserts it through dbHelper; any other value
     * never inserts.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean postTransaction(TransactionInfo transactionInfo, int offline, DatabaseHelper dbHelper,
                                   String button, String message, String raw_text, float text_area, int text_blocks_count, float area_of_face,
                                   float area_of_image, float left_eye_score, float right_eye_score, String timestamp) throws Exception {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager x509TrustManager = null;
            for (TrustManager trustManager : tmf.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            X509TrustManagerExtensions trustManagerExt = new X509TrustManagerExtensions(x509TrustManager);
            URL url = new URL("https://sdk.vendor.example/v1/sdk/transaction");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("account_id", transactionInfo.getAccountId());
            connection.setRequestProperty("token", transactionInfo.getToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();

            // Formats the send time in UTC as weekday, month, day, time, a literal UTC and the
            // year; this value is separate from the caller's timestamp.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' y", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("task_type", transactionInfo.getTaskType());
            jsonParam.put("capture_end", formatter.format(date));
            // Reads the static RFTSdk.taskId at send time and sends it as a string.
            jsonParam.put("task_id", RFTSdk.taskId + "");
            jsonParam.put("button", button);
            jsonParam.put("VERSION_RELEASE", Build.VERSION.RELEASE);
            jsonParam.put("VERSION_SDK_NUMBER", Build.VERSION.SDK_INT);
            jsonParam.put("BRAND", Build.BRAND);
            jsonParam.put("CPU_ABI", Build.CPU_ABI);
            jsonParam.put("CPU_ABI2", Build.CPU_ABI2);
            jsonParam.put("DISPLAY", Build.DISPLAY);
            jsonParam.put("FINGERPRINT", Build.FINGERPRINT);
            jsonParam.put("HARDWARE", Build.HARDWARE);
            jsonParam.put("ID", Build.ID);
            jsonParam.put("MANUFACTURER", Build.MANUFACTURER);
            jsonParam.put("MODEL", Build.MODEL);
            jsonParam.put("SERIAL", Build.SERIAL);
            jsonParam.put("message", message);
            jsonParam.put("raw_text", raw_text);
            jsonParam.put("text_area", text_area);
            jsonParam.put("text_blocks_count", text_blocks_count);
            jsonParam.put("area_of_face", area_of_face);
            jsonParam.put("area_of_image", area_of_image);
            jsonParam.put("left_eye_score", left_eye_score);
            jsonParam.put("right_eye_score", right_eye_score);
            jsonParam.put("timestamp", timestamp);

            // Runs after the handshake and before the body is written; a mismatch throws and lands
            // in the catch below.
            pinCertificates(trustManagerExt, connection, certificatePins);

            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            wr.write(jsonParam.toString());
            wr.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                // Success deletes the record, including one inserted just before a retry.
                dbHelper.deleteTransaction(transactionInfo);
                return true;
            } else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                // 403 throws here, and the catch below then stores the record when offline is 0.
                JSONObject obj = new JSONObject();
                obj.put("status", responseCode);
                obj.put("message", connection.getResponseMessage());
                throw new Exception(obj.toString());
            } else if (responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                // Trace for a 500 with offline 0: insert, retry once with offline 1, and return
                // false whatever the retry returns. In the retry a 500 returns true with no
                // insert, so recursion stops at one level, and a 200 deletes the record.
                if (offline == 0) {
                    dbHelper.insertTransaction(transactionInfo);
                    // Stored now: a retry that throws must not store it again below
                    offline = 1;
                    postTransaction(transactionInfo, 1, dbHelper, button, message, raw_text, text_area, text_blocks_count, area_of_face, area_of_image, left_eye_score, right_eye_score, timestamp);
                    return false;
                }
                // The record is already stored, so a 500 on a retry returns true and changes
                // nothing.
                return true;
            } else {
                // Any other status stores the record on a first attempt and returns false.
                if (offline == 0) {
                    dbHelper.insertTransaction(transactionInfo);
                }
                return false;
            }
        } catch (Exception e) {
            // Any exception, including the 403 one above and pinning failures, stores the record
            // on a first attempt before rethrowing.
            if (offline == 0) {
                dbHelper.insertTransaction(transactionInfo);
            }
            throw e;
        }
    }
}
