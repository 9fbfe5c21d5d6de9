package de.taldevan.marinenavigator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import de.taldevan.marinenavigator2oem.R;

/**
 * Starts the app as a program: runs the launcher MarineNavigator under Robolectric, lets it run,
 * writes a PNG of the screen and prints what the screen shows.
 * Inputs (system properties, or key=value arguments of main() without the "start." prefix):
 * start.lat, start.lon (a GPS fix fed through the location manager), start.millis (run time, default 3000),
 * start.png (default target/start.png), start.pref.KEY=VALUE (app preference; true/false are stored as booleans).
 * Not a *Test, so "mvn test" skips it; run it with "mvn -q test -Dtest=Start -Dstart.lat=...".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {
    /** The services that the app started and that still run, and the connections through which the start keeps them. */
    private static final Map<ComponentName, Service> services = new HashMap<>();
    private static final Map<ComponentName, ServiceConnection> connections = new HashMap<>();

    public static void main(String[] args) {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            System.setProperty("start." + arg.substring(0, eq), arg.substring(eq + 1));
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MarineNavigator activity = launch();
        ChartView chartView = MarineNavigator.getChartView();
        Chart chart = chartView.getChart();
        GpsLocation centre = chart.pixelToGeo(chartView.getMidScreenPosition());
        System.out.println("[Start] chart: " + chart.name);
        System.out.println(String.format(java.util.Locale.US, "[Start] screen centre: lat %.5f lon %.5f",
                centre.getLatitude(), centre.getLongitude()));
        System.out.println("[Start] dashboard: " + texts(activity.findViewById(R.id.dashboard), new StringBuilder()).toString().trim());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[Start] dialog: " + (dialog instanceof AlertDialog
                    ? shadowOf((AlertDialog) dialog).getMessage().toString().replace('\n', ' ') : dialog.getClass().getName()));
        } else {
            System.out.println("[Start] dialog: none");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[Start] toast: " + ShadowToast.getTextOfLatestToast());
        }
        String png = System.getProperty("start.png", "target/start.png");
        screenshot(activity, dialog, new File(png));
        System.out.println("[Start] screen written to " + new File(png).getAbsolutePath());
    }

    /** Starts MarineNavigator with the inputs of the system properties and lets it run. */
    public static MarineNavigator launch() {
        Application app = RuntimeEnvironment.getApplication();
        // a fresh process: no tiles or tile loader left from an earlier start in this JVM
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(ChartView.class, "tileCache")).clear();
        org.robolectric.util.ReflectionHelpers.setStaticField(ChartView.class, "tileTask", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(LocationHub.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(GpsStatusDispatcher.class, "instance", null);
        // as on a device: storage mounted, bindService starts and binds the app's own services
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("start.pref.")) {
                String value = System.getProperty(key);
                if (value.equals("true") || value.equals("false")) {
                    editor.putBoolean(key.substring(11), Boolean.parseBoolean(value));
                } else {
                    editor.putString(key.substring(11), value);
                }
            }
        }
        editor.commit();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // as the system does for startService: every start that the app makes, at the launch or later, runs
        // onStartCommand in the service's instance (the one that binding shares), which lives until the app stops
        // it or it stops itself. Robolectric lists binds among the starts, so a start is told by its caller.
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        if (ReflectionHelpers.getField(instrumentation, "stoppedServices").getClass().getEnclosingClass() != Start.class) {
            services.clear();
            connections.clear();
            watch(instrumentation, "startedServices", "startService", intent -> runStart(app, intent));
            watch(instrumentation, "stoppedServices", "stopService", intent -> stop(app, intent.getComponent()));
        }
        MarineNavigator activity = Robolectric.buildActivity(MarineNavigator.class).setup().get();
        shadowOf(app).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        if (System.getProperty("start.lat") != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(System.getProperty("start.lat")));
            fix.setLongitude(Double.parseDouble(System.getProperty("start.lon")));
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
        }
        // Tiles are decoded on real background threads; give them real time while the clock runs.
        long millis = Long.getLong("start.millis", 3000);
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands each intent that the instrumentation's method adds to the list to the action, on the main looper. */
    private static void watch(Object instrumentation, String list, String method, Consumer<Intent> action) {
        Handler main = new Handler(Looper.getMainLooper());
        List<Intent.FilterComparison> intents = ReflectionHelpers.getField(instrumentation, list);
        ReflectionHelpers.setField(instrumentation, list, new ArrayList<Intent.FilterComparison>(intents) {
            @Override
            public boolean add(Intent.FilterComparison intent) {
                if (StackWalker.getInstance().walk(frames -> frames.filter(frame -> frame.getClassName().equals(
                        ShadowInstrumentation.class.getName())).findFirst()).get().getMethodName().equals(method)) {
                    main.post(() -> action.accept(intent.getIntent()));
                }
                return super.add(intent);
            }
        });
    }

    /** Runs a start in the service's running instance, or binds the service and runs it in the new one. */
    private static void runStart(Application app, Intent intent) {
        ComponentName component = intent.getComponent();
        if (services.containsKey(component)) {
            services.get(component).onStartCommand(intent, 0, 1);
        } else if (connections.containsKey(component)) {
            // still binding: the start runs once the instance is there
            new Handler(Looper.getMainLooper()).post(() -> runStart(app, intent));
        } else {
            connections.put(component, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    final Service service;
                    try {
                        Method getService = binder.getClass().getDeclaredMethod("getService");
                        getService.setAccessible(true);
                        service = (Service) getService.invoke(binder);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(name, service);
                    service.onStartCommand(intent, 0, 1);
                    Looper.myQueue().addIdleHandler(() -> {
                        if (connections.get(name) == this && shadowOf(service).isStoppedBySelf()) {
                            stop(app, name);
                        }
                        return connections.get(name) == this;
                    });
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            });
            app.bindService(intent, connections.get(component), Context.BIND_AUTO_CREATE);
        }
    }

    /** Ends a started service: the start lets go of it, so it is destroyed once nothing else binds it. */
    private static void stop(Application app, ComponentName component) {
        services.remove(component);
        ServiceConnection connection = connections.remove(component);
        if (connection != null) {
            app.unbindService(connection);
        }
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Draws the activity window, dimmed when a dialog shows, and the dialog's window centred on top. */
    private static void screenshot(MarineNavigator activity, Dialog dialog, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            if (dialogView.getWidth() == 0) {
                dialogView.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
                dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            }
            canvas.drawColor(0x80000000);
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
