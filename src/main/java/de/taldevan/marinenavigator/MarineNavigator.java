/*
 * Runs the main chart screen. It builds the chart, navigation, route, way point and track views,
 * feeds them GPS fixes and compass headings, and drives menus, dialogs, permission requests and
 * sub-activity results. onCreate picks the chart to show from retained state, stored preferences
 * or the built-in world chart, prepares storage folders, and starts or reattaches background
 * tasks; onDestroy writes the view state back to preferences. Chart imports run on an ImportWorker
 * thread that reports through a NavigatorHandler, and handleProgressMessage advances a zip archive
 * one entry at a time. Static fields share the chart map, the header map and the main views with
 * other classes, and a SavedState object carries view state, the import and running tasks across a
 * configuration change.
 */
package de.taldevan.marinenavigator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import de.taldevan.marinenavigator.ais.AisFragment;
import de.taldevan.marinenavigator.ais.AisService;
import de.taldevan.marinenavigator.dialog.ActivationDialog;
import de.taldevan.marinenavigator.dialog.PurchaseDialogHelper;
import de.taldevan.marinenavigator.license.LicenseChecker;
import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves as its own listener for location fixes, GPS status, sensors, chart loading progress and
 * purchases, so every callback updates the same views. The location and GPS status callbacks
 * return early while resumed is false.
 */
public class MarineNavigator extends FragmentActivity implements LocationListener, GpsStatusListener,
                                                           SensorEventListener, ChartLoadTask.TaskProgressListener,
                                                           PurchaseDialogHelper.PurchaseListener
{
    /**
     * Set in each onCreate from AppUtils.getInstallUuid and kept statically so other classes can
     * read it.
     */
    public static UUID installUuid;
    private static final String logTag = MarineNavigator.class.getName();
    /**
     * Data folder under Android/data on external storage. On a first start, MNX files found here
     * prompt dialog 11 to copy or move them into charts/Default under the app files dir.
     */
    private static final File externalDataDir = new File(Environment.getExternalStorageDirectory(),
                                                         "Android/data/de.taldevan.marinenavigator/files");
    private static AssetManager assetManager;
    /**
     * Maps a chart file name such as "world.kap" to its loaded Chart. It is static so it outlives
     * the activity, and setChartsByName replaces it wholesale. The current chart is looked up here
     * by its mnx file name to check that it still exists.
     */
    private static ConcurrentHashMap<String, Chart> chartsByName = new ConcurrentHashMap<String, Chart>();
    /**
     * Header records read by loadHeaders, keyed by the header file name without its extension.
     */
    private static final Hashtable<String, ActivationResponse> headersByName = new Hashtable<String, ActivationResponse>();

    /**
     * The main views are static so that static getters can hand them to other classes; each
     * onCreate reassigns them from the new layout.
     */
    private static ChartView chartView;
    private static NavigationView navigationView;
    private static RouteView routeView;
    private static WayPointsView wayPointsView;
    private static SwitchChartView switchChartView;
    /**
     * Built once by showMenu and reused for every later opening.
     */
    private PopupMenu popupMenu;
    /**
     * Low-pass filtered GPS bearing in degrees; SavedState carries it over a configuration change.
     */
    private float trueCourse;
    /**
     * Low-pass filtered compass heading in degrees, which updateCompassHeading keeps at or below
     * 180 by wrapping.
     */
    private float compassHeading;
    private OverlayManager overlayManager;
    private SensorManager sensorManager;
    private SharedPreferences prefs;
    /**
     * Chart root and MNX file count found in onCreate. Dialog 13 uses them later to start the
     * migration task.
     */
    private File mnxRootDir;
    private int mnxFileCount;
    private static Context appContext;
    /**
     * Time the man-overboard item was chosen. The delay from then until the next fix is handed to
     * the MOB way point.
     */
    private long mobTimeMillis;
    /**
     * The import progress dialog built by onCreateDialog, kept so that progress messages can move
     * its bar.
     */
    private ProgressDialog progressDialog;
    private PurchaseDialogHelper aisBilling;

    /**
     * Reports a failed import on the handler's thread, then sends the progress -1 message that
     * moves the import on. For a zip archive this message is delayed by 3000 ms, so the failed
     * entry's name stays readable before the next entry starts. A single file sends the message at
     * once, which ends the import.
     */
    private static class ImportFailureToast implements Runnable
    {
        private final Handler handler;
        private final ImportState importState;

        ImportFailureToast(Handler handler, ImportState importState)
        {
            this.handler = handler;
            this.importState = importState;
        }

        @Override
        public void run()
        {
            Message msg = handler.obtainMessage(1);
            Bundle b = new Bundle();
            b.putInt("progress", -1);
            msg.setData(b);
            Toast toast;
            if(importState.isZip)
            {
                toast = Toast.makeText(MarineNavigator.getAppContext(),
                                            String.format("Unable to import chart: %s", importState.currentEntry),
                                            Toast.LENGTH_SHORT);
                handler.sendMessageDelayed(msg, 3000);
            }
            else
            {
                toast = Toast.makeText(MarineNavigator.getAppContext(),
                                            String.format("Unable to import chart: %s", importState.archive.getName()),
                                            Toast.LENGTH_SHORT);
                handler.sendMessage(msg);
            }
            toast.show();
        }
    }

    /**
     * Holds everything the next instance needs after a configuration change.
     * onRetainCustomNonConfigurationInstance fills it and onCreate reads it back. It holds
     * references, so the chart, locations, import state and running tasks are the same objects the
     * old instance used.
     */
    private class SavedState
    {
        // generic
        private float trueCourse;
        private float compassHeading;
        // chart
        private Chart chart;
        private float zoom;
        private ChartPosition midScreenPosition;
        private ChartView.SwitchMode switchMode;
        private ChartView.ChartOrientation chartOrientation;
        // navigation
        private GpsLocation gpsLocation;
        private GpsLocation markerLocation;
        private boolean markerVisible;
        // route
        private RouteView.Mode routeOpMode;
        // dash board
        private DashBoard.ViewMode dashBoardViewMode;
        // import state
        private ImportState importState;
        // track
        private int trackVisibility;
        private float trackOffset;
        private float trackLength;
        // MOB
        private boolean mobPending;
        private long mobTimeMillis;
        // background tasks
        private ChartLoadTask chartLoadTask;
        private ChartMigrationTask chartMigrateTask;
        private ChartCopyTask chartCopyTask;
        private UpdateTask updateTask;
        // edit State
        private GpsLocation editedWayPoint;
    }

    /**
     * Imports one chart off the UI thread and reports completion to the activity's handler. A KAP
     * zip entry and a single file go through createChart; other zip entries (MNX) go through
     * importChart. Completion is a code 1 message with progress -1, which handleProgressMessage
     * uses to pick the next entry or to finish.
     */
    public static class ImportWorker extends Thread
    {
        private final ImportState importState;
        /**
         * 0 before run, 1 while converting, 2 once the outcome has been sent or left for the next
         * onCreate. onCreate reads it under the worker's lock to decide whether it must send the
         * completion itself.
         */
        private volatile byte state = 0;
        /**
         * Set by the Cancel and Skip One buttons and by a final onDestroy. Together with a null
         * chart it turns a failure into an ordinary completion, so no failure toast appears.
         */
        private volatile boolean cancelled = false;
        /**
         * Null while no activity is attached, which is between
         * onRetainCustomNonConfigurationInstance and the next onCreate. It is replaced only under
         * the worker's lock.
         */
        private volatile Handler handler;

        ImportWorker(Handler h, ImportState s)
        {
            handler = h;
            importState = s;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public void cancel()
        {
            cancelled = true;
        }

        @Override
        public void run()
        {
            state = 1;
            Chart chart;
            if(importState.isZip)
            {
                // Entry names are compared upper-cased in Locale.US, so .kap and .KAP entries both
                // go to createChart.
                if(importState.currentEntry.toUpperCase(Locale.US).endsWith(".KAP"))
                {
                    chart = Chart.createChart(importState.archive, importState.currentEntry, this);
                } else
                {
                    chart = Chart.importChart(importState.archive, importState.currentEntry, this);
                }
            } else
            {
                chart = Chart.createChart(importState.archive, null, this);
            }
            // The handler is read once, and under the lock that an activity takes to detach or hand
            // over its handler, so the completion goes either to a handler or, as state 2, to the
            // next onCreate.
            synchronized(this)
            {
                Handler handler = this.handler;
                // A null chart after a cancel is not treated as an error. It takes the else
                // branch, so Skip One just moves on to the next entry, while Cancel, which also
                // cleared the entries, ends the import.
                if(chart == null && !isCancelled())
                {
                    // chart creation failed
                    if(handler != null)
                    {
                        // Posted at the front of the queue so that the toast and its follow-up
                        // message come before any progress messages still waiting.
                        handler.postAtFrontOfQueue(new ImportFailureToast(handler, importState));
                    }
                } else
                {
                    if(handler != null)
                    {
                        Message msg = handler.obtainMessage(1);
                        Bundle b = new Bundle();
                        b.putInt("progress", -1);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
                state = 2;
            }
        }

        public Handler getHandler() {
            return handler;
        }
    }

    /**
     * Null when no import is active. Otherwise it holds the archive, its remaining entries, the
     * counters and the running worker, and it survives a configuration change through SavedState.
     */
    private ImportState importState = null;
    /**
     * Set when state is retained for a configuration change. onDestroy then detaches the
     * background tasks and leaves the import running, instead of cancelling them and writing the
     * chart cache.
     */
    boolean stateSaved = false;
    /**
     * Set by the man-overboard menu item and cleared by the next location fix, which adds the MOB
     * way point.
     */
    private boolean mobPending = false;
    /**
     * The route menu action (new_rte or open_rte) that waits until the save prompt (dialog 5) has
     * closed the modified route; 0 for none.
     */
    private int pendingRouteAction = 0;
    private ChartCopyTask chartCopyTask = null;
    private ChartMigrationTask chartMigrateTask = null;
    /**
     * Running background tasks, kept here so onDestroy can detach each one and the next onCreate
     * can attach it again.
     */
    private ChartLoadTask chartLoadTask = null;
    private UpdateTask updateTask = null;
    /**
     * Way point being edited in EditWayPoint. Null means the result of request 4 is a new way
     * point to add.
     */
    public GpsLocation editedWayPoint = null;
    /**
     * Created in onCreate; permission result 10 runs its check again and dialog 9 calls its retry.
     */
    private LicenseChecker licenseChecker;
    /**
     * Buffers reused on every sensor event instead of allocating new arrays. The 9-element
     * matrices are 3x3 in row order.
     */
    private float[] rotationMatrix = new float[9];
    private float[] remappedMatrix = new float[9];
    private float[] orientationAngles = new float[3];
    /**
     * Latest accelerometer reading, combined with each magnetic field reading in acc_mag_sensor
     * mode. It is all zeros until the first accelerometer event arrives.
     */
    private float[] accelValues = new float[3];
    private float[] inclinationMatrix = new float[9];
    /**
     * True between onResume and onPause. The location, provider and GPS status callbacks do
     * nothing visible while it is false.
     */
    private boolean resumed;

    /**
     * Holds the activity weakly so that queued import messages do not keep a destroyed instance
     * alive. A message that arrives after the activity was collected is dropped.
     */
    static class NavigatorHandler extends Handler
    {
        private final WeakReference<MarineNavigator> activityRef;

        NavigatorHandler(MarineNavigator a)
        {
            this.activityRef = new WeakReference<MarineNavigator>(a);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MarineNavigator myActivity = activityRef.get();
            if(myActivity != null) {
                myActivity.handleProgressMessage(msg);
            }
        }
    }
    /**
     * Handler shared with ImportWorker. It is created on the thread that constructs the activity,
     * so its messages run on the UI thread.
     */
    private final Handler handler = new NavigatorHandler(this);

    public static AssetManager getAssetManager() { return assetManager; }

    public static ConcurrentHashMap<String, Chart> getChartsByName() { return chartsByName; }

    public static Hashtable<String, ActivationResponse> getHeadersByName() { return headersByName; }

    public static ChartView getChartView()
    {
        return chartView;
    }

    public static Context getAppContext() { return appContext; }

    /**
     * Returns the same static context as getAppContext, which is the most recently created
     * instance of this activity.
     */
    public static Context getInstance() { return appContext; }

    public static WayPointsView getWayPointsView() { return wayPointsView; }

    /**
     * Rebuilds headersByName from the .HDX files in the headers folder of the app files dir.
     * Nothing is loaded before the first onCreate has set the app context. Each file is read and
     * closed in turn, and a file that yields no record is skipped.
     */
    public static void loadHeaders()
    {
        headersByName.clear();
        if(getAppContext() != null) {
            File[] hdxFiles = new File(getAppContext().getExternalFilesDir(null), "headers")
                    .listFiles(new AppUtils.ExtensionFilter("HDX"));
            // listFiles returns null when the folder is missing, which leaves the map empty.
            if (hdxFiles != null) {
                for (File hdxFile : hdxFiles) {
                    HeaderReader reader = new HeaderReader(hdxFile);
                    ActivationResponse resp = reader.read();
                    reader.close();
                    if (null != resp)
                    {
                        // A header whose activation names another install id is kept without its
                        // activation, so here the chart counts as not activated.
                        if(resp.activation != null
                           && !resp.activation.installId.equals(AppUtils.getInstallUuid(getAppContext())))
                        {
                            resp.activation = null;  // chart was activated by other app
                        }
                        // The key is the file name up to its last dot, so "harbour.hdx" is stored
                        // as "harbour".
                        headersByName.put(hdxFile.getName().substring(0, hdxFile.getName().lastIndexOf('.')), resp);
                    }
                }
            }
        }
    }

    /**
     * Runs the route menu action that waited for the save prompt, now that the old route is closed.
     */
    private void runPendingRouteAction()
    {
        // The pending action is cleared before it runs, so a later save prompt does not repeat it.
        int action = pendingRouteAction;
        pendingRouteAction = 0;
        // With no pending action (0) nothing happens, as when close_rte alone raised the prompt.
        if(action == R.id.new_rte)
        {
            ((RouteView) findViewById(R.id.route_view)).handleMenuItem(R.id.new_rte);
        } else if(action == R.id.open_rte)
        {
            // Request 7 returns the chosen route file to onActivityResult.
            startActivityForResult(new Intent(this, RouteFileList.class), 7);
        }
    }

    /**
     * Opens a popup menu at the menu anchor view. The popup is inflated from the same menu
     * resource as the options menu and sends its clicks to onOptionsItemSelected, so both menus
     * behave alike.
     */
    private void showMenu()
    {
        if(popupMenu == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                popupMenu = new PopupMenu(this, findViewById(R.id.menu_anchor), Gravity.RIGHT);
            } else
            {
                popupMenu = new PopupMenu(this, findViewById(R.id.menu_anchor));
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                                                 {
                                                     @Override
                                                     public boolean onMenuItemClick(MenuItem m)
                                                     {
                                                         return MarineNavigator.this.onOptionsItemSelected(m);
                                                     }
                                                 }
            );
            this.getMenuInflater().inflate(R.menu.menu, popupMenu.getMenu());
        }
        // onPrepareOptionsMenu runs before each showing, so titles and visible items match the
        // current track, route and way point state.
        if (MarineNavigator.this.onPrepareOptionsMenu(popupMenu.getMenu()))
        {
            popupMenu.show();
        }
    }

    /**
     * Called before the activity is torn down for a configuration change; the next onCreate
     * receives its return value.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        super.onRetainCustomNonConfigurationInstance();
        stateSaved = true;
        SavedState savedState = new SavedState();
        savedState.trueCourse = this.trueCourse;
        savedState.compassHeading = compassHeading;
        savedState.chart = chartView.getChart();
        savedState.zoom = chartView.getZoom();
        savedState.midScreenPosition = chartView.getMidScreenPosition();
        savedState.switchMode = chartView.getSwitchMode();
        savedState.chartOrientation = chartView.getChartOrientation();
        savedState.gpsLocation = navigationView.ownShip.getLocation();
        savedState.markerLocation = navigationView.marker.getLocation();
        savedState.markerVisible = navigationView.marker.isVisible();
        savedState.routeOpMode = routeView.getOpMode();
        savedState.dashBoardViewMode = ((DashBoard)this.findViewById(R.id.dashboard)).getViewMode();
        // The handler is detached under the same lock the worker takes for its completion, which
        // pairs with onCreate. Queued messages of codes 0 and 1 are dropped so they do not reach
        // this instance, and onCreate sends the completion itself if the worker has reached state
        // 2.
        if(importState != null)
        {
            if(importState.worker != null)
            {
                synchronized(importState.worker)
                {
                    importState.worker.handler = null;
                }
            }
            if(handler.hasMessages(0))
            {
                handler.removeMessages(0);
            }
            if(handler.hasMessages(1))
            {
                handler.removeMessages(1);
            }
        }
        savedState.importState = importState;
        TrackView trackView = (TrackView)this.findViewById(R.id.track_view);
        TrackViewControl trackViewControl = (TrackViewControl)this.findViewById(R.id.track_control);
        savedState.trackVisibility = trackView.getVisibility();
        savedState.trackOffset = trackViewControl.getOffset();
        savedState.trackLength = trackViewControl.getLength();
        savedState.mobPending = mobPending;
        savedState.mobTimeMillis = mobTimeMillis;
        savedState.editedWayPoint = editedWayPoint;
        savedState.chartLoadTask = chartLoadTask;
        savedState.chartCopyTask = chartCopyTask;
        savedState.chartMigrateTask =chartMigrateTask;
        savedState.updateTask = updateTask;
        return savedState;
    }

    public PurchaseDialogHelper getAisBilling()
    {
        return aisBilling;
    }

    public OverlayManager getOverlayManager()
    {
        return overlayManager;
    }

    /**
     * Dispatches each sub-activity result by request code: 1 is the import selection, 10 settings,
     * 2 the chart list, 4 the way point editor, 5 the way point list, 6 a way point file, 7 a
     * route file, and 8 and 9 route points to append or prepend.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Declared here, outside the cases, so the finally blocks of both the zip listing and the
        // entry reading can close them.
        InputStream fis = null;
        ZipFile zipFile = null;
        switch (requestCode)
        {
            case 1:
                if(resultCode == RESULT_OK)
                {
                    // A new import starts only when none is running; otherwise the running
                    // import's progress dialog is shown again.
                    if(importState == null || importState.worker == null)
                    {
                        importState = new ImportState();
                        // The import list returns the chosen path in the "file_to_import" extra.
                        importState.archive = new File(data.getExtras().getString("file_to_import"));
                        if (importState.archive.getName().toUpperCase(Locale.US).endsWith(".ZIP"))
                        {
                            importState.isZip = true;
                            try
                            {
                                importState.entries = null;
                                zipFile = new ZipFile(importState.archive);
                                Enumeration<? extends ZipEntry> e = zipFile.entries();
                                List<String> entryList = new ArrayList<String>();
                                while (e.hasMoreElements())
                                {
                                    ZipEntry entry = e.nextElement();
                                    String entryName = entry.getName();
                                    // Only KAP and MNX entries are imported. Names are compared
                                    // upper-cased, so "Chart.kap" and "CHART.KAP" both count.
                                    if (entryName.toUpperCase(Locale.US).endsWith(".KAP") ||
                                        entryName.toUpperCase(Locale.US).endsWith(".MNX"))
                                    {
                                        entryList.add(entryName);
                                    }
                                }
                                importState.entries = entryList.iterator();
                                importState.totalCount = entryList.size();
                            } catch (IOException ioe)
                            {
                                // An unreadable archive leaves entries null, which the check below
                                // reports as no charts found.
                                Log.i(logTag, "invalid zip archive");
                                // file is not a zip archive
                            } finally
                            {
                                try
                                {
                                    if (zipFile != null) zipFile.close();
                                    if (fis != null) fis.close();
                                } catch (IOException ioe)
                                {
                                    Log.e(logTag, "Cannot close resources");
                                }
                            }
                            // The break leaves the switch before showDialog(0), so no progress
                            // dialog opens for an empty archive.
                            if (importState.entries == null || !importState.entries.hasNext())
                            {
                                importState = null;
                                Toast.makeText(MarineNavigator.getAppContext(),
                                               "No charts found or all charts are up-to-date",
                                               Toast.LENGTH_LONG)
                                     .show();
                                break;  // no entry in archive
                            }
                            // The first entry is taken and counted here, so the dialog title reads
                            // "1 of N". handleProgressMessage takes each following entry.
                            importState.currentEntry = importState.entries.next();
                            importState.importedCount++;
                        }
                        BsbChart importBsbChart = null;

                        // Only a KAP entry's header is read in advance, to size the progress bar.
                        // An MNX entry gets the fixed maximum below.
                        if (importState.isZip)
                        {
                            if (importState.currentEntry.toUpperCase(Locale.US).endsWith(".KAP"))
                            {
                                try
                                {
                                    zipFile = new ZipFile(importState.archive);
                                    ZipEntry e = zipFile.getEntry(importState.currentEntry);
                                    fis = zipFile.getInputStream(e);
                                    importBsbChart = new BsbChart(fis);
                                } catch (IOException ioe)
                                {
                                    Log.i(logTag, String.format("Cannot open entry %s of archive %s",
                                                                importState.currentEntry,
                                                                importState.archive));
                                } finally
                                {
                                    try
                                    {
                                        if(zipFile != null) zipFile.close();
                                    }catch (IOException ioe)
                                    {
                                        Log.e(logTag, "Cannot close resources");
                                    }
                                    try
                                    {
                                        if(fis != null) fis.close();
                                    }catch (IOException ioe)
                                    {
                                        Log.e(logTag, "Cannot close resources");
                                    }
                                }
                            }
                        } else
                        {
                            // A single file is always read as a BSB chart to get its header.
                            importBsbChart = new BsbChart(importState.archive);
                        }

                        // Worked example of the estimate: width 1000 and height 2000 give
                        // (1000/240 + 1) = 5 and (2000/320 + 1) = 7, and 5 * 7 * 4 / 3 = 46 in
                        // integer arithmetic. The multiplication by 4 happens before the division
                        // by 3. If the header could not be read, a fixed maximum of 100 is used
                        // and the entry name serves as the label.
                        if(importBsbChart != null) {
                            // estimated number of scans to read for import
                            importState.maxProgress = ((importBsbChart.rasterSize.width / 240) + 1) *
                                                      ((importBsbChart.rasterSize.height / 320) + 1) * 4 / 3;
                            importState.label = importBsbChart.title;
                        } else {
                            importState.maxProgress = 100;
                            importState.label = importState.currentEntry;
                        }

                        // The worker reports to this activity's handler. The progress dialog below
                        // is shown whether or not a new worker was started.
                        importState.worker = new ImportWorker(handler, importState);
                        importState.worker.start();
                    }
                    showDialog(0);
                }
                break;

            // Back from settings: the screen is redrawn and the compass, route header and chart
            // switching settings are applied again. With automatic switching on, the chart view
            // recentres on its mid-screen point; otherwise the zoom buttons refresh their state.
            case 10:
                findViewById(R.id.screen).invalidate();
                findViewById(R.id.compass_scale).setVisibility(prefs.getBoolean("compass_visibility", true)
                                                               ? View.VISIBLE : View.GONE);
                ((DashBoard) findViewById(R.id.dashboard)).setRouteHeader(this.routeView);
                if(prefs.getBoolean("auto_chart_switching", true))
                {
                    chartView.centerOnMidScreen();
                }else
                {
                    ((ZoomOutView)this.findViewById(R.id.lupe_minus)).updateState();
                    ((ZoomInView)this.findViewById(R.id.lupe_plus)).updateState();
                }
                break;

            // Back from the chart list. Result code 1 asks for an import: the import list opens,
            // or the running import's dialog comes back.
            case 2:
                if(resultCode == 1)
                {
                    if(importState == null || importState.worker == null)
                    {
                        Intent importIntent = new Intent(this, ImportList.class);
                        startActivityForResult(importIntent, 1);
                    } else
                    {
                        showDialog(0);
                    }
                    break;
                } else if(resultCode == RESULT_OK)
                {
                    Chart selectedChart = chartsByName.get(data.getExtras().getString("chart_name"));
                    if(selectedChart != null)
                    {
                        // A chart already in view is shown at the same geographic mid-screen point
                        // at zoom 1; otherwise setChart places it.
                        if(selectedChart.status == Chart.ChartStatus.IN_VIEW)
                        {
                            GpsLocation midScreenLocation = chartView.getChart()
                                                                     .pixelToGeo(chartView.getMidScreenPosition());
                            chartView.setChartAt(selectedChart,
                                                 selectedChart.geoToPixel(midScreenLocation), 1);
                        } else
                        {
                            chartView.setChart(selectedChart);
                        }
                        // Picking a chart by hand turns automatic chart switching off.
                        chartView.setSwitchMode(ChartView.SwitchMode.MANUAL);
                        break;
                    } else
                    {
                        // this shouldn't happen
                        chartView.setChart(chartsByName.get("world.kap"));
                        Log.w(logTag, "wrong chart name returned");
                    }
                } else
                {
                    // Any other result, such as a cancel, redraws the current chart in place and
                    // then reaches the check below.
                    chartView.setChartAt(chartView.getChart(), chartView.getMidScreenPosition(),
                                         chartView.getZoom());
                }
                // If the current chart's file is no longer in chartsByName, for example after it
                // was removed in the list, the view falls back to the world chart.
                if(chartView.getChart().mnxFile != null && !chartsByName.containsKey(chartView.getChart()
                                                                                             .mnxFile.getName()))
                {
                    chartView.setChart(chartsByName.get("world.kap"));
                }
                break;

            case 4: // edit waypoints
                if(resultCode == RESULT_OK)
                {
                    // editedWayPoint is set when EditWayPoint is opened for an existing point;
                    // add_waypoint clears it, so null means a new point.
                    if(editedWayPoint != null)
                    {
                        // existing WayPoint was edited
                        editedWayPoint.setLongitude(data.getExtras().getDouble("Longitude"));
                        editedWayPoint.setLatitude(data.getExtras().getDouble("Latitude"));
                        // The extras carry the way point's other fields along with its
                        // coordinates.
                        editedWayPoint.setExtras(data.getExtras());
                        wayPointsView.onWayPointChanged();
                    } else
                    {
                        // new WayPoint is added
                        GpsLocation wayPoint = new GpsLocation(data.getExtras().getDouble("Longitude"),
                                                               data.getExtras().getDouble("Latitude"));
                        wayPoint.setExtras(data.getExtras());
                        ((WayPointsView) findViewById(R.id.way_points_view)).addWayPoint(wayPoint);
                    }
                }
                break;

            // From the way point list, OK centres the chart on the chosen point, while result code
            // 1 moves the marker there instead.
            case 5:
                if(resultCode == RESULT_OK)
                {
                    GpsLocation wayPoint = new GpsLocation(data.getExtras().getDouble("Longitude"),
                                                           data.getExtras().getDouble("Latitude"));
                    chartView.centerOnLocation(wayPoint);
                } else if(resultCode == 1)
                {
                    GpsLocation wayPoint = new GpsLocation(data.getExtras().getDouble("Longitude"),
                                                           data.getExtras().getDouble("Latitude"));
                    navigationView.marker.setLocation(wayPoint);
                }
                break;

            // Loads the chosen way point file; any other result changes nothing.
            case 6:
                if(resultCode == RESULT_OK)
                {
                    String waypointsFileName = data.getExtras().getString("waypoints_path");
                    wayPointsView.loadFile(waypointsFileName);
                }
                break;

            // Loads the chosen route file into the route view.
            case 7:
                if(resultCode == RESULT_OK)
                {
                    String routeFileName = data.getExtras().getString("route_path");
                    routeView.loadRouteFile(routeFileName);
                }
                break;

            // A point returned for request 8 is appended to the route; one returned for request 9
            // (below) is prepended.
            case 8:

                if(resultCode == RESULT_OK)
                {
                    GpsLocation routePoint = new GpsLocation(data.getExtras().getDouble("Longitude"),
                                                             data.getExtras().getDouble("Latitude"));
                    routePoint.setExtras(data.getExtras());
                    routeView.appendWaypoint(routePoint);
                }
                break;
            case 9:

                if(resultCode == RESULT_OK)
                {
                    GpsLocation routePoint = new GpsLocation(data.getExtras().getDouble("Longitude"),
                                                             data.getExtras().getDouble("Latitude"));
                    routePoint.setExtras(data.getExtras());
                    routeView.prependWaypoint(routePoint);
                }
                break;
        }
    }

    /**
     * Back does not close the screen at once; it opens the exit confirmation, dialog 1.
     */
    @Override
    public void onBackPressed()
    {
        showDialog(1);
    }

    /**
     * Handles the marker context menu. Every selection first clears the navigation view's
     * selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        this.navigationView.resetSelection();
        switch (item.getItemId())
        {
            // Man overboard records the time and falls through to hide the marker. The next
            // location fix in onLocationChanged places the MOB way point itself.
            case R.id.mob:
                this.mobPending = true;
                this.mobTimeMillis = System.currentTimeMillis();
                // fall through
            case R.id.clear_marker:
                this.navigationView.marker.hide();
                // A hidden marker can no longer be followed, so following it gives way to manual
                // scrolling.
                if(overlayManager.getScrollMode() == OverlayManager.ScrollMode.FollowMarker)
                {
                    this.overlayManager.setScrollMode(OverlayManager.ScrollMode.Manual, 0);
                }
                break;

            default:
                this.overlayManager.handleContextItem(item);                      // pass to the overlay manager
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        // A null item tells the overlay manager the menu closed without a choice.
        this.overlayManager.handleContextItem(null);
        super.onContextMenuClosed(menu);
    }

    /**
     * Sets up the screen in a fixed order. Notification channels and window flags come before the
     * layout; then storage folders and the chart to show; then views, restored state, background
     * tasks, licensing, AIS and GPS. A non-null saved state means a configuration change: the
     * retained objects are reused and the GPS logger is not started again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Notification channels exist only from API 26 on. The ids "ais", "aisCollisionAlert" and
        // "logger" are what notifications use to choose a channel.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence aisName = getString(R.string.ais_channel_name);
            String description = getString(R.string.ais_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel aisChannel = new NotificationChannel("ais", aisName, importance);
            aisChannel.setDescription(description);

            CharSequence alertName = getString(R.string.ais_alert_channel_name);
            description = getString(R.string.ais_alert_channel_description);
            NotificationChannel alertChannel = new NotificationChannel("aisCollisionAlert", alertName,
                                                                       NotificationManager.IMPORTANCE_HIGH);
            alertChannel.setDescription(description);

            CharSequence loggerName = getString(R.string.logger_channel_name);
            description = getString(R.string.logger_channel_description);
            NotificationChannel loggerChannel = new NotificationChannel("logger", loggerName, importance);
            loggerChannel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(aisChannel);
            notificationManager.createNotificationChannel(alertChannel);
            notificationManager.createNotificationChannel(loggerChannel);

        }

        // The no-title feature is requested on every API level except 11 to 13, and it must come
        // before setContentView.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        installUuid = AppUtils.getInstallUuid(this);
        // The static context is this activity instance, which upgrade_ais relies on when it casts
        // getAppContext to FragmentActivity.
        appContext = this;
        assetManager = getAssets();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppUtils.applyTheme(this);
        if(prefs.getBoolean("keep_screen_on", false))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // restore saved state if any; initialize local variables
        SavedState savedState = (SavedState)this.getLastCustomNonConfigurationInstance();
        if(savedState != null)
        {
            trueCourse = savedState.trueCourse;
            compassHeading = savedState.compassHeading;
        } else
        {
            trueCourse = 0;
            compassHeading = 0;
        }

        File extFiles = this.getExternalFilesDir(null);
        // getExternalFilesDir makes the app files directory, so a missing or empty one is taken as
        // the first start of the app.
        boolean firstStart = (extFiles == null || !extFiles.exists() || extFiles.list().length == 0);
        // mntPoints[0] is the primary storage location. Charts and headers go there, and the other
        // locations are only searched for the last chart.
        File[] mntPoints = AppUtils.getStorageDirs(this);
        Chart chart;
        // Without writable primary storage only the built-in world chart is used; see the else
        // branch at the end.
        if(mntPoints[0] != null && mntPoints[0].canWrite())
        {
            File charts = new File(mntPoints[0], "charts");
            // On a first start the Default chart set and the headers folder are created, and the
            // world chart becomes the current chart.
            if(firstStart)
            {
                // first application start - create working directory
                if(!new File(charts, "Default").mkdirs())
                {
                    Toast.makeText(appContext, "Cannot create default chart folder.", Toast.LENGTH_LONG).show();
                    this.finish();
                }
                new File(mntPoints[0], "headers").mkdirs();
                // load default chart (world)
                chart = Chart.loadFromName("world.kap");
                chartsByName.put("world.kap", chart);
                // MNX files in the Android/data folder prompt dialog 11 to copy or move them.
                if(externalDataDir.isDirectory())
                {
                    File[] mnxFiles = externalDataDir.listFiles(new AppUtils.ExtensionFilter("MNX"));
                    if(mnxFiles != null && mnxFiles.length > 0)
                    {
                        // ask user about migrating existing charts
                        this.showDialog(11);
                    }
                }
            } else
            {
                if(charts.exists())
                {
                    // After a configuration change the chart the old instance showed is reused as
                    // it is.
                    if(savedState != null && savedState.chart != null)
                    {
                        // try to restore last chart state from saved instance
                        chart = savedState.chart;
                    } else
                    {
                        // try to load last opened vector chart
                        chart = null;
                        // Otherwise the last chart saved by onDestroy is searched as
                        // charts/<ChartSetName>/<BSBChartFileName> in each storage location. The
                        // first existing file wins, and only an .MNX file is loaded.
                        String chartFileName = prefs.getString("BSBChartFileName", null);
                        if(chartFileName != null)
                        {
                            String cName = prefs.getString("ChartSetName", "Default");
                            File chartFile = null;
                            if(cName != null)
                            {
                                // look in all storage directories for chart
                                for(File mntPoint : mntPoints)
                                {
                                    File file = new File(mntPoint, "charts" + File.separator + cName
                                                                   + File.separator + chartFileName);
                                    if(file.exists())
                                    {
                                        chartFile = file;
                                        break;
                                    }
                                }

                            }
                            if(chartFile != null
                               && chartFile.exists()
                               && chartFile.getPath().toUpperCase(Locale.US).endsWith(".MNX"))
                            {
                                chart = Chart.loadFromFile(chartFile);
                            }
                        }
                        // A found chart is registered under its file name, so later lookups by
                        // mnxFile name find it.
                        if(chart != null) {
                            chartsByName.put(chart.mnxFile.getName(), chart);
                        } else
                        {
                            // can't restore last chart state - start with default chart (world)
                            chart = Chart.loadFromName("world.kap");
                            // The stored position and zoom belong to the chart that could not be
                            // loaded, so they are removed along with its name.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("BSBChartFileName");
                            editor.remove("MidScreenPosX");
                            editor.remove("MidScreenPosY");
                            editor.remove("Zoom");
                            editor.commit();
                        }
                        // In this branch the world chart is registered in both cases, so it is
                        // always there as a fallback.
                        chartsByName.put("world.kap", Chart.loadFromName("world.kap"));
                    }
                } else
                {
                    // The app dir is not empty but the charts folder is missing. A Default set is
                    // created and a ChartCopyTask fills it from primary storage.
                    File defaultChartsFolder = new File(charts, "Default");
                    if(!defaultChartsFolder.mkdirs())
                    {
                        Toast.makeText(appContext, "Cannot create charts directory \"Default\".",
                                       Toast.LENGTH_LONG).show();
                        this.finish();
                    }
                    new File(mntPoints[0], "headers").mkdirs();
                    chartCopyTask = (ChartCopyTask) new ChartCopyTask(this, false, mntPoints[0])
                            .execute(mntPoints[0], defaultChartsFolder);
                    chart = Chart.loadFromName("world.kap");
                    chartsByName.put("world.kap", chart);

                    String mnxRoot;
                    // The MNX chart root is the parent of the stored mnx_root path, or MNX_ROOT at
                    // the top of external storage. For example, a stored
                    // "/sdcard/MNX_ROOT/Default" gives "/sdcard/MNX_ROOT".
                    String importedChartsPath = prefs.getString("mnx_root", null);
                    if(importedChartsPath != null)
                    {
                        File importedChartsRoot = new File(importedChartsPath);
                        mnxRoot = importedChartsRoot.getParent();
                        if(mnxRoot == null)
                        {
                            mnxRoot = new File(Environment.getExternalStorageDirectory(),
                                               "MNX_ROOT").getPath();
                        }
                    }else
                    {
                        mnxRoot = new File(Environment.getExternalStorageDirectory(), "MNX_ROOT").getPath();
                    }
                    mnxRootDir = new File(mnxRoot);

                    if(mnxRootDir.isDirectory())
                    {
                        mnxFileCount = 0;
                        // Counts MNX files one level down, in each folder the chart directory
                        // filter accepts. Dialog 13 later hands the count to the migration task.
                        File[] mnxDirs   = mnxRootDir.listFiles(new AppUtils.ChartDirectoryFilter());
                        if (mnxDirs != null)
                        {
                            for(File mnxChartDir : mnxDirs)
                            {
                                File[] mnxFiles = mnxChartDir.listFiles(new AppUtils.ExtensionFilter("MNX"));
                                if(mnxFiles != null)
                                {
                                    mnxFileCount += mnxFiles.length;
                                }
                            }
                        }
                        if(mnxFileCount > 0)
                        {
                            // ask user about migrating existing charts
                            this.showDialog(13);
                        }
                    }
                }
            }
            // create bsb root
            File bsbRoot = new File(Environment.getExternalStorageDirectory(), "bsb_root");
            // bsb_root at the top of external storage is where, as the toast says, way points,
            // routes and tracks are saved. Without write permission, creating it is retried in
            // onRequestPermissionsResult under request 11.
            if(!bsbRoot.exists())
            {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    if (!bsbRoot.mkdirs())
                    {
                        Toast.makeText(appContext, "Cannot create default bsb_root directory."
                                        + " Saving waypoints, routes and tracks will not work.",
                                Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            11);
                }
            }
            if(!prefs.contains("bsb_root"))
            {
                // setup default bsb_root, if not configured
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString("bsb_root", bsbRoot.getPath());
                prefEditor.commit();
            }
            if(!prefs.contains("ChartSetName"))
            {
                // setup default chart set name, if not configured
                File defaultChartSet = new File(mntPoints[0], "charts" + File.separator + "Default");
                if (!defaultChartSet.exists() && !defaultChartSet.mkdirs())
                {
                    Toast.makeText(appContext,
                                   "Cannot create default chart set folder on SD-Card.",
                                   Toast.LENGTH_LONG).show();
                    this.finish();
                }
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString("ChartSetName", defaultChartSet.getName());
                prefEditor.commit();
            }
        } else
        {
            // can't access external chart base, try to start with built-in world chart
            chart = Chart.loadFromName("world.kap");
            chartsByName.put("world.kap", chart);
            // Without permission, request 12 asks for it, and a grant recreates the activity so
            // this setup runs again with storage.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(appContext,
                               "Cannot access storage. Only built-in world chart can be used.", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        12);
            }
        }

        // all local variables set - draw views and setup callbacks
        setContentView(R.layout.main);
        // The orientation comes from a string preference; the default "-1" is the platform's
        // unspecified orientation.
        setRequestedOrientation(Integer.parseInt(prefs.getString("screen_orientation", "-1")));
        findViewById(R.id.menu).setVisibility(View.VISIBLE);

        chartView = (ChartView) findViewById(R.id.chart_view);
        wayPointsView = (WayPointsView) findViewById(R.id.way_points_view);
        wayPointsView.setChartView(chartView);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Long presses on the navigation and route views open the context menu built in
        // onCreateContextMenu.
        registerForContextMenu(navigationView);
        this.navigationView.setChartView(chartView);
        routeView = (RouteView) findViewById(R.id.route_view);
        ((DashBoard)this.findViewById(R.id.dashboard)).getDashBoardRoute().bindRouteView(this.routeView);
        RouteView.Mode routeViewOpMode = savedState != null ? savedState.routeOpMode : null;
        DashBoard.ViewMode dashBoardViewMode = savedState != null ? savedState.dashBoardViewMode : null;
        routeView.showRoute(chartView, routeViewOpMode, dashBoardViewMode);
        registerForContextMenu(routeView);
        TrackView trackView = (TrackView) findViewById(R.id.track_view);
        TrackViewControl trackViewControl = (TrackViewControl) findViewById(R.id.track_control);
        // The GPS logger service is started only on a fresh start, not again after a configuration
        // change.
        if(savedState == null) {
            this.startService(new Intent(this, GpsLogger.class));
        }
        if(savedState != null) {
            trackView.setVisibility(savedState.trackVisibility);
            trackViewControl.setVisibility(savedState.trackVisibility);
            trackViewControl.setRange(savedState.trackOffset, savedState.trackLength);
        } else {
            trackView.setVisibility(View.GONE);
        }
        // Zoom comes from the saved state, or from preferences when there is none (the
        // NullPointerException of a null savedState). A zoom stored as an int makes getFloat throw
        // ClassCastException; it is then read as an int and rewritten as a float, so 2 becomes
        // 2.0f.
        float zoom;
        try {
            // try to restore from saved state
            zoom = savedState.zoom;
        } catch (NullPointerException npe) {
            try {
                zoom = prefs.getFloat("Zoom", 1);
            } catch (ClassCastException cce) {
                zoom = prefs.getInt("Zoom", 1);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("Zoom");
                editor.putFloat("Zoom", zoom);
                editor.commit();
            }
        }
        // The mid-screen position is restored the same way. Unless both stored coordinates exist,
        // null is passed to setChartAt.
        ChartPosition midScreenPosition;
        try {
            // try to restore from saved state
            midScreenPosition = savedState.midScreenPosition;
        } catch (NullPointerException npe) {
            if(prefs.contains("MidScreenPosX") && prefs.contains("MidScreenPosY"))
            {
                midScreenPosition = new ChartPosition();
                midScreenPosition.x = prefs.getInt("MidScreenPosX", 0);
                midScreenPosition.y = prefs.getInt("MidScreenPosY", 0);
            } else {
                midScreenPosition = null;
            }
        }
        switchChartView = (SwitchChartView)this.findViewById(R.id.earth);
        CompassScaleView compassLine = (CompassScaleView)findViewById(R.id.compass_scale);
        overlayManager = new OverlayManager(this);
        chartView.setChartAt(chart, midScreenPosition, zoom);
        if(savedState != null)
        {
            chartView.setSwitchMode(savedState.switchMode);
            chartView.setChartOrientation(savedState.chartOrientation);
        }

        // Restored locations are set inside try blocks, so a NullPointerException during restore
        // does not stop onCreate.
        if(savedState != null) {
            try {
                navigationView.ownShip.setLocation(savedState.gpsLocation);
            } catch (NullPointerException ignored) {
            }
            try {
                navigationView.marker.setLocation(savedState.markerLocation);
                if(!savedState.markerVisible) {
                    navigationView.marker.hide();
                }
            } catch (NullPointerException ignored) {
            }
        }else if(prefs.contains("MarkerLon") && prefs.contains("MarkerLat"))
        {
            // load marker
            this.navigationView.marker.setLocation(new GpsLocation(prefs.getFloat("MarkerLon", 0),
                                                                   prefs.getFloat("MarkerLat", 0)));
            // The marker that onDestroy stored is shown only if it was visible then.
            boolean visibility = prefs.getBoolean("MarkerVisibility", false);
            if(visibility)
            {
                this.navigationView.marker.show();
            } else
            {
                this.navigationView.marker.hide();
            }
        }
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        compassLine.setVisibility(prefs.getBoolean("compass_visibility", true) ? View.VISIBLE : View.GONE);

        // A retained import is reattached. A worker still running (state below 2) gets the new
        // handler. For one that has finished, the completion message is sent here, because its own
        // message went to the detached handler or was removed from the queue.
        if(savedState != null)
        {
            if(savedState.importState != null)
            {
                importState = savedState.importState;
                if(importState.worker != null)
                {
                    synchronized(importState.worker)
                    {
                        if(importState.worker.state != 2) {
                            importState.worker.handler = handler;
                        } else {
                            Message msg = handler.obtainMessage(1);
                            Bundle b = new Bundle();
                            b.putInt("progress", -1);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
            this.mobPending = savedState.mobPending;
            this.mobTimeMillis = savedState.mobTimeMillis;
            this.editedWayPoint = savedState.editedWayPoint;

        }

        // Headers are reloaded on every create.
        loadHeaders();

        // Load charts in background
        if(savedState != null)
        {
            // Unfinished tasks from the old instance are attached to this one to receive
            // callbacks; finished ones are dropped.
            if(savedState.chartLoadTask != null && savedState.chartLoadTask.getStatus()
                                                   != AsyncTask.Status.FINISHED)
            {
                chartLoadTask = savedState.chartLoadTask;
                chartLoadTask.attach(this);
            }
            if(savedState.chartCopyTask != null && savedState.chartCopyTask.getStatus()
                                                   != AsyncTask.Status.FINISHED)
            {
                chartCopyTask = savedState.chartCopyTask;
                chartCopyTask.attach(this);
            }
            if(savedState.chartMigrateTask != null
               && savedState.chartMigrateTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                chartMigrateTask = savedState.chartMigrateTask;
                chartMigrateTask.attach(this);
            }
            if(savedState.updateTask != null
               && savedState.updateTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                updateTask = savedState.updateTask;
                updateTask.attach(this);
            }
        } else
        {
            // From API 11 on, chart loading runs on the thread pool, so it does not wait behind
            // other AsyncTasks on the serial executor.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                chartLoadTask = (ChartLoadTask) new ChartLoadTask(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                chartLoadTask = (ChartLoadTask) new ChartLoadTask(this).execute();
            }

            UpdateTask.cleanUp();
        }
        licenseChecker = new LicenseChecker(this);
        licenseChecker.check();
        // The billing helper is built before its purchase state is handed to the AIS fragment.
        aisBilling = new PurchaseDialogHelper(this, this);
        ((AisFragment)getSupportFragmentManager().findFragmentById(R.id.ais_fragment))
                .setPurchaseState(aisBilling.getPurchaseState());
        // The AIS service starts only when its preference is on, and the fragment is then told
        // that the service has started.
        if(prefs.getBoolean("ais_on_off", false))
        {
            this.startService(new Intent(this, AisService.class));
            ((AisFragment) getSupportFragmentManager().findFragmentById(R.id.ais_fragment)).onAisServiceStarted();
        }

        LocationHub hub = LocationHub.getInstance(this);
        // With GPS enabled, the ship symbol shows the provider status once fine location is
        // granted. Otherwise request 0 asks for the permission, and its result handler registers
        // the listeners.
        if(hub.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
               == PackageManager.PERMISSION_GRANTED) {
                navigationView.ownShip.showProviderEnabled(hub.getProviderStatus(LocationManager.GPS_PROVIDER));
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        }

    }

    /**
     * Inflates one marker context menu and shows its groups by state. Route editing shows only
     * routing items; a visible route in any other mode shows marker and way point items. With no
     * route, the way point group depends on the way point view, and set_waypoint stays visible.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_marker, menu);
        if (this.routeView.getVisibility() == View.VISIBLE)
        {
            switch (routeView.getOpMode())
            {
                case Edit:
                    menu.setGroupVisible(R.id.marker_context, false);
                    menu.setGroupVisible(R.id.waypoint_context, false);
                    menu.setGroupVisible(R.id.routing_context, true);
                    break;
                case Follow:
                    menu.setGroupVisible(R.id.marker_context, true);
                    // The clear item is offered only while a marker is visible.
                    menu.findItem(R.id.clear_marker).setVisible(this.navigationView.marker.isVisible());
                    menu.setGroupVisible(R.id.waypoint_context, true);
                    menu.setGroupVisible(R.id.routing_context, false);
                    break;
                default:
                    menu.setGroupVisible(R.id.marker_context, true);
                    menu.findItem(R.id.clear_marker).setVisible(this.navigationView.marker.isVisible());
                    menu.setGroupVisible(R.id.waypoint_context, true);
                    menu.setGroupVisible(R.id.routing_context, false);
                    break;
            }
        } else
        {
            menu.setGroupVisible(R.id.marker_context, true);
            menu.findItem(R.id.clear_marker).setVisible(this.navigationView.marker.isVisible());
            if(this.wayPointsView.getVisibility() == View.VISIBLE)
            {
                menu.setGroupVisible(R.id.waypoint_context, true);
            } else
            {
                menu.setGroupVisible(R.id.waypoint_context, false);
                menu.findItem(R.id.set_waypoint).setVisible(true);
            }
            menu.setGroupVisible(R.id.routing_context, false);
        }
    }

    /**
     * Builds the dialogs shown through showDialog. The platform caches each dialog after the first
     * call, so values that change per showing are set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 0:
                // Without an import there is nothing to show, so no dialog is built.
                if(importState == null)
                {
                    return null;
                }
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle("Importing...");
                progressDialog.setMessage("Raster Navigation Chart");
                // Cancel stops the worker and clears the remaining entries, so the completion that
                // follows ends the whole import; the chart is redrawn at once.
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
                                         new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (importState.worker != null)
                        {
                            importState.worker.cancel();
                            importState.entries = null;
                            chartView.setChartAt(chartView.getChart(),
                                                 chartView.getMidScreenPosition(),
                                                 chartView.getZoom());
                        }
                    }
                }
                );
                // Skip One only cancels the worker. The entries stay, so the next completion
                // starts the next entry.
                if (importState.isZip)
                {
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Skip One",
                                             new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (importState.worker != null)
                            {
                                importState.worker.cancel();
                            }
                        }
                    }
                    );
                }
                dialog = progressDialog;
                break;

            case 1:
                // exit confirmation dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Exit")
                .setMessage("")
                .setIcon(R.drawable.ic_dialog_exit)
                .setCancelable(false)
                .setPositiveButton("Yes",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Exiting stops track logging and both the GPS logger and AIS services
                        // before finishing.
                        TrackView trackView = (TrackView) findViewById(R.id.track_view);
                        trackView.stopLogging();
                        Intent stopServiceIntent = new Intent(MarineNavigator.this, GpsLogger.class);
                        MarineNavigator.this.stopService(stopServiceIntent);
                        stopServiceIntent = new Intent(MarineNavigator.this, AisService.class);
                        MarineNavigator.this.stopService(stopServiceIntent);
                        MarineNavigator.this.finish();
                    }
                }
                )
                .setNegativeButton("No",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                }
                );
                dialog = builder.create();
                break;

            case 2:
                // track clear confirmation dialog
                builder = new AlertDialog.Builder(this);
                builder.setMessage("This will delete all track data.\nAre you sure?\nData cannot be restored!").setCancelable(false).setPositiveButton("Delete",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        TrackView trackView = (TrackView) findViewById(R.id.track_view);
                        if(trackView != null) {
                            trackView.clear();
                        } else
                        {
                            Log.e(logTag, "Couldn't clear track. View doesn't exist.");
                        }
                    }
                }
                ).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                }
                );
                dialog = builder.create();
                break;

            case 3:
                // save track dialog
                final EditText input = new EditText(this);
                // Id 0 lets onPrepareDialog find this field again to fill in the current file
                // name; the route and way point dialogs use the same id.
                input.setId(0);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                builder = new AlertDialog.Builder(this);
                builder.setMessage("FileName:").setCancelable(false).setView(input).setPositiveButton("Save",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        TrackView trackView = (TrackView) findViewById(R.id.track_view);
                        if(trackView != null) {
                            trackView.saveAs(input.getText().toString());
                        } else
                        {
                            Log.e(logTag, "Couldn't save track. View doesn't exist.");
                        }
                    }
                }
                ).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                }
                );
                dialog = builder.create();
                break;

            // Ids 4 and 6 share this dialog. Id 6 is the save-as step of the save prompt, so after
            // Save or Cancel it also closes the route and runs the pending route action.
            case 4:
            case 6:
                // save route dialog
                final EditText routeInput = new EditText(this);
                routeInput.setId(0);
                routeInput.setInputType(InputType.TYPE_CLASS_TEXT);
                routeInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                builder = new AlertDialog.Builder(this);
                builder.setMessage("FileName:").setCancelable(false).setView(routeInput).setPositiveButton("Save",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        RouteView routeView = (RouteView) findViewById(R.id.route_view);
                        if(routeView != null) {
                            routeView.saveAs(routeInput.getText().toString());
                            if(id == 6) {
                                routeView.close();
                                runPendingRouteAction();
                            }
                        } else {
                            Log.e(logTag, "Couldn't save route. View doesn't exist.");
                        }
                    }
                }
                ).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        RouteView routeView = (RouteView) findViewById(R.id.route_view);
                        if(id == 6) {
                            routeView.close();
                            runPendingRouteAction();
                        }
                    }
                }
                );
                dialog = builder.create();
                break;

            // Prompt for a modified route. Yes saves to the known file or, if there is none, moves
            // on to dialog 6 to ask for a name; No drops the changes. In each case the pending
            // route action runs once the route is closed.
            case 5:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Do you want to save changes to route").setCancelable(false).setPositiveButton("Yes",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        RouteView routeView = (RouteView) findViewById(R.id.route_view);
                        // A route with no file name cannot be saved in place.
                        if(routeView.getFileName() != null) {
                            routeView.save();
                            routeView.close();
                            runPendingRouteAction();
                        } else {
                            MarineNavigator.this.showDialog(6);
                        }
                    }
                }).setNegativeButton("No",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        RouteView routeView = (RouteView) findViewById(R.id.route_view);
                        routeView.close();
                        runPendingRouteAction();
                    }
                }
                );
                dialog = builder.create();
                break;

            case 7:
                // save waypoints dialog
                final EditText wayPointsInput = new EditText(this);
                wayPointsInput.setId(0);
                wayPointsInput.setInputType(InputType.TYPE_CLASS_TEXT);
                wayPointsInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                builder = new AlertDialog.Builder(this);
                builder.setMessage("FileName:").setCancelable(false).setView(wayPointsInput).setPositiveButton("Save",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        WayPointsView wayPointsView = (WayPointsView) findViewById(R.id.way_points_view);
                        if(wayPointsView != null) {
                            wayPointsView.saveAs(wayPointsInput.getText().toString());
                        } else {
                            Log.e(logTag, "Couldn't save way points. View doesn't exist.");
                        }
                    }
                }
                ).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                }
                );
                dialog = builder.create();
                break;

            case 8:
            case 9:
                // license check failed - ask to retry or buy registered version
                final boolean retry = (id == 9);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.unlicensed_dialog_title)
                       .setMessage(retry ? R.string.unlicensed_dialog_retry_message :
                                           R.string.unlicensed_dialog_message)
                       .setCancelable(false)
                       .setPositiveButton(retry ? R.string.retry_button : R.string.buy_button,
                                          new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int id)
                              {
                                  if(retry)
                                  {
                                      licenseChecker.retry();
                                  } else
                                  {
                                      Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                              .parse("https://play.google.com/store/apps/details?id="
                                                     + MarineNavigator.this.getPackageName()));
                                      MarineNavigator.this.startActivity(marketIntent);
                                      MarineNavigator.this.finish();
                                  }
                              }
                          }
                       )
                       .setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int id)
                              {
                                  MarineNavigator.this.finish();
                              }
                          }
                       );
                dialog = builder.create();
                break;

            // Way point symbol filter. Each checked state is applied to its symbol at once. On
            // cancel, all states are written to preferences as "wptt-<symbol>" and the way points
            // are redrawn.
            case 10:
                final SymbolFactory symbolFactory = SymbolFactory.getInstance();
                final String[] symbols = symbolFactory.getSymbolNames().toArray(new String[0]);
                // The dialog updates this array as items are clicked, so it holds the current
                // choices when onCancel saves them.
                final boolean[] svis = new boolean[symbols.length];
                for(int j =0; j< svis.length; j++)
                {
                    svis[j] = symbolFactory.getSymbol(symbols[j]).isVisible();
                }
                dialog = new AlertDialog.Builder(this)
                        .setTitle("Select way points to display")
                        .setMultiChoiceItems(symbols, svis,
                        new DialogInterface.OnMultiChoiceClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked)
                            {
                                symbolFactory.getSymbol(symbols[which]).setVisible(isChecked);
                            }
                        })
                        .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                SharedPreferences.Editor editor = prefs.edit();
                                for(int i = 0; i< symbols.length; i++)
                                {
                                    editor.putBoolean("wptt-" + symbols[i], svis[i]);
                                }
                                editor.commit();
                                wayPointsView.invalidate();
                            }
                        }).create();
                break;

            // Copy and Move both run a ChartCopyTask from the Android/data folder into
            // charts/Default. They differ only in the flag passed: true for Copy, false for Move.
            case 11:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Marine Navigator Lite found.\nDo you want to take over\nimported charts?")
                       .setCancelable(false)
                       .setPositiveButton("Copy",
                          new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int id)
                              {
                                  chartCopyTask = (ChartCopyTask)new ChartCopyTask(MarineNavigator.this, true,
                                                                          externalDataDir).execute(
                                                  externalDataDir,
                                                  new File(MarineNavigator.this.getExternalFilesDir(null),
                                                           "charts/Default"));
                              }
                          }
                       )
                       .setNeutralButton("Move",
                          new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int id)
                              {
                                  chartCopyTask = (ChartCopyTask)new ChartCopyTask(MarineNavigator.this, false,
                                                                          externalDataDir).execute(
                                                  externalDataDir,
                                                  new File(MarineNavigator.this.getExternalFilesDir(null),
                                                           "charts/Default"));
                              }
                          }
                       )
                       .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int id)
                              {
                                  dialog.cancel();
                              }
                          }
                       );
                dialog = builder.create();
                break;

            case 12:
                // del waypoints confirmation dialog
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Delete Confirmation")
                        .setMessage("You are about to delete all way points.\nAre you sure?")
                        .setIcon(R.drawable.dialog_warning)
                        .setCancelable(false)
                        .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                MarineNavigator.getWayPointsView().deleteAll();
                            }
                        }
                        )
                        .setNegativeButton("No",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        }
                        );
                dialog = builder.create();
                break;

            // The migration uses the root and file count found in onCreate.
            case 13:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Due to changed access permissions\n" +
                                           "Marine Navigator will not support " +
                                           "external charts folders anymore.\n" +
                                           "Do you want to migrate imported external charts?\n" +
                                           "Press \"Migrate Now\" to migrate all charts in MNX_ROOT.\n" +
                                           "Press \"Cancel\" to migrate later " +
                                           "(see menu option \"Migrate\" on Chart List Screen).")
                       .setCancelable(false).setPositiveButton("Migrate MNX_ROOT Now",
                                                               new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int id)
                              {
                                  chartMigrateTask = (ChartMigrationTask)
                                          new ChartMigrationTask(MarineNavigator.this, mnxRootDir,
                                                  mnxFileCount)
                                          .execute();
                              }
                          }
                       ).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  dialog.cancel();
                              }
                          }
                       );
                dialog = builder.create();
                break;
            // Builder code entry. The trimmed code needs at least 8 characters; the first two must
            // be digits and are read as a number, and the rest is passed on. For example,
            // "12ab34cd" gives 12 and "ab34cd". A short or non-numeric code, or Cancel, finishes
            // the activity.
            case 14:
                final EditText builderCodeInput = new EditText(this);
                builder = new AlertDialog.Builder(this);
                builder.setMessage("OEM License required.\nEnter builder code to retrieve license!")
                       .setCancelable(false).setView(builderCodeInput).setPositiveButton("Ok",
                                                                                         new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   String builderCode = builderCodeInput.getText().toString().trim();
                                   try
                                   {
                                       if(builderCode.length() < 8) {
                                           Toast.makeText(MarineNavigator.this, "Builder Code too short",
                                                   Toast.LENGTH_LONG).show();
                                           MarineNavigator.this.finish();
                                           return;
                                       }
                                       int builderCodeNr =
                                               Integer.parseInt(builderCode.substring(0, 2));
                                       String uuidRemainder = builderCode.substring(2);
                                       MarineNavigator.this.licenseChecker
                                               .requestOemLicense(builderCodeNr, uuidRemainder);
                                   } catch (NumberFormatException nfe)
                                   {
                                       Toast.makeText(MarineNavigator.this,
                                               "Invalid Builder Code", Toast.LENGTH_LONG)
                                            .show();
                                       MarineNavigator.this.finish();
                                   }
                               }
                           }
                       ).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    MarineNavigator.this.finish();
                                }
                            }
                       );
                Dialog builderCodeDialog = builder.create();
                dialog = builderCodeDialog;
                break;

            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Saves the view state to preferences and releases helpers. stateSaved tells a configuration
     * change from a real finish. On a configuration change, tasks are detached for the next
     * instance; on a real finish, the import is cancelled, the chart cache is written and chart
     * loading is cancelled.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(logTag, "onDestroy");
        if(licenseChecker != null){
            licenseChecker.destroy();
            licenseChecker = null;
        }
        Log.d(logTag, "Destroying billing manager.");
        if(aisBilling != null)
        {
            aisBilling.destroy();
        }
        // stop LocationProvider and updates
        LocationHub.getInstance(this).removeListener(this);
        GpsStatusDispatcher.getInstance(this).removeListener(this);
        // Cancelling with the entries cleared means no further entry is started.
        if(! stateSaved && importState != null) {
            if (importState.worker != null) {
                importState.worker.cancel();
                importState.entries = null;
            }
        }
        // onCreate reads these keys back on the next fresh start.
        SharedPreferences.Editor editor = prefs.edit();
        if(chartView.getChart().mnxFile != null)
        {
            editor.putString("BSBChartFileName", chartView.getChart().mnxFile.getName());
        } else
        {
            editor.remove("BSBChartFileName");
        }
        PixelPoint midScreenPosition =  chartView.getMidScreenPosition();
        if(midScreenPosition != null)
        {
            // Positions are stored as ints, so fractions are dropped: 1023.7 is stored as 1023.
            editor.putInt("MidScreenPosX", (int)midScreenPosition.x);
            editor.putInt("MidScreenPosY", (int)midScreenPosition.y);
            editor.putFloat("Zoom", chartView.getZoom());
        }else
        {
            editor.remove("MidScreenPosX");
            editor.remove("MidScreenPosY");
            editor.remove("Zoom");
        }
        Location marker = navigationView.marker.getLocation();
        if(marker != null)
        {
            editor.putFloat("MarkerLon", (float)marker.getLongitude());
            editor.putFloat("MarkerLat", (float)marker.getLatitude());
            editor.putBoolean("MarkerVisibility", navigationView.marker.isVisible());
        } else
        {
            editor.remove("MarkerLon");
            editor.remove("MarkerLat");
            editor.remove("MarkerVisibility");
        }
        // The scroll mode is stored by its enum name.
        editor.putString("ScrollMode", this.overlayManager.getScrollMode().name());
        editor.commit();
        if(stateSaved) {
            if (chartLoadTask != null)
            {
                chartLoadTask.detach();
            }
            if (chartCopyTask != null)
            {
                chartCopyTask.detach();
            }
            if (chartMigrateTask != null)
            {
                chartMigrateTask.detach();
            }
            if(updateTask != null)
            {
                updateTask.detach();
            }
        } else {
            // The chart cache is written only when this instance has no unfinished load task, so
            // it holds the fully loaded map.
            if(chartsByName != null && (chartLoadTask == null
                                    || chartLoadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                File cacheFile = new File(getExternalFilesDir(null), "charts" + File.separator + "cash");
                ChartWriter cacheWriter = new ChartWriter(cacheFile);
                cacheWriter.write(chartsByName);
                cacheWriter.close();
            }
            if(chartLoadTask != null)
            {
                chartLoadTask.cancel(true);
                chartLoadTask = null;
            }
        }
        SymbolFactory.release();
    }

    /**
     * Smooths the GPS bearing. Then, while resumed, it moves the chart and the ship, route and
     * track views to the fix and places a pending MOB way point.
     */
    @Override
    public void onLocationChanged(Location l)
    {
        if(l.hasBearing()) {
            float bearing = l.getBearing();
            // With the default time constant "0", 1/0 is infinity in float arithmetic, so alpha is
            // 0 and the course follows the bearing unfiltered. A constant of 1 gives alpha 0.5.
            float timeConstant = Float.parseFloat(prefs.getString("true_course_low_pass_tc", "0"));
            float alpha = 1f / (1f + 1f / timeConstant);
            // North is crossed by lifting the smaller angle by 360 before averaging. A course of
            // 350 and a bearing of 10 average as 350 and 370; with alpha 0 the result is 370, and
            // anything over 360 is brought back, giving 10.
            if (bearing < 90 && this.trueCourse > 270) {
                bearing += 360;
            } else if (bearing > 270 && this.trueCourse < 90) {
                this.trueCourse += 360;
            }
            this.trueCourse = alpha * this.trueCourse + (1 - alpha) * bearing;
            if (this.trueCourse > 360) this.trueCourse -= 360;
            // The smoothed course replaces the fix's bearing, so every view below sees it.
            l.setBearing(this.trueCourse);
        }

        if(resumed)
        {
            GpsLocation location = new GpsLocation(l);
            // The chart follows the ship and turns with the course only when auto update is on and
            // the user is not touching the chart.
            if(this.overlayManager.isAutoUpdate() && !this.overlayManager.isUserInteracting())
            {
                if (this.overlayManager.getScrollMode() == OverlayManager.ScrollMode.FollowShip)
                {
                    chartView.centerOnLocation(location);
                }
                if(location.hasBearing())
                {
                    chartView.setTrueCourse(location.getBearing());
                }
            }
            navigationView.ownShip.setLocation(location);
            this.routeView.updateLocation(location);
            TrackView trackView = (TrackView)findViewById(R.id.track_view);
            if(trackView != null) {
                trackView.invalidate();
            }
            // The MOB way point gets the time elapsed since the menu item was chosen, and the
            // marker moves to it.
            if(this.mobPending)
            {
                MarineNavigator.getWayPointsView().addManOverboard(location,
                        System.currentTimeMillis() - this.mobTimeMillis);
                this.navigationView.marker.setLocation(location);
                this.mobPending = false;
            }
        }
    }

    /**
     * Provider changes update the ship symbol and route only while the screen is resumed.
     */
    @Override
    public void onProviderDisabled(String provider)
    {
        if(!resumed) {
            return;
        }
        if(LocationManager.GPS_PROVIDER.equals(provider)) {
            this.navigationView.ownShip.showProviderDisabled(
                    LocationHub.getInstance(this).getProviderStatus(LocationManager.GPS_PROVIDER));
            this.routeView.updateLocation(null);
        }
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        if(!resumed) {
            return;
        }
        if(LocationManager.GPS_PROVIDER.equals(provider)) {
            this.navigationView.ownShip.showProviderEnabled(
                    LocationHub.getInstance(this).getProviderStatus(LocationManager.GPS_PROVIDER));
            this.routeView.updateLocation(null);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    /**
     * Handles items from both the options menu and the popup menu; it returns true in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.add_waypoint:
                // Opens EditWayPoint at the geographic point under the screen centre.
                // editedWayPoint is cleared so the result is added as a new point.
                chartView = ((ChartView) this.findViewById(R.id.chart_view));
                Location midScreenLocation = chartView.getChart().pixelToGeo(chartView.getMidScreenPosition());
                Intent setWaypointIntent = new Intent(MarineNavigator.getAppContext(), EditWayPoint.class);
                setWaypointIntent.putExtra("Longitude", midScreenLocation.getLongitude());
                setWaypointIntent.putExtra("Latitude", midScreenLocation.getLatitude());
                editedWayPoint = null;
                startActivityForResult(setWaypointIntent, 4);
                break;

            case R.id.import_chart:
                // While an import exists, its progress dialog is shown instead of the import list.
                if (importState != null) {
                    showDialog(0);
                } else {
                    Intent importIntent = new Intent(this, ImportList.class);
                    startActivityForResult(importIntent, 1);
                }
                break;

            case R.id.show_help:
                Intent showHelpIntent = new Intent(this, Help.class);
                startActivity(showHelpIntent);
                break;

            case R.id.settings:
                Intent showSettingsIntent = new Intent(this, Preferences.class);
                startActivityForResult(showSettingsIntent, 10);
                break;

            // Each file action needs write permission. When it is missing, a separate request code
            // lets onRequestPermissionsResult resume that same action.
            case R.id.save_track:
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   == PackageManager.PERMISSION_GRANTED) {
                    TrackView trackView = (TrackView) findViewById(R.id.track_view);
                    if (trackView != null) {
                        trackView.save();
                    }
                } else
                {
                    ActivityCompat.requestPermissions(this,
                                                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      2);
                }
                break;

            case R.id.save_as_track:
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   == PackageManager.PERMISSION_GRANTED) {
                    showDialog(3);
                } else
                {
                    ActivityCompat.requestPermissions(this,
                                                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      1);
                }
                break;

            case R.id.save_rte:
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   == PackageManager.PERMISSION_GRANTED) {
                    RouteView routeView = (RouteView) findViewById(R.id.route_view);
                    if (routeView != null) {
                        routeView.save();
                    }
                } else
                {
                    ActivityCompat.requestPermissions(this,
                                                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      8);
                }
                break;

            case R.id.save_as_rte:
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   == PackageManager.PERMISSION_GRANTED) {
                    showDialog(4);
                } else
                {
                    ActivityCompat.requestPermissions(this,
                                                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      7);
                }
                break;

            case R.id.save_as_waypoints:
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   == PackageManager.PERMISSION_GRANTED) {
                    showDialog(7);
                } else
                {
                    ActivityCompat.requestPermissions(this,
                                                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      4);
                }
                break;

            case R.id.save_waypoints:
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   == PackageManager.PERMISSION_GRANTED) {
                    wayPointsView.save();
                } else
                {
                    ActivityCompat.requestPermissions(this,
                                                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      5);
                }
                break;

            case R.id.open_waypoints:
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   == PackageManager.PERMISSION_GRANTED) {
                    // load way points dialog
                    Intent intentWayPointFileList = new Intent(this, WayPointsFileList.class);
                    startActivityForResult(intentWayPointFileList, 6);
                } else
                {
                    ActivityCompat.requestPermissions(this,
                                                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      3);
                }
                break;

            case R.id.list_waypoints:
                // way point list dialog
                Intent intentWayPointList = new Intent(this, WayPointsList.class);
                startActivityForResult(intentWayPointList, 5);
                break;

            case R.id.clear_track:
                // track clear confirmation dialog
                showDialog(2);
                break;

            case R.id.show_track:
                TrackView trackView = (TrackView) findViewById(R.id.track_view);
                TrackViewControl trackViewControl = (TrackViewControl) findViewById(R.id.track_control);
                if(trackView.getVisibility() == View.GONE) {
                    trackView.setVisibility(View.VISIBLE);
                    trackViewControl.setVisibility(View.VISIBLE);
                } else {
                    trackView.setVisibility(View.GONE);
                    trackViewControl.setVisibility(View.GONE);
                }
                break;

            case R.id.start_logging:
                trackView = (TrackView) findViewById(R.id.track_view);
                trackViewControl = (TrackViewControl) findViewById(R.id.track_control);
                // The action follows the title set by onPrepareOptionsMenu: starting logging shows
                // the track and its control, and stopping hides them.
                if (item.getTitle().equals(getString(R.string.start_logging))) {
                    // start logging
                    trackView.startLogging();
                    trackView.setVisibility(View.VISIBLE);
                    trackViewControl.setVisibility(View.VISIBLE);
                } else {
                    // stop logging
                    trackView.stopLogging();
                    trackView.setVisibility(View.GONE);
                    trackViewControl.setVisibility(View.GONE);
                }
                break;

            // A modified route asks to be saved first. pendingRouteAction stays 0, so nothing
            // follows the prompt.
            case R.id.close_rte:
                RouteView routeView = (RouteView) findViewById(R.id.route_view);
                if(routeView != null) {
                    if (routeView.isModified()) {
                        // prompt for saving changes
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                           == PackageManager.PERMISSION_GRANTED) {
                            showDialog(5);
                        } else
                        {
                            ActivityCompat.requestPermissions(
                                    this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    9);
                        }
                    } else {
                        routeView.close();
                    }
                }
                break;

            case R.id.open_rte:
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   == PackageManager.PERMISSION_GRANTED) {
                    RouteView rView = (RouteView) findViewById(R.id.route_view);
                    if (rView != null) {
                        // For a modified route, the file list waits until the save prompt has
                        // closed the route.
                        if (rView.isModified()) {
                            // prompt for saving changes; the file list opens once it is answered
                            pendingRouteAction = R.id.open_rte;
                            showDialog(5);
                            break;
                        } else {
                            rView.close();
                        }
                    }
                    // load route file dialog
                    Intent intentRouteFileList = new Intent(appContext, RouteFileList.class);
                    startActivityForResult(intentRouteFileList, 7);
                    break;
                } else
                {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            6);
                }
                break;

            case R.id.new_rte:
                routeView = (RouteView) findViewById(R.id.route_view);
                if(routeView != null) {
                    if (routeView.isModified()) {
                        // prompt for saving changes; the new route starts once it is answered
                        pendingRouteAction = R.id.new_rte;
                        showDialog(5);
                        break;
                    } else {
                        routeView.close();
                    }
                    // The new route is started only after the old one is closed.
                    routeView.handleMenuItem(R.id.new_rte);
                }
                break;

            case R.id.update_app:
                updateTask = new UpdateTask(this);
                updateTask.execute();
                break;

            // When no upgrade is needed, an info dialog is shown for the product matching "ais"
            // among the helper's products, or for null if none matches. Otherwise the purchase of
            // "ais" starts.
            case R.id.upgrade_ais:
                if(aisBilling != null) {
                    boolean upgradeRequired = ((AisFragment)((FragmentActivity)getAppContext())
                            .getSupportFragmentManager().findFragmentById(R.id.ais_fragment)).isUpgradeRequired();
                    if(!upgradeRequired)
                    {
                        com.android.billingclient.api.a_2 purchase = null;
                        // purchase is reset to null after each non-matching entry, so it ends as
                        // the match or null.
                        for(com.android.billingclient.api.a_2 p : aisBilling.getProducts())
                        {
                            purchase = p;
                            if("ais".equals(p.c()))
                            {
                                break;
                            }
                            purchase = null;
                        }
                        ActivationDialog ad = ActivationDialog.newInstance("AIS Billing Info", purchase);
                        ad.show(getFragmentManager(), "AIS_BILLING_INFO");
                    }else
                    {
                        aisBilling.purchase("ais");
                    }
                } else {
                    Log.e(logTag, "billing manager not available.");
                }
                break;

            case R.id.select_waypoints:
                // select waypoints dialog
                this.showDialog(10);
                break;

            case R.id.del_all_waypoints:
                // del waypoints confirmation dialog
                showDialog(12);
                break;

            case R.id.exit:
                // exit confirmation dialog
                showDialog(1);
                break;

            // Unhandled items go to the route view. The overlay manager refreshes afterwards
            // because route actions can change what it follows.
            default:
                routeView = (RouteView) findViewById(R.id.route_view);
                if(routeView != null) {
                    routeView.handleMenuItem(item.getItemId());
                }
                this.overlayManager.refresh();
        }
        return true;
    }

    /**
     * Stops location and GPS status updates unless the gps_activation preference keeps them
     * running in the background, pauses the track view and unregisters the sensors. Setting
     * resumed to false makes the remaining callbacks inert.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Log.i(logTag, "onPause");
        if(!prefs.getBoolean("gps_activation", false))
        {
            // stop LocationProvider and updates
            LocationHub.getInstance(this).removeListener(this);
            GpsStatusDispatcher.getInstance(this).removeListener(this);
        }
        ((TrackView)findViewById(R.id.track_view)).pause();
        resumed = false;
        if(sensorManager != null)
        {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Refreshes cached dialogs before each showing. File name fields get the current track, route
     * or way point file name; the exit dialog warns when logging is active; the import dialog
     * shows the entry count, the label and a reset bar.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case 3:
                TrackView tView = (TrackView) findViewById(R.id.track_view);
                EditText input = (EditText)dialog.findViewById(0);
                if(tView.getFileName() != null) {
                    input.setText(tView.getFileName());
                } else {
                    input.setText("");
                }
                break;

            case 4:
            case 6:
                routeView = (RouteView) findViewById(R.id.route_view);
                input = (EditText)dialog.findViewById(0);
                if(routeView.getFileName() != null) {
                    input.setText(routeView.getFileName());
                } else {
                    input.setText("");
                }
                break;

            case 1:
                TrackView tView1 = (TrackView) findViewById(R.id.track_view);
                if(tView1.isLogging()) {
                    ((AlertDialog)dialog).setMessage("Logging will be stopped!\nAre you sure?");
                } else {
                    ((AlertDialog)dialog).setMessage("Are you sure?");
                }
                break;

            case 7:
                WayPointsView wayPointsView = (WayPointsView) findViewById(R.id.way_points_view);
                input = (EditText)dialog.findViewById(0);
                if(wayPointsView.getFileName() != null) {
                    input.setText(wayPointsView.getFileName());
                } else {
                    input.setText("");
                }
                break;

            case 0:
                if(importState.isZip)
                {
                    ProgressDialog pDialog = (ProgressDialog) dialog;
                    // For example, the second of five entries reads "Importing chart 2 of 5".
                    pDialog.setTitle(String.format("Importing chart %d of %d",
                                                   importState.importedCount, importState.totalCount));
                    if (importState.label != null) {
                        pDialog.setMessage(importState.label);
                    }
                } else {
                    ProgressDialog pDialog = (ProgressDialog) dialog;
                    pDialog.setTitle("Importing...");
                    if (importState.label != null) {
                        pDialog.setMessage(importState.label);
                    }
                }
                ProgressDialog pDialog = (ProgressDialog) dialog;
                // The bar restarts at 0 with the maximum estimated for the current entry.
                pDialog.setProgress(0);
                pDialog.setMax(importState.maxProgress);
        }
    }

    /**
     * Sets titles and visibility for the track, route and way point items; showMenu calls it
     * before each popup showing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        TrackView trackView = (TrackView) findViewById(R.id.track_view);
        MenuItem item = menu.findItem(R.id.start_logging);
        item.setTitle(trackView.isLogging() ? getString(R.string.stop_logging)
                                              : getString(R.string.start_logging));
        item = menu.findItem(R.id.show_track);
        item.setTitle(trackView.getVisibility() == View.GONE ? getString(R.string.display_track)
                                                                   : getString(R.string.hide_track));
        item.setVisible(true);
        // Save-as and clear are offered only for a non-empty track, and plain save also needs
        // canSave.
        if(!trackView.isEmpty())
        {
            menu.findItem(R.id.save_as_track).setVisible(true);
            menu.findItem(R.id.save_track).setVisible(trackView.canSave());
            menu.findItem(R.id.clear_track).setVisible(true);
        } else
        {
            menu.findItem(R.id.save_as_track).setVisible(false);
            menu.findItem(R.id.save_track).setVisible(false);
            menu.findItem(R.id.clear_track).setVisible(false);
        }
        routeView = (RouteView) findViewById(R.id.route_view);
        item = menu.findItem(R.id.routing);
	    // Route groups follow the route view's mode. Edit and Display offer closing and, if
	    // canSave, saving; Follow shows only the follow items; Off and Display offer opening.
	    switch (routeView.getOpMode())
        {
	        case Edit:
	            item.getSubMenu().setGroupVisible(R.id.route_file_open, false);
	            item.getSubMenu().setGroupVisible(R.id.route_file_close, true);
	            if(!routeView.canSave()) {
		            item.getSubMenu().findItem(R.id.save_rte).setVisible(false);
	            }
	            item.getSubMenu().setGroupVisible(R.id.route_display, false);
	            item.getSubMenu().setGroupVisible(R.id.route_edit, true);
	            item.getSubMenu().setGroupVisible(R.id.route_follow, false);
	            break;
	        case Follow:
	            item.getSubMenu().setGroupVisible(R.id.route_file_open, false);
	            item.getSubMenu().setGroupVisible(R.id.route_file_close, false);
	            item.getSubMenu().setGroupVisible(R.id.route_display, false);
	            item.getSubMenu().setGroupVisible(R.id.route_edit, false);
	            item.getSubMenu().setGroupVisible(R.id.route_follow, true);
	            break;
	        case Off:
	            item.getSubMenu().setGroupVisible(R.id.route_file_open, true);
	            item.getSubMenu().setGroupVisible(R.id.route_file_close, false);
	            item.getSubMenu().setGroupVisible(R.id.route_display, false);
	            item.getSubMenu().setGroupVisible(R.id.route_edit, false);
	            item.getSubMenu().setGroupVisible(R.id.route_follow, false);
	            break;
	        case Display:
	            item.getSubMenu().setGroupVisible(R.id.route_file_open, true);
                item.getSubMenu().setGroupVisible(R.id.route_file_close, true);
	            if(!routeView.canSave())
                {
	                item.getSubMenu().findItem(R.id.save_rte).setVisible(false);
                }
                item.getSubMenu().setGroupVisible(R.id.route_display, true);
	            item.getSubMenu().setGroupVisible(R.id.route_edit, false);
	            item.getSubMenu().setGroupVisible(R.id.route_follow, false);
	            break;
        }

        WayPointsView wayPointsView = (WayPointsView) findViewById(R.id.way_points_view);
        item = menu.findItem(R.id.waypoints);
        if(wayPointsView.canSave())
        {
            item.getSubMenu().findItem(R.id.save_waypoints).setVisible(true);
        } else {
            item.getSubMenu().findItem(R.id.save_waypoints).setVisible(false);
        }
        return true;
    }

    /**
     * Resumes the action that asked for a permission, keyed by request code: 0 GPS listeners; 1
     * and 2 track save-as and save; 3 opening way points; 4 and 5 way point save-as and save; 6
     * opening a route; 7 and 8 route save-as and save; 9 the save prompt for closing a route; 10
     * the license check; 11 creating bsb_root; 12 recreating with storage. Most denials show a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationHub locationHub = LocationHub.getInstance(this);
                    locationHub.addListener(LocationManager.GPS_PROVIDER, this);
                    GpsStatusDispatcher.getInstance(this).addListener(this);
                    navigationView.ownShip.showProviderEnabled(locationHub.getProviderStatus(LocationManager.GPS_PROVIDER));
                } else {
                    // Without location permission, the ship symbol shows "NP" as its status.
                    navigationView.ownShip.showProviderDisabled("NP");
                }
                break;

            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialog(3);
                } else {
                    Toast.makeText(this, "Track not saved.", Toast.LENGTH_LONG).show();
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TrackView trackView = (TrackView) findViewById(R.id.track_view);
                    if (trackView != null) {
                        trackView.save();
                    }
                } else {
                    Toast.makeText(this, "Track not saved.", Toast.LENGTH_LONG).show();
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intentWayPointFileList = new Intent(this, WayPointsFileList.class);
                    startActivityForResult(intentWayPointFileList, 6);
                }
                break;

            case 4:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialog(7);
                } else {
                    Toast.makeText(this, "Way points not saved.", Toast.LENGTH_LONG).show();
                }
                break;

            case 5:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    wayPointsView.save();
                } else {
                    Toast.makeText(this, "Way points not saved.", Toast.LENGTH_LONG).show();
                }
                break;

            case 6:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same as open_rte: for a modified route, the file list waits for the save
                    // prompt.
                    RouteView rView = (RouteView) findViewById(R.id.route_view);
                    if (rView != null) {
                        if (rView.isModified()) {
                            // prompt for saving changes; the file list opens once it is answered
                            pendingRouteAction = R.id.open_rte;
                            showDialog(5);
                            break;
                        } else {
                            rView.close();
                        }
                    }
                    Intent intentRouteFileList = new Intent(this, RouteFileList.class);
                    startActivityForResult(intentRouteFileList, 7);
                }
                break;

            case 7:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialog(4);
                } else {
                    Toast.makeText(this, "Route not saved.", Toast.LENGTH_LONG).show();
                }
                break;

            case 8:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RouteView rView = (RouteView) findViewById(R.id.route_view);
                    if (rView != null) {
                        rView.save();
                    }
                } else {
                    Toast.makeText(this, "Route not saved.", Toast.LENGTH_LONG).show();
                }
                break;

            case 9:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialog(5);
                } else {
                    Toast.makeText(this, "Route not saved.", Toast.LENGTH_LONG).show();
                }
                break;

            case 10:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.licenseChecker.check();
                } else {
                    Toast.makeText(this, "Permission to read phone identity required", Toast.LENGTH_LONG)
                         .show();
                    this.finish();
                }
                break;

            case 11:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    File bsbRoot = new File(Environment.getExternalStorageDirectory(), "bsb_root");
                    if (!bsbRoot.exists() && !bsbRoot.mkdirs()) {
                        Toast.makeText(appContext, "Cannot create default bsb_root directory."
                                                   + " Saving waypoints, routes and tracks will not work.",
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Permission to access storage isn't granted."
                                         + " Saving waypoints, routes and tracks will not work.", Toast.LENGTH_LONG)
                         .show();
                }
                break;

            case 12:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // recreate runs onCreate again, now with storage access, so folders and charts
                    // are set up.
                    recreate();
                } else {
                    Toast.makeText(this, "Permission to access storage isn't granted."
                                         + " Only built-in world chart can be used.", Toast.LENGTH_LONG)
                         .show();
                }
                break;
        }
    }

    /**
     * Registers the GPS listeners when the provider is on and sets resumed. Then the compass
     * sensors are chosen by the compass_sensor_type preference, but only while the compass is
     * visible.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onResume()
    {
        super.onResume();
        Log.i(logTag, "onResume");
        ((TrackView)findViewById(R.id.track_view)).resume();
        LocationHub hub = LocationHub.getInstance(this);
        if(hub.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            hub.addListener(LocationManager.GPS_PROVIDER, this);
            navigationView.ownShip.showProviderEnabled(hub.getProviderStatus(LocationManager.GPS_PROVIDER));
            GpsStatusDispatcher.getInstance(this).addListener(this);
        } else {
            navigationView.ownShip.showProviderDisabled(hub.getProviderStatus(LocationManager.GPS_PROVIDER));
        }
        this.routeView.updateLocation(null);
        resumed = true;
        if(sensorManager != null &&
           prefs.getBoolean("compass_visibility", true))
        {
            String sensorType = prefs.getString("compass_sensor_type", "fusion_sensor");
            // fusion_sensor registers the accelerometer, magnetic field and rotation vector
            // sensors. The && stops at the first failed registration, and all sensors are then
            // unregistered, so no partial set stays registered.
            if(sensorType.equals("fusion_sensor")) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                {
                    if (!(sensorManager.registerListener(this,
                                                         sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                                         SensorManager.SENSOR_DELAY_UI)
                          && sensorManager.registerListener(this,
                                                            sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                                                            SensorManager.SENSOR_DELAY_UI)
                          && sensorManager.registerListener(this,
                                                            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                                                            SensorManager.SENSOR_DELAY_UI)))
                    {
                        sensorManager.unregisterListener(this);
                    }
                }
            } else if(sensorType.equals("acc_mag_sensor"))
            {
                // acc_mag_sensor needs only the accelerometer and magnetic field sensors, under
                // the same all-or-nothing rule.
                if (!(sensorManager.registerListener(this,
                                                     sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                                     SensorManager.SENSOR_DELAY_UI)
                      && sensorManager.registerListener(this,
                                                        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                                                        SensorManager.SENSOR_DELAY_UI)))
                {
                    sensorManager.unregisterListener(this);
                }
            }
        }
    }

    /**
     * Routes sensor events by mode. In fusion mode only rotation vector events count. In acc_mag
     * mode accelerometer values are stored, and each magnetic reading triggers a heading update
     * with them. The method is synchronized so two events never use the shared buffers at once.
     */
    @Override
    public synchronized void onSensorChanged(SensorEvent event)
    {
        String sensorType = prefs.getString("compass_sensor_type", "fusion_sensor");
        if(sensorType.equals("fusion_sensor") && Build.VERSION.SDK_INT
                                                                   >= Build.VERSION_CODES.GINGERBREAD)
        {
            if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
            {
                // The heading is computed from a copy of the event values.
                float[] values = new float[event.values.length];
                System.arraycopy(event.values, 0, values, 0, event.values.length);
                updateOrientationFromVector(values);
            }
        } else if(sensorType.equals("acc_mag_sensor"))
        {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                System.arraycopy(event.values, 0, accelValues, 0, 3);
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            {
                float[] magValues = new float[3];
                System.arraycopy(event.values, 0, magValues, 0, 3);
                updateFromAccelMag(magValues);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    /**
     * On KitKat and later, regaining focus hides the status and navigation bars again in sticky
     * immersive mode.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            findViewById(R.id.screen).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Caps the configuration's screen size at LARGE while the menu opens and restores the original
     * value afterwards. From API 11 on, the popup menu of showMenu is used.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void openOptionsMenu()
    {
        Configuration config = getResources().getConfiguration();
        int originalScreenLayout = config.screenLayout;
        // The size bits are compared under SCREENLAYOUT_SIZE_MASK, where XLARGE is the only larger
        // size. The temporary value keeps only the size bits.
        if((originalScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            showMenu();
        } else
        {
            super.openOptionsMenu();
        }
        config.screenLayout = originalScreenLayout;
    }

    /**
     * Turns a rotation vector into a heading. rotationMatrix[8] is the cosine of the angle between
     * the device's z axis and the vertical. Above 0.7 (within about 45.6 degrees) the device lies
     * roughly flat, and only the display rotation is remapped; otherwise it is held upright and
     * the Z axis takes part in the remap.
     */
    @SuppressLint("NewApi")
    private void updateOrientationFromVector(float[] values)
    {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
        // remap matrix according to display rotation and device tilt
        switch (getWindowManager().getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_0:
            default:
                if (rotationMatrix[8] > 0.7) {
                    System.arraycopy(rotationMatrix, 0, remappedMatrix, 0, 9);
                } else {
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X,
                                                        SensorManager.AXIS_Z, remappedMatrix);
                }
                break;
            case Surface.ROTATION_90:
                if (rotationMatrix[8] > 0.7) {
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y,
                                                        SensorManager.AXIS_MINUS_X, remappedMatrix);
                } else {
                    SensorManager
                            .remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Z,
                                                         SensorManager.AXIS_MINUS_X, remappedMatrix);
                }
                break;
            case Surface.ROTATION_180:
                if (rotationMatrix[8] > 0.7) {
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X,
                                                        SensorManager.AXIS_MINUS_Y, remappedMatrix);
                } else {
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X,
                                                        SensorManager.AXIS_MINUS_Z, remappedMatrix);
                }
                break;
            case Surface.ROTATION_270:
                if (rotationMatrix[8] > 0.7) {
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y,
                                                        SensorManager.AXIS_X, remappedMatrix);
                } else {
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Z,
                                                        SensorManager.AXIS_X, remappedMatrix);
                }
                break;
        }
        // getOrientation puts the azimuth, in radians, into orientationAngles[0].
        SensorManager.getOrientation(remappedMatrix, orientationAngles);
        // there is no true north provided, so value is equal to magnetic
        updateCompassHeading(orientationAngles[0]);
    }

    /**
     * Called when chart loading ends. The progress indicator is reset, and the current chart is
     * swapped for the freshly loaded instance of the same file. If that file is gone, or the
     * current chart has no file, the world chart is used instead.
     */
    @Override
    public void onTaskFinished()
    {
        if(switchChartView != null)
        {
            switchChartView.setProgress(-1);
        }
        if(chartView != null)
        {
            Chart chart = chartView.getChart();
            if (chart != null && chart.mnxFile != null)
            {
                Chart mappedChart = chartsByName.get(chartView.getChart().mnxFile.getName());
                if(mappedChart != null) {
                    // migrate chart to eventually updated version
                    chartView.setChartAt(mappedChart,
                                         chartView.getMidScreenPosition(),
                                         chartView.getZoom());
                } else {
                    // chart not available any more
                    Chart defaultChart = chartsByName.get("world.kap");
                    chartView.setChart(defaultChart);
                }
            }else
            {
                Chart defaultChart = chartsByName.get("world.kap");
                chartView.setChart(defaultChart);
            }
        }
        chartView.centerOnMidScreen();
        // Clearing the task lets onDestroy write the chart cache.
        chartLoadTask = null;
    }

    /**
     * Replaces the shared chart map; lookups after this call see the new map.
     */
    public static void setChartsByName(ConcurrentHashMap<String, Chart> chartsByName) {
        MarineNavigator.chartsByName = chartsByName;
    }

    /**
     * Passes progress to the switch view; a value of -1 also redraws the current chart.
     */
    @Override
    public void onTaskProgress(float progress)
    {
        if(switchChartView != null)
        {
            switchChartView.setProgress(progress);
        }
        if(progress == -1) {
            if(chartView != null) {
                chartView.setChartAt(chartView.getChart(), chartView.getMidScreenPosition(),
                                     chartView.getZoom());
            }
        }
    }

    /**
     * While resumed, GPS start and stop update the ship symbol and route, and satellite status
     * goes to the ship symbol.
     */
    @Override
    public void onGpsStatusChanged(int event, GpsStatus status)
    {
        if(!resumed) {
            return;
        }
        switch (event)
        {
            case GpsStatus.GPS_EVENT_STARTED:
                navigationView.ownShip.showProviderEnabled(
                        LocationHub.getInstance(this).getProviderStatus(LocationManager.GPS_PROVIDER));
                this.routeView.updateLocation(null);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                this.navigationView.ownShip.showProviderDisabled(
                        LocationHub.getInstance(this).getProviderStatus(LocationManager.GPS_PROVIDER));
                this.routeView.updateLocation(null);
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                navigationView.ownShip.setGpsStatus(status);
                break;
        }
    }

    /**
     * Builds a heading from the latest accelerometer reading and a magnetic reading. Both vectors
     * are permuted and sign-flipped according to the display rotation and to which device axis
     * lies closest to gravity, so the azimuth refers to the screen's upright direction. For
     * example, at ROTATION_0 with |y| > |z| (device held upright) the y and z values swap, with
     * the new y negated.
     */
    private void updateFromAccelMag(float[] magValues)
    {
        float[] orientation = new float[3];
        float[] devRelAcceleration = new float[3];
        float[] gValues = new float[3];
        // remap sensor values according to display rotation and to the device axis
        // lying closest to the gravity vector
        switch (getWindowManager().getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_0:
            default:
                if (Math.abs(this.accelValues[1]) > Math.abs(this.accelValues[2])) {
                    devRelAcceleration[0] = this.accelValues[0];
                    devRelAcceleration[1] = -this.accelValues[2];
                    devRelAcceleration[2] = this.accelValues[1];
                    gValues[0] = magValues[0];
                    gValues[1] = -magValues[2];
                    gValues[2] = magValues[1];
                } else {
                    // At ROTATION_0 with the device lying flat, the raw vectors are used
                    // unchanged.
                    devRelAcceleration = this.accelValues;
                    gValues = magValues;
                }
                break;
            case Surface.ROTATION_270:
                if (Math.abs(this.accelValues[0]) > Math.abs(this.accelValues[2])) {
                    devRelAcceleration[0] = this.accelValues[1];
                    devRelAcceleration[1] = -this.accelValues[2];
                    devRelAcceleration[2] = -this.accelValues[0];
                    gValues[0] = magValues[1];
                    gValues[1] = -magValues[2];
                    gValues[2] = -magValues[0];
                } else {
                    devRelAcceleration[0] = this.accelValues[1];
                    devRelAcceleration[1] = -this.accelValues[0];
                    devRelAcceleration[2] = this.accelValues[2];
                    gValues[0] = magValues[1];
                    gValues[1] = -magValues[0];
                    gValues[2] = magValues[2];
                }
                break;
            case Surface.ROTATION_180:
                if (Math.abs(this.accelValues[1]) > Math.abs(this.accelValues[2])) {
                    devRelAcceleration[0] = -this.accelValues[0];
                    devRelAcceleration[1] = -this.accelValues[2];
                    devRelAcceleration[2] = -this.accelValues[1];
                    gValues[0] = -magValues[0];
                    gValues[1] = -magValues[2];
                    gValues[2] = -magValues[1];
                } else {
                    devRelAcceleration[0] = -this.accelValues[0];
                    devRelAcceleration[1] = -this.accelValues[1];
                    devRelAcceleration[2] = this.accelValues[2];
                    gValues[0] = -magValues[0];
                    gValues[1] = -magValues[1];
                    gValues[2] = magValues[2];
                }
                break;
            case Surface.ROTATION_90:
                if (Math.abs(this.accelValues[0]) > Math.abs(this.accelValues[2])) {
                    devRelAcceleration[0] = -this.accelValues[1];
                    devRelAcceleration[1] = -this.accelValues[2];
                    devRelAcceleration[2] = this.accelValues[0];
                    gValues[0] = -magValues[1];
                    gValues[1] = -magValues[2];
                    gValues[2] = magValues[0];
                } else {
                    devRelAcceleration[0] = -this.accelValues[1];
                    devRelAcceleration[1] = this.accelValues[0];
                    devRelAcceleration[2] = this.accelValues[2];
                    gValues[0] = -magValues[1];
                    gValues[1] = magValues[0];
                    gValues[2] = magValues[2];
                }
                break;
        }
        // getRotationMatrix returns false when no matrix can be formed, for example in free fall,
        // and the heading is then left unchanged.
        if (SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, devRelAcceleration, gValues))
        {
            SensorManager.getOrientation(this.rotationMatrix, orientation);
            // there is no true north provided, so value is equal to magnetic
            updateCompassHeading(orientation[0]);
        }
    }

    /**
     * Low-pass filters the compass heading, keeps it in the range -180..180 and hands it to the
     * compass scale and, outside user interaction, to the chart rotation. The argument holds
     * radians as getOrientation returns them; it is converted to degrees before filtering.
     */
    private void updateCompassHeading(float rawHeadingRadians)
    {
        // low-pass filtering
        float orientationAngle = rawHeadingRadians * 180 / (float)Math.PI;
        // With the default time constant of 500, alpha is 1 / (1 + 60/500), about 0.893, so each
        // reading moves the heading about 11% of the way toward the new value.
        float timeConstant = Float.parseFloat(prefs.getString("compass_low_pass_tc", "500"));
        float alpha = 1f/(1f + 60f / timeConstant);
        // The ±180 boundary is crossed by shifting one side by 360. A heading of 170 and a raw
        // reading of -175 average as 170 and 185, giving about 171.6, and a result above 180 wraps
        // back.
        if(orientationAngle < -90 && this.compassHeading > 90) {
            orientationAngle += 360;
        } else if (orientationAngle > 90 && this.compassHeading< -90) {
            this.compassHeading += 360;
        }
        this.compassHeading = alpha * this.compassHeading + (1 - alpha) * orientationAngle;
        if(this.compassHeading > 180) this.compassHeading -= 360;
        float declination;
        // Declination needs a position. It is taken from the ship's location, using altitude if
        // known; without a fix it is NaN.
        if(this.navigationView.ownShip.getLocation() != null) {
            GeomagneticField geomagneticField = new GeomagneticField(
                    (float) this.navigationView.ownShip.getLocation().getLatitude(),
                    (float) this.navigationView.ownShip.getLocation().getLongitude(),
                    this.navigationView.ownShip.getLocation().hasAltitude() ?
                    (float) this.navigationView.ownShip.getLocation().getAltitude() : 0f,
                    System.currentTimeMillis());
            declination = geomagneticField.getDeclination();
        } else {
            declination = Float.NaN;
        }
        ((CompassScaleView) MarineNavigator.this
                    .findViewById(R.id.compass_scale)).setHeadingDeclination(this.compassHeading,
                                                                             declination);
        // The chart turns with the compass only under the same auto-update rule as for the GPS
        // course.
        if(this.overlayManager.isAutoUpdate() && !this.overlayManager.isUserInteracting())
        {
            chartView.rotateBy(this.compassHeading, declination);
        }
    }

    /**
     * Handles import messages on the UI thread: progress -1 means the worker has finished, and any
     * other value sets the bar. After a zip entry, the next entry is read and a new worker
     * started. When no entries remain, or for a single file, the dialog is removed and importState
     * is cleared.
     */
    private void handleProgressMessage(Message msg)
    {
        int progress = msg.getData().getInt("progress");
        if(progress == -1)
        {
            // The worker must be cleared first. A null worker is what marks "no import
            // running" for the menu, the chart list and the dialog buttons.
            importState.worker = null;
            if(importState.isZip)
            {
                if(importState.entries != null && importState.entries.hasNext())
                {
                    importState.currentEntry = importState.entries.next();
                    importState.importedCount++;
                    InputStream fis = null;
                    ZipFile zipFile = null;
                    BsbChart importBsbChart = null;
                    // As in onActivityResult, a KAP entry's header sizes the bar, while an MNX
                    // entry gets 100 and its entry name as the label.
                    if (importState.currentEntry.toUpperCase(Locale.US).endsWith(".KAP"))
                    {
                        try
                        {
                            zipFile = new ZipFile(importState.archive);
                            ZipEntry e = zipFile.getEntry(importState.currentEntry);
                            fis = zipFile.getInputStream(e);
                            importBsbChart = new BsbChart(fis);
                        } catch (IOException ioe)
                        {
                            Log.i("TAG", String.format("Cannot open entry %s of archive %s",
                                    importState.currentEntry, importState.archive));
                        } finally
                        {
                            try
                            {
                                if (zipFile != null) zipFile.close();
                            } catch (IOException ioe)
                            {
                                Log.e(logTag, "Cannot close resources");
                            }
                            try
                            {
                                if (fis != null) fis.close();
                            } catch (IOException ioe)
                            {
                                Log.e(logTag, "Cannot close resources");
                            }
                        }
                    } else
                    {
                        importState.maxProgress = 100;
                        importState.label = importState.currentEntry;
                    }
                    if(importBsbChart != null) {
                        // estimated number of scans to read for import
                        importState.maxProgress = ((importBsbChart.rasterSize.width / 240) + 1) *
                                ((importBsbChart.rasterSize.height / 320) + 1) * 4 / 3;
                        importState.label = importBsbChart.title;
                    }
                } else
                {
                    // The last zip entry is done, so the current chart is redrawn.
                    removeDialog(0);
                    importState = null;
                    chartView.setChartAt(chartView.getChart(), chartView.getMidScreenPosition(),
                            chartView.getZoom());
                    return;
                }
            } else
            {
                removeDialog(0);
                // The imported chart is looked up by its file name with a trailing .kap or .KAP
                // replaced by .mnx, so "harbour.KAP" finds "harbour.mnx".
                Chart importedChart = chartsByName.get(
                        importState.archive.getName().replaceAll("(\\.kap$|\\.KAP)$", ".mnx"));
                if(importedChart != null)
                {
                    chartView.setChart(importedChart);
                    overlayManager.reset();
                }
                importState = null;
                return;
            }
            // Each entry gets a new worker. showDialog brings the dialog back, and onPrepareDialog
            // updates it with the new count and maximum.
            importState.worker = new ImportWorker(handler, importState);
            importState.worker.start();
            showDialog(0);
        } else
        {
            if(progressDialog != null)
            {
                progressDialog.setProgress(progress);
            }
        }
    }

}
