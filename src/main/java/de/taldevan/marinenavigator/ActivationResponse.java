package de.taldevan.marinenavigator;

import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

/**
 * A chart-set header with the activation parts: which install activated the set and the key that
 * decrypts its tiles.
 */
public class ActivationResponse extends HeaderData
{
    public static class Activation
    {
        public UUID installId;
    }

    public static class KeyInfo
    {
        /** null when the header carries no key */
        public SecretKeySpec key;
    }

    /** null when the set is not activated (or was activated by another install) */
    public Activation activation;
    public KeyInfo keyInfo = new KeyInfo();
}
