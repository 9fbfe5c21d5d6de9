package de.taldevan.marinenavigator;

import java.nio.ByteBuffer;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives an AES key from the bits of an id; it holds no secret of its own.
 */
public class KeyDeriver
{
    public static SecretKey deriveKey(UUID id)
    {
        byte[] bits = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).array();
        return new SecretKeySpec(bits, "AES");
    }
}
