/*
 * Shows its drawable, a compass card, rotated by the chart view's angle, and writes an
 * abbreviation of the chart orientation in the top right corner. Each draw finds the chart view
 * through its context, so the view only works inside MarineNavigator.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.taldevan.marinenavigator2oem.R;

public class CompassView extends android.widget.ImageView
{
    /**
     * Kept so onDraw can find the chart view and loadTextColor can read the theme.
     */
    private Context context;
    private int     textColor;

    public CompassView(final Context context)
    {
        super(context);
        this.context = context;
        loadTextColor();
    }

    private void loadTextColor()
    {
        final TypedValue typedValue = new TypedValue();
        // References are not followed, so textColor is the raw data of the theme attribute.
        context.getTheme().resolveAttribute(R.attr.translucent_text_color, typedValue, false);
        textColor = typedValue.data;
    }

    public void onDraw(final Canvas canvas)
    {
        // Looked up on every draw, not cached.
        final ChartView view = (ChartView) ((MarineNavigator) context).findViewById(R.id.chart_view);

        final Paint paint = new Paint();
        canvas.save();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // The drawable must be a BitmapDrawable or this cast fails.
        final BitmapDrawable drawable = (BitmapDrawable) this.getDrawable();
        final Bitmap bitmap = drawable.getBitmap();

        float angle = view.getAngle();
        // Rotation is about the view centre, so the centred bitmap turns in place.
        canvas.rotate(angle, getWidth() / 2, getHeight() / 2);

        canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2, (getHeight() - bitmap.getHeight()) / 2, paint);
        // Restored before the text so the abbreviation stays upright.
        canvas.restore();

        final String ORIENTATION;
        switch (view.getChartOrientation())
        {
            case TRUE_NORTH:
                ORIENTATION = "TN";
                break;

            case CHART_UP:
                ORIENTATION = "CU";
                break;

            case TRUE_COURSE:
                ORIENTATION = "TC";
                break;

            case COMPASS_HEADING:
                ORIENTATION = "CH";
                break;

            default:
                ORIENTATION = "";
                break;
        }

        // Integer math: a 70 px square gives 140 / 7 = 20, and 50 px gives 14.
        final float fontSize = Math.min(getWidth(), getHeight()) * 2 / 7;
        paint.setTextSize(fontSize);
        paint.setColor(textColor);
        paint.setStyle(Style.FILL);
        paint.setStrokeWidth(4);
        paint.setTextAlign(Align.RIGHT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // The baseline at fontSize keeps the text inside the top edge, right-aligned 2 px from the
        // right.
        canvas.drawText(ORIENTATION, getWidth() - 2.0f, fontSize, paint);
    }

    public CompassView(final Context context, final AttributeSet attributes)
    {
        super(context, attributes);
        this.context = context;
        loadTextColor();
    }

    public CompassView(final Context context, final AttributeSet attributes, final int defStyle)
    {
        super(context, attributes, defStyle);
        this.context = context;
        loadTextColor();
    }
}
