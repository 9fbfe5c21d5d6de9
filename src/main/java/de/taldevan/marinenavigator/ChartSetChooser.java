/*
 * Lists the chart sets found on the device and returns the user's choice to the activity that
 * started this one. A chart set is a directory under "charts" in any storage directory from
 * AppUtils.getStorageDirs; sets with the same name in several directories merge into one row whose
 * chart count is the sum of their MNX files. The adapter keeps the very list it hands to
 * ArrayAdapter, so reloadChartSets, add and remove all change what the list view shows once
 * notifyDataSetChanged runs. The list is rebuilt whenever the window gains focus, and the menus
 * can create, delete or import sets.
 */
package de.taldevan.marinenavigator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChartSetChooser extends ListActivity
{
    /**
     * Loaded once in onCreate and shared by every row that getView fills.
     */
    private Drawable          chartIcon;

    public void onBackPressed()
    {
        // Reports a cancel, so the caller sees no ChartSetName extra.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        final AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuItem.getMenuInfo();
        final ChartSetAdapter adapter = (ChartSetAdapter) getListAdapter();
        // The position indexes entries directly; this works because entries is the same list the
        // ArrayAdapter shows.
        final ChartSetAdapter.ChartSetEntry entry = adapter.entries.get(info.position);

        switch (menuItem.getItemId())
        {
            case R.id.delete_chartset:

                final File[] storageDirs = AppUtils.getStorageDirs(this);

                // With no storage directories nothing is deleted and the row stays, but the item
                // still counts as handled.
                if (storageDirs != null)
                {
                    for (final File dir: storageDirs)
                    {
                        // A set can exist in several storage directories, and every copy is
                        // deleted; charts/North on both internal and card storage goes from both.
                        final File chartSetDirectory = new File(dir, "charts" + File.separator + entry.name);

                        if (chartSetDirectory.isDirectory())
                        {
                            ActivityUtil.deleteRecursively(chartSetDirectory);
                        }
                    }

                    // Removing through the adapter also updates entries, since both refer to one
                    // list.
                    adapter.remove(entry);
                    adapter.notifyDataSetChanged();
                }

                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected void onCreate(Bundle savedState)
    {
        // Applied before super.onCreate so the theme is in place before any view is inflated.
        AppUtils.applyTheme(this);
        super.onCreate(savedState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        chartIcon = getResources().getDrawable(R.drawable.chart_set);

        // The title shows the chart set stored in preferences, or is empty when none is stored.
        this.setTitle(PreferenceManager.getDefaultSharedPreferences(this).getString("ChartSetName", ""));
        this.setContentView(R.layout.chart_chooser_activity);

        // Starts empty; reloadChartSets fills this same list before it is attached to the list
        // view.
        final ChartSetAdapter adapter = new ChartSetAdapter(this, R.layout.list_folder, new ArrayList<ChartSetAdapter.ChartSetEntry>());
        adapter.reloadChartSets();
        this.setListAdapter(adapter);

        final ListView listView = this.getListView();
        // Typing on the list filters rows by the text of each entry.
        listView.setTextFilterEnabled(true);

        this.registerForContextMenu(listView);
        listView.setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Returns the picked name under the key "ChartSetName" with RESULT_OK; setResult
                // must come before finish to reach the caller.
                final ChartSetAdapter.ChartSetEntry entry = (ChartSetAdapter.ChartSetEntry) parent.getItemAtPosition(position);

                final Bundle resultData = new Bundle();
                resultData.putString("ChartSetName", entry.name);

                final Intent resultIntent = new Intent();
                resultIntent.putExtras(resultData);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_list_chartsets, menu);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Only id 0, the new set dialog, is built; any other id yields null.
        switch (id)
        {
            case 0:
                final EditText nameInput = new EditText(this);
                // The input is built in code, so it gets an id here.
                nameInput.setId(0);
                nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                nameInput.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

                final AlertDialog.Builder textDialog = new AlertDialog.Builder(this);
                // Not cancelable, so only the two buttons close the dialog.
                textDialog.setMessage("Chartset name: ").setCancelable(false).setView(nameInput).setPositiveButton("Create", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The new directory always goes under getExternalFilesDir(null), whatever
                        // other storage directories exist.
                        final File newDirectory = new File(getExternalFilesDir(null), "charts" + File.separator + nameInput.getText().toString());
                        newDirectory.mkdirs();

                        final ChartSetAdapter adapter = (ChartSetAdapter) getListAdapter();
                        // The new row is appended with a count of 0 and stays unsorted until the
                        // next reload re-sorts the list.
                        adapter.add(adapter.new ChartSetEntry(nameInput.getText().toString()));
                        adapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

                // showDialog keeps the dialog once built, so later showings reuse this same input
                // field with its earlier text.
                return textDialog.create();
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basic_menu, menu);

        // The create item comes from the shared menu and is made visible here.
        menu.findItem(R.id.create_chartset).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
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

            case R.id.create_chartset:
                showDialog(0);

                return true;

            case R.id.import_chart:
                // Result code 1 asks the caller to start a chart import
                setResult(1, new Intent());
                // Finishing right after setResult hands code 1 back to the caller.
                finish();

                return true;
        }

        // Items not handled here fall through to the framework.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Focus returns after the dialog closes or another activity started from the menu ends, so
        // directories changed meanwhile show up here.
        super.onWindowFocusChanged(hasFocus);

        // Reload the chart set list when the window regains focus
        if (hasFocus)
        {
            final ChartSetAdapter adapter = (ChartSetAdapter) getListAdapter();
            adapter.reloadChartSets();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row adapter whose entries field aliases the list given to ArrayAdapter, so both always hold
     * the same rows.
     */
    private class ChartSetAdapter extends ArrayAdapter<ChartSetAdapter.ChartSetEntry>
    {
        /**
         * Same object as the list passed to super; replacing it would split the two.
         */
        private ArrayList<ChartSetEntry> entries;

        public ChartSetAdapter(Context context, int textViewResourceId, ArrayList<ChartSetEntry> objects)
        {
            super(context, textViewResourceId, objects);
            this.entries = objects;
        }

        /**
         * Reuses a recycled row when one is given, else inflates list_folder, then fills icon,
         * name and count.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            if (view == null)
            {
                LayoutInflater vi = (LayoutInflater) ChartSetChooser.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.list_folder, null);
            }

            final ChartSetEntry entry = entries.get(position);

            // Rows with no entry or no name keep whatever the recycled view showed.
            if (entry != null && entry.name != null)
            {
                final ImageView imageView = (ImageView) view.findViewById(R.id.folder_icon);

                if (imageView != null)
                {
                    imageView.setImageDrawable(chartIcon);
                }

                final TextView folderName = (TextView) view.findViewById(R.id.folder_filename);

                if (folderName != null)
                {
                    folderName.setText(entry.name);
                }

                final TextView folderChartCount = (TextView) view.findViewById(R.id.folder_data);

                if (folderChartCount != null)
                {
                    // 1 gives "1 chart"; 0 or 5 give "0 charts" and "5 charts".
                    folderChartCount.setText(Integer.toString(entry.chartCount) + (entry.chartCount == 1 ? " chart" : " charts"));
                }
            }

            return view;
        }

        /**
         * Rebuilds entries from disk, merging sets by directory name; with 3 MNX files in North on
         * one storage and 2 in North on another, one row reads 5 charts. Callers must call
         * notifyDataSetChanged afterward.
         */
        public void reloadChartSets()
        {
            final Map<String, ChartSetEntry> chartSets = new HashMap<String, ChartSetEntry>();
            final File[] dirs = AppUtils.getStorageDirs(ChartSetChooser.this);

            if (dirs != null)
            {
                for (final File dir: dirs)
                {
                    final File chartsDir = new File(dir, "charts");

                    // listFiles returns null when the charts directory is missing or unreadable,
                    // and that storage is then skipped.
                    final File[] chartSetDirs = chartsDir.listFiles(new AppUtils.ChartDirectoryFilter());

                    if (chartSetDirs != null)
                    {
                        for (final File chartSetDir: chartSetDirs)
                        {
                            ChartSetEntry c = chartSets.get(chartSetDir.getName());
                            // An existing entry is reused so counts from several storage
                            // directories add up.
                            c = (c == null ? new ChartSetEntry(chartSetDir.getName()) : c);

                            // Get the number of charts
                            final File[] chartFiles = chartSetDir.listFiles(new AppUtils.ExtensionFilter("MNX"));

                            // A null listing adds nothing, so the set still appears with its count
                            // so far.
                            if (chartFiles != null)
                            {
                                c.chartCount += chartFiles.length;
                            }

                            chartSets.put(chartSetDir.getName(), c);
                        }
                    }
                }
            }

            // The list is cleared and refilled in place, never replaced, to keep it shared with
            // ArrayAdapter.
            this.entries.clear();
            this.entries.addAll(chartSets.values());
            // Sorts with compareTo, ignoring case.
            Collections.sort(entries);
        }

        /**
         * One row: a set name and its chart count, which starts at 0 and only grows during a
         * reload.
         */
        protected class ChartSetEntry implements Comparable<ChartSetEntry>
        {
            String name;
            int    chartCount;

            public ChartSetEntry(final String name)
            {
                this.name = name;
                this.chartCount = 0;
            }

            public int compareTo(final ChartSetEntry rhs)
            {
                // Case is ignored, so "alpha" sorts before "Beta".
                return this.name.compareToIgnoreCase(rhs.name);
            }
        }
    }
}
