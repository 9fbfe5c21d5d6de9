/*
 * Draws AIS targets as an overlay view on the chart. Moving targets get a course line and a
 * symbol: a triangle, or a hull outline when their reported size is large enough at the current
 * scale; stopped targets get a circle. Targets, bearing and range markers, the reference position
 * and the range circle size come from the AisFragment found in loadSettings, and the current
 * vessel's details go to the VesselData view. A vessel can be highlighted through
 * setHighlightedVessel or selected by a tap in onTouchDown. onDraw prefers the highlight, draws
 * that vessel's track and an animated cursor, and drops a stale highlight or selection.
 */
package de.taldevan.marinenavigator.ais;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.taldevan.marinenavigator.Chart;
import de.taldevan.marinenavigator.ChartOverlay;
import de.taldevan.marinenavigator.ChartPosition;
import de.taldevan.marinenavigator.ChartView;
import de.taldevan.marinenavigator.GpsLocation;
import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.OverlayManager;
import de.taldevan.marinenavigator.PixelPoint;
import de.taldevan.marinenavigator.ScreenPoint;
import de.taldevan.marinenavigator2oem.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Bildet Schiffe und Umrisse als Icons dar.
 */
public class AisView extends View implements ChartOverlay {
    private final DisplayMetrics metrics = getResources().getDisplayMetrics();

    /**
     * Tap tolerance in pixels: a tap selects the nearest target only within 30 dp of its drawn
     * position.
     */
    private final float touchRadius = 30 * metrics.density;
    /**
     * Half the side of the square the cursor animation is drawn into.
     */
    private final float cursorRadius = 18 * metrics.density;

    private float symbolSize;
    /**
     * Default triangle symbol as three line segments, each a start and end point, for
     * Canvas.drawLines. It points towards negative y, which becomes the course direction after
     * rotation.
     */
    private float []symbolOutline;

    private AnimationDrawable cursorAnimation;

    /**
     * Vessel chosen by tapping; onDraw ignores it while highlightedVessel is set.
     */
    private AisTarget selectedVessel = null;
    private AisTarget highlightedVessel = null;

    private AisFragment fragment;

    private ChartView chartView;
    private VesselData vesselData;

    private final Paint textPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint shadowPaint = new Paint();
    private final Paint haloPaint = new Paint();
    private final Paint dashPaint = new Paint();

    /**
     * Reused buffer of 20 floats for the five segments of a hull outline, overwritten for each
     * target in onDraw.
     */
    private float[] pathPoints = new float[20];

    public AisView(Context context) {
        super(context);
        loadSettings();
    }

    public AisView (Context context, AttributeSet attrs){
        super(context, attrs);
        loadSettings();
    }

    public AisView (Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        loadSettings();
    }

    /**
     * A non-null vessel is accepted only if its last report is newer than AisFragment.STALE_AGE;
     * it then makes this view the active overlay and tells the fragment. Null clears the
     * highlight. If nothing is selected, it also hides the vessel data and then either closes this
     * overlay or, when another overlay is active, stops the cursor.
     */
    public void setHighlightedVessel(AisTarget vessel) {
        if (vessel != null) {
            long age = System.currentTimeMillis() - vessel.getReportedLocation().getTime();
            // targets older than 5 minutes are ignored
            if (age < AisFragment.STALE_AGE) {
                highlightedVessel = vessel;
                OverlayManager overlayManager = ((MarineNavigator) getContext()).getOverlayManager();
                overlayManager.setActiveOverlay(this, 0);
                fragment.highlightTarget(vessel);
            }
        } else {
            highlightedVessel = null;
            if (selectedVessel == null) {
                vesselData.hide();
                fragment.clearHighlight();
                OverlayManager overlayManager = ((MarineNavigator) getContext()).getOverlayManager();
                if (overlayManager.getActiveOverlay() == this) {
                    overlayManager.closeActiveOverlay();
                } else {
                    stopCursor();
                }
            }
        }
    }

    /**
     * Options- und AusgabeParameter laden.
     */
    public void loadSettings(){
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String symbol_size = mySharedPreferences.getString("symbol_size", "120");

        // A preference of 120 is the neutral size, where scale equals density. For example, 180 on
        // density 2 gives scale 3, symbolSize 90 px and 36 px text.
        float scale = metrics.density * Integer.parseInt(symbol_size) / 120;
        symbolSize = 30 * scale;
        // With symbolSize 60 the segments run from the tip (0,-30) to (15,30), across the base to
        // (-15,30), and back to the tip.
        symbolOutline = new float[]{
                0, -symbolSize/2, symbolSize/4, symbolSize/2,
                symbolSize/4, symbolSize/2, -symbolSize/4, symbolSize/2,
                -symbolSize/4, symbolSize/2, 0, -symbolSize/2
        };

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(12 * scale);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setStyle(Paint.Style.FILL);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1 + 2 * scale);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setStyle(Paint.Style.STROKE);
        // Shadow and halo widths depend only on density, not on the symbol size preference.
        shadowPaint.setStrokeWidth(1 + 0.5f * metrics.density);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);

        haloPaint.setAntiAlias(true);
        haloPaint.setColor(Color.BLACK);
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setStrokeWidth(1 + 5 * metrics.density);
        haloPaint.setStrokeCap(Paint.Cap.ROUND);

        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.BLACK);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(1 + 2 * scale);
        // Each dash is as long as the stroke is wide, and each gap is twice that.
        dashPaint.setPathEffect(new DashPathEffect(new float[] {dashPaint.getStrokeWidth(), 2 * dashPaint.getStrokeWidth()}, 0));
        dashPaint.setStrokeCap(Paint.Cap.ROUND);

        // These views are looked up in the hosting activity, so the context must be a
        // FragmentActivity that contains these ids; onDraw returns early if chartView was not
        // found.
        fragment = (AisFragment) ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
        chartView = (ChartView) ((Activity) getContext()).findViewById(R.id.chart_view);
        vesselData = (VesselData) ((Activity) getContext()).findViewById(R.id.vessel_data);
    }

    /**
     * Clears the tap selection. The cursor keeps running while a highlight remains; otherwise the
     * animation is stopped and dropped, so the next start loads it again.
     */
    @Override
    public void stopCursor() {
        selectedVessel = null;
        if (highlightedVessel != null)
            startCursorAnimation();
        else if (cursorAnimation != null) {
            cursorAnimation.stop();
            cursorAnimation = null;
        }
        invalidate();
    }

    /**
     * Loads the animation only once. Setting this view as its callback lets the frames invalidate
     * the view, which verifyDrawable must accept.
     */
    private void startCursorAnimation() {
        if (cursorAnimation == null) {
            cursorAnimation = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.cursor);
            cursorAnimation.setCallback(this);
            cursorAnimation.start();
        }
        invalidate();
    }

    /**
     * A highlight captures every touch-down and only restarts the cursor. Otherwise the touch is
     * consumed only if it hits a target.
     */
    @Override
    public boolean onTouchDown(int action, ScreenPoint screen){
        if (highlightedVessel != null) {
            startCursorAnimation();
            return true;
        }

        // find the target nearest to the tapped position
        Location center = chartView.getChart().pixelToGeo(chartView.screenToPosition(screen));

        // Picks the nearest target by squared difference of latitude and longitude in degrees.
        // This only finds a candidate; the real hit test is done in screen pixels below.
        AisTarget bestTarget = null;
        double bestDistance = Double.MAX_VALUE;
        for (AisTarget vessel : fragment.targets.values()) {
            Location vesselLocation = vessel.getPosition();
            double latDistance  = vesselLocation.getLatitude() - center.getLatitude();
            double lonDistance  = vesselLocation.getLongitude() - center.getLongitude();
            double distance = latDistance * latDistance + lonDistance * lonDistance;
            if (bestDistance > distance) {
                bestDistance = distance;
                bestTarget = vessel;
            }
        }

        if (bestTarget != null) {
            GpsLocation loc = bestTarget.getPosition();
            PixelPoint pixel = chartView.positionToScreen(chartView.getChart().geoToPixel(loc));

            // Compares squared pixel distance with squared touchRadius, which avoids a square
            // root.
            if ((screen.x - pixel.x) * (screen.x - pixel.x) + (screen.y - pixel.y) * (screen.y - pixel.y) < touchRadius * touchRadius) {
                selectedVessel = bestTarget;
                // false marks a selection rather than a highlight, matching the flag that onDraw
                // passes.
                vesselData.show(selectedVessel, fragment.referencePosition, false);
                startCursorAnimation();
                return true;
            }
        }
        return false;
    }

    /**
     * This overlay does not handle dragging.
     */
    @Override
    public void onDrag(float dx, float dy) {
    }

    @Override
    public ScreenPoint getCursorPosition() {
        // The cursor position follows the selection's reported location; with only a highlight it
        // is null.
        if (selectedVessel != null) {
            return chartView.positionToScreen(chartView.getChart().geoToPixel(selectedVessel.getReportedLocation()));
        } else
            return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (chartView == null)
            return;

        // Pixels per metre at the screen centre. Scale times zoom is used as pixels per nautical
        // mile, as in the range marker code below, and dividing by 1852 metres per nautical mile
        // gives the unit of the ship dimensions.
        float scale = (float) chartView.getChart().scaleAt(chartView.getChart().pixelToGeo(chartView.getMidScreenPosition())) * MarineNavigator.getChartView().getZoom() / 1852;
        long now = System.currentTimeMillis();


        AisTarget vessel = null;
        // The highlight is checked before the selection. Whichever one is found stale is cleared,
        // and this overlay is closed if it is the active one.
        if (highlightedVessel != null) {
            long age = now - highlightedVessel.getReportedLocation().getTime();
            if (age < AisFragment.STALE_AGE) {
                vessel = highlightedVessel;
            } else {
                highlightedVessel = null;
                OverlayManager overlayManager = ((MarineNavigator) getContext()).getOverlayManager();
                if (overlayManager.getActiveOverlay() == this)
                    overlayManager.closeActiveOverlay();
            }
        } else if (selectedVessel != null) {
            long age = now - selectedVessel.getReportedLocation().getTime();
            if (age < AisFragment.STALE_AGE) {
                vessel = selectedVessel;
            } else {
                selectedVessel = null;
                OverlayManager overlayManager = ((MarineNavigator) getContext()).getOverlayManager();
                if (overlayManager.getActiveOverlay() == this)
                    overlayManager.closeActiveOverlay();
            }
        }

        if (vessel != null) {
            ArrayList<ChartPosition> positions = vessel.getTrack(chartView.getChart());

            // A track needs at least two positions to form one segment.
            if (positions.size() > 1) {
                // drawLines takes each segment as its own start and end pair, so inner points are
                // written twice. For three positions: lines[0,1] = p0, lines[2..5] = p1 twice,
                // lines[6,7] = p2.
                float[] lines = new float[(positions.size() - 1) * 4];

                PixelPoint pos = chartView.positionToScreen(positions.get(0));
                lines[0] = pos.x;
                lines[1] = pos.y;

                int i = 1;
                for (; i < positions.size() - 1; i++) {
                    pos = chartView.positionToScreen(positions.get(i));
                    lines[4 * i - 2] = lines[4 * i] = pos.x;
                    lines[4 * i - 1] = lines[4 * i + 1] = pos.y;
                }

                pos = chartView.positionToScreen(positions.get(i));
                lines[4 * i - 2] = pos.x;
                lines[4 * i - 1] = pos.y;

                shadowPaint.setColor(Color.BLACK);
                // A black pass 2 px wider is drawn first, then the coloured pass at the original
                // width. Each widening is undone, so the shared paint keeps its width across
                // frames.
                shadowPaint.setStrokeWidth(shadowPaint.getStrokeWidth() + 2.0f);
                canvas.drawLines(lines, shadowPaint);
                shadowPaint.setColor(Color.GREEN);
                shadowPaint.setStrokeWidth(shadowPaint.getStrokeWidth() - 2.0f);
                canvas.drawLines(lines, shadowPaint);
            }

            // The third argument tells VesselData whether the vessel is highlighted rather than
            // selected.
            vesselData.show(vessel, fragment.referencePosition, highlightedVessel != null);
        } else {
            vesselData.hide();
        }


        for (AisFragment.Marker mark : fragment.markers) {
            if (mark instanceof AisFragment.BearingMarker) {
                AisFragment.BearingMarker bearing = (AisFragment.BearingMarker)mark;
                // Two segments: start to vertex, then vertex to end.
                float[] triangle = new float[4*2];
                PixelPoint pos;

                pos = chartView.positionToScreen(chartView.getChart().geoToPixel(bearing.start));
                triangle[0] = pos.x;
                triangle[1] = pos.y;

                pos = chartView.positionToScreen(chartView.getChart().geoToPixel(bearing.vertex));
                triangle[2] = triangle[4] = pos.x;
                triangle[3] = triangle[5] = pos.y;

                pos = chartView.positionToScreen(chartView.getChart().geoToPixel(bearing.end));
                triangle[6] = pos.x;
                triangle[7] = pos.y;

                linePaint.setColor(Color.BLACK);
                linePaint.setStrokeWidth(linePaint.getStrokeWidth() + 2.0f);
                canvas.drawLines(triangle, linePaint);
                linePaint.setColor(Color.RED);
                linePaint.setStrokeWidth(linePaint.getStrokeWidth() - 2.0f);
                canvas.drawLines(triangle, linePaint);

                canvas.save();
                // The label is centred on the vertex-to-end segment and rotated to its slope. atan
                // keeps the angle within ±90°, so the text never reads upside down.
                canvas.translate(triangle[4] + (triangle[6] - triangle[4])/2, triangle[5] + (triangle[7] - triangle[5])/2);
                canvas.rotate((float)(Math.atan((triangle[7] - triangle[5]) / (triangle[6] - triangle[4])) * 180.0 / Math.PI), 0, 0);
                textPaint.setTextAlign(Paint.Align.CENTER);
                // The value is drawn 1.2 text heights below the line in the rotated frame.
                canvas.drawText(String.format(Locale.US, "%d", (int)bearing.value), 0, 1.2f*textPaint.getTextSize(), textPaint);
                // Ship names are drawn beside their outline.
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.restore();
            } else if (mark instanceof AisFragment.RangeMarker) {
                Chart chart = chartView.getChart();
                AisFragment.RangeMarker range = (AisFragment.RangeMarker) mark;

                PixelPoint origin = chartView.positionToScreen(chart.geoToPixel(range.start));
                PixelPoint pos = chartView.positionToScreen(chartView.getChart().geoToPixel(range.end));
                double pxPerNauticalMile = MarineNavigator.getChartView().getChart().scaleAt(range.end) * MarineNavigator.getChartView().getZoom();
                // rangeCircleSize is converted to pixels with the scale at range.end and halved to
                // a radius. For example, 1852 at 100 px per nautical mile gives a 50 px radius.
                // Both circles use this one radius.
                float radius = (float) (fragment.rangeCircleSize * pxPerNauticalMile / 1852d) / 2;

                dashPaint.setColor(Color.BLACK);
                dashPaint.setStrokeWidth(dashPaint.getStrokeWidth() + 2.0f);
                canvas.drawCircle(origin.x, origin.y, radius, dashPaint);
                canvas.drawCircle(pos.x, pos.y, radius, dashPaint);
                canvas.drawLine(origin.x, origin.y, pos.x, pos.y, dashPaint);
                dashPaint.setColor(Color.RED);
                dashPaint.setStrokeWidth(dashPaint.getStrokeWidth() - 2.0f);
                canvas.drawCircle(origin.x, origin.y, radius, dashPaint);
                canvas.drawCircle(pos.x, pos.y, radius, dashPaint);
                canvas.drawLine(origin.x, origin.y, pos.x, pos.y, dashPaint);
            }
        }


        // Targets are drawn after the markers, so they appear on top.
        for (Integer key : fragment.targets.keySet()) {
            AisTarget target = fragment.targets.get(key);
            if (target != null) {
                GpsLocation location = target.getReportedLocation();
                long age = now - location.getTime();
                if (age < AisFragment.STALE_AGE) {
                    // Zero speed marks a stopped target, which is drawn as a plain circle below.
                    if (location.getSpeed() != 0) {
                        AisMessages.ShipStaticData shipStaticData = target.getStaticData();
                        GpsLocation current = target.getReportedLocation();
                        GpsLocation previous = target.getPosition();
                        // The course line ends at the point projected along the bearing by speed ×
                        // 300.
                        GpsLocation next = current.offsetLocation(location.getBearing(), location.getSpeed() * 300);
                        PixelPoint currentPixel = chartView.positionToScreen(chartView.getChart().geoToPixel(current));
                        PixelPoint previousPixel = chartView.positionToScreen(chartView.getChart().geoToPixel(previous));
                        PixelPoint nextPixel = chartView.positionToScreen(chartView.getChart().geoToPixel(next));

                        // route
                        shadowPaint.setColor(Color.BLACK);
                        canvas.drawLine(currentPixel.x, currentPixel.y, nextPixel.x, nextPixel.y, shadowPaint);
                        // A thick point marks the reported position.
                        canvas.drawPoint(currentPixel.x, currentPixel.y, haloPaint);

                        // outlineScale is the symbol's extent, used to keep the name clear of it.
                        float outlineScale = symbolSize / 2;
                        float []outline = symbolOutline;
                        String shipName = null;
                        if (shipStaticData != null) {
                            shipName = shipStaticData.getName();

                            // The true outline is used only when the larger of the bow and stern
                            // distances exceeds half the symbol size on screen; otherwise the
                            // triangle stays.
                            float length = Math.max(shipStaticData.getToBow(), shipStaticData.getToStern()) * scale;
                            if (length > symbolSize / 2)
                            {
                                outlineScale = length;
                                outline = pathPoints;
                                // Builds a hull pentagon around the reference point, with x
                                // towards starboard and negative y towards the bow. The bow tip
                                // sits at the beam centre and the shoulders lie half a beam aft of
                                // it, which gives a 45° taper; then come the stern corners. Each
                                // point is repeated as one segment's end and the next one's start.
                                pathPoints[0] = ((float)shipStaticData.getToStarboard() - shipStaticData.getToPort()) / 2 * scale;
                                pathPoints[1] = -shipStaticData.getToBow() * scale;

                                pathPoints[2] = shipStaticData.getToStarboard() * scale;
                                pathPoints[3] = (-shipStaticData.getToBow() + ((float)shipStaticData.getToPort() + shipStaticData.getToStarboard()) / 2) * scale;
                                pathPoints[4] = pathPoints[2];
                                pathPoints[5] = pathPoints[3];

                                pathPoints[6] = pathPoints[2];
                                pathPoints[7] = shipStaticData.getToStern() * scale;
                                pathPoints[8] = pathPoints[6];
                                pathPoints[9] = pathPoints[7];

                                pathPoints[10] = -shipStaticData.getToPort() * scale;
                                pathPoints[11] = pathPoints[9];
                                pathPoints[12] = pathPoints[10];
                                pathPoints[13] = pathPoints[11];
                                pathPoints[14] = pathPoints[12];
                                pathPoints[15] = pathPoints[3];
                                pathPoints[16] = pathPoints[14];
                                pathPoints[17] = pathPoints[15];
                                pathPoints[18] = pathPoints[0];
                                pathPoints[19] = pathPoints[1];
                            }
                        }

                        // outline
                        canvas.save();
                        // The symbol is placed at getPosition(), while the course line starts at
                        // the reported location.
                        canvas.translate(previousPixel.x, previousPixel.y);
                        // Adding the chart angle keeps the symbol pointing along the course when
                        // the chart is rotated.
                        canvas.rotate(location.getBearing() + chartView.getAngle(), 0, 0);

                        linePaint.setColor(Color.BLACK);
                        linePaint.setStrokeWidth(linePaint.getStrokeWidth() + 2.0f);
                        canvas.drawCircle(0, 0, symbolSize / 10, linePaint);
                        canvas.drawLines(outline, linePaint);

                        // Class A targets are drawn in light blue, all others in green.
                        linePaint.setColor(target.vesselClass == AisTarget.VesselClass.CLASS_A ? Color.rgb(0, 192, 240) : Color.GREEN);
                        linePaint.setStrokeWidth(linePaint.getStrokeWidth() - 2.0f);
                        canvas.drawCircle(0, 0, symbolSize / 10, linePaint);
                        canvas.drawLines(outline, linePaint);

                        canvas.restore();

                        // The name starts 10% beyond the symbol's extent.
                        if (shipName != null)
                            canvas.drawText(shipName, previousPixel.x + outlineScale * 1.1f, previousPixel.y, textPaint);
                    } else {
                        PixelPoint pos = chartView.positionToScreen(chartView.getChart().geoToPixel(location));

                        linePaint.setColor(Color.BLACK);
                        linePaint.setStrokeWidth(linePaint.getStrokeWidth() + 2.0f);
                        // A stopped target is a circle one sixth of the symbol size, with its name
                        // just to the right.
                        canvas.drawCircle(pos.x, pos.y, symbolSize / 6, linePaint);
                        linePaint.setColor(Color.GREEN);
                        linePaint.setStrokeWidth(linePaint.getStrokeWidth() - 2.0f);
                        canvas.drawCircle(pos.x, pos.y, symbolSize / 6, linePaint);

                        if (target.getStaticData() != null) {
                            textPaint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(target.getStaticData().getName(), pos.x + symbolSize / 5, pos.y, textPaint);
                        }
                    }
                }
            }
        }

        // The cursor is drawn last so it lies above all targets; it is centred on getPosition().
        if (vessel != null) {
            PixelPoint pixel = chartView.positionToScreen(chartView.getChart().geoToPixel(vessel.getPosition()));

            drawCursor(canvas, pixel.x, pixel.y);
        }
    }

    /**
     * The bounds are a square of side 2 × cursorRadius, centred on the given point.
     */
    private void drawCursor(Canvas canvas, float x, float y) {
        cursorAnimation.setBounds((int) (x - cursorRadius), (int) (y - cursorRadius), (int) (x + cursorRadius), (int) (y + cursorRadius));
        cursorAnimation.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == cursorAnimation || super.verifyDrawable(who);
    }
}
