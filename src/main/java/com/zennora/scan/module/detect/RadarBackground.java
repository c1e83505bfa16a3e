/*
 * Renders the static radar rings once into a shared bitmap that RadarDrawable draws. The single
 * instance is built when the class loads and is sized from DetectAnimatorView.viewSize.
 * renderAsync queues render on TaskExecutor, and getBitmap returns null until drawn is set, so
 * readers skip drawing until the rings exist. render draws a dashed outer ring, a dashed inner
 * ring and a filled centre disc, all centred at size/2. All three shapes reuse one Paint and one
 * Path.
 */
package com.zennora.scan.module.detect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.SweepGradient;

import androidx.core.graphics.ColorUtils;

import com.zennora.scan.util.DisplayUtils;
import com.zennora.scan.util.ScreenUtils;
import com.zennora.scan.util.TaskExecutor;

final class RadarBackground {
    /**
     * Created eagerly, so the bitmap is allocated on first use of the class, before any render.
     */
    private static RadarBackground instance = new RadarBackground();
    /**
     * Each sweep gradient is centred at the origin because render translates the canvas to the
     * centre before drawing.
     */
    private final Shader centerShader = new SweepGradient(0, 0, ColorUtils.setAlphaComponent(Color.WHITE, 10), ColorUtils.setAlphaComponent(Color.WHITE, 128));
    private final Shader innerRingShader = new SweepGradient(0, 0, ColorUtils.setAlphaComponent(Color.WHITE, 10), Color.WHITE);
    private final Shader outerRingShader = new SweepGradient(0, 0, ColorUtils.setAlphaComponent(Color.WHITE, 10), ColorUtils.setAlphaComponent(Color.WHITE, 80));
    /**
     * Dashes of 2 dp followed by gaps of 2 dp.
     */
    private final DashPathEffect dashEffect = new DashPathEffect(new float[]{DisplayUtils.dpToPx(2.0F), DisplayUtils.dpToPx(2.0F)}, 0);
    /**
     * Anti-aliased, bitmap-filtered and dithered. This one Paint is reconfigured by
     * each getPaintFor method. Each method must therefore set everything it relies on; the centre
     * paint clears the dash effect.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Shared by both ring shapes and rewound before each one.
     */
    private final Path path = new Path();
    private final Canvas canvas;
    private final int size;
    private final int outerStroke;
    private final int innerStroke;
    private final int outerRadius;
    private final int innerRadius;
    private final int centerRadius;
    private Bitmap bitmap;
    /**
     * Written on the executor thread and read on the drawing thread, so it is volatile.
     */
    private volatile boolean drawn;

    private RadarBackground() {
        size = DetectAnimatorView.viewSize;
        // For size 320: outerStroke 20, innerStroke 10, outerRadius 150, innerRadius 155 − 20 =
        // 135, centerRadius 135 − 10 = 125. The outer stroke spans 140–160, the inner 130–140, and
        // the disc 0–125.
        outerStroke = size >> 4;
        innerStroke = size >> 5;
        outerRadius = (size - outerStroke) >> 1;
        innerRadius = (((size - innerStroke) >> 1) - outerStroke);
        centerRadius = (((size - innerStroke) >> 1) - outerStroke) - innerStroke;
        // The bitmap is a square with sides of ScreenUtils.getScaledWidth(), while the rings are
        // laid out from size.
        bitmap = Bitmap.createBitmap(ScreenUtils.getScaledWidth(), ScreenUtils.getScaledWidth(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    static void renderAsync() {
        TaskExecutor.execute(new TaskExecutor.PriorityTask<>(new RenderTask()));
    }

    static void render(RadarBackground background) {
        // A second call after drawing does nothing.
        if (!background.drawn) {
            background.canvas.save();
            // Moves the origin to the centre of the size × size area, so every shape is drawn
            // around (0, 0).
            background.canvas.translate(background.size >> 1, background.size >> 1);
            // Draw outer ring
            background.canvas.drawPath(background.getOuterRingPath(), background.getPaintForOuterRing());
            // Draw inner ring
            background.canvas.drawPath(background.getInnerRingPath(), background.getPaintForInnerRing());
            // Draw circle center
            background.canvas.drawCircle(0.0f, 0.0f, background.centerRadius, background.getPaintForCircleCenter());

            background.canvas.restore();
            // Set only after restore, so drawn means the bitmap is complete.
            background.drawn = true;
        }
    }

    static Bitmap getBitmap() {
        RadarBackground background = instance;
        // Returns null until render has finished.
        return background.drawn ? background.bitmap : null;
    }

    private Paint getPaintForOuterRing() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outerStroke);
        paint.setShader(outerRingShader);
        // The dash effect must be set here because the centre paint clears it.
        paint.setPathEffect(dashEffect);
        return paint;
    }

    private Paint getPaintForInnerRing() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(innerStroke);
        paint.setShader(innerRingShader);
        paint.setPathEffect(dashEffect);
        return paint;
    }

    private Paint getPaintForCircleCenter() {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(centerShader);
        // Clears the dash left by the ring paints, so the disc is solid.
        paint.setPathEffect(null);
        return paint;
    }

    private Path getOuterRingPath() {
        // rewind clears the previous circle, so each path holds exactly one ring.
        path.rewind();
        path.addCircle(0.0f, 0.0f, outerRadius, Path.Direction.CCW);
        return path;
    }

    private Path getInnerRingPath() {
        path.rewind();
        path.addCircle(0.0f, 0.0f, innerRadius, Path.Direction.CCW);
        return path;
    }

    static class RenderTask implements Runnable {
        @Override
        public final void run() {
            render(instance);
        }
    }
}
