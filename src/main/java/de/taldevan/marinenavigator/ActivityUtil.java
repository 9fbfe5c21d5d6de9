package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for chart folders: a chart is an .MNX file plus the tile folder of the same base
 * name. Other files (such as .HDX headers) stay where they are.
 */
public class ActivityUtil
{
    private static final String TAG = ActivityUtil.class.getName();

    /** Counts the charts handled; each call goes on from getProgress(), the count so far. */
    public interface ProgressListener
    {
        void onProgress(Integer progress);

        Integer getProgress();
    }

    /** Moves each .MNX chart of src with its tile folder into dst. Returns the number of charts moved. */
    public static int moveFiles(File src, File dst, ProgressListener listener)
    {
        int count = 0;
        File[] charts = src.listFiles(new AppUtils.ExtensionFilter("MNX"));
        if (charts == null)
            return 0;
        int start = listener.getProgress();
        for (int i = 0; i < charts.length; i++)
        {
            File chart = charts[i];
            File tiles = tileFolder(chart);
            if (chart.renameTo(new File(dst, chart.getName())))
            {
                if (tiles.isDirectory() && !tiles.renameTo(new File(dst, tiles.getName())))
                    Log.e(TAG, "Cannot move " + tiles.getName());
                count++;
            } else
                Log.e(TAG, "Cannot move " + chart.getName());
            listener.onProgress(start + i + 1);
        }
        return count;
    }

    /** Copies each .MNX chart of src with its tile folder into dst. Returns the number of charts copied. */
    public static int copyFiles(File src, File dst, ProgressListener listener)
    {
        int count = 0;
        File[] charts = src.listFiles(new AppUtils.ExtensionFilter("MNX"));
        if (charts == null)
            return 0;
        int start = listener.getProgress();
        for (int i = 0; i < charts.length; i++)
        {
            File chart = charts[i];
            try
            {
                File tiles = tileFolder(chart);
                if (tiles.isDirectory())
                    copyTree(tiles, new File(dst, tiles.getName()));
                copyFile(chart, new File(dst, chart.getName()));
                count++;
            } catch (IOException e)
            {
                Log.e(TAG, "Cannot copy " + chart.getName());
            }
            listener.onProgress(start + i + 1);
        }
        return count;
    }

    public static void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        try
        {
            OutputStream out = new FileOutputStream(dst);
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally
            {
                out.close();
            }
        } finally
        {
            in.close();
        }
        dst.setLastModified(src.lastModified());
    }

    public static void deleteRecursively(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursively(child);
        if (!file.delete())
            Log.e(TAG, "Cannot delete " + file.getPath());
    }

    private static void copyTree(File src, File dst) throws IOException
    {
        dst.mkdirs();
        File[] children = src.listFiles();
        if (children != null)
            for (File child : children)
            {
                if (child.isDirectory())
                    copyTree(child, new File(dst, child.getName()));
                else
                    copyFile(child, new File(dst, child.getName()));
            }
    }

    private static File tileFolder(File chart)
    {
        String path = chart.getPath();
        return new File(path.substring(0, path.lastIndexOf('.')));
    }
}
