/*
 * addSample, clear and setBarColor each call invalidate, so onDraw rescans every sample for the
 * maximum and repaints all bars.
 */
package olow.speedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The small bar graph of one phase: one bar per speed sample, scaled to the highest sample.
 */
public class SpeedGraph extends View
{
	private final ArrayList<Double> samples = new ArrayList<>();
	private final Paint barPaint = new Paint();

	public SpeedGraph(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		barPaint.setStyle(Paint.Style.FILL);
	}

	public void setBarColor(int color)
	{
		barPaint.setColor(color);
		invalidate();
	}

	public void addSample(double speed)
	{
		samples.add(speed);
		invalidate();
	}

	public void clear()
	{
		samples.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		double max = 0;
		for (double sample : samples)
		{
			max = Math.max(max, sample);
		}
		// No samples, or none above zero: nothing is drawn, and max is never zero below.
		if (samples.isEmpty() || max <= 0)
		{
			return;
		}
		float barWidth = (float) getWidth() / samples.size();
		for (int i = 0; i < samples.size(); i++)
		{
			float top = (float) (getHeight() * (1 - samples.get(i) / max));
			// Width 300, 3 samples: barWidth 100, bar 1 spans x 100 to 199, leaving a one-pixel
			// gap; a sample half of max tops at mid-height.
			canvas.drawRect(i * barWidth, top, (i + 1) * barWidth - 1, getHeight(), barPaint);
		}
	}
}
