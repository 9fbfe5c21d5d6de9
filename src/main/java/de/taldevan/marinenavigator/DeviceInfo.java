/*
 * Gives one UUID per process for this device, made from the Android id on first use and kept in a
 * static instance.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Identity of this device: a UUID made from its Android id.
 */
public class DeviceInfo
{
    private static DeviceInfo instance;
    private final UUID deviceId;

    private DeviceInfo(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The same Android id always gives the same name-based UUID. A null id becomes the text
        // "null" through String.valueOf.
        deviceId = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized DeviceInfo getInstance(Context context)
    {
        if(instance == null)
        {
            // The application context is passed on, not the caller's context, so the static
            // instance is built without holding an activity.
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    public UUID getDeviceId()
    {
        return deviceId;
    }
}
