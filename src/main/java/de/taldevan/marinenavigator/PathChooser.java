/*
 * Shows a browsable list of folders, charts and archives and returns the directory the user
 * settles on. The start directory is chosen in order from a path retained across a configuration
 * change, the "Path" intent extra, and external storage when it is mounted. currentDir is shared
 * by the set-path button, the list click handler and onRetainNonConfigurationInstance. Choosing a
 * folder or ".." repopulates the one FolderAdapter in place. Set path returns the directory as the
 * "Path" extra with RESULT_OK; cancel, back or no usable storage return RESULT_CANCELED.
 */
package de.taldevan.marinenavigator;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * This class shows a simple file browser used to select a directory containing KAP charts or ZIP archives.
 * It contains the scrollable list with files and folders as well as the cancel and the set path button.
 */
public class PathChooser extends ListActivity
{
    /**
     * Used to store the user interface related data during a configuration change.
     */
    private class PathHolder
    {
        /**
         * The current directory that will be shown to the user.
         */
        File path;
    }

    /**
     * The icon used for archives containing marine charts.
     */
    private Drawable archiveIcon;

    /**
     * The icon used for folders or directories.
     */
    private Drawable folderIcon;

    /**
     * The icon used for marine charts.
     */
    private Drawable chartIcon;

    /**
     * The directory that is currently shown.
     */
    private File currentDir = null;

    /**
     * Orders directories before all other files, and sorts each group by name ignoring case. For
     * example, file "b.kap", directory "Zeta" and file "A.zip" sort to Zeta, A.zip, b.kap. The
     * ".." entry is inserted after sorting, so this order never moves it.
     */
    private class DirectoryFirstComparator implements Comparator<File> {
        public int compare(File f1, File f2) {
            if (f1.isDirectory() && f2.isDirectory())
                return f1.getName().compareToIgnoreCase(f2.getName());
            if (f1.isDirectory())
                return -1;
            if (f2.isDirectory())
                return 1;
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }

    private class FolderAdapter extends ArrayAdapter<File> {

        /**
         * The same list object is handed to the ArrayAdapter superclass, so changing it changes
         * what the adapter shows. After the adapter is attached, each change must be followed by
         * notifyDataSetChanged.
         */
        private ArrayList<File> entries;

        public FolderAdapter(Context context, int textViewResourceId, ArrayList<File> items) {
            super(context, textViewResourceId, items);
            this.entries = items;
        }

        /**
         * Rebuilds the whole list for one directory. It clears the list, adds the entries from the
         * chart-directory filter, adds the KAP and ZIP matches, sorts them, and puts ".." first.
         * When listFiles returns null (for example, the path is not a readable directory), that
         * group is skipped, so the list can hold only "..".
         */
        public void populate(File parent) {
            entries.clear();
            //---- skip entries that have a companion .mnx file
            File[] visibleFiles = parent.listFiles(new AppUtils.ChartDirectoryFilter());
            if (visibleFiles != null) {
                for (File visibleFile : visibleFiles) {
                    // The companion is found by appending ".mnx" to the full path, so
                    // "charts/NV01" is hidden when "charts/NV01.mnx" exists.
                    if (!new File(visibleFile.getPath() + ".mnx").exists())
                        entries.add(visibleFile);
                }
            }
            //---- add the .kap and .zip files
            File[] kapFiles = parent.listFiles(new AppUtils.ExtensionFilter("KAP"));
            if (kapFiles != null) {
                entries.addAll(Arrays.asList(kapFiles));
            }
            File[] zipFiles = parent.listFiles(new AppUtils.ExtensionFilter("ZIP"));
            if (zipFiles != null) {
                entries.addAll(Arrays.asList(zipFiles));
            }
            Collections.sort(entries, new DirectoryFirstComparator());
            //---- this entry will be used by the onItemClick listener to go to the parent (see below)
            entries.add(0, new File(".."));
        }

        /**
         * Reuses convertView when the list hands one back and only inflates list_folder for a new
         * row. The row's icon and name are then set from the entry at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) PathChooser.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_folder, null);
            }
            File file = entries.get(position);
            if (file != null)
            {
                ImageView iconView = (ImageView) v.findViewById(R.id.folder_icon);
                if (iconView != null)
                {
                    // Upper-casing first makes the suffix test ignore case, so "bay.Kap" gets the
                    // chart icon. Directories, other files and ".." get the folder icon.
                    String fileName = file.getName().toUpperCase();
                    if (fileName.endsWith(".KAP"))
                        iconView.setImageDrawable(chartIcon);
                    else if (fileName.endsWith(".ZIP"))
                        iconView.setImageDrawable(archiveIcon);
                    else
                        iconView.setImageDrawable(folderIcon);
                }
                TextView tv = (TextView) v.findViewById(R.id.folder_filename);
                if (tv != null)
                    tv.setText(file.getName());
            }
            return v;
        }
    }

    /**
     * Back is treated like the cancel button, so the caller gets RESULT_CANCELED and no path.
     */
    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so that the views created afterwards use it.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final Resources res = getResources();
        // The three icons are loaded once here and shared by every row getView draws.
        chartIcon = res.getDrawable(R.drawable.ic_list_chart);
        archiveIcon = res.getDrawable(R.drawable.ic_list_archive);
        folderIcon = res.getDrawable(R.drawable.ic_list_folder);
        setContentView(R.layout.path_chooser_activity);
        View.OnClickListener l = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch(v.getId())
                {
                    // A path is returned only when a current directory exists and is readable.
                    // Otherwise a toast is shown and the activity stays open.
                    case R.id.set_path:
                        if ((currentDir != null) && currentDir.canRead())
                        {
                            Bundle dataBundle = new Bundle();
                            // The key "Path" is the same extra onCreate reads, so a caller can
                            // pass the returned path back in as the next start directory.
                            dataBundle.putString("Path", currentDir.getPath());
                            Intent data = new Intent();
                            data.putExtras(dataBundle);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                        else
                            Toast.makeText(PathChooser.this, "invalid directory", Toast.LENGTH_LONG).show();
                        break;

                    // This is the last case, so leaving out a break cannot fall through to
                    // anything.
                    case R.id.cancel:
                        setResult(RESULT_CANCELED);
                        finish();
                }
            }
        };
        Button setPathButton = (Button)findViewById(R.id.set_path);
        setPathButton.setOnClickListener(l);
        Button cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(l);
        // A PathHolder is present only after a configuration change, and its directory takes
        // precedence over the intent extra.
        PathHolder saved = (PathHolder)getLastNonConfigurationInstance();
        if (saved == null)
        {
            String pathName = getIntent().getStringExtra("Path");
            if (pathName != null)
                currentDir = new File(pathName);
        }
        else
            currentDir = saved.path;
        // When neither source gives an existing directory, the fallback is external storage, used
        // only in the mounted state. Otherwise currentDir keeps its value, which may be null.
        if ((currentDir == null) || !currentDir.isDirectory())
        {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                currentDir = Environment.getExternalStorageDirectory();
        }
        if ((currentDir != null) && currentDir.exists())
        {
            setTitle(currentDir.getPath());
            // The ARGB value is fully opaque, with green stronger than red and blue.
            setTitleColor(0xFFA0FFA0);
            FolderAdapter adapter = new FolderAdapter(PathChooser.this, R.layout.list_folder, new ArrayList<File>());
            adapter.populate(currentDir);
            setListAdapter(adapter);
            ListView lv = getListView();
            lv.setTextFilterEnabled(true);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    File selectedFile = (File)parent.getItemAtPosition(position);
                    // The ".." row leads to the parent of the current directory. At the filesystem
                    // root getParentFile returns null, and the check below turns that into an
                    // "invalid directory" toast.
                    if (selectedFile.getName().equals("..")) {
                        selectedFile = currentDir.getParentFile();
                    } else if (!selectedFile.isDirectory())
                        return;
                    if ((selectedFile != null) && selectedFile.canRead())
                    {
                        currentDir = selectedFile;
                        setTitle(currentDir.getPath());
                        // The adapter is reused rather than replaced, so notifyDataSetChanged is
                        // needed after populate to redraw the list.
                        FolderAdapter adapter = (FolderAdapter)getListAdapter();
                        adapter.populate(currentDir);
                        adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(PathChooser.this, "invalid directory", Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        {
            // With no usable start directory there is nothing to browse, so the activity reports
            // cancel and closes right away.
            Toast.makeText(this, "external MEDIA not available", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    public Object onRetainNonConfigurationInstance()
    {
        // Only the current directory is carried across the restart. onCreate picks it up through
        // getLastNonConfigurationInstance, so the user stays in the folder they were viewing.
        super.onRetainNonConfigurationInstance();
        PathHolder data = new PathHolder();
        data.path = currentDir;
        return data;
    }
}
