/*
 * Vertical slider that selects which part of the track TrackView draws. offset and length describe
 * a window on a 0 to 10000 scale. One finger drags the window (MOVE), a two-finger pinch resizes
 * it (ZOOM), and lifting every finger returns to IDLE. Each change redraws the slider and the
 * track view found by id in the host activity, which reads the values back through getOffset,
 * getLength and getOpMode during its own draw.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.taldevan.marinenavigator2oem.R;

public class TrackViewControl extends View {
	
	public static enum DragMode {IDLE, MOVE, ZOOM};

	private float offset; // 0...10000 -> 0.0 ... 1.0
	private float length; // 1000...10000, same scale as offset
	private DragMode mode;
	private float lastTouchY;
	private float pinchSpan;
	/**
	 * Touch handling casts this to MarineNavigator to reach the track view.
	 */
	private Context host;

	public TrackViewControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		offset = 0;
		length = 1000;
		mode = DragMode.IDLE;
		host = context;
	}

    public TrackViewControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		offset = 0;
		length= 1000;
		mode = DragMode.IDLE;
		host = context;
    }

    public TrackViewControl(Context context) {
        super(context);
		offset = 0;
		length = 1000;
		mode = DragMode.IDLE;
		host = context;
    }

    /**
     * The values are stored as given, without the clamping that touch handling applies.
     */
    public void setRange( float offset, float length ) {
    	this.offset = offset;
    	this.length = length;
    }
    
    public float getLength() {
    	return length;
    }
  
    public float getOffset() {
    	return offset;
    }
   
    public DragMode getOpMode() {
    	return mode;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    	Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        paint.setShadowLayer( 2, 0, 0, 0xff808080 );
        paint.setColor(0xff3465a4);
        RectF rc = new RectF( 3, 3, getWidth()-3, getHeight()-3 );
        // The window's pixel rectangle is its scale fraction times the height. With height 500,
        // offset 2000 and length 1000 it spans 100 to 150, drawn inset to 108 to 142.
        float top = offset/10000.0f * getHeight();
        RectF rc2 = new RectF( 8, top + 8, getWidth()-8, top + length/10000.0f * getHeight() - 8 );
        canvas.drawRoundRect(rc, 5, 5, paint );
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x803465a4);
        paint.setShadowLayer( 0, 0, 0, 0xff808080 );
        canvas.drawRoundRect(rc2, 5, 5, paint );
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff3465a4);
        paint.setShadowLayer( 2, 0, 0, 0xff808080 );
        canvas.drawRoundRect(rc2, 5, 5, paint );
    }


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventaction = event.getAction();

		// Masking with 0xf drops the pointer index bits, so a second finger's down and up events
		// match ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (eventaction & 0xf) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			mode = DragMode.MOVE;
			invalidate();
			((MarineNavigator)host).findViewById( R.id.track_view ).invalidate();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastTouchY = event.getY();
			pinchSpan = Math.abs( event.getY(1) - event.getY(0) );
			// Zoom starts only when the two fingers are more than 10 px apart vertically.
			if( pinchSpan > 10 ) {
				mode = DragMode.ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = DragMode.MOVE;
			// -1 makes the next MOVE event only record the position, so the window does not jump
			// to where the remaining finger is.
			lastTouchY = -1;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = DragMode.IDLE;
			invalidate();
			((MarineNavigator)host).findViewById( R.id.track_view ).invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if( mode == DragMode.ZOOM ) {
				float span = Math.abs( event.getY(1) - event.getY(0) );
				// The change in span is converted to scale units; with height 500, fingers
				// spreading 50 px add 1000. The length is then capped at 10000 - offset and raised
				// to at least 1000.
				length += (span - pinchSpan) * 10000f / getHeight();
				length = ( offset + length > 10000 )? 10000 - offset : length;
				length = ( length < 1000 )? 1000:length;
				pinchSpan = span;
			} else if( mode == DragMode.MOVE ) {
				if( lastTouchY > 0 ) {
					// Finger travel moves the window by the same fraction of the height, then the
					// offset is clamped between 0 and 10000 - length.
					offset += ( event.getY() - lastTouchY ) * 10000f / getHeight();
					offset = ( offset > 10000-length )?(10000-length):offset;
					offset = ( offset < 0 )? 0:offset;
				}
				lastTouchY = event.getY();
			}
			invalidate();
			((MarineNavigator)host).findViewById( R.id.track_view ).invalidate();
			break;
		}

		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
