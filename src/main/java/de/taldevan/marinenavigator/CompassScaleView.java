/*
 * Draws a horizontal compass strip with the current heading under a centre pointer. Alternating
 * east and west scale bitmaps are shifted left by the heading, and when a declination is known, a
 * true north marker and a second mark show the offset between magnetic and true heading.
 * setHeadingDeclination stores both values and triggers a redraw. The heading mode is saved to
 * default shared preferences under "HeadingMode" and read back in init. Bitmaps are decoded in
 * init at screen density, and pixelsPerDegree follows from their width.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import de.taldevan.marinenavigator2oem.R;

public class CompassScaleView extends View
{
    public static enum HeadingMode
    {
        TRUE,
        MAGNETIC
    }

    /**
     * Heading in degrees; multiplied by pixelsPerDegree to get the strip shift.
     */
    private float               heading        = 0.0f;
    /**
     * NaN means no declination is known; the true north marker and the second mark are then not
     * drawn.
     */
    private float               declination    = Float.NaN;
    /**
     * Each scale bitmap spans 180 degrees, so an east bitmap 720 px wide gives 4 px per degree.
     */
    private float               pixelsPerDegree;

    private DisplayMetrics      displayMetrics = getResources().getDisplayMetrics();
    private HeadingMode         headingMode    = HeadingMode.MAGNETIC;
    private Bitmap              eastBitmap;
    private Bitmap              westBitmap;
    private Bitmap              trueNorthBitmap;

    /**
     * Both paints are static, so every instance shares them and init of the latest view sets the
     * text size for all of them.
     */
    private static final Paint bitmapPaint = new Paint();
    private static final Paint linePaint   = new Paint();

    private SharedPreferences   prefs;

    public CompassScaleView(final Context context)
    {
        super(context);
        init(context);
    }

    public void setHeadingDeclination(final float newHeading, final float newDeclination)
    {
        // Both values change together, then one redraw follows.
        heading = newHeading;
        declination = newDeclination;
        invalidate();
    }

    public HeadingMode getHeadingMode()
    {
        return this.headingMode;
    }

    @Override
    public void onDraw(final Canvas canvas)
    {
        // Saved so the translation applies only to the strip; the pointer and mode letter below
        // use untranslated coordinates.
        canvas.save();
        // DENSITY_NONE disables density scaling while drawing, because the bitmaps were already
        // scaled to the screen when decoded.
        canvas.setDensity(Bitmap.DENSITY_NONE);

        // Translate so that the heading degree is shown in the center
        if (headingMode == HeadingMode.MAGNETIC || Float.isNaN(declination))
        {
            // For example, at 4 px per degree a heading of 45 shifts the strip by -180 px.
            canvas.translate(-pixelsPerDegree * heading, 0);
        }
        else
        {
            // In TRUE mode the strip is centred on heading + declination. For example, 2 px per
            // degree, heading 90 and declination 5 shift it by -190 px.
            canvas.translate(-pixelsPerDegree * (heading + declination), 0);
        }

        if (!Float.isNaN(declination))
        {
            if (headingMode == HeadingMode.MAGNETIC)
            {
                // In MAGNETIC mode the true north marker sits declination degrees left of the
                // centre.
                canvas.drawBitmap(trueNorthBitmap, getWidth() / 2 - trueNorthBitmap.getWidth() / 2 - pixelsPerDegree * declination, 0, bitmapPaint);
            }
            else
            {
                // The strip is already shifted by the true heading, so true north sits at the
                // strip origin.
                canvas.drawBitmap(trueNorthBitmap, getWidth() / 2 - trueNorthBitmap.getWidth() / 2, 0, bitmapPaint);
            }
        }

        // The four tiles, east, west, east and west, start at twice one width left of centre and
        // reach one width past the right tile, 360 degrees each side of the origin.
        final int WIDTH = eastBitmap.getWidth();
        canvas.drawBitmap(eastBitmap, getWidth() / 2 - WIDTH * 2, 0, bitmapPaint);
        canvas.drawBitmap(westBitmap, getWidth() / 2 - WIDTH, 0, bitmapPaint);
        canvas.drawBitmap(eastBitmap, getWidth() / 2, 0, bitmapPaint);
        canvas.drawBitmap(westBitmap, getWidth() / 2 + WIDTH, 0, bitmapPaint);

        canvas.restore();

        // 2 dp thick lines, scaled by screen density.
        linePaint.setStrokeWidth(2.0f * displayMetrics.density);

        // Determine the position of the pointer
        if (headingMode != HeadingMode.MAGNETIC && !Float.isNaN(declination))
        {
            // In TRUE mode the centre shows heading + declination, so this mark sits declination
            // degrees to the left.
            final float MARK = getWidth() / 2 - pixelsPerDegree * declination;
            // In TRUE mode the magnetic mark is red and the centre pointer green, matching the "T"
            // letter colour; MAGNETIC mode swaps the two.
            linePaint.setColor(0xFFC00000);
            // The mark stops 10 px above the bottom, leaving room for the pointer's triangle.
            canvas.drawLine(MARK, 0, MARK, getHeight() - 10, linePaint);

            // The centre pointer is a vertical line ending 6 dp above the bottom, and three lines
            // close a triangle 10 dp wide with its base 1 dp above the bottom.
            final float CENTER = getWidth() / 2;
            linePaint.setColor(0xFF00C000);
            canvas.drawLine(CENTER, 0, CENTER, getHeight() - 6.0f * displayMetrics.density, linePaint);
            canvas.drawLine(CENTER - 5.0f * displayMetrics.density, getHeight() - 1.0f * displayMetrics.density, CENTER, getHeight() - 6.0f * displayMetrics.density, linePaint);

            canvas.drawLine(CENTER + 5.0f * displayMetrics.density, getHeight() - 1.0f * displayMetrics.density, CENTER, getHeight() - 6.0f * displayMetrics.density, linePaint);

            canvas.drawLine(CENTER + 5.0f * displayMetrics.density, getHeight() - 1.0f * displayMetrics.density, CENTER - 5.0f * displayMetrics.density, getHeight() - 1.0f * displayMetrics.density, linePaint);
        }
        else
        {
            if (!Float.isNaN(declination))
            {
                // In MAGNETIC mode this second mark sits declination degrees to the right of the
                // centred heading.
                final float MARK = getWidth() / 2 + pixelsPerDegree * declination;
                linePaint.setColor(0xFF00C000);
                canvas.drawLine(MARK, 0, MARK, getHeight() - 10, linePaint);
            }

            final float CENTER = getWidth() / 2;
            linePaint.setColor(0xFFC00000);
            canvas.drawLine(CENTER, 0, CENTER, getHeight() - 6.0f * displayMetrics.density, linePaint);
            canvas.drawLine(CENTER - 5.0f * displayMetrics.density, getHeight() - 1.0f * displayMetrics.density, CENTER, getHeight() - 6.0f * displayMetrics.density, linePaint);

            canvas.drawLine(CENTER + 5.0f * displayMetrics.density, getHeight() - 1.0f * displayMetrics.density, CENTER, getHeight() - 6.0f * displayMetrics.density, linePaint);

            canvas.drawLine(CENTER + 5.0f * displayMetrics.density, getHeight() - 1.0f * displayMetrics.density, CENTER - 5.0f * displayMetrics.density, getHeight() - 1.0f * displayMetrics.density, linePaint);
        }

        final String MODE;
        final int    color;
        if (headingMode == HeadingMode.MAGNETIC)
        {
            MODE = "M";
            color = 0xFFFF0000;
        }
        else
        {
            MODE = "T";
            color = 0xFF00FF00;
        }

        // The letter is drawn twice: first black with a 1 dp stroke as an outline, then in the
        // mode colour with a hairline stroke on top.
        linePaint.setColor(0xFF000000);
        linePaint.setStrokeWidth(1.0f * displayMetrics.density);
        // Right-aligned 2 dp from the right edge, with the baseline one text size down, so it sits
        // in the top right corner.
        canvas.drawText(MODE, getWidth() - 2.0f * displayMetrics.density, linePaint.getTextSize(), linePaint);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(0.0f);
        canvas.drawText(MODE, getWidth() - 2.0f * displayMetrics.density, linePaint.getTextSize(), linePaint);
    }

    /**
     * The wanted height is the bitmap height plus padding; EXACTLY takes the given size, AT_MOST
     * caps it, and UNSPECIFIED keeps it. With a 60 px bitmap, no padding and AT_MOST 40, the
     * height is 40. Width is always taken from the spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int specHeight = eastBitmap.getHeight() + getPaddingTop() + getPaddingBottom();
        final int mode = MeasureSpec.getMode(heightMeasureSpec);
        final int size = MeasureSpec.getSize(heightMeasureSpec);

        if (mode == MeasureSpec.EXACTLY)
        {
            specHeight = size;
        }
        else if (mode == MeasureSpec.AT_MOST)
        {
            specHeight = Math.min(specHeight, size);
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), specHeight);
    }

    public void setHeadingMode(final HeadingMode newHeadingMode)
    {
        headingMode = newHeadingMode;
        final Editor editor = prefs.edit();
        // Stored by enum name, which init reads back with valueOf; commit writes at once.
        editor.putString("HeadingMode", headingMode.name());
        editor.commit();
        invalidate();
    }

    /**
     * Called by every constructor; onMeasure and onDraw depend on the bitmaps and pixelsPerDegree
     * set here.
     */
    private void init(final Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bitmaps are treated as 300 dpi and scaled to the screen, so at 480 dpi a 450 px source
        // becomes 720 px.
        options.inDensity = 300;
        options.inTargetDensity = displayMetrics.densityDpi;
        options.inScaled = true;

        final TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        // With references not resolved, data holds the drawable resource id named by the theme, so
        // each theme can pick its own scale images.
        theme.resolveAttribute(R.attr.compass_scale_east_drawable, typedValue, false);
        eastBitmap = BitmapFactory.decodeResource(getResources(), typedValue.data, options);
        theme.resolveAttribute(R.attr.compass_scale_west_drawable, typedValue, false);
        westBitmap = BitmapFactory.decodeResource(getResources(), typedValue.data, options);
        trueNorthBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tn, options);

        // Computed after scaling, so degrees map to screen pixels.
        pixelsPerDegree = eastBitmap.getWidth() / 180.0f;

        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The mode letter is half the strip height.
        linePaint.setTextSize(eastBitmap.getHeight() / 2);
        linePaint.setTextAlign(Paint.Align.RIGHT);
        linePaint.setTypeface(Typeface.DEFAULT_BOLD);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        // valueOf throws IllegalArgumentException if the stored string is not a HeadingMode name.
        headingMode = HeadingMode.valueOf(prefs.getString("HeadingMode", HeadingMode.MAGNETIC.name()));
    }

    public CompassScaleView(final Context context, final AttributeSet attributes)
    {
        super(context, attributes);
        init(context);
    }

    public CompassScaleView(final Context context, final AttributeSet attributes, final int defStyle)
    {
        super(context, attributes, defStyle);
        init(context);
    }
}
