/*
 * Lets the user pick a .KAP chart or a .ZIP archive to import from the folder in the setting
 * "bsb_root". populate fills the list that the adapter shows, and a tap returns that file's path.
 * "Set path" starts PathChooser with request code 1. onActivityResult stores the folder it chose
 * and refills the list. Cancel ends with RESULT_CANCELED.
 */
package de.taldevan.marinenavigator;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists the .KAP and .ZIP files of the import folder (setting "bsb_root"). "Set path" lets
 * PathChooser pick another folder. A picked file is returned as "file_to_import" with RESULT_OK.
 */
public class ImportList extends ListActivity
{
    /**
     * Both icons are loaded once in onCreate and shared by every row.
     */
    private Drawable chartIcon;
    private Drawable archiveIcon;
    /**
     * The adapter holds this same list, so populate changes it in place and only has to notify.
     */
    private ArrayList<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        chartIcon = getResources().getDrawable(R.drawable.ic_list_chart);
        archiveIcon = getResources().getDrawable(R.drawable.ic_list_archive);
        setContentView(R.layout.path_chooser_activity);
        setListAdapter(new ArrayAdapter<File>(this, R.layout.list_folder, files)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = convertView;
                // A recycled row is reused, and a new one is inflated only when there is none.
                if (v == null)
                    v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_folder, null);
                File file = files.get(position);
                ((ImageView) v.findViewById(R.id.folder_icon)).setImageDrawable(
                        file.getName().toUpperCase(Locale.US).endsWith(".ZIP") ? archiveIcon : chartIcon);
                ((TextView) v.findViewById(R.id.folder_filename)).setText(file.getName());
                return v;
            }
        });
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent data = new Intent();
                data.putExtra("file_to_import", files.get(position).getPath());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.set_path).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current folder is passed as the place to start, and request code 1 is
                // matched in onActivityResult.
                startActivityForResult(new Intent(ImportList.this, PathChooser.class).putExtra("Path", getFolder().getPath()), 1);
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        populate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or a chooser closed without a choice, leave the setting as it is.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("bsb_root", data.getStringExtra("Path"));
            // The path is stored before populate reads it back through getFolder.
            editor.commit();
            populate();
        }
    }

    private File getFolder()
    {
        // When the setting is unset, the default is bsb_root on external storage.
        return new File(PreferenceManager.getDefaultSharedPreferences(this).getString("bsb_root",
                new File(Environment.getExternalStorageDirectory(), "bsb_root").getPath()));
    }

    private void populate()
    {
        File folder = getFolder();
        setTitle(folder.getPath());
        files.clear();
        File[] kapFiles = folder.listFiles(new AppUtils.ExtensionFilter("KAP"));
        // listFiles returns null for a missing folder or one that cannot be read, and the list
        // then stays empty.
        if (kapFiles != null)
            files.addAll(Arrays.asList(kapFiles));
        File[] zipFiles = folder.listFiles(new AppUtils.ExtensionFilter("ZIP"));
        if (zipFiles != null)
            files.addAll(Arrays.asList(zipFiles));
        // Sorting by name mixes the KAP and ZIP files, which were collected in two separate
        // passes.
        Collections.sort(files, new FileNameComparator());
        ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
    }
}
