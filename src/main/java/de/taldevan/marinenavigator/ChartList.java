/*
 * Shows the charts of MarineNavigator.getChartsByName() as a list sorted by chart name, and marks
 * "in view" each chart whose boundary holds the point at the middle of the chart view. reload()
 * rebuilds the keys list that the adapter reads. It runs on create, after a chart set choice,
 * after a deletion, and when ChartLoadTask installs its map or finishes. Choosing a set stores
 * ChartSetName and starts a ChartLoadTask with this activity as its listener. A tap returns the
 * chart's map key, and result code 1 passes an import request back to the caller.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lists the charts of the current chart set and marks those covering the middle of the screen.
 * A picked chart is returned as "chart_name" with RESULT_OK, result code 1 asks for an import.
 * The chart set is changed with ChartSetChooser, and a set whose header carries no activation
 * can be unlocked with ChartSetActivationFragment.
 */
public class ChartList extends FragmentActivity implements ChartLoadTask.TaskProgressListener
{
    private Drawable chartIcon;
    /** keys of MarineNavigator.getChartsByName(), sorted by chart name */
    private final ArrayList<String> keys = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so that the views built after it use that
        // theme.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setTitle("Charts");
        setContentView(R.layout.chart_list_activity);
        chartIcon = getResources().getDrawable(R.drawable.ic_list_chart);
        // The adapter is bound to the keys list itself, so reload() only has to refill that list
        // and call notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this, R.layout.list_folder, keys)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A recycled row is reused as it is; only when there is none is list_folder
                // inflated, without a parent.
                View v = convertView;
                if (v == null)
                    v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_folder, null);
                // A key no longer found in the map is shown as its raw key with an empty status,
                // instead of failing on a null chart.
                Chart chart = MarineNavigator.getChartsByName().get(keys.get(position));
                ((ImageView) v.findViewById(R.id.folder_icon)).setImageDrawable(chartIcon);
                ((TextView) v.findViewById(R.id.folder_filename)).setText(chart == null ? keys.get(position) : chart.name);
                ((TextView) v.findViewById(R.id.folder_data)).setText(
                        chart != null && chart.status == Chart.ChartStatus.IN_VIEW ? "in view" : "");
                return v;
            }
        };
        // The empty view takes the place of the list whenever keys holds nothing.
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent data = new Intent();
                // The extra holds the map key, which is the file name such as "world.kap", not the
                // chart's display name.
                data.putExtra("chart_name", keys.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // Long presses open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        findViewById(R.id.chart_set).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Request code 1 is the code that onActivityResult checks for the chart set
                // chooser.
                startActivityForResult(new Intent(ChartList.this, ChartSetChooser.class), 1);
            }
        });
        findViewById(R.id.unlock_chart_set).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                unlockChartSet();
            }
        });
        reload();
    }

    /** The chart set name from the preferences. */
    private String getChartSetName()
    {
        // Without a stored choice the set "Default" is used, the same fallback that ChartLoadTask
        // uses.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("ChartSetName", "Default");
    }

    /** Refills the list from the registered charts and marks those containing the mid-screen location. */
    private void reload()
    {
        String chartSetName = getChartSetName();
        ((Button) findViewById(R.id.chart_set)).setText("Chart set: " + chartSetName);
        ActivationResponse header = MarineNavigator.getHeadersByName().get(chartSetName);
        // The unlock button shows only for a known chart set whose header has no activation yet.
        findViewById(R.id.unlock_chart_set).setVisibility(
                (header != null && header.activation == null) ? View.VISIBLE : View.GONE);
        // midScreen stays null when no chart is shown, and every chart then gets status null.
        GpsLocation midScreen = null;
        ChartView chartView = MarineNavigator.getChartView();
        if (chartView != null && chartView.getChart() != null)
            midScreen = chartView.getChart().pixelToGeo(chartView.getMidScreenPosition());
        final ConcurrentHashMap<String, Chart> chartsByName = MarineNavigator.getChartsByName();
        keys.clear();
        for (String key : chartsByName.keySet())
        {
            Chart chart = chartsByName.get(key);
            // A chart becomes IN_VIEW when the middle of the screen lies inside its boundary
            // polygon. A chart without a boundary, or with the point outside it, is reset to null,
            // so marks from an earlier call do not remain.
            chart.status = (midScreen != null && chart.boundary != null
                            && AppUtils.isInsidePolygon(midScreen, chart.boundary.toArray(new GpsLocation[chart.boundary.size()]),
                                                        chart.wrapLongitude))
                    ? Chart.ChartStatus.IN_VIEW : null;
            keys.add(key);
        }
        // The keys are file names, but the order follows the charts' names, ignoring case, so
        // "harbour" sorts before "Marina".
        Collections.sort(keys, new Comparator<String>()
        {
            @Override
            public int compare(String k1, String k2)
            {
                return chartsByName.get(k1).name.compareToIgnoreCase(chartsByName.get(k2).name);
            }
        });
        adapter.notifyDataSetChanged();
    }

    /** Opens the unlock dialog with the header's activation address and the header file. */
    private void unlockChartSet()
    {
        String chartSetName = getChartSetName();
        ActivationResponse header = MarineNavigator.getHeadersByName().get(chartSetName);
        // The header file is looked up in the headers folder under the app's external files
        // folder. A missing header or a missing folder makes the button do nothing.
        File[] hdxFiles = new File(getExternalFilesDir(null), "headers").listFiles(new AppUtils.ExtensionFilter("HDX"));
        if (header == null || hdxFiles == null)
            return;
        for (File hdxFile : hdxFiles)
        {
            // The name before the last dot must equal the set name, e.g. "Default.HDX" for the set
            // "Default". The first match opens the dialog and ends the search.
            if (hdxFile.getName().substring(0, hdxFile.getName().lastIndexOf('.')).equals(chartSetName))
            {
                try
                {
                    ChartSetActivationFragment.newInstance(new URL(header.activationUrl), hdxFile)
                            .show(getSupportFragmentManager(), "activation");
                } catch (MalformedURLException e)
                {
                    Toast.makeText(this, "wrong activation url " + header.activationUrl
                            + " - please contact provider of chart set", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chart set chooser, started with request code 1, is handled here.
        if (requestCode != 1)
            return;
        if (resultCode == 1)
        {
            // import chosen in the chart set list
            setResult(1, new Intent());
            // Result code 1 from the chooser is passed on unchanged, so the caller starts the
            // import just as with the import menu item.
            finish();
        } else if (resultCode == RESULT_OK)
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("ChartSetName", data.getStringExtra("ChartSetName"));
            // commit stores the name before loadChartSet runs, because ChartLoadTask reads
            // ChartSetName from the same preferences.
            editor.commit();
            loadChartSet();
        } else
            reload();
    }

    /** Loads the charts of the chosen set into the main screen's chart map; the list follows. */
    private void loadChartSet()
    {
        // The button and the unlock state switch to the new set at once, while the list still
        // shows the charts loaded before.
        reload();
        // The task is built on the application object, which becomes its first listener. attach
        // then makes this list the listener, so it receives the progress steps and the end.
        ChartLoadTask chartLoadTask = new ChartLoadTask((MarineNavigator) MarineNavigator.getAppContext());
        chartLoadTask.attach(this);
        // The thread pool executor runs the load alongside other AsyncTasks instead of queuing it
        // on the serial executor.
        chartLoadTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the -1 step reloads here. The percentage steps after it leave the list as it is until
     * onTaskFinished.
     */
    @Override
    public void onTaskProgress(float progress)
    {
        // -1: the new chart map is installed
        if (progress == -1)
            reload();
    }

    @Override
    public void onTaskFinished()
    {
        reload();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // the world chart is built in and cannot be deleted
        Chart chart = MarineNavigator.getChartsByName().get(keys.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position));
        if (chart != null && chart.mnxFile != null)
            getMenuInflater().inflate(R.menu.context_list_charts, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.delete_chart)
        {
            String key = keys.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            Chart chart = MarineNavigator.getChartsByName().get(key);
            // the tiles are in the folder named like the .MNX file without its extension
            String path = chart.mnxFile.getPath();
            // Example: ".../charts/Default/Harbour.MNX" gives the tile folder
            // ".../charts/Default/Harbour".
            File tiles = new File(path.substring(0, path.lastIndexOf('.')));
            if (tiles.isDirectory())
                ActivityUtil.deleteRecursively(tiles);
            // The .MNX file is deleted after its tiles. The key then leaves the shared map, and
            // reload drops the row.
            chart.mnxFile.delete();
            MarineNavigator.getChartsByName().remove(key);
            reload();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.basic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.settings:
                startActivity(new Intent(this, Preferences.class));
                return true;
            case R.id.migrate_chart:
                startActivity(new Intent(this, MigrateChartSetsActivity.class));
                return true;
            case R.id.show_help:
                startActivity(new Intent(this, Help.class));
                return true;
            case R.id.import_chart:
                // Result code 1 asks the caller to start a chart import
                setResult(1, new Intent());
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
