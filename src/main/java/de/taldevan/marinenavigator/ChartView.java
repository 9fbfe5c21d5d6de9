/*
 * Renders a scrollable, zoomable and rotatable chart from 240×320 pixel bitmap tiles and converts
 * between chart pixels and screen points. A background AsyncTask decodes tiles from a per-zoom zip
 * file, which may be decrypted, or from bundled world assets. It stores them in a static cache
 * keyed by zoom factor, column and row, and onDraw paints whatever is cached. The view state is
 * midScreenPosition (a chart pixel) shown at midScreenOffset (a screen pixel), plus zoom and
 * rotationOffset; the pan, pinch, centering and orientation methods change these and then call
 * updateTiles, which recomputes the tile grid and restarts the loader when the grid moved.
 * setChartAt switches charts, clears the cache and rebuilds outlines of calibrated charts, which
 * autoSwitchChart and switchToNeighbourChart search for another chart covering a location.
 */
package de.taldevan.marinenavigator;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChartView extends View {
    private final static String TAG = ChartView.class.getName();
    /**
     * Static, so the night color filter that setChartAt sets or clears here applies to every
     * ChartView instance.
     */
    private final static Paint tilePaint = new Paint();
    private final static Paint outlinePaint = new Paint();
    /**
     * Key is zoomFactor * 1000000 + column * 1000 + row, so zoom 2, column 5, row 7 gives 2005007.
     * For columns and rows from 0 to 999 the parts come back as k / 1000000, k % 1000000 / 1000
     * and k % 1000. The eviction loop and onDraw both rely on this.
     */
    private static ConcurrentHashMap <Integer, Bitmap> tileCache = new ConcurrentHashMap<>();
    /**
     * The single current loader. updateTiles cancels it and installs a pending replacement, and
     * the cancelled loader's onCancelled starts that replacement.
     */
    private static ChartTileLoader tileTask = null;
    private SharedPreferences preferences;

    // map offset over tile zone
    private float offsetX;
    /**
     * Set by updateTiles to the distance, in tile pixels at the current fast zoom factor, from the
     * grid's top left corner to the screen's top left corner; onDraw translates the canvas by the
     * negated values.
     */
    private float offsetY;

    // start column and row to draw using drawBitmap()
    private int tileColumn;
    /**
     * May be negative when the view reaches past the chart's top or left edge; onDraw and the
     * loader skip negative indices.
     */
    private int tileRow;

    // number of columns and rows to draw using drawBitmap()
    private int tileCountX;
    private int tileCountY;

    // zoom of cached tiles
    private int tileZoom;

    // chart data cached with tiles
    private Chart chart;

    // blank white tile
    private Bitmap blankTile;

    // screen diagonal measured in tile pixels
    private int tileBufferSize = 0;

    // chart position shown at midScreenOffset
    private ChartPosition midScreenPosition = new ChartPosition();

    // screen position (in pixel) for midScreenPosition
    private ScreenPoint midScreenOffset = new ScreenPoint();

    // simple rotation offset (in degrees) around midScreenOffset
    private float rotationOffset = 0.0f;


    /**
     * Selects which rotation setChartOrientation, setChartAt, setTrueCourse and rotateBy compute.
     */
    private ChartOrientation chartOrientation = ChartOrientation.TRUE_NORTH;
    private SwitchMode switchMode = SwitchMode.AUTOMATIC;
    /**
     * Built once in initialize and wrapped in a ColorMatrixColorFilter by setChartAt for night
     * mode.
     */
    private ColorMatrix colorMatrix;
    /**
     * With ColorMatrix semantics each color channel becomes 255 minus itself and alpha passes
     * through unchanged, so red 200 becomes 55.
     */
    private float[] colorMatrixValues = {
            -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
            0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
            0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };

    // zooming (one = no zoom)
    private float zoom = 1.0f;
    /**
     * Gesture scale seen at the previous pinch step; zoom is multiplied by the ratio of the new
     * scale to this one.
     */
    private float pinchStartScale;

    /**
     * Boundary of a chart converted into pixel coordinates of the chart currently shown, so onDraw
     * can draw it as a closed polygon through positionToScreen.
     */
    private class ChartOutline {

        private ChartPosition[] points;

        /**
         * Reads the outer chart field, so it has to be created after setChartAt has assigned
         * this.chart, as it is there.
         */
        ChartOutline(Chart pChart) {
            // iterate over all chart positions
            points = new ChartPosition[pChart.boundary.size()];

            int i = 0;
            for (GpsLocation wp : pChart.boundary) {
                GpsLocation p = new GpsLocation(wp);
                // When the other chart wraps longitude and the shown one does not, negative
                // longitudes are moved up by 360, so -170 becomes 190.
                if (pChart.wrapLongitude && !chart.wrapLongitude && wp.getLongitude() < 0.0) {
                    p.setLongitude(wp.getLongitude() + 360.0);
                }
                // In the opposite case a non-negative longitude is moved up by 360 when the other
                // chart's projection places its pixel (20, 20) at a negative longitude.
                if (chart.wrapLongitude && !pChart.wrapLongitude && pChart.projection2.toLocation(new ChartPosition(20.0f, 20.0f)).getLongitude() < 0.0 && wp.getLongitude() >= 0.0) {
                    p.setLongitude(wp.getLongitude() + 360.0);
                }
                // Each boundary point goes through the shown chart's projection, so the outline
                // lines up with its tiles.
                points[i++] = chart.geoToPixel(p);
            }
        }
    }

    /**
     * Keyed by chart name; besides drawing, its key set is the list of candidates that
     * autoSwitchChart and switchToNeighbourChart examine.
     */
    private HashMap<String, ChartOutline> outlines = new HashMap<>();

    // temp helper
    Rect srcRect = new Rect();
    /**
     * Both rects are reused by onDraw for every coarse fallback, so no Rect is allocated per
     * frame.
     */
    Rect dstRect = new Rect();

    /**
     * The animator writes rotationOffset on every frame. The scroll animator is a repeating ticker
     * that moves midScreenOffset along the scroller. All three stay null when AppUtils.canAnimate
     * is false, so callers check for null.
     */
    private ValueAnimator rotationAnimator;
    private ValueAnimator scrollAnimator;
    private Scroller scroller;

    /**
     * Fills tileCache for one snapshot of the view's grid. It evicts tiles outside the grid,
     * decodes the center tile and then rings around it, and adds coarse tiles at twice the zoom
     * factor when memory allows. It posts a redraw after the center tile and after each ring. It
     * holds the view only weakly so it does not keep a closed view alive.
     */
    public static class ChartTileLoader extends AsyncTask<Void, Integer, Boolean> {
        private int startColumn;
        private int startRow;
        private int tileCountX;
        private int tileCountY;
        private int zoomLevel;
        private int columnCount;
        private int rowCount;
        private boolean encrypted;
        private File zip;
        private File coarseZip;
        private String chartFolder;
        private WeakReference<View> viewRef;
        private boolean lowMemory = true;
        private ArrayList<Bitmap> pendingBitmaps = new ArrayList<>();
        private BitmapFactory.Options opts = new BitmapFactory.Options();

        /**
         * Copies the grid state at creation, so the run works on a fixed grid even while the user
         * keeps panning.
         */
        public ChartTileLoader(ChartView view) {
            this.viewRef = new WeakReference<>(view);
            startColumn = view.tileColumn;
            startRow = view.tileRow;
            tileCountX = view.tileCountX;
            tileCountY = view.tileCountY;
            zoomLevel = view.tileZoom;
            encrypted = view.chart.encrypted;
            chartFolder = view.chart.fileName;
            // Chart size in tiles at full resolution; a width of 1000 pixels gives 1000 / 240 + 1
            // = 5 columns.
            columnCount = view.chart.size.width / 240 + 1;
            rowCount = view.chart.size.height / 320 + 1;

            // Without a tile directory both zip fields stay null and openTileStream reads the
            // bundled world assets. The coarse archive is named after zoomLevel * 2 and is only
            // looked up below factor 8, the largest one onDraw uses.
            if (view.chart.tileDirectory != null) {
                zip = new File(view.chart.tileDirectory, String.valueOf(zoomLevel));
                if (zoomLevel < 8) {
                    coarseZip = new File(view.chart.tileDirectory, String.valueOf(zoomLevel * 2));
                }
            }
            // Decodes at full size, matching the 240×320 bitmaps that decodeTile passes for reuse.
            opts.inSampleSize = 1;
        }

        /**
         * Runs on the UI thread once a cancelled run has ended. If updateTiles has already put a
         * not yet started replacement in tileTask, it is started here, so two loaders do not write
         * the cache at the same time.
         */
        @Override
        protected void onCancelled() {
            if (ChartView.tileTask != null && ChartView.tileTask.getStatus() != Status.RUNNING) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ChartView.tileTask.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    ChartView.tileTask.execute(new Void[0]);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            Runtime runtime = Runtime.getRuntime();

            // estimate whether memory is short
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                // Free heap is max minus total plus free. The need is two tiles per grid cell,
                // fine and coarse, at 240 × 320 × 4 bytes, plus 5000000. A 3×4 grid gives 24 ×
                // 307200 = 7372800, so the need is 12372800 bytes.
                lowMemory = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() < tileCountX * 2 * tileCountY * 320 * 240 * 4 + 5000000;
            } else {
                // Same estimate, but tiles already in the cache are subtracted from the count of
                // tiles still to load.
                lowMemory = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() < (tileCountX * 2 * tileCountY - tileCache.size()) * 320 * 240 * 4 + 5000000;
            }

            // A coarse grid of the same size centered on the same point at half the coordinates.
            // With startColumn 10 and tileCountX 4 it gives (10 + 2) / 2 - 2 = 4, and coarse
            // columns 4 to 7 cover fine columns 8 to 15.
            int coarseStartColumn = (startColumn + tileCountX / 2) / 2 - tileCountX / 2;
            int coarseStartRow = (startRow + tileCountY / 2) / 2 - tileCountY / 2;
            // iterate tile cache to remove some tiles (we keep old ones as
            // drop-ins)
            for (Integer k : tileCache.keySet()) {
                // The concurrent map allows removal while its key set is iterated. Kept are tiles
                // of the current grid and, only when memory is not low, coarse tiles inside the
                // coarse grid; all others are evicted.
                if (!((k / 1000000 == zoomLevel
                        && k % 1000000 / 1000 >= startColumn && k % 1000000 / 1000 < startColumn + tileCountX
                        && k % 1000 >= startRow && k % 1000 < startRow + tileCountY) || (!lowMemory &&
                        k / 1000000 == (zoomLevel * 2)
                                && k % 1000000 / 1000 >= coarseStartColumn && k % 1000000 / 1000 < coarseStartColumn
                                + tileCountX && k % 1000 >= coarseStartRow && k % 1000 < coarseStartRow + tileCountY))) {

                    // From KitKat on, mutable evicted bitmaps are kept in pendingBitmaps so
                    // decodeTile can decode new tiles into them through inBitmap.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Bitmap bm = tileCache.remove(k);
                        if (bm != null && bm.isMutable()) {
                            pendingBitmaps.add(bm);
                        }
                    } else {
                        tileCache.remove(k);
                    }
                }
            }

            ZipFile zipFile = null;
            ZipFile coarseZipFile = null;

            // A failed open leaves zipFile null, which sends openTileStream to the bundled world
            // assets.
            try {
                if (zip != null) {
                    zipFile = new ZipFile(zip, ZipFile.OPEN_READ);
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot open zip file", e);
            }

            // Tile columns and rows that exist at this zoom factor, rounded up: 5 columns at
            // factor 2 give (5 - 1) / 2 + 1 = 3.
            int columnSteps = (columnCount - 1) / zoomLevel + 1;
            int rowSteps = (rowCount - 1) / zoomLevel + 1;

            int halfStartCol = tileCountX / 2;

            // add first bitmap (screen center)
            int halfStartRow = tileCountY / 2;
            // The center tile is decoded first and on its own, so a redraw can show it before the
            // rings are loaded.
            if (startColumn + halfStartCol >= 0 && startColumn + halfStartCol < columnSteps
                    && startRow + halfStartRow >= 0 && startRow + halfStartRow < rowSteps) {

                decodeTile(zipFile, zoomLevel, startColumn + halfStartCol, startRow
                        + halfStartRow);

            }

            // invalidate
            View view = viewRef.get();
            // postInvalidate may be called from this background thread; the weak reference is null
            // once the view is gone.
            if (view != null) {
                view.postInvalidate();
            }

            // add spiral of tiles
            for (int z = 1; z <= Math.max(Math.min(columnSteps, halfStartCol), Math
                    .min(rowSteps, halfStartRow)); z++) {
                // top tiles (left to right)
                int row = startRow + halfStartRow - z;
                // Ring z goes top row left to right, right column top to bottom, bottom row right
                // to left, then left column bottom to top, and each side stops one short of the
                // next corner. With both halves 2 and z = 1 it visits (1,1), (2,1), (3,1), (3,2),
                // (3,3), (2,3), (1,3) and (1,2). Every side is clipped to the grid and to the
                // chart's columnSteps by rowSteps.
                if (halfStartRow >= z && row >= 0 && row < rowSteps) {
                    // Starting at -startColumn or later keeps startColumn + i at or above zero
                    // when the grid begins left of the chart.
                    for (int i = Math.max(Math.max(halfStartCol - z, 0), -startColumn); i < halfStartCol
                            + z && i < tileCountX; ++i) {
                        // Columns only grow inside this loop, so the first one past the chart ends
                        // the side.
                        if (startColumn + i >= columnSteps) {
                            break;
                        }

                        decodeTile(zipFile, zoomLevel, startColumn + i, row);
                        // Cancellation is checked after every tile, so a replaced loader stops
                        // within one decode; the archive is closed through Chart.close before
                        // returning false.
                        if (isCancelled()) {
                            Chart.close(zipFile);
                            return false;
                        }
                    }
                }

                // right tiles (top to bottom)
                int column = startColumn + halfStartCol + z;
                // The right column is visited only while it is still inside the grid and the
                // chart.
                if (halfStartCol + z < tileCountX && column >= 0 && column < columnSteps) {
                    for (int i = Math.max(Math.max(halfStartRow - z, 0), -startRow); i < halfStartRow
                            + z && i < tileCountY; ++i) {
                        if (startRow + i >= rowSteps) {
                            break;
                        }

                        decodeTile(zipFile, zoomLevel, column, startRow + i);
                        if (isCancelled()) {
                            Chart.close(zipFile);
                            return false;
                        }
                    }
                }

                // bottom tiles (right to left)
                row = startRow + halfStartRow + z;
                if (halfStartRow + z < tileCountY && row >= 0 && row < rowSteps) {
                    // The bottom row starts at the smallest of the ring's right end, the grid's
                    // last column and the chart's last column, then walks left.
                    for (int i = Math.min(Math.min(halfStartCol + z, tileCountX - 1),
                            columnSteps - startColumn - 1); i > halfStartCol - z && i >= 0; --i) {
                        // Indices only fall here, so the first column left of the chart ends the
                        // side.
                        if (startColumn + i < 0) {
                            break;
                        }
                        decodeTile(zipFile, zoomLevel, startColumn + i, row);
                        if (isCancelled()) {
                            Chart.close(zipFile);
                            return false;
                        }
                    }
                }

                // left tiles (bottom to top)
                column = startColumn + halfStartCol - z;
                if (halfStartCol >= z && column >= 0 && column < columnSteps) {
                    for (int i = Math.min(Math.min(halfStartRow + z, tileCountY - 1),
                            rowSteps - startRow - 1); i > halfStartRow - z && i >= 0; --i) {
                        if (startRow + i < 0) {
                            break;
                        }
                        decodeTile(zipFile, zoomLevel, column, startRow + i);
                        if (isCancelled()) {
                            Chart.close(zipFile);
                            return false;
                        }
                    }
                }

                // invalidate
                if (view != null) {
                    // One redraw per finished ring lets tiles appear ring by ring instead of all
                    // at the end.
                    view.postInvalidate();
                }
            }

            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot close resources");
            }

            // Coarse tiles are loaded only when the estimate above allows them, row by row within
            // each column and not as a spiral, into keys at zoomLevel * 2, which is the key
            // onDraw's fallback looks up.
            if (!lowMemory) {
                try {
                    if (coarseZip != null) {
                        coarseZipFile = new ZipFile(coarseZip, ZipFile.OPEN_READ);

                        for (int i = Math.max(0, -coarseStartColumn); i < tileCountX; ++i) {
                            // Coarse columns and rows stop at the coarse level's step count, half
                            // that of the current level rounded up: 5 columns give 3.
                            if (i + coarseStartColumn >= (columnSteps + 1) / 2) {
                                break;
                            }

                            // The row bound uses the same rounded-up half of rowSteps as the
                            // column bound.
                            for (int j = Math.max(0, -coarseStartRow); j < tileCountY; ++j) {
                                if (j + coarseStartRow >= (rowSteps + 1) / 2) {
                                    break;
                                }

                                // Stored under factor zoomLevel * 2 so onDraw finds it as the
                                // coarse tile for fastZoomFactor * 2.
                                decodeTile(coarseZipFile, zoomLevel * 2, i + coarseStartColumn, j
                                        + coarseStartRow);
                                if (isCancelled()) {
                                    Chart.close(coarseZipFile);
                                    return false;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Cannot open zip file", e);
                }
            }

            // Reached also after an IOException above, so an opened coarse archive is closed in
            // that case too.
            try {
                if (coarseZipFile != null) {
                    coarseZipFile.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot close resources");
            }

            return true;
        }

        /**
         * Runs on the UI thread after a run that was not cancelled; it lets the view recompute its
         * grid and redraw, then drops the static reference.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            ChartView view = (ChartView) viewRef.get();
            if (view != null) {
                view.updateTiles();
            }
            this.viewRef = null;
            tileTask = null;
        }

        /**
         * Shows six values in the sounding units label, the first three divided down to MiB. When
         * the first minus the second plus the third is below 2048 × 1024 × 2 bytes it writes a
         * heap dump, but not when the dump file already exists, plus a marker file named after the
         * message.
         */
        @Override
        protected void onProgressUpdate(Integer... memory) {
            TextView units = (TextView) (((MarineNavigator) MarineNavigator
                            .getAppContext()).findViewById(R.id.sounding_units));
            String msg = String.format("m:%3d t:%3d f:%3d c:%3d b:%3d p:%1d",
                    memory[0] / (1024 * 1024), memory[1] / (1024 * 1024),
                    memory[2] / (1024 * 1024), memory[3], memory[4], memory[5]);
            units.setText(msg);
            if ((memory[0] - memory[1] + memory[2]) < 2048 * 1024 * 2) {
                try {
                    File file = new File("/sdcard/dump.hprof");
                    if (!file.exists()) {
                        Debug.dumpHprofData("/sdcard/dump.hprof");
                        new File("/sdcard/dump-" + msg).createNewFile();
                        Toast.makeText(MarineNavigator.getAppContext(), "Writing dump", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MarineNavigator.getAppContext(), "Cannot write dump", Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Entry names use pixel offsets, not tile indices: decodeTile passes column * 240 and row
         * * 320, so tile (2, 1) is entry "480-320". Without an archive the same name is read under
         * world/<zoomLevel>/ in the assets. Returns null when an encrypted chart has no activation
         * header or key; decodeTile then skips that tile.
         */
        private InputStream openTileStream(ZipFile zip, int column, int row) throws IOException,
                InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
                NoSuchPaddingException {

            InputStream in;
            if (zip != null) {
                if (encrypted) {
                    // An encrypted entry begins with 32 bytes of text that AppUtils.hexToBytes()
                    // turns into the IV, then two bytes that are skipped; the rest goes to
                    // ChartCipher.decrypt().
                    byte[] iv = new byte[32];
                    InputStream inTmp = zip.getInputStream(zip.getEntry(String.valueOf(column)
                            + "-" + String.valueOf(row)));
                    inTmp.read(iv);
                    SecretKeySpec key = null;
                    IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.hexToBytes(new String(iv)));
                    inTmp.read();
                    inTmp.read();
                    // Headers are looked up by the chart file name without a trailing .hdx or
                    // .HDX, so "harbour.HDX" becomes "harbour".
                    ActivationResponse  activationResponse = (ActivationResponse) MarineNavigator.getHeadersByName().get(chartFolder.replaceAll("(\\.hdx$|\\.HDX)$", ""));
                    if (activationResponse != null) {
                        key = activationResponse.keyInfo.key;
                        if (key != null) {
                            InputStream decryptIn = ChartCipher.decrypt(inTmp,
                                    ivSpec, key);
                            in = decryptIn;
                        } else {
                            inTmp.close();
                            in = null;
                        }
                    } else {
                        inTmp.close();
                        in = null;
                    }
                } else {
                    in = zip.getInputStream(zip.getEntry(String.valueOf(column) + "-"
                            + String.valueOf(row)));
                }
            } else {
                in = MarineNavigator.getAssetManager().open(
                        "world/" + String.valueOf(zoomLevel) + "/" + String.valueOf(column) + "-"
                                + String.valueOf(row));
            }
            return in;
        }

        /**
         * Decodes one tile into tileCache unless its key is already there. Any exception is logged
         * and the tile is left out, so onDraw shows the coarse fallback or nothing in that place.
         */
        @SuppressLint("NewApi")
        private void decodeTile(ZipFile zip, int zoomFactor, int column, int row) {
            InputStream in = null;
            int key = zoomFactor * 1000000 + column * 1000 + row;

            if (!tileCache.containsKey(key)) {
                int tileX = column * 240;
                int tileY = row * 320;

                try {
                    in = openTileStream(zip, tileX, tileY);
                    if (in == null) {
                        return;
                    }

                    Bitmap outBitmap;
                    // Reuses an evicted bitmap when one is waiting. On KitKat and later a new
                    // 240×320 ARGB_8888 bitmap is passed as inBitmap instead, so the result is
                    // mutable and can itself be reused after eviction.
                    if (pendingBitmaps.size() > 0) {
                        opts.inBitmap = pendingBitmaps.remove(0);
                        outBitmap = BitmapFactory.decodeStream(in, null, opts);
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            outBitmap = BitmapFactory.decodeStream(in);
                        } else {
                            opts.inBitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
                            outBitmap = BitmapFactory.decodeStream(in, null, opts);
                        }
                    }
                    // decodeStream returns null for data it cannot decode; ConcurrentHashMap.put
                    // then throws NullPointerException, which the catch below logs, and no entry
                    // is stored.
                    tileCache.put(key, outBitmap);
                } catch (Exception e) {
                    Log.e(TAG, "Exception when opening image: " + zoomFactor + " - "
                            + Integer.toString(column) +
                            " - " + Integer.toString(row) + ")");
                } finally {
                    // Runs on every path; after the early return for a null stream there is
                    // nothing to close.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Cannot close input stream", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each constructor stores the context before initialize, which reads the preferences from it.
     */
    public ChartView(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initialize();
    }

    /**
     * Rotation still needed for north to point up. In TRUE_NORTH, rotationOffset equals the first
     * two terms, so the result is 0.
     */
    public float getAngle() {
        return (float) chart.angle - (float) chart.northAngleAt(midScreenPosition) - rotationOffset;
    }

    public Chart getChart() {
        return chart;
    }

    public ChartOrientation getChartOrientation() {
        return chartOrientation;
    }

    public ScreenPoint getMidScreenOffset() {
        return midScreenOffset;
    }

    public SwitchMode getSwitchMode() {
        return switchMode;
    }

    public float getZoom() {
        return zoom;
    }

    public ChartPosition getMidScreenPosition() {
        return midScreenPosition;
    }

    /**
     * Tiles are drawn in tile-pixel space after translate, rotate and scale about the point behind
     * midScreenOffset. The canvas is restored before the outlines, which positionToScreen already
     * rotates and scales.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(-offsetX, -offsetY);
        canvas.rotate(-rotationOffset, offsetX + midScreenOffset.x, offsetY + midScreenOffset.y);
        // Picks the coarsest factor among 8, 4, 2 and 1 that is below 2 / zoom. Zoom 0.3 gives 4
        // (drawn at 1.2), zoom 0.1 gives 8 (drawn at 0.8), and zoom 1 gives 1.
        int fastZoomFactor = 8;
        while (fastZoomFactor > 1 && !(fastZoomFactor < 2.0f / zoom)) {
            fastZoomFactor /= 2;
        }
        canvas.scale(zoom * fastZoomFactor, zoom * fastZoomFactor, offsetX + midScreenOffset.x, offsetY + midScreenOffset.y);
        // Columns before 0 and beyond the chart's last tile column at this factor are skipped; the
        // row loop below does the same for rows.
        for (int i = (tileColumn < 0 ? -tileColumn : 0); i < (tileCountX - tileColumn
                >= chart.size.width / (240 * fastZoomFactor) + 1
                ? chart.size.width / (240 * fastZoomFactor) + 1 - tileColumn : tileCountX); ++i) {
            for (int j = (tileRow < 0 ? -tileRow : 0); j < (tileCountY - tileRow
                    >= chart.size.height / (320 * fastZoomFactor) + 1
                    ? chart.size.height / (320 * fastZoomFactor) + 1 - tileRow : tileCountY); ++j) {
                // Same key formula as the loader, with fastZoomFactor as the zoom part.
                Bitmap bm = tileCache.get(fastZoomFactor * 1000000 + (tileColumn + i) * 1000
                        + (tileRow + j));

                if (bm != null) {
                    canvas.drawBitmap(bm, i * 240, j * 320, tilePaint);
                } else {
                    // Fallback is the tile at twice the factor and half the indices. Column parity
                    // picks the left or right 120 pixels and row parity the top or bottom 160,
                    // stretched to 240×320. Tile (5, 2) uses coarse tile (2, 1) from x 120, y 0.
                    Bitmap coarseTile = tileCache.get(fastZoomFactor * 2 * 1000000 + ((tileColumn + i) / 2)
                            * 1000 + ((tileRow + j) / 2));

                    if (coarseTile != null) {
                        srcRect.left = Math.abs(tileColumn + i) % 2 * 240 / 2;
                        srcRect.top = Math.abs(tileRow + j) % 2 * 320 / 2;
                        srcRect.right = srcRect.left + 120;
                        srcRect.bottom = srcRect.top + 160;
                        dstRect.left = i * 240;
                        dstRect.top = j * 320;
                        dstRect.right = dstRect.left + 240;
                        dstRect.bottom = dstRect.top + 320;
                        canvas.drawBitmap(coarseTile, srcRect, dstRect, tilePaint);
                    }
                }
            }
        }
        canvas.restore();
        // Outlines are shown unless the nav_chart_outlines preference is false.
        boolean outlinesEnabled = preferences.getBoolean("nav_chart_outlines", true);
        if (outlinesEnabled) {
            for (ChartOutline outline : outlines.values()) {
                // Fewer than three points make no polygon. Each point starts one segment of four
                // floats, and the last segment returns to point 0. For three points the segments
                // are p0-p1, p1-p2 and p2-p0.
                if (outline.points.length > 2) {
                    float line[] = new float[(outline.points.length) * 4];
                    ScreenPoint p = positionToScreen(outline.points[0]);
                    line[0] = line[line.length - 2] = p.x;
                    line[1] = line[line.length - 1] = p.y;
                    for (int i = 1; i < outline.points.length; ++i) {
                        p = positionToScreen(outline.points[i]);
                        line[i * 4 - 2] = line[i * 4] = p.x;
                        line[i * 4 - 1] = line[i * 4 + 1] = p.y;
                    }
                    canvas.drawLines(line, outlinePaint);
                }
            }
        }
    }

    /**
     * Reapplying the orientation moves midScreenOffset to the new center, or to the lower part of
     * the view in TRUE_COURSE mode, before the grid is recomputed.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setChartOrientation(chartOrientation);
        updateTiles();
    }

    /**
     * Shows the chart centered at zoom 1.
     */
    public void setChart(Chart chart) {
        setChartAt(chart, null, 1.0f);
    }

    /**
     * When the target differs by more than 180 degrees, rotationOffset is first shifted by 360 so
     * the turn takes the short way. From 350 toward 10 it becomes -10 and animates to 10 in 40 +
     * 20 × 4 = 120 ms. The scroller meanwhile moves midScreenOffset to its target over 800 ms.
     * Without animators the values are set at once.
     */
    @SuppressLint("NewApi")
    public void setChartOrientation(ChartOrientation chartOrientation) {
        this.chartOrientation = chartOrientation;
        boolean animate = false;
        switch (chartOrientation) {
            case CHART_UP:
                // Chart up means no rotation, so the target is 0.
                if (Math.abs(0.0f - rotationOffset) > 180) {
                    rotationOffset += (0.0f - rotationOffset > 0) ? 360 : -360;
                }
                animate = AppUtils.canAnimate(context);
                if (animate && rotationAnimator != null && scroller != null &&
                        scrollAnimator != null) {
                    rotationAnimator.setDuration(40 + (int) Math.abs(rotationOffset - 0.0f) * 4);
                    rotationAnimator.setFloatValues(rotationOffset, 0.0f);
                    rotationAnimator.start();
                    scroller.startScroll((int) midScreenOffset.x,
                            (int) midScreenOffset.y,
                            getWidth() / 2 - (int) midScreenOffset.x,
                            getHeight() / 2 - (int) midScreenOffset.y, 800);
                    scrollAnimator.start();
                    break;
                }
                rotationOffset = 0.0f;
                midScreenOffset.x = getWidth() / 2;
                midScreenOffset.y = getHeight() / 2;
                updateTiles();
                break;
            case COMPASS_HEADING:
            case TRUE_NORTH:
                // Both modes start north up; rotateBy later adds the compass heading in
                // COMPASS_HEADING.
                float rotationAngle = (float) chart.angle -
                        (float) chart.northAngleAt(midScreenPosition);
                if (Math.abs(rotationAngle - rotationOffset) > 180) {
                    rotationOffset += (rotationAngle - rotationOffset > 0) ? 360 : -360;
                }
                animate = AppUtils.canAnimate(context);
                if (animate && rotationAnimator != null && scroller != null &&
                        scrollAnimator != null) {
                    rotationAnimator.setDuration(40 + (int) Math.abs(rotationOffset - rotationAngle) * 4);
                    rotationAnimator.setFloatValues(rotationOffset, rotationAngle);
                    rotationAnimator.start();
                    scroller.startScroll((int) midScreenOffset.x,
                            (int) midScreenOffset.y,
                            getWidth() / 2 - (int) midScreenOffset.x,
                            getHeight() / 2 - (int) midScreenOffset.y, 800);
                    scrollAnimator.start();
                    break;
                } else {
                    rotationOffset = rotationAngle;
                    midScreenOffset.x = getWidth() / 2;
                    midScreenOffset.y = getHeight() / 2;
                    updateTiles();
                    break;
                }
            case TRUE_COURSE:
                // Same north-up angle at first, but the center point is placed at 8/10 of the
                // height when the view is at least as tall as wide and 9/10 otherwise, so 800 on a
                // view 1000 pixels high.
                rotationAngle = (float) chart.angle -
                        (float) chart.northAngleAt(midScreenPosition);
                if (Math.abs(rotationAngle - rotationOffset) > 180) {
                    rotationOffset += (rotationAngle - rotationOffset > 0) ? 360 : -360;
                }
                animate = AppUtils.canAnimate(context);
                if (animate && rotationAnimator != null && scroller != null &&
                        scrollAnimator != null) {
                    rotationAnimator.setDuration(40 + (int) Math.abs(rotationOffset - rotationAngle) * 4);
                    rotationAnimator.setFloatValues(rotationOffset, rotationAngle);
                    rotationAnimator.start();
                    scroller.startScroll((int) midScreenOffset.x,
                            (int) midScreenOffset.y,
                            getWidth() / 2 - (int) midScreenOffset.x,
                            getHeight() * (getHeight() >= getWidth() ? 8 : 9) / 10 - (int) midScreenOffset.y, 800);
                    scrollAnimator.start();
                    break;
                } else {
                    rotationOffset = rotationAngle;
                    midScreenOffset.x = getWidth() / 2;
                    midScreenOffset.y = getHeight() * (getHeight() >= getWidth() ? 8 : 9) / 10;
                    updateTiles();
                    break;
                }
        }
    }

    /**
     * Switching to AUTOMATIC immediately re-runs chart selection at the current center.
     */
    public void setSwitchMode(SwitchMode switchMode) {
        this.switchMode = switchMode;
        if (switchMode == SwitchMode.AUTOMATIC) {
            centerOnMidScreen();
        }
        ((MarineNavigator) MarineNavigator.getAppContext()).findViewById(R.id.earth)
                    .invalidate();
    }

    /**
     * Acts only in TRUE_COURSE mode. The target is the course plus the north-up angle at the
     * center, animated over a fixed 1000 ms when possible.
     */
    @SuppressLint("NewApi")
	public void setTrueCourse(float trueCourse) {
        if (chartOrientation == ChartOrientation.TRUE_COURSE) {
            float newRotationOffset = trueCourse + (float) chart.angle - (float) chart.northAngleAt(midScreenPosition);
            if (Math.abs(newRotationOffset - rotationOffset) > 180) {
                rotationOffset += (newRotationOffset - rotationOffset > 0) ? 360 : -360;
            }
            if (AppUtils.canAnimate(context)) {
                if (rotationAnimator != null) {
                    rotationAnimator.setDuration(1000);
                    rotationAnimator.setFloatValues(rotationOffset, newRotationOffset);
                    rotationAnimator.start();
                    return;
                }
            }
            rotationOffset = newRotationOffset;
            invalidateViews();
        }
    }

    /**
     * Sets up the shared paints, the night color matrix and, when AppUtils.canAnimate allows, the
     * animators used by the orientation methods.
     */
    @SuppressLint("NewApi")
	private void initialize() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        tileColumn = 0;
        tileRow = 0;
        BitmapFactory.decodeResource(getResources(), R.drawable.out_of_range);
        this.blankTile = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        blankTile.eraseColor(Color.WHITE);
        tilePaint.setAntiAlias(false);
        // Bitmap filtering smooths tiles scaled by zoom * fastZoomFactor in onDraw.
        tilePaint.setFilterBitmap(true);
        // night colors: hue rotation by 180 degrees, then inversion
        double radians = Math.PI;
        float cosx = (float) Math.cos(radians);
        float sinx = (float) Math.sin(radians);
        float[] hueValues = new float[]{
                0.62f * cosx + 0.38f - 0.38f * sinx,
                -0.475f * sinx + (0.475f - 0.475f * cosx),
                0.905f * sinx + (0.095f - 0.095f * cosx),
                0.0f,
                0.0f,
                0.143f * sinx + (0.38f - 0.38f * cosx),
                0.525f * cosx + 0.475f + 0.14f * sinx,
                (0.095f - 0.095f * cosx) - 0.283f * sinx,
                0.0f,
                0.0f,
                (0.38f - 0.38f * cosx) - 0.62f * sinx,
                (0.475f - 0.475f * cosx) + 0.475f * sinx,
                0.905f * cosx + 0.095f + 0.095f * sinx,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                1.0f,
                0.0f
        };
        colorMatrix = new ColorMatrix(hueValues);
        // postConcat applies the inversion after the hue rotation, in the order the comment above
        // gives.
        colorMatrix.postConcat(new ColorMatrix(colorMatrixValues));
        outlinePaint.setAntiAlias(false);
        outlinePaint.setColor(0x80FF0000);
        outlinePaint.setStyle(Paint.Style.FILL);
        outlinePaint.setStrokeWidth(2.0f);
        // Every user of these animators checks for null, because they are created only when
        // AppUtils.canAnimate returns true.
        if (AppUtils.canAnimate(context)) {
            rotationAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            rotationAnimator.setInterpolator(new LinearInterpolator());
            rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onAnimationUpdate(ValueAnimator animation) {
                    rotationOffset = (Float) animation.getAnimatedValue();
                    invalidateViews();
                }
            });
            scroller = new Scroller(context);
            // Repeats without end as a frame ticker. Each update moves midScreenOffset to the
            // scroller's current position and recomputes tiles, and the animation cancels itself
            // once the scroller has finished.
            scrollAnimator = ValueAnimator.ofInt(0, 1);
            scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scrollAnimator.setRepeatMode(ValueAnimator.RESTART);
            scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!scroller.isFinished()) {
                        scroller.computeScrollOffset();
                        midScreenOffset.x = scroller.getCurrX();
                        midScreenOffset.y = scroller.getCurrY();
                        updateTiles();
                    } else {
                        animation.cancel();
                    }
                }
            });
        }
    }

    /**
     * Casts the context to Activity, so the view must be created with an Activity context. Overlay
     * views missing from the layout are skipped.
     */
    private void invalidateViews() {
        ChartView.this.invalidate();
        View nv = ((Activity) context).findViewById(R.id.navigation_view);
        if (nv != null) {
            nv.invalidate();
        }
        nv = ((Activity) context).findViewById(R.id.route_view);
        if (nv != null) {
            nv.invalidate();
        }
        nv = ((Activity) context).findViewById(R.id.way_points_view);
        if (nv != null) {
            nv.invalidate();
        }
        nv = ((Activity) context).findViewById(R.id.track_view);
        if (nv != null) {
            nv.invalidate();
        }
        nv = ((Activity) context).findViewById(R.id.ais_view);
        if (nv != null) {
            nv.invalidate();
        }
        nv = ((Activity) context).findViewById(R.id.compass);
        if (nv != null) {
            nv.invalidate();
        }
    }

    private Context context;

    /**
     * Recomputes the tile grid from midScreenPosition, midScreenOffset and zoom. It starts a new
     * loader when the grid, the factor or an empty cache calls for one, and redraws in every case.
     */
    @SuppressLint("NewApi")
	private void updateTiles() {
        // determine fast zoom factor
        int fastZoomFactor = 8;
        while (fastZoomFactor > 1 && !(fastZoomFactor < 2.0f / zoom)) {
            fastZoomFactor /= 2;
        }

        float mapZoom = fastZoomFactor * zoom;
        // Twice the distance from the screen origin to the rotation center, so the grid covers the
        // screen at any angle. A centered 480×800 view gives sqrt(4 × (240² + 400²)) ≈ 933, hence
        // 933 / 240 + 2 = 5 columns and 933 / 320 + 2 = 4 rows at map zoom 1.
        double zoomedScreenMaxDim = Math.sqrt(4 * (midScreenOffset.x * midScreenOffset.x + midScreenOffset.y * midScreenOffset.y));
        tileBufferSize = (int) (zoomedScreenMaxDim / mapZoom);
        int columnPixels = 240;
        int rowPixels = 320;
        int tileCountX = tileBufferSize / columnPixels + 2;
        int tileCountY = tileBufferSize / rowPixels + 2;
        // First column is the center minus half the grid width, rounded to the nearest tile by
        // adding or subtracting half a tile before the truncating division. With x 2000, factor 1
        // and 5 columns: 2000 - 600 = 1400, plus 120 gives 1520, and 1520 / 240 = 6, so offsetX =
        // 2000 - 240 - 1440 = 320.
        int column = (int) midScreenPosition.x / fastZoomFactor - (tileCountX * columnPixels / 2);
        column += column > 0 ? columnPixels / 2 : -columnPixels / 2;
        column /= columnPixels;
        offsetX = midScreenPosition.x / fastZoomFactor - midScreenOffset.x - column * columnPixels;
        int row = (int) midScreenPosition.y / fastZoomFactor - (tileCountY * rowPixels / 2);
        row += row > 0 ? rowPixels / 2 : -rowPixels / 2;
        row /= rowPixels;
        offsetY = midScreenPosition.y / fastZoomFactor - midScreenOffset.y - row * rowPixels;
        // Small pans inside the same grid only redraw; a new loader is made only when something in
        // this test changed.
        if (tileCache.isEmpty() || this.tileCountX != tileCountX || this.tileCountY != tileCountY
                || this.tileColumn != column || this.tileRow != row
                || this.tileZoom != fastZoomFactor) {
            this.tileCountX = tileCountX;
            this.tileCountY = tileCountY;
            tileColumn = column;
            tileRow = row;
            tileZoom = fastZoomFactor;
            // A running loader is cancelled with interruption and its replacement is left pending,
            // to be started by the old loader's onCancelled.
            if (tileTask != null) {
                tileTask.cancel(true);
                tileTask = new ChartTileLoader(this);
            } else {
                tileTask = new ChartTileLoader(this);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    tileTask.execute(new Void[0]);
                } else {
                    tileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }
        invalidateViews();
    }

    /**
     * Returns the new mode; switching to AUTOMATIC immediately re-runs chart selection at the
     * current center.
     */
    public SwitchMode toggleSwitchMode() {
        if (switchMode == SwitchMode.AUTOMATIC) {
            switchMode = SwitchMode.MANUAL;
        } else {
            switchMode = SwitchMode.AUTOMATIC;
            centerOnMidScreen();
        }

        ((MarineNavigator) MarineNavigator.getAppContext()).findViewById(R.id.earth)
                .invalidate();

        return switchMode;
    }

    public enum SwitchMode {
        MANUAL,
        AUTOMATIC
    }

    public enum ChartOrientation {
        TRUE_COURSE,
        TRUE_NORTH,
        CHART_UP,
        COMPASS_HEADING
    }

    /**
     * Multiplies zoom by the ratio to pinchStartScale, which is left unchanged here; the center
     * stays where it is.
     */
    public void applyPinchZoom(float scale, ScreenPoint pivot) {
        zoom *= Math.abs(scale) / pinchStartScale;
        updateTiles();
    }

    /**
     * Only runs chart selection at that point's location; it does not move the center itself.
     */
    public void centerOnPosition(ChartPosition point) {
        autoSwitchChart(chart.pixelToGeo(point));
    }

    /**
     * Screen rotation of north at the given chart position, counted the same way as getAngle.
     */
    public float bearingTo(ChartPosition pos) {
        return (float) chart.angle -
                (float) chart.northAngleAt(pos) - rotationOffset;
    }

    /**
     * Applies the step since the last call and shifts the center so the chart point under the
     * pivot stays put. From scale 1 to 1.25 with the pivot 100 pixels right of center, zoom grows
     * by 1.25 and the center moves 100 × 0.25 / 1.25 = 20 chart pixels right.
     */
    public void pinchZoom(float scale, ScreenPoint pivot) {
        scale = Math.abs(scale);
        zoom *= scale / pinchStartScale;
        midScreenPosition.x += (pivot.x - midScreenOffset.x) * (scale / pinchStartScale - 1) / zoom;
        midScreenPosition.y += (pivot.y - midScreenOffset.y) * (scale / pinchStartScale - 1) / zoom;
        pinchStartScale = scale;
        updateTiles();
    }

    /**
     * Must be called at the start of each gesture, because pinchZoom divides by this value.
     */
    public void setPinchStartScale(float scale, ScreenPoint pivot) {
        pinchStartScale = Math.abs(scale);
    }

    public void centerAt(ChartPosition point) {
        Chart shown = chart;
        centerOnPosition(point);
        // A switched chart is already centred on the point, in its own pixels.
        if (chart == shown) {
            midScreenPosition.x = point.x;
            midScreenPosition.y = point.y;
        }
        // The north angle differs across a chart, so TRUE_NORTH recomputes the rotation at the new
        // center.
        if (chartOrientation == ChartOrientation.TRUE_NORTH) {
            rotationOffset = (float) chart.angle - (float) chart.northAngleAt(midScreenPosition);
        }
        updateTiles();
    }

    /**
     * Acts only in COMPASS_HEADING mode. The target is heading plus north-up angle plus
     * declination, which is left out when NaN. Changes of up to 5 degrees are applied at once;
     * larger ones animate for 50 ms plus 2 ms per degree.
     */
    @SuppressLint("NewApi")
	public void rotateBy(float compassHeading, float declination) {
        if (chartOrientation == ChartOrientation.COMPASS_HEADING) {
            float newRotationOffset = compassHeading + (float) chart.angle -
                    (float) chart.northAngleAt(midScreenPosition);
            if (!Float.isNaN(declination)) {
                newRotationOffset += declination;
            }
            if (Math.abs(newRotationOffset - rotationOffset) > 180) {
                rotationOffset += (newRotationOffset - rotationOffset > 0) ? 360 : -360;
            }
            if (AppUtils.canAnimate(context)) {
                if (rotationAnimator != null && Math.abs(rotationOffset - newRotationOffset) > 5) {
                    rotationAnimator.setDuration(50 + (int) Math.abs(rotationOffset - newRotationOffset) * 2);
                    rotationAnimator.setFloatValues(rotationOffset, newRotationOffset);
                    rotationAnimator.start();
                    return;
                }
            }
            rotationOffset = newRotationOffset;
            invalidateViews();
        }
    }

    /**
     * Zero and negative zooms are ignored.
     */
    public void setZoom(float zoom) {
        if (zoom > 0.0f) {
            this.zoom = zoom;
            updateTiles();
        }
    }

    /**
     * Shows a chart with the given center and zoom, or with its middle and zoom when point is
     * null. It picks the day or night tile filter, adjusts the rotation when the chart changes,
     * updates the projection and sounding unit labels, refreshes tiles and rebuilds outlines.
     */
    @SuppressLint("NewApi")
    public void setChartAt(Chart chart, ChartPosition point, float zoom) {
        if (chart == null && zoom > 0.0f) {
            return;
        }

        // No color filter in day mode or on the world chart; otherwise the night matrix is set on
        // the shared tilePaint.
        if (preferences.getString("day_mode", "day").equals("day") || chart.name.equals("world")) {
            tilePaint.setColorFilter(null);
        } else {
            tilePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }

        this.zoom = zoom;
        if (point != null) {
            midScreenPosition = point;
        } else {
            midScreenPosition.x = chart.size.width / 2;
            midScreenPosition.y = chart.size.height / 2;
        }

        if (this.chart != chart) {
            switch (chartOrientation) {
                case CHART_UP:
                    // Chart up turns by the difference of the two charts' angles, brought into
                    // -180 to 180, and animates from there to 0.
                    rotationOffset = (float) (chart.angle - this.chart.angle);
                    if (Math.abs(rotationOffset) > 180) {
                        rotationOffset += (rotationOffset < 0) ? 360 : -360;
                    }

                    if (AppUtils.canAnimate(context)) {
                        if (rotationAnimator != null) {
                            rotationAnimator.cancel();
                            rotationAnimator.setDuration(40 + (int) Math.abs(rotationOffset - 0.0f) * 4);
                            rotationAnimator.setFloatValues(rotationOffset, 0.0f);
                            rotationAnimator.start();
                            break;
                        }
                    }

                    rotationOffset = 0.0f;
                    break;
                case TRUE_NORTH:
                    rotationOffset = (float) chart.angle -
                            (float) chart.northAngleAt(midScreenPosition);
                    break;
                case COMPASS_HEADING:
                case TRUE_COURSE:
                    // Heading-based modes keep their rotation but shift it by the change in chart
                    // angle.
                    rotationOffset += (float) chart.angle -
                            (float) this.chart.angle;
                    break;
            }

            this.chart = chart;
            // Cache keys carry no chart identity, so tiles of the previous chart must not survive
            // the switch.
            tileCache.clear();
        }

        ((NavigationView) ((MarineNavigator) MarineNavigator.getAppContext())
                .findViewById(R.id.navigation_view)).onChartChanged();

        TextView tv = (TextView) ((MarineNavigator) MarineNavigator
                .getAppContext()).findViewById(R.id.projection);
        // The projection name is shown as a warning when the calibration error exceeds 10 or is
        // exactly 0; Mercator charts hide the label, and other calibrated projections show the
        // name in plain form.
        if (chart.projectionName != null && chart.projection2 != null) {
            if (chart.projection2.getCalibrationError() > 10.0) {
                tv.setTextColor(-1 * 0x400000);
                tv.setVisibility(View.VISIBLE);
                tv.setText("!" + chart.projectionName + "!");
            } else {
                if (chart.projectionName.equals("MERCATOR")) {
                    tv.setVisibility(View.GONE);
                } else {
                    if (chart.projection2.getCalibrationError() == 0.0) {
                        tv.setTextColor(-1 * 0x400000);
                        tv.setText("!" + chart.projectionName + "!");
                    } else {
                        tv.setTextColor(0xff008000);
                        tv.setText(chart.projectionName);
                    }
                    tv.setVisibility(View.VISIBLE);
                }
            }
        } else {
            tv.setVisibility(View.GONE);
        }

        TextView units = (TextView) (((MarineNavigator) getContext())
                .findViewById(R.id.sounding_units));
        // Sounding units are shown only when the chart names them and the sounding_units
        // preference is on.
        if (chart.soundingUnits != null
                && !chart.soundingUnits.equals("UNKNOWN")
                && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(
                "sounding_units", false)) {
            units.setText(chart.soundingUnits);
            units.setVisibility(View.VISIBLE);
        } else {
            units.setVisibility(View.GONE);
        }

        updateTiles();
        outlines.clear();
        ConcurrentHashMap<String, Chart> charts = MarineNavigator
                .getChartsByName();
        // Outlines exist only while the shown chart is calibrated, and they include an entry for
        // that chart itself. The charts map is locked while it is iterated.
        if (chart.calibrated) {
            // check for other charts to display
            synchronized (charts) {
                for (Map.Entry<String, Chart> entry : charts.entrySet()) {
                    if (entry.getValue().calibrated) {
                        outlines.put(entry.getKey(), new ChartOutline(entry.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Doubling or halving zoom moves the fast zoom factor in onDraw and updateTiles by one step.
     */
    public float stepZoom(boolean zoomIn) {
        if (zoomIn) {
            zoom *= 2;
        } else {
            zoom /= 2;
        }
        updateTiles();
        return zoom;
    }

    /**
     * Among charts whose boundary holds the location, picks the one whose scale there is closest
     * in ratio to zoom * current scale. With 2, scales 1.5 and 3 give ratios 1.33 and 1.5, so 1.5
     * wins, and zoom 2 / 1.5 keeps the on-screen scale. Switches only in AUTOMATIC. Other charts
     * with a smaller scale than the current one are counted for lupe_minus, the rest for
     * lupe_plus. Returns the screen point of the location on the chart then shown.
     */
    public ScreenPoint autoSwitchChart(GpsLocation geoLocation) {
        // With the auto_chart_switching preference off, it only returns the screen point on the
        // chart shown.
        if (preferences.getBoolean("auto_chart_switching", true)) {
            double currentScale = chart.scaleAt(geoLocation);
            // The scale to be matched: the current chart's scale at this location times zoom.
            double newZoom = zoom * currentScale;
            double deltaScaleMin = Double.MAX_VALUE;
            Chart bestChart = null;
            double bestChartScale = 0.0;
            int[] moveOutNumber = {0, 0};

            for (String name : outlines.keySet()) {
                Chart pChart = MarineNavigator.getChartsByName().get(name);
                if (pChart != null
                        && AppUtils.isInsidePolygon(geoLocation,
                        pChart.boundary.toArray(new GpsLocation[pChart.boundary
                                .size()]), pChart.wrapLongitude)) {
                    double chartScale = pChart.scaleAt(geoLocation);
                    // Ratio of the larger to the smaller value, so it is 1 or more whichever side
                    // is bigger.
                    double deltaScale = (newZoom > chartScale ? newZoom
                            / chartScale : chartScale / newZoom);

                    if (deltaScale < deltaScaleMin) {
                        deltaScaleMin = deltaScale;
                        bestChart = pChart;
                        bestChartScale = chartScale;
                    }

                    // Other charts with a smaller scale than the current one count toward
                    // lupe_minus; the rest count toward lupe_plus.
                    if (pChart != this.chart) {
                        if (currentScale > chartScale) {
                            moveOutNumber[0]++;
                        } else {
                            moveOutNumber[1]++;
                        }
                    }
                }
            }

            // The chosen chart leaves its group. The current chart, when it also covers the
            // location, joins the opposite one. With one smaller candidate chosen and the current
            // chart covering the point, the counts go from (1, 0) to (0, 1).
            if (bestChart != null && bestChart != this.chart
                    && switchMode == SwitchMode.AUTOMATIC) {
                // New zoom keeps the on-screen scale: the target scale divided by the new chart's
                // scale.
                float newRelativeZoom = (float) (newZoom / bestChartScale);
                if (AppUtils.isInsidePolygon(geoLocation,
                        this.chart.boundary.toArray(new GpsLocation[this.chart.boundary
                                .size()]), this.chart.wrapLongitude)) {
                    if (currentScale > bestChartScale) {
                        moveOutNumber[0]--;
                        moveOutNumber[1]++;
                    } else {
                        moveOutNumber[0]++;
                        moveOutNumber[1]--;
                    }
                } else {
                    if (currentScale > bestChartScale) {
                        moveOutNumber[0]--;
                    } else {
                        moveOutNumber[1]--;
                    }
                }
                setChartAt(bestChart, bestChart.geoToPixel(geoLocation),
                        newRelativeZoom);
                Toast.makeText(context, bestChart.name, Toast.LENGTH_SHORT).show();
            }

            ZoomOutView lupem = (ZoomOutView) (((MarineNavigator) MarineNavigator
                    .getAppContext())
                    .findViewById(R.id.lupe_minus));
            lupem.setNumberOfCharts(moveOutNumber[0]);
            lupem.invalidate();
            ZoomInView lupep = (ZoomInView) (((MarineNavigator) MarineNavigator
                    .getAppContext())
                    .findViewById(R.id.lupe_plus));
            lupep.setNumberOfCharts(moveOutNumber[1]);
            lupep.invalidate();
        }
        // Uses the chart shown after any switch above.
        return positionToScreen(chart.geoToPixel(geoLocation));
    }

    /**
     * Rotates the offset from the center by rotationOffset and scales it by zoom. At 90 degrees
     * and zoom 1, a point 10 chart pixels right of center lands 10 pixels above midScreenOffset.
     */
    public ScreenPoint positionToScreen(ChartPosition pos) {
        float resultX, resultY;
        float rotationAngle = rotationOffset / 180.0f * (float) Math.PI;
        float deltaX = pos.x - midScreenPosition.x;
        float deltaY = pos.y - midScreenPosition.y;
        resultX = midScreenOffset.x + (float) (deltaX * Math.cos(rotationAngle) + deltaY *
                Math.sin(rotationAngle)) * zoom;
        resultY = midScreenOffset.y + (float) (deltaX * -Math.sin(rotationAngle) + deltaY *
                Math.cos(rotationAngle)) * zoom;
        return new ScreenPoint(resultX, resultY);
    }

    /**
     * Selection runs first, so the center is then set in the pixels of whichever chart is shown;
     * an uncalibrated chart keeps its center.
     */
    public void centerOnLocation(GpsLocation geoLocation) {
        autoSwitchChart(geoLocation);
        if (chart.calibrated) {
            midScreenPosition = chart.geoToPixel(geoLocation);
        }
        if (chartOrientation == ChartOrientation.TRUE_NORTH) {
            rotationOffset = (float) chart.angle - (float) chart.northAngleAt(midScreenPosition);
        }
        updateTiles();
    }

    /**
     * The screen shift is rotated back into chart axes and divided by zoom. At zoom 2 without
     * rotation, a shift of 100 pixels moves the center 50 chart pixels.
     */
    public void panBy(float shiftX, float shiftY) {
        float rotationAngle = rotationOffset / 180.0f * (float) Math.PI;
        midScreenPosition.x = (float) (midScreenPosition.x + (shiftX * Math.cos(rotationAngle) - shiftY * Math.sin(rotationAngle)) / zoom);
        midScreenPosition.y = (float) (midScreenPosition.y + (shiftX * Math.sin(rotationAngle) + shiftY * Math.cos(rotationAngle)) / zoom);
        if (chartOrientation == ChartOrientation.TRUE_NORTH) {
            rotationOffset = (float) chart.angle - (float) chart.northAngleAt(midScreenPosition);
        }
        updateTiles();
    }

    /**
     * Forward picks, among other charts covering the center, the one with the smallest ratio above
     * the current scale; backward picks the one with the smallest ratio below it. Charts of equal
     * scale are counted but never chosen. The new chart is shown at zoom 1 centered on the same
     * location.
     */
    public void switchToNeighbourChart(boolean forward) {
        GpsLocation currentLocation = chart.pixelToGeo(getMidScreenPosition());
        double chartScale = chart.scaleAt(currentLocation);
        int[] moveOutNumber = {0, 0};
        Chart bestChart = null;
        double bestChartScale = 0.0;
        double bestChartFactor = Double.MAX_VALUE;
        for (String name : outlines.keySet()) {
            Chart pChart = MarineNavigator.getChartsByName().get(name);
            if (pChart != this.chart
                    && AppUtils.isInsidePolygon(currentLocation,
                    pChart.boundary.toArray(new GpsLocation[pChart.boundary
                            .size()]), pChart.wrapLongitude)) {
                double scale = pChart.scaleAt(currentLocation);
                double deltaFactor = Double.MAX_VALUE;
                if (chartScale > scale) {
                    moveOutNumber[0]++;
                    if (!forward) {
                        deltaFactor = chartScale / scale;
                    }
                } else if (chartScale < scale) {
                    moveOutNumber[1]++;
                    if (forward) {
                        deltaFactor = scale / chartScale;
                    }
                } else {
                    if (forward) {
                        moveOutNumber[0]++;
                    } else {
                        moveOutNumber[1]++;
                    }
                }

                if (deltaFactor < bestChartFactor) {
                    bestChartFactor = deltaFactor;
                    bestChart = pChart;
                    bestChartScale = scale;
                }
            }
        }

        // The chosen chart leaves its group, and the current chart, if it covers the location,
        // joins the group on the other side of the move.
        if (bestChart != null) {
            if (AppUtils.isInsidePolygon(currentLocation,
                    this.chart.boundary.toArray(new GpsLocation[this.chart.boundary
                            .size()]), this.chart.wrapLongitude)) {
                if (forward) {
                    moveOutNumber[1]--;
                    moveOutNumber[0]++;
                } else {
                    moveOutNumber[0]--;
                    moveOutNumber[1]++;
                }
            } else {
                if (chartScale > bestChartScale) {
                    moveOutNumber[0]--;
                } else {
                    moveOutNumber[1]--;
                }
            }
            setChartAt(bestChart, bestChart.geoToPixel(currentLocation), 1.0f);
            Toast.makeText(context, bestChart.name, Toast.LENGTH_SHORT).show();
        }

        ZoomOutView lupem = (ZoomOutView) (((MarineNavigator) MarineNavigator.getAppContext())
                .findViewById(R.id.lupe_minus));
        lupem.setNumberOfCharts(moveOutNumber[0]);
        lupem.invalidate();
        ZoomInView lupep = (ZoomInView) (((MarineNavigator) MarineNavigator.getAppContext())
                .findViewById(R.id.lupe_plus));
        lupep.setNumberOfCharts(moveOutNumber[1]);
        lupep.invalidate();
    }

    /**
     * Re-runs chart selection at the location now at the center.
     */
    public void centerOnMidScreen() {
        centerOnPosition(midScreenPosition);
    }

    /**
     * Inverse of positionToScreen: the offset from midScreenOffset is rotated back by
     * rotationOffset and divided by zoom.
     */
    public ChartPosition screenToPosition(ScreenPoint point) {
        float resultX, resultY;
        float rotationAngle = rotationOffset / 180.0f * (float) Math.PI;
        float deltaX = point.x - midScreenOffset.x;
        float deltaY = point.y - midScreenOffset.y;
        resultX = midScreenPosition.x + (float) (deltaX * Math.cos(rotationAngle) - deltaY *
                Math.sin(rotationAngle))
                / zoom;
        resultY = midScreenPosition.y + (float) (deltaX * Math.sin(rotationAngle) + deltaY *
                Math.cos(rotationAngle))
                / zoom;
        return new ChartPosition(resultX, resultY);
    }
}
