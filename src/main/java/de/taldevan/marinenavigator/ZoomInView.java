package de.taldevan.marinenavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import de.taldevan.marinenavigator2oem.R;

/**
 * Zoom-in button. Shows the number of larger scale charts at the position, as ChartView counts
 * them; nothing is shown for 0.
 */
public class ZoomInView extends ImageView {
	private int textColor;
	private int numberOfCharts = 0;

	public ZoomInView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ZoomInView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoomInView(Context context) {
		super(context);
		init();
	}

	private void init() {
		TypedValue value = new TypedValue();
		getContext().getTheme().resolveAttribute(R.attr.translucent_text_color, value, false);
		textColor = value.data;
	}

	public void setNumberOfCharts(int numberOfCharts) {
		this.numberOfCharts = numberOfCharts;
	}

	/**
	 * Without automatic chart switching ChartView no longer counts the charts, so the count is
	 * cleared.
	 */
	public void updateState() {
		if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("auto_chart_switching", true)) {
			numberOfCharts = 0;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (numberOfCharts > 0) {
			// Same label size and place as the letters of CompassView and SwitchChartView.
			int h = 2 * Math.min(getWidth(), getHeight()) / 7;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(textColor);
			paint.setTextSize(h);
			paint.setTextAlign(Align.RIGHT);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			canvas.drawText(Integer.toString(numberOfCharts), getWidth() - 2, h, paint);
		}
	}
}
