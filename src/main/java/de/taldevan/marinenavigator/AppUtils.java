package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the activities, views and tasks: storage folders, file filters, theme,
 * install id, hex decoding, polygon test, route legs and address checks.
 */
public class AppUtils
{
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6_STD = Pattern.compile("^([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
    private static final Pattern IPV6_COMPRESSED = Pattern.compile(
            "^(([0-9a-fA-F]{1,4}(:[0-9a-fA-F]{1,4}){0,6})?)::(([0-9a-fA-F]{1,4}(:[0-9a-fA-F]{1,4}){0,6})?)$");
    private static final Pattern HOST_NAME = Pattern.compile(
            "^(?=.{1,253}$)([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");

    /** Accepts files whose extension matches, in any case ("x.hdx" for "HDX"). */
    public static class ExtensionFilter implements FileFilter
    {
        private final String suffix;

        public ExtensionFilter(String extension)
        {
            suffix = "." + extension.toUpperCase(Locale.US);
        }

        @Override
        public boolean accept(File file)
        {
            return file.isFile() && file.getName().toUpperCase(Locale.US).endsWith(suffix);
        }
    }

    /** Accepts the non-hidden directories: chart-set folders, or the folders a file browser shows. */
    public static class ChartDirectoryFilter implements FileFilter
    {
        @Override
        public boolean accept(File file)
        {
            return file.isDirectory() && !file.isHidden();
        }
    }

    /** A random id made once per install and kept in the preferences. */
    public static synchronized UUID getInstallUuid(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString("install_uuid", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_uuid", id).commit();
        }
        return UUID.fromString(id);
    }

    /** Sets the day or night theme from the preference "day_mode"; call before setContentView. */
    public static void applyTheme(Activity activity)
    {
        String mode = PreferenceManager.getDefaultSharedPreferences(activity).getString("day_mode", "day");
        activity.setTheme("day".equals(mode) ? R.style.MarineNavigatorTheme : R.style.MarineNavigatorTheme_Night);
    }

    /** The app's external files folders on all volumes; [0] is on the primary volume and may be null. */
    public static File[] getStorageDirs(Context context)
    {
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null || dirs.length == 0)
            return new File[] { context.getExternalFilesDir(null) };
        return dirs;
    }

    public static boolean isExternalStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Animators are used unless the system animator duration scale is 0. */
    public static boolean canAnimate(Context context)
    {
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    /** Hex text to bytes, two characters a byte ("0a1B" gives {0x0a, 0x1b}). */
    public static byte[] hexToBytes(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /**
     * Even-odd test of a point against a polygon of longitude/latitude corners. With wrapLongitude
     * (a polygon across 180°) negative longitudes are taken as longitude + 360.
     */
    public static boolean isInsidePolygon(GpsLocation point, GpsLocation[] polygon, boolean wrapLongitude)
    {
        double x = lon(point, wrapLongitude);
        double y = point.getLatitude();
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++)
        {
            double xi = lon(polygon[i], wrapLongitude), yi = polygon[i].getLatitude();
            double xj = lon(polygon[j], wrapLongitude), yj = polygon[j].getLatitude();
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
                inside = !inside;
        }
        return inside;
    }

    private static double lon(GpsLocation location, boolean wrapLongitude)
    {
        double lon = location.getLongitude();
        return (wrapLongitude && lon < 0) ? lon + 360 : lon;
    }

    /** Index of the waypoint nearest to the location, -1 for an empty list. */
    public static int findNearest(GpsLocation location, ArrayList<GpsLocation> waypoints)
    {
        int best = -1;
        float min = Float.MAX_VALUE;
        for (int i = 0; i < waypoints.size(); i++)
        {
            float d = location.distanceTo(waypoints.get(i));
            if (d < min)
            {
                min = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Finds the leg (waypoints i-1 to i) nearest to the location and returns i: when following, the
     * waypoint steered to (i-1 while the location is still before the leg's start, 0 for a
     * one-point route); otherwise the index at which a point is inserted into that leg. -1 when
     * there is no such leg.
     */
    public static int findLeg(GpsLocation location, ArrayList<GpsLocation> waypoints, boolean follow)
    {
        if (follow && waypoints.size() == 1)
            return 0;
        int best = -1;
        double min = Double.MAX_VALUE, bestT = 0;
        // local flat projection around the location: x east, y north, in degrees of latitude
        double k = Math.cos(Math.toRadians(location.getLatitude()));
        for (int i = 1; i < waypoints.size(); i++)
        {
            GpsLocation a = waypoints.get(i - 1), b = waypoints.get(i);
            double ax = lonDiff(a, location) * k, ay = a.getLatitude() - location.getLatitude();
            double bx = lonDiff(b, location) * k, by = b.getLatitude() - location.getLatitude();
            double dx = bx - ax, dy = by - ay;
            double len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
            double px = ax + t * dx, py = ay + t * dy;
            double d = px * px + py * py;
            if (d < min)
            {
                min = d;
                best = i;
                bestT = t;
            }
        }
        return (follow && best > 0 && bestT == 0) ? best - 1 : best;
    }

    private static double lonDiff(GpsLocation a, GpsLocation b)
    {
        double d = a.getLongitude() - b.getLongitude();
        if (d > 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static boolean isIpv4Address(String address)
    {
        return IPV4.matcher(address).matches();
    }

    public static boolean isIpv6Address(String address)
    {
        return IPV6_STD.matcher(address).matches() || IPV6_COMPRESSED.matcher(address).matches();
    }

    public static boolean isHostName(String address)
    {
        return HOST_NAME.matcher(address).matches();
    }
}
