/*
 * Draws a chart-switch button: a translucent red fill rising from the bottom to show progress, the
 * button bitmap centred over it, and, when automatic chart switching is enabled in preferences, an
 * A or M in the top-right corner for the chart view's current switch mode. setProgress stores the
 * value and triggers the redraw.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.taldevan.marinenavigator2oem.R;

public class SwitchChartView extends android.widget.ImageView {
	private int textColor ;	
	/**
	 * -1 hides the fill.
	 */
	private float progress = -1f ;
	private Context context ;
	private SharedPreferences prefs ;

	public SwitchChartView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle) ;
		this.context = context ;
		init () ;
	}

	public SwitchChartView (Context context, AttributeSet attrs) {
		super (context, attrs) ;
		this.context = context ;
		init () ;
	}

	public SwitchChartView (Context context) {
		super (context) ;
		this.context = context ;
		init () ;
	}

	private void init () {
		prefs = PreferenceManager.getDefaultSharedPreferences (context) ;
		TypedValue value = new TypedValue () ;
		context.getTheme ().resolveAttribute (R.attr.translucent_text_color, value, false) ;
		// The theme attribute is resolved without following references, so data holds the colour
		// value itself.
		textColor = value.data ;
	}

	@Override
	public void onDraw (Canvas canvas) {
		ChartView chartView = (ChartView) ((MarineNavigator) context).findViewById (R.id.chart_view) ;

		Paint paint = new Paint () ;
		paint.setColor (0x60ff0000) ;
		paint.setStyle (Style.FILL) ;
		paint.setStrokeWidth (4f) ;
		paint.setAntiAlias (true) ;
		paint.setFilterBitmap (true) ;

		Bitmap bitmap = ((BitmapDrawable) getDrawable ()).getBitmap () ;
		// progress bar filling the button from the bottom
		RectF frame = new RectF (0f, getHeight () * (1f - progress / 100f), getWidth (), getHeight ()) ;
		canvas.drawRoundRect (frame, getWidth () / 20, getHeight () / 20, paint) ;
		
		paint.setColor (Color.BLACK) ;
		canvas.drawBitmap (bitmap, (getWidth () - bitmap.getWidth ()) / 2, (getHeight () - bitmap.getHeight ()) / 2, paint) ;

		// The letter height is 2/7 of the shorter side; the letter is drawn right-aligned 2 px
		// from the edge with its baseline at that height.
		int h = 2 * Math.min (getWidth (), getHeight ()) / 7 ;
		paint.setColor (textColor) ;
		paint.setTextSize (h) ;
		paint.setTextAlign (Align.RIGHT) ;
		paint.setTypeface (Typeface.DEFAULT_BOLD) ;
		if (prefs.getBoolean ("auto_chart_switching", true))
			canvas.drawText ((chartView.getSwitchMode () == ChartView.SwitchMode.AUTOMATIC ? "A" : "M"), 
					getWidth () - 2, h, paint) ;
	}

	public void setProgress (float progress) {
		// Values above 100 are clamped to 100; any negative value becomes -1, which hides the
		// fill.
		if (progress > 100f) this.progress = 100f ;
		else if (progress < 0f) this.progress = -1f ; 
		else this.progress = progress ;
		invalidate () ;
	}
}
