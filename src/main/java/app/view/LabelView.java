/*
 * Draws a diagonal text ribbon across one corner of a host view's canvas. It is not a View itself.
 * The host passes its Canvas and size to draw, and passes itself to each setter. Each setter
 * stores the new value and invalidates the host only when the value actually changed. Styling is
 * read once from LabelView attributes in the constructor, and both paths are rebuilt from the
 * current width and height on every draw. Sizes are held in pixels, while the size setters and
 * size getters work in dp.
 */
package app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.sellanex.app.R;

public class LabelView {
    private Context context;

    /**
     * Starts at 0, which draw treats as unset, so the background color's own alpha is used.
     */
    private int alpha;
    /**
     * Picks the corner, as the path coordinates in updatePath show: 1 top-left, 2 top-right, 3
     * bottom-left, 4 bottom-right.
     */
    private int position;
    private int backgroundColor;
    private int strokeColor;
    private int textColor;
    private int textStyle;
    private int textSize;
    private int strokeWidth;
    /**
     * cornerSize is the pixel distance from the corner to the ribbon's inner edge along each side;
     * padding is the band's width measured the same way.
     */
    private int cornerSize;
    private int padding;
    private String text;

    private Paint fillPaint;
    private Paint strokePaint;
    private Paint textPaint;

    /**
     * fillPath outlines the ribbon band. strokePath is the two-point centre line the text follows,
     * and it is never stroked itself.
     */
    private Path fillPath;
    private Path strokePath;

    private boolean visible;

    private Rect textBounds;

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        // Defaults apply when an attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabelView, defStyleAttr, 0);

        // Dimension attributes arrive in pixels, and the dp defaults are converted with dpToPx;
        // the 40 dp default becomes 80 px at density 2.
        cornerSize = a.getDimensionPixelSize(R.styleable.LabelView_label_distance, dpToPx(40));
        padding = a.getDimensionPixelSize(R.styleable.LabelView_label_height, dpToPx(20));
        strokeWidth = a.getDimensionPixelSize(R.styleable.LabelView_label_strokeWidth, dpToPx(1));
        text = a.getString(R.styleable.LabelView_label_text);

        backgroundColor = a.getColor(R.styleable.LabelView_label_backgroundColor, 0x9F27CDC0);
        strokeColor = a.getColor(R.styleable.LabelView_label_strokeColor, Color.WHITE);
        textSize = a.getDimensionPixelSize(R.styleable.LabelView_label_textSize, dpToPx(14));
        textStyle = a.getInt(R.styleable.LabelView_label_textStyle, Typeface.NORMAL);
        textColor = a.getColor(R.styleable.LabelView_label_textColor, Color.WHITE);
        visible = a.getBoolean(R.styleable.LabelView_label_visual, true);
        // This value skips the 1 to 4 check that setPosition applies. Any other value makes
        // updatePath return early, leaving both paths as last built, which is empty before any
        // valid draw.
        position = a.getInteger(R.styleable.LabelView_label_orientation, 1);

        a.recycle();

        fillPaint = new Paint();
        fillPaint.setDither(true);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setDither(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPath = new Path();
        fillPath.reset();

        strokePath = new Path();
        strokePath.reset();

        textPaint = new Paint();
        textPaint.setDither(true);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.SQUARE);

        textBounds = new Rect();

    }

    private void updatePath(int w, int h) {
        // offset is the outer edge distance; bottomRightOffset and xOffset are where that edge
        // starts on the right and bottom sides. For example, w = 200, cornerSize 80 and padding 40
        // give offset 120 and bottomRightOffset 80.
        int offset = cornerSize + padding;
        float bottomRightOffset = w - offset;
        float xOffset = h - offset;
        // Integer division happens before widening to float, so padding 41 gives 20, not 20.5. The
        // centre line sits cornerOffset beyond cornerSize.
        float cornerOffset = padding / 2;

        switch (position) {
            case 0x1:
                fillPath.reset();
                fillPath.moveTo(0, cornerSize);
                fillPath.lineTo(cornerSize, 0);
                fillPath.lineTo(cornerSize + padding, 0);
                fillPath.lineTo(0, cornerSize + padding);
                fillPath.close();

                strokePath.reset();
                strokePath.moveTo(0, cornerSize + cornerOffset);
                strokePath.lineTo(cornerSize + cornerOffset, 0);
                break;
            case 0x2:
                fillPath.reset();
                fillPath.moveTo(bottomRightOffset, 0);
                fillPath.lineTo(bottomRightOffset + padding, 0);
                fillPath.lineTo(w, cornerSize);
                fillPath.lineTo(w, cornerSize + padding);
                fillPath.close();

                strokePath.reset();
                strokePath.moveTo(bottomRightOffset + cornerOffset, 0);
                strokePath.lineTo(w, cornerSize + cornerOffset);
                break;
            case 0x3:
                fillPath.reset();
                fillPath.moveTo(0, xOffset);
                fillPath.lineTo(offset, h);
                fillPath.lineTo(cornerSize, h);
                fillPath.lineTo(0, xOffset + padding);
                fillPath.close();

                strokePath.reset();
                strokePath.moveTo(0, xOffset + cornerOffset);
                strokePath.lineTo(cornerSize + cornerOffset, h);
                break;
            case 0x4:
                fillPath.reset();
                fillPath.moveTo(bottomRightOffset, h);
                fillPath.lineTo(w, xOffset);
                fillPath.lineTo(w, xOffset + padding);
                fillPath.lineTo(bottomRightOffset + padding, h);
                fillPath.close();

                strokePath.reset();
                strokePath.moveTo(bottomRightOffset + cornerOffset, h);
                strokePath.lineTo(w, xOffset + cornerOffset);
                break;
            default:
                return;
        }

        strokePath.close();
    }

    private int dpToPx(float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 and then truncates, which rounds to nearest for positive values: 14 dp at
        // density 1.5 gives (int) 21.5 = 21.
        return (int) (dp * scale + 0.5f);
    }

    private int pxToDp(float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Uses the same rounding in reverse; at density 2, 80 px reads back as 40 dp.
        return (int) (px / scale + 0.5f);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getCornerSize() {
        return pxToDp(cornerSize);
    }

    public int getPadding() {
        return pxToDp(padding);
    }

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return pxToDp(textSize);
    }

    public int getTextStyle() {
        return textStyle;
    }

    public void draw(Canvas canvas, int w, int h) {
        // A hidden or text-less label returns before the paths are rebuilt, so nothing is drawn.
        if (!visible || text == null) return;

        // The distance from the corner to the centre line along each side, with the same integer
        // halving of padding as updatePath.
        float offset = cornerSize + padding / 2;

        updatePath(w, h);

        fillPaint.setColor(backgroundColor);
        // Zero means unset and keeps the color's own alpha, so setAlpha(v, 0) does not make the
        // fill fully transparent.
        if (alpha != 0) {
            fillPaint.setAlpha(alpha);
        }

        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);

        canvas.drawPath(fillPath, fillPaint);
        // The outline is drawn around fillPath with strokePaint; strokePath only guides the text.
        canvas.drawPath(fillPath, strokePaint);

        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTypeface(Typeface.defaultFromStyle(textStyle));
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        // The centre line is offset times the square root of 2 long, so half its length minus half
        // the text width centres the text. For example, offset 100 gives about 70.7, so text 60 px
        // wide starts about 40.7 px along the line.
        float hOffset = offset * 1.4142135f / 2 - textBounds.width() / 2;
        float vOffset = textBounds.height() / 2;

        // Text longer than the line would get a negative start; clamping makes it begin at the
        // start of the line.
        if (hOffset < 0) {
            hOffset = 0;
        }

        canvas.drawTextOnPath(text, strokePath, hOffset, vOffset, textPaint);
    }

    public void setAlpha(View v, int value) {
        if (this.alpha == value) return;
        this.alpha = value;
        v.invalidate();
    }

    public void setBackgroundColor(View v, int color) {
        if (this.backgroundColor == color) return;
        this.backgroundColor = color;
        v.invalidate();
    }

    public void setCornerSize(View v, int dp) {
        // Compared in pixels, so a dp value that rounds to the current pixel count causes no
        // invalidate.
        if (this.cornerSize == dpToPx(dp)) return;
        this.cornerSize = dpToPx(dp);
        v.invalidate();
    }

    public void setPadding(View v, int dp) {
        if (this.padding == dpToPx(dp)) return;
        this.padding = dpToPx(dp);
        v.invalidate();
    }

    /**
     * Values outside 1 to 4 are dropped, and the current corner stays as it is.
     */
    public void setPosition(View v, int position) {
        if (this.position == position) return;
        if (position > 4 || position < 1) return;
        this.position = position;
        v.invalidate();
    }

    public void setText(View v, String text) {
        // A null current text always accepts the new value and invalidates, even when the new
        // value is also null. Setting null hides the label at the next draw.
        if (this.text == null || !this.text.equals(text)) {
            this.text = text;
            v.invalidate();
        }
    }

    public void setTextColor(View v, int color) {
        if (this.textColor == color) return;
        this.textColor = color;
        v.invalidate();
    }

    public void setTextSize(View v, int dp) {
        if (this.textSize == dpToPx(dp)) return;
        this.textSize = dpToPx(dp);
        v.invalidate();
    }

    public void setTextStyle(View v, int textStyle) {
        if (this.textStyle == textStyle) return;
        this.textStyle = textStyle;
        v.invalidate();
    }

    public void setVisible(View v, boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            v.invalidate();
        }
    }
}
