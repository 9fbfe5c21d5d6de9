/*
 * Lets a spinner show each item as a symbol image next to its text. The closed view and each
 * drop-down row are both built as a horizontal LinearLayout holding an ImageView and a TextView.
 * The bitmap is looked up in the shared SymbolFactory by the item's toString. The drop-down row
 * pads the icon vertically, which makes those rows taller than the closed view.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Adapter for marine symbol selection spinner  */

public class SymbolAdapter<T> extends ArrayAdapter<T> {

    /**
     * Each item's toString is both its label and its key into SymbolFactory. Every item must name
     * a registered symbol, because the symbol is used without a null check.
     */
    private T[] items;
    private Context context;
    private int layoutResId;

    public SymbolAdapter(Context context, int layoutResId, T[] items) {
        super(context, layoutResId, items);
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        SymbolFactory symbols = SymbolFactory.getInstance();

        // A new row is built on every call; convertView is not reused.
        TextView v = new TextView(context);
        v.setText(items[position].toString());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(context);

        Symbol symbol = symbols.getSymbol(items[position].toString());
        icon.setImageBitmap(symbol.getBitmap());
        icon.setPadding(10, 24, 10, 24);

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.addView(icon);
        l.addView(v);

        return l;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity, because it is cast to get the layout inflater, and
        // layoutResId must inflate to a single TextView, because of the cast that follows.
        LayoutInflater li = ((Activity)context).getLayoutInflater();
        TextView v = (TextView)li.inflate(layoutResId, parent, false);

        SymbolFactory symbols = SymbolFactory.getInstance();

        v.setText(items[position].toString());
        // The inflated TextView's layout params are replaced before it is placed inside the new
        // LinearLayout.
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(context);

        Symbol symbol = symbols.getSymbol(items[position].toString());
        icon.setImageBitmap(symbol.getBitmap());
        icon.setPadding(0, 0, 10, 0);

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.addView(icon);
        l.addView(v);

        return l;
    }
}
