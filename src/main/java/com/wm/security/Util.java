package com.wm.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
        return MessageDigest.getInstance(DIGEST_ALGORITHM).digest(data);
    }
}
