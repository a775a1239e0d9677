/*
 * Builds self-signed X.509 v1 certificates by writing their DER structure directly: a to-be-signed
 * sequence, the algorithm identifier, and the signature as a BIT STRING. The result is parsed back
 * through CertificateFactory, which rejects malformed encodings. The private helpers compose
 * tag-length-value pieces: tlv encodes one element, seq wraps a SEQUENCE, time writes a UTCTime
 * and cat joins byte arrays.
 */
package com.wm.app.b2b.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Self-signed X.509 v1 certificates for the tests, DER-encoded by hand.
 */
class TestCerts {

    static X509Certificate selfSigned(String dn, KeyPair kp) throws Exception {
        byte[] name = new javax.security.auth.x500.X500Principal(dn).getEncoded();
        // The same algorithm identifier goes both inside the signed part and before the signature,
        // as X.509 requires the two to match.
        byte[] algo = seq(cat(new byte[] { 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b },
                              new byte[] { 0x05, 0x00 }));
        long now = System.currentTimeMillis();
        // Valid from one hour before now until one day after.
        byte[] validity = seq(cat(time(now - 3600000L), time(now + 86400000L)));
        // The current time in milliseconds serves as the serial number; toByteArray gives a
        // positive two's-complement integer.
        byte[] serial = tlv(0x02, BigInteger.valueOf(now).toByteArray());
        // No version field is written, which makes the certificate v1; the issuer and subject are
        // the same name, so the certificate is self-signed.
        byte[] tbs = seq(cat(cat(serial, algo), cat(cat(name, validity), cat(name, kp.getPublic().getEncoded()))));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(kp.getPrivate());
        s.update(tbs);
        // The leading zero is the BIT STRING's count of unused bits.
        byte[] sig = cat(new byte[] { 0 }, s.sign());
        byte[] der = seq(cat(cat(tbs, algo), tlv(0x03, sig)));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] time(long t) {
        // UTCTime format with a two-digit year, always in UTC.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return tlv(0x17, f.format(new java.util.Date(t)).getBytes());
    }

    private static byte[] seq(byte[] content) {
        return tlv(0x30, content);
    }

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = content.length;
        // Short form below 128; 0x81 plus one length byte up to 255; otherwise 0x82 plus two
        // bytes, e.g. n = 300 gives 0x82 0x01 0x2c. Content must therefore stay below 65536 bytes.
        if (n < 128) out.write(n);
        else if (n < 256) { out.write(0x81); out.write(n); }
        else { out.write(0x82); out.write(n >> 8); out.write(n & 0xff); }
        out.write(content, 0, n);
        return out.toByteArray();
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
