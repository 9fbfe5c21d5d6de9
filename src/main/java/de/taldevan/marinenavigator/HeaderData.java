package de.taldevan.marinenavigator;

import java.util.UUID;

/**
 * The chart-set header (.HDX file, an XML document) as far as the activation server's answer is
 * checked: the address that activates the set and the token naming the device.
 */
public class HeaderData
{
    public static class Token
    {
        public UUID deviceId;
    }

    public String activationUrl;
    /** null until the set is activated */
    public Token token;
}
