/*
 * Draws a speed gauge: a 240-degree arc whose filled part follows speedAngle, 41 ticks carrying
 * nine scale labels, a horizontal progress track, the value text at the centre with the unit below
 * it, and an icon with a caption for the current test mode. Widths and colors come from styled
 * attributes read in the constructor. Arc bounds and paints are computed once in
 * onAttachedToWindow from the layout params, so the view needs a fixed pixel size before it is
 * attached. Callers then drive it through setSpeedAngle, setValueText, setMode and setProgress,
 * and only the first three request a redraw themselves. The arc, ticks and track are drawn only
 * while showCircle is true, while the centre text and mode caption are drawn on every pass.
 */
package olow.speedtest;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sellanex.app.R;

public class SpeedIndicator extends View {
    private int labelTextSize = 20;
    private Paint scaleTextPaint = new Paint();
    private Paint inactiveTextPaint = new Paint();
    private int titleTextSize = 20;
    private Paint titlePaint = new Paint();
    private int modeTextSize = 20;
    private Paint modePaint = new Paint();
    private boolean showCircle = false;
    private int mode = -1; // 0 = latency, 1 = download, 2 = upload
    /**
     * Sweep of the filled arc in degrees from the arc start. The scale spans 0 to 240, and a tick
     * at loop degree d counts as reached once this value exceeds d - 240.
     */
    double speedAngle = 0;
    /**
     * Fill of the progress track as a percentage: 0 draws no fill and 100 spans the whole track.
     */
    int progress = 0;

    /**
     * Widths are in pixels. barWidth also sets the arc inset, tick length, track stroke and mode
     * icon size, while bgWidth sets the tick strokes.
     */
    private int barWidth = 25, bgWidth = 25, topPadding = 0, bottomPadding = 0, leftPadding = 0, rightPadding = 0, barColor = 0xFF17337A, bgColor = Color.WHITE;
    private Paint barPaint = new Paint(), bgPaint = new Paint(), activeMinorTickPaint = new Paint(), activeMajorTickPaint = new Paint(), minorTickPaint = new Paint(), majorTickPaint = new Paint(), progressPaint = new Paint(), trackPaint = new Paint(), iconPaint = new Paint();
    /**
     * Box the gauge arc is drawn in; its centre and half-width are the origin and base radius for
     * every tick, label and text position in onDraw.
     */
    private RectF arcBounds = new RectF();
    //text
    private int valueTextSize = 20;
    private Paint valuePaint = new Paint();
    private String valueText = "";
    private int unitTextSize = 20;
    private Paint unitPaint = new Paint();
    private String unitText = "";

    public int getBarColor() {
        return barColor;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getBgWidth() {
        return bgWidth;
    }

    /**
     * Overrides View.getPaddingBottom with this field, so padding set on the view itself is not
     * seen through these four getters.
     */
    public int getPaddingBottom() {
        return bottomPadding;
    }

    public int getPaddingLeft() {
        return leftPadding;
    }

    public int getPaddingRight() {
        return rightPadding;
    }

    public int getPaddingTop() {
        return topPadding;
    }

    /**
     * Like the other width and color setters, this only stores the value. Paints read it in
     * configurePaints, which runs on attach, so a change made after attach is not drawn until the
     * view is attached again.
     */
    public void setBarColor(int i) {
        this.barColor = i;
    }

    public void setBarWidth(int i) {
        this.barWidth = i;
    }

    public void setBgColor(int i) {
        this.bgColor = i;
    }

    public void setBgWidth(int i) {
        this.bgWidth = i;
    }

    /**
     * Any mode other than 0, 1 or 2 hides the icon and caption; the change is redrawn at once.
     */
    public void setMode(int i) {
        this.mode = i;
        invalidate();
    }

    /**
     * Padding values reach arcBounds only through layoutArc, which runs on attach.
     */
    public void setPaddingBottom(int i) {
        this.bottomPadding = i;
    }

    public void setPaddingLeft(int i) {
        this.leftPadding = i;
    }

    public void setPaddingRight(int i) {
        this.rightPadding = i;
    }

    public void setPaddingTop(int i) {
        this.topPadding = i;
    }

    /**
     * No invalidate here, so the new fill appears on the next redraw, such as one caused by
     * setSpeedAngle or setValueText.
     */
    public void setProgress(int i) {
        this.progress = i;
    }

    /**
     * Shows or hides the arc, ticks and track; no redraw is requested.
     */
    public void setShowCircle(boolean b) {
        this.showCircle = b;
    }

    public void setSpeedAngle(double d) {
        this.speedAngle = d;
        invalidate();
    }

    /**
     * Stored without a redraw; the new unit appears on the next draw.
     */
    public void setUnitText(String string) {
        unitText = string;
    }

    public void setValueText(String string) {
        valueText = string;
        invalidate();
    }

    public SpeedIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // readAttributes reads this array by index, and the TypedArray has to be recycled after it
        // is read.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.eu_vspeed_android_SpeedIndicator);
        readAttributes(typedArray);
        typedArray.recycle();
    }

    private void configurePaints() {
        // Arc Paint
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setStrokeCap(Cap.BUTT);

        // bg paint, bg arc paint
        bgPaint.setColor(bgColor);
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Style.STROKE);
        bgPaint.setStrokeWidth(bgWidth);
        bgPaint.setStrokeCap(Cap.BUTT);

        //active minor tick paint
        activeMinorTickPaint.setAntiAlias(true);
        activeMinorTickPaint.setStyle(Style.STROKE);
        // Integer division: with the default bgWidth of 25, minor ticks are 1 pixel wide and major
        // ticks 2, and a bgWidth below 20 gives a minor width of 0.
        activeMinorTickPaint.setStrokeWidth(bgWidth / 20);
        activeMinorTickPaint.setStrokeCap(Cap.BUTT);

        //active major tick paint
        activeMajorTickPaint.setColor(barColor);
        activeMajorTickPaint.setAntiAlias(true);
        activeMajorTickPaint.setStyle(Style.STROKE);
        activeMajorTickPaint.setStrokeWidth(bgWidth / 10);
        activeMajorTickPaint.setStrokeCap(Cap.BUTT);

        //minor tick paint
        minorTickPaint.setAntiAlias(true);
        minorTickPaint.setStyle(Style.STROKE);
        minorTickPaint.setStrokeWidth(bgWidth / 20);
        minorTickPaint.setStrokeCap(Cap.BUTT);

        //major tick paint
        majorTickPaint.setAntiAlias(true);
        majorTickPaint.setStyle(Style.STROKE);
        majorTickPaint.setStrokeWidth(bgWidth / 10);
        majorTickPaint.setStrokeCap(Cap.BUTT);

        //progress paint
        progressPaint.setColor(barColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Style.STROKE);
        // With the default barWidth of 25 the track and its fill are 5 pixels wide, and the round
        // caps extend each end by half that.
        progressPaint.setStrokeWidth(barWidth / 5);
        progressPaint.setStrokeCap(Cap.ROUND);

        //track line paint
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Style.STROKE);
        trackPaint.setStrokeWidth(barWidth / 5);
        trackPaint.setStrokeCap(Cap.ROUND);

        //value text paint
        valuePaint.setStyle(Style.FILL);
        valuePaint.setAntiAlias(true);
        // Text sizes use the layout params height, not the measured height, so they need a fixed
        // pixel height. For a 500-pixel view the value text is 50 and the unit and scale labels
        // are 20. With match_parent or wrap_content the height is a negative constant, and these
        // divisions give 0.
        valueTextSize = getLayoutParams().height / 10;
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setFakeBoldText(true);

        //unit text paint
        unitPaint.setStyle(Style.FILL);
        unitPaint.setAntiAlias(true);
        unitTextSize = getLayoutParams().height / 25;
        unitPaint.setTextSize(unitTextSize);

        //scale text paint
        scaleTextPaint.setStyle(Style.FILL);
        scaleTextPaint.setAntiAlias(true);
        labelTextSize = getLayoutParams().height / 25;
        scaleTextPaint.setTextSize(labelTextSize);

        //inactive text paint
        inactiveTextPaint.setStyle(Style.FILL);
        inactiveTextPaint.setAntiAlias(true);
        labelTextSize = getLayoutParams().height / 25;
        inactiveTextPaint.setTextSize(labelTextSize);

        //title paint
        titlePaint.setStyle(Style.FILL);
        titlePaint.setAntiAlias(true);
        // The title and mode sizes set here are replaced in onDraw whenever mode is 0, 1 or 2.
        titleTextSize = barWidth;
        titlePaint.setTextSize(titleTextSize);
        //mode text paint
        modePaint.setStyle(Style.FILL);
        modePaint.setAntiAlias(true);
        modeTextSize = barWidth;
        modePaint.setTextSize(modeTextSize);
        //changing colors
        trackPaint.setColor(Color.parseColor("#B2C6FC"));
        activeMinorTickPaint.setColor(Color.parseColor("#20DAF6"));
        minorTickPaint.setColor(Color.parseColor("#B2C6FC"));
        majorTickPaint.setColor(Color.parseColor("#B2C6FC"));
        inactiveTextPaint.setColor(Color.parseColor("#20DAF6"));
        valuePaint.setColor(Color.parseColor("#20DAF6"));
        unitPaint.setColor(Color.parseColor("#20DAF6"));
        scaleTextPaint.setColor(Color.parseColor("#20DAF6"));
        titlePaint.setColor(Color.parseColor("#20DAF6"));
        modePaint.setColor(Color.parseColor("#20DAF6"));
    }

    private void readAttributes(TypedArray typedArray) {
        // Indices are positions within the styleable array: 0 is bar color, 1 bar width, 2
        // background color and 3 background width. Each default is the field's current value, and
        // dimensions are truncated to whole pixels.
        this.barWidth = (int) typedArray.getDimension(1, this.barWidth);
        this.bgWidth = (int) typedArray.getDimension(3, this.bgWidth);
        this.barColor = typedArray.getColor(0, this.barColor);
        this.bgColor = typedArray.getColor(2, this.bgColor);
    }

    private void layoutArc() {
        // getPaddingTop and the others return these same fields, so each inset is the field's
        // value plus barWidth; the fields keep their value, so each attach gives the same inset.
        // With the defaults, every side becomes 25.
        int topInset = getPaddingTop() + this.barWidth;
        int bottomInset = getPaddingBottom() + this.barWidth;
        int leftInset = getPaddingLeft() + this.barWidth;
        int rightInset = getPaddingRight() + this.barWidth;
        // The extra half bar width keeps the stroke, which is centred on the path, inside the
        // inset. For a 500 by 500 layout with defaults the bounds are (37, 37) to (463, 463), so
        // the arc is 426 wide.
        this.arcBounds = new RectF(leftInset + (this.barWidth / 2), topInset + (this.barWidth / 2), (getLayoutParams().width - rightInset) - (this.barWidth / 2), (getLayoutParams().height - bottomInset) - (this.barWidth / 2));
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bounds and paints are derived only here, from the layout params and the current fields,
        // so both must be set before attach; invalidate then draws with them.
        layoutArc();
        configurePaints();
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showCircle) {
            // Canvas angles start at three o'clock and run clockwise, so the background arc starts
            // at 150 degrees (lower left) and sweeps 240 degrees to the lower right.
            canvas.drawArc(this.arcBounds, 150.0f, 240.0f, false, this.bgPaint);
            // The filled arc uses the same start, so a speedAngle of 120 fills up to twelve
            // o'clock.
            if (this.speedAngle > 0.0) {
                canvas.drawArc(this.arcBounds, 150.0f, (float) this.speedAngle, false, this.barPaint);
            }

            float halfBarWidth = this.barWidth / 2;
            float tickLength = this.barWidth;
            // Ticks start outside the arc. The base radius is half the arc width plus 80 percent
            // of barWidth in integer math, so 213 + 20 = 233 in the 500-pixel example.
            float radius = arcBounds.width() / 2.0f + this.barWidth * 8 / 10;
            // horizontal progress track below the gauge
            float trackY = (float) (arcBounds.centerY() - Math.cos(Math.toRadians(246.0)) * radius);
            float trackStartX = (float) (arcBounds.centerX() + Math.sin(Math.toRadians(330.0)) * radius);
            float trackEndX = (float) (arcBounds.centerX() + Math.sin(Math.toRadians(390.0)) * radius);
            // Loop degree d matches canvas angle d - 90, so 240 to 480 covers the same 240 degrees
            // as the arc. Steps of 6 give 41 ticks, and every fifth one (a multiple of 30) is
            // major.
            for (int degree = 240; degree <= 480; degree += 6) {
                if (degree % 30 == 0) {
                    // major tick with scale label
                    String label = "250";
                    float labelOffsetX = 0.0f;
                    float labelOffsetY;
                    Rect rect;
                    switch (degree) {
                        case 240:
                            // Labels are shifted left by labelOffsetX and down by labelOffsetY
                            // from a point beyond the tick. Most left and top labels shift left by
                            // half their width, 330 by its full width, and the cases from 390 keep
                            // 0, so their text starts at the point.
                            labelOffsetX = scaleTextPaint.measureText("0") / 2.0f;
                            labelOffsetY = labelTextSize / 2;
                            label = "0";
                            break;
                        case 270:
                            rect = new Rect();
                            scaleTextPaint.getTextBounds("2", 0, 1, rect);
                            labelOffsetY = rect.height() / 2;
                            labelOffsetX = scaleTextPaint.measureText("2") / 2.0f;
                            label = "2";
                            break;
                        case 300:
                            labelOffsetX = scaleTextPaint.measureText("5") / 2.0f;
                            labelOffsetY = 0.0f;
                            label = "5";
                            break;
                        case 330:
                            labelOffsetX = scaleTextPaint.measureText("10");
                            labelOffsetY = 0.0f;
                            label = "10";
                            break;
                        case 360:
                            labelOffsetX = scaleTextPaint.measureText("25") / 2.0f;
                            labelOffsetY = 0.0f;
                            label = "25";
                            break;
                        case 390:
                            labelOffsetY = 0.0f;
                            label = "50";
                            break;
                        case 420:
                            labelOffsetY = 0.0f;
                            label = "100";
                            break;
                        case 450:
                            rect = new Rect();
                            scaleTextPaint.getTextBounds("250", 0, 3, rect);
                            labelOffsetY = rect.height() / 2;
                            break;
                        case 480:
                            labelOffsetY = labelTextSize / 2;
                            label = "500";
                            break;
                        default:
                            label = "";
                            labelOffsetY = 0.0f;
                            break;
                    }
                    float angle = (float) Math.toRadians(degree);
                    float innerX = (float) (arcBounds.centerX() + Math.sin(angle) * radius);
                    float innerY = (float) (arcBounds.centerY() - Math.cos(angle) * radius);
                    float outerRadius = radius + tickLength;
                    float outerX = (float) (arcBounds.centerX() + Math.sin(angle) * outerRadius);
                    float outerY = (float) (arcBounds.centerY() - outerRadius * Math.cos(angle));
                    // Labels sit half a bar width beyond the outer end of the tick.
                    double textRadius = outerRadius + halfBarWidth;
                    float textX = (float) ((arcBounds.centerX() - labelOffsetX) + Math.sin(angle) * textRadius);
                    float textY = (float) ((arcBounds.centerY() + labelOffsetY) - textRadius * Math.cos(angle));
                    // Strict comparison: with speedAngle 60 the ticks from 240 to 294 are active,
                    // but the major tick at 300 stays inactive until speedAngle exceeds 60.
                    if (this.speedAngle > degree - 240) {
                        canvas.drawLine(innerX, innerY, outerX, outerY, this.activeMajorTickPaint);
                        canvas.drawText(label, textX, textY, scaleTextPaint);
                    } else {
                        canvas.drawLine(innerX, innerY, outerX, outerY, this.majorTickPaint);
                        canvas.drawText(label, textX, textY, inactiveTextPaint);
                    }
                } else {
                    // minor tick
                    float angle = (float) Math.toRadians(degree);
                    // Minor ticks are half a bar width long, half the length of a major tick.
                    double minorRadius = radius + halfBarWidth;
                    canvas.drawLine((float) (arcBounds.centerX() + Math.sin(angle) * radius),
                            (float) (arcBounds.centerY() - Math.cos(angle) * radius),
                            (float) (arcBounds.centerX() + Math.sin(angle) * minorRadius),
                            (float) (arcBounds.centerY() - minorRadius * Math.cos(angle)),
                            this.speedAngle > degree - 240 ? this.activeMinorTickPaint : this.minorTickPaint);
                }
            }
            canvas.drawLine(trackStartX, trackY, trackEndX, trackY, this.trackPaint);
            // The fill runs from the track start for progress percent of the track's length;
            // progress 50 with a radius of 233 draws about 116 pixels.
            canvas.drawLine(trackStartX, trackY, trackStartX + (trackEndX - trackStartX) * this.progress / 100.0f, trackY, this.progressPaint);
        }
        // The centre text and mode caption are drawn whatever showCircle is, and they use the same
        // base radius as the ticks.
        float halfWidth = arcBounds.width() / 2.0f;
        float tickOffset = this.barWidth * 8 / 10;
        double labelRadius = halfWidth + tickOffset;
        // The unit baseline is about 0.31 of the radius below the centre. The caption's top is
        // half the radius above the centre, and its left edge is about 0.31 of the radius to the
        // left.
        float unitY = (float) (arcBounds.centerY() - Math.cos(Math.toRadians(252.0)) * labelRadius);
        float modeY = (float) (arcBounds.centerY() - Math.cos(Math.toRadians(300.0)) * labelRadius);
        float modeX = (float) (arcBounds.centerX() + labelRadius * Math.sin(Math.toRadians(342.0)));
        float valueHalfWidth = this.valuePaint.measureText(this.valueText) / 2.0f;
        Rect valueBounds = new Rect();
        this.valuePaint.getTextBounds(this.valueText, 0, this.valueText.length(), valueBounds);
        // The value is centred: it starts half its measured width left of the centre, and its
        // baseline sits half the glyph-bounds height below the centre.
        int valueHalfHeight = valueBounds.height() / 2;
        canvas.drawText(this.valueText, arcBounds.centerX() - valueHalfWidth, arcBounds.centerY() + valueHalfHeight, this.valuePaint);
        float unitHalfWidth = this.unitPaint.measureText(this.unitText) / 2.0f;
        canvas.drawText(this.unitText, arcBounds.centerX() - unitHalfWidth, unitY, this.unitPaint);
        // Each case returns and ends onDraw; any other mode draws no icon or caption.
        switch (this.mode) {
            case 0: {
                // The icon is decoded and scaled on every draw. With barWidth 25 it is 37 pixels
                // square, the title size is 14 and the mode name size 18. Text starts 55 pixels
                // right of the icon's left edge, with the title baseline 14 and the name baseline
                // 36 below modeY.
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.new_latency);
                int iconSize = this.barWidth * 3 / 2;
                canvas.drawBitmap(Bitmap.createScaledBitmap(icon, iconSize, iconSize, true), modeX, modeY, this.iconPaint);
                this.titleTextSize = iconSize * 4 / 10;
                this.titlePaint.setTextSize(this.titleTextSize);
                int modeSize = iconSize / 2;
                this.modeTextSize = modeSize;
                this.modePaint.setTextSize(modeSize);
                String testingString = getResources().getString(R.string.testingTxt) + ":";
                float textX = modeX + iconSize * 3 / 2;
                canvas.drawText(testingString, textX, this.titleTextSize + modeY, this.titlePaint);
                String modeName = getResources().getString(R.string.latencyTxt);
                canvas.drawText(modeName, textX, modeY + modeSize + this.modeTextSize, this.modePaint);
                return;
            }
            case 1: {
                // Same layout as the latency case, with the download icon and label.
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.new_download_icon);
                int iconSize = this.barWidth * 3 / 2;
                canvas.drawBitmap(Bitmap.createScaledBitmap(icon, iconSize, iconSize, true), modeX, modeY, this.iconPaint);
                this.titleTextSize = iconSize * 4 / 10;
                this.titlePaint.setTextSize(this.titleTextSize);
                int modeSize = iconSize / 2;
                this.modeTextSize = modeSize;
                this.modePaint.setTextSize(modeSize);
                String testingString = getResources().getString(R.string.testingTxt) + ":";
                float textX = modeX + iconSize * 3 / 2;
                canvas.drawText(testingString, textX, this.titleTextSize + modeY, this.titlePaint);
                String modeName = getResources().getString(R.string.downloadTxt);
                canvas.drawText(modeName, textX, modeY + modeSize + this.modeTextSize, this.modePaint);
                return;
            }
            case 2: {
                // Same layout as the latency case, with the upload icon and label.
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.new_upload_icon);
                int iconSize = this.barWidth * 3 / 2;
                canvas.drawBitmap(Bitmap.createScaledBitmap(icon, iconSize, iconSize, true), modeX, modeY, this.iconPaint);
                this.titleTextSize = iconSize * 4 / 10;
                this.titlePaint.setTextSize(this.titleTextSize);
                int modeSize = iconSize / 2;
                this.modeTextSize = modeSize;
                this.modePaint.setTextSize(modeSize);
                String testingString = getResources().getString(R.string.testingTxt) + ":";
                float textX = modeX + iconSize * 3 / 2;
                canvas.drawText(testingString, textX, this.titleTextSize + modeY, this.titlePaint);
                String modeName = getResources().getString(R.string.uploadTxt);
                canvas.drawText(modeName, textX, modeY + modeSize + this.modeTextSize, this.modePaint);
                return;
            }
            default:
                return;
        }
    }
}
