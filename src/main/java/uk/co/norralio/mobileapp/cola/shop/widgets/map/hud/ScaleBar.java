package uk.co.norralio.mobileapp.cola.shop.widgets.map.hud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import uk.co.norralio.mobileapp.cola.R;

/**
 * Responsible for drawing the scale bar on the map. The scale will automatically
 * re-adjust based on the current zoom value set {@link #onZoomChange(float)}. At
 * the smallest zoom level the scale bar will not be drawn.
 *
 */
public class ScaleBar extends View {

    private Paint mScaleBarPaint;
    private Paint mTextPaint;
    private Paint mScaleBarPaintImperial;
    private Paint mTextPaintImperial;

    private int mViewWidth;
    private int mViewHeight;

    /**
     * Stroke width for the scale bar line in DP
     */
    private static final float STROKE_WIDTH = 1.25f; // in dp
    /**
     * The left x coordinate for the scale bar.
     */
    private static final float LEFT_MARGIN = 20; // in dp
    private static final float TEXT_SIZE = 10f; // in dp
    /**
     * zoom level at which we are going to stop showing the scale bar This is the smallest zoom level
     * (highest zoom level on the map,i.e. most zoomed out) at which we want to display the scale bar
     * on the map. The actual smallest zoom level is the least number. Reason for this is to reduce
     * clutter on the map
     */
    private static final double BASE_ZOOM_THRESHOLD = 0.02f;
    /**
     * The scale bar is hidden below this zoom value. On a density 2 device the threshold becomes
     * 0.04.
     */
    private double mZoomThreshold;
    private float mCurrentDisplayDensity = 1f;
    /**
     * Zoom changes this small or smaller are ignored to avoid needless redraws.
     */
    private static final float ZOOM_DELTA = 0.00000001f;

    /**
     * Available scales for the Scale bar, ranging from 100km to 10m. Although can be extended
     * easily
     */
    private ScaleUnit[] mScales = {
            new ScaleUnit(4480f, 448f, 100000f, "100km", 96560.6f, "60mi"),
            new ScaleUnit(448f, 224f, 50000f, "50km", 48280.3f, "30mi"),
            new ScaleUnit(244f, 112f, 20000f, "20km", 24140.2f, "15mi"),
            new ScaleUnit(112f, 56f, 10000f, "10km", 11265.4f, "7mi"),
            new ScaleUnit(56f, 28f, 5000f, "5km", 4828.03f, "3mi"),
            new ScaleUnit(28f, 14f, 2000f, "2km", 1609.34f, "1mi"),
            new ScaleUnit(14f, 7f, 1000f, "1km", 914.4f, "1000y"),
            new ScaleUnit(7f, 3.5f, 500f, "500m", 457.2f, "500y"),
            new ScaleUnit(3.5f, 1.75f, 200f, "200m", 182.88f, "200y"),
            new ScaleUnit(1.75f, 0.875f, 100f, "100m", 91.44f, "100y"),
            new ScaleUnit(0.875f, 0.4375f, 50f, "50m", 45.72f, "50y"),
            new ScaleUnit(0.4375f, 0.21875f, 20f, "20m", 18.288f, "20y"),
            new ScaleUnit(0.21875f, 0f, 10f, "10m", 9.144f, "10y")
    };

    private ScaleUnit mCurrentUnit;
    private float mCurrentZoom;

    public ScaleBar(Context context) {
        super(context);
        init();
    }

    public ScaleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Change the current zoom which will force the scale bar to re-render only if the zoom has changed.
     * Afterwards {@link #invalidate()} redraws the view.
     *
     * @param currentZoom value represents the current zoom value
     */
    public void onZoomChange(float currentZoom) {
        if (hasZoomChanged(currentZoom)) {
            mCurrentUnit = getUnit(currentZoom);
            mCurrentZoom = currentZoom;
            invalidate();
        }
    }

    /**
     * Get the current view dimensions
     *
     * @param w    View width
     * @param h    View height
     * @param oldw n/a
     * @param oldh n/a
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mViewWidth = w;
        mViewHeight = h;
    }

    /**
     * Draw the scale bar with lines and text.
     *
     * @param canvas view
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // check to see if we need to draw the scale
        if (!shouldDraw()) {
            return;
        }

        // we only draw 1 scale bar at current zoom level
        float metricLineY = 34f * mCurrentDisplayDensity;
        float textMetricY = 23f * mCurrentDisplayDensity;
        float metricMidLineY = 27f * mCurrentDisplayDensity;
        float imperialLineY = 40f * mCurrentDisplayDensity;
        float imperialMidLineY = 47f * mCurrentDisplayDensity;
        float textImperialY = 58f * mCurrentDisplayDensity;

        // ideally this will be the end X
        float metricBarLength = mCurrentUnit.getDistance() / mCurrentZoom;
        float imperialBarLength = mCurrentUnit.getImperialDistance() / mCurrentZoom;

        // draw the line for the scale bar
        canvas.drawLine(LEFT_MARGIN, metricLineY, LEFT_MARGIN + metricBarLength, metricLineY, mScaleBarPaint);
        canvas.drawLine(LEFT_MARGIN, imperialLineY, LEFT_MARGIN + imperialBarLength, imperialLineY, mScaleBarPaintImperial);

        // draw the start and end marker for the line
        canvas.drawLine(LEFT_MARGIN, metricLineY, LEFT_MARGIN, metricMidLineY, mScaleBarPaint);
        canvas.drawLine(LEFT_MARGIN + metricBarLength, metricLineY, LEFT_MARGIN + metricBarLength, metricMidLineY, mScaleBarPaint);

        // draw the start and end marker for the line
        canvas.drawLine(LEFT_MARGIN, imperialLineY, LEFT_MARGIN,  imperialMidLineY, mScaleBarPaintImperial);
        canvas.drawLine(LEFT_MARGIN + imperialBarLength, imperialLineY, LEFT_MARGIN + imperialBarLength, imperialMidLineY, mScaleBarPaintImperial);

        // draw the start of the scale (0)
        canvas.drawText("0", LEFT_MARGIN, textMetricY, mTextPaint);
        canvas.drawText("0", LEFT_MARGIN, textImperialY, mTextPaintImperial);

        // draw the end of the scale indicating the max distance in km
        canvas.drawText(mCurrentUnit.getLabel(), LEFT_MARGIN + metricBarLength, textMetricY, mTextPaint);

        // draw the end of the scale indicating the max distance in miles
        canvas.drawText(mCurrentUnit.getImperialLabel(), LEFT_MARGIN + imperialBarLength, textImperialY, mTextPaintImperial);
    }

    private boolean hasZoomChanged(float currentZoom) {
        return Math.abs(currentZoom - mCurrentZoom) > ZOOM_DELTA;
    }

    /**
     * If the zoom level is off the current scale find the new scale
     */
    private ScaleUnit getUnit(float newZoom) {
        // A zoom still inside the current unit keeps it, which avoids scanning the table.
        if (mCurrentUnit.zoomInScale(newZoom)) {
            return mCurrentUnit;
        }

        // If no unit matches, for example above 4480 or at or below 0, the previous unit stays in
        // use.
        for (ScaleUnit unit : mScales) {
            if (unit.zoomInScale(newZoom)) {
                mCurrentUnit = unit;
                break;
            }
        }

        // we leave it on the current scale we are possibly at the boundaries
        // of the scales
        return mCurrentUnit;
    }

    private void init() {
        // With zoom 0 nothing is drawn until the first onZoomChange, because 0 is below the
        // threshold.
        mCurrentZoom = 0;
        mCurrentUnit = mScales[0];

        // determine the screen density and adjust measures
        mCurrentDisplayDensity = this.getResources().getDisplayMetrics().density;
        // increase zoom threshold if we have higher density device
        mZoomThreshold = BASE_ZOOM_THRESHOLD * mCurrentDisplayDensity;

        // setup text paint for km the scale bar
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(this.getResources().getColor(R.color.scalebar_metric_color));
        mTextPaint.setAntiAlias(true);
        // font distortion
        mTextPaint.setSubpixelText(true);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setTextSize(TEXT_SIZE * mCurrentDisplayDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.create((String) null, Typeface.BOLD));

        // setup text paint for miles the scale bar
        mTextPaintImperial = new Paint(mTextPaint);
        mTextPaintImperial.setColor(this.getResources().getColor(R.color.scalebar_imperial_color));

        // setup line paint for km the scale bar
        mScaleBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScaleBarPaint.setColor(this.getResources().getColor(R.color.scalebar_metric_color));
        mScaleBarPaint.setStyle(Paint.Style.STROKE);
        mScaleBarPaint.setStrokeWidth(STROKE_WIDTH * mCurrentDisplayDensity);
        mScaleBarPaint.setStrokeJoin(Paint.Join.ROUND);
        mScaleBarPaint.setStrokeCap(Paint.Cap.ROUND);

        // setup line paint for miles the scale bar
        mScaleBarPaintImperial = new Paint(mScaleBarPaint);
        mScaleBarPaintImperial.setColor(this.getResources().getColor(R.color.scalebar_imperial_color));
    }

    private boolean shouldDraw() {
        boolean show = true;

        // if we have not been correctly instantiated via XML
        if (mViewWidth <= 0 || mViewHeight <= 0) {
            show = false;
        }

        // once the scale bar is smaller than minimum KM scale don't show it
        if (mCurrentZoom < mZoomThreshold) {
            show = false;
        }

        return show;
    }

    /**
     * Encapsulates the scale bar unit with it start and end zoom constraints.
     * It stores each scale bar with their zoom constraints in miles and km and
     * the corresponding label for each.
     *
     */
    private class ScaleUnit {

        private float mUpperZoomLimit;
        private float mLowerZoomLimit;
        private float mMetricDistance;
        private String mMetricLabel;
        private float mImperialDistance;
        private String mImperialLabel;

        public ScaleUnit(float upperZoomLimit, float lowerZoomLimit, float metricDistance, String metricLabel, float imperialDistance, String imperialLabel) {
            mUpperZoomLimit = upperZoomLimit;
            mLowerZoomLimit = lowerZoomLimit;

            mMetricDistance = metricDistance;
            mMetricLabel = metricLabel;

            mImperialDistance = imperialDistance;
            mImperialLabel = imperialLabel;
        }

        public float getDistance() {
            return mMetricDistance;
        }

        public String getLabel() {
            return mMetricLabel;
        }

        public float getImperialDistance() {
            return mImperialDistance;
        }

        public String getImperialLabel() {
            return mImperialLabel;
        }

        public boolean zoomInScale(float zoom) {
            return zoom > mLowerZoomLimit && zoom <= mUpperZoomLimit;
        }
    }
}
