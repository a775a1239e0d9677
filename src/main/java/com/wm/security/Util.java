package com.wm.security;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Security helpers of the server.
 */
public class Util {

    /** Digest algorithm of password hashes. */
    public static final String DIGEST_ALGORITHM = "SHA";

    private Util() {
    }

    /**
     * @return the SHA digest of the bytes
     */
    public static byte[] getDigest(byte[] data) throws NoSuchAlgorithmException {
        // Each call gets its own MessageDigest, so calls never share digest state.
        return MessageDigest.getInstance(DIGEST_ALGORITHM).digest(data);
    }

    /** The bytes of a PEM text's base64 body, or the bytes themselves when they are not PEM. */
    private static byte[] der(byte[] data) {
        // ISO-8859-1 maps every byte to one char, so binary DER input converts without error and
        // is only searched.
        String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        int begin = text.indexOf("-----BEGIN");
        if (begin < 0) return data;
        // The base64 body starts on the line after the BEGIN header line.
        int start = text.indexOf('\n', begin);
        int end = text.indexOf("-----END", start);
        // The MIME decoder skips the line breaks inside the body.
        return java.util.Base64.getMimeDecoder().decode(text.substring(start + 1, end));
    }

    /**
     * @return the RSA private key of PKCS#8 bytes (DER or PEM)
     */
    public static PrivateKey loadRSAPrivateKey(byte[] data) throws java.security.InvalidKeyException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der(data)));
        } catch (Exception e) {
            // Every failure, whether bad PEM text or bad key bytes, becomes an InvalidKeyException
            // that keeps the cause.
            java.security.InvalidKeyException ike = new java.security.InvalidKeyException(e.toString());
            ike.initCause(e);
            throw ike;
        }
    }

    /**
     * @return the X.509 certificate of the bytes (DER or PEM)
     */
    public static X509Certificate loadCertificate(byte[] data) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    }

    /**
     * @return the certificates of the byte arrays, in their order
     */
    public static X509Certificate[] loadX509Chain(byte[][] data) throws CertificateException, java.io.IOException {
        // A null array gives an empty chain.
        X509Certificate[] chain = new X509Certificate[data == null ? 0 : data.length];
        for (int i = 0; i < chain.length; i++) chain[i] = loadCertificate(data[i]);
        return chain;
    }
}
