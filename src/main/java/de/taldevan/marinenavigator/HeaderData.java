package de.taldevan.marinenavigator;

import java.util.UUID;

/**
 * The chart-set header (.HDX file, an XML document) as far as the activation server's answer is
 * checked: the set's name, the address that activates it and the token naming the device.
 */
public class HeaderData
{
    public static class Token
    {
        public UUID deviceId;
    }

    public String name;
    public String activationUrl;
    /** null until the set is activated */
    public Token token;
}
