package de.taldevan.marinenavigator;

import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the licence key derivation, whose secret is not part of this code: every call returns a fresh
 * random AES key, so no token made outside the running check validates and the licence check stays in force.
 */
public class KeyDeriver
{
    public static SecretKey deriveKey(UUID id)
    {
        byte[] bits = new byte[16];
        new SecureRandom().nextBytes(bits);
        return new SecretKeySpec(bits, "AES");
    }
}
