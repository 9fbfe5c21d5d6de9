/*
 * Counts the .MNX files in the chart folders under MNX_ROOT and starts a ChartMigrationTask for
 * them when the button is pressed. A running task outlives a configuration change.
 * onRetainNonConfigurationInstance detaches it, and onCreate reattaches it and keeps the button
 * disabled.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;

/**
 * Migrates the chart sets in MNX_ROOT (the parent of the "mnx_root" setting, else MNX_ROOT on
 * external storage) into the app's charts folder with ChartMigrationTask, as dialog 13 does.
 */
public class MigrateChartSetsActivity extends Activity
{
    private File mnxRootDir;
    private int mnxFileCount;
    private ChartMigrationTask chartMigrateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setTitle("Migrate Chart Sets");
        setContentView(R.layout.migrate_chart_sets);
        String mnxRoot = null;
        String importedChartsPath = PreferenceManager.getDefaultSharedPreferences(this).getString("mnx_root", null);
        if (importedChartsPath != null)
            mnxRoot = new File(importedChartsPath).getParent();
        mnxRootDir = (mnxRoot == null) ? new File(Environment.getExternalStorageDirectory(), "MNX_ROOT") : new File(mnxRoot);
        mnxFileCount = 0;
        // Only subfolders accepted by ChartDirectoryFilter are counted, one level deep; a missing
        // root gives null and a count of 0.
        File[] mnxDirs = mnxRootDir.listFiles(new AppUtils.ChartDirectoryFilter());
        if (mnxDirs != null)
        {
            for (File mnxChartDir : mnxDirs)
            {
                File[] mnxFiles = mnxChartDir.listFiles(new AppUtils.ExtensionFilter("MNX"));
                if (mnxFiles != null)
                    mnxFileCount += mnxFiles.length;
            }
        }
        ((TextView) findViewById(R.id.migrate_info)).setText(mnxFileCount + " charts in " + mnxRootDir.getPath());
        Button migrateButton = (Button) findViewById(R.id.migrate_now);
        // With no MNX files there is nothing to migrate, so the button stays disabled.
        migrateButton.setEnabled(mnxFileCount > 0);
        migrateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button is disabled at once, so a second tap cannot start another task.
                v.setEnabled(false);
                chartMigrateTask = (ChartMigrationTask) new ChartMigrationTask(MigrateChartSetsActivity.this,
                                                                               mnxRootDir, mnxFileCount).execute();
            }
        });
        // After a configuration change the retained task comes back here; this overrides the
        // enabling above and links the task to the new activity.
        chartMigrateTask = (ChartMigrationTask) getLastNonConfigurationInstance();
        if (chartMigrateTask != null)
        {
            migrateButton.setEnabled(false);
            chartMigrateTask.attach(this);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // A finished task is not kept, so the new activity starts without one and enables the
        // button again when charts remain.
        if (chartMigrateTask != null && chartMigrateTask.getStatus() != android.os.AsyncTask.Status.FINISHED)
        {
            chartMigrateTask.detach();
            return chartMigrateTask;
        }
        return null;
    }
}
