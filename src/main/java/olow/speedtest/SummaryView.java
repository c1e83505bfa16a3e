/*
 * Draws a rating row: an icon chosen from category and level at the left, then a label built from
 * a category name and the level out of 5, with one filled bar per level point below it. setRating
 * stores both numbers and requests a redraw. Until it is called both are -1, which gives the blank
 * icon, an empty label and no bars. Paints are prepared on attach, and sizes are recomputed from
 * the measured width and height on every draw.
 */
package olow.speedtest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sellanex.app.R;

public class SummaryView extends View
{
	/**
	 * -1 means no rating; getIcon and onDraw expect values from 1 to 5 for each.
	 */
	private int category = -1, level = -1;
	private Paint iconPaint = new Paint();
	private int labelTextSize = 20;
	private Paint labelPaint = new Paint();
	private String labelText = "";
	private Paint levelPaint = new Paint();

	public void setRating(int category, int level) {
		this.category = category;
		this.level = level;
		invalidate(); // request draw of canvas
	}
	
	public SummaryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private void configurePaints()
	{
		// text paint
		labelPaint.setColor(Color.parseColor("#20DAF6"));
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setAntiAlias(true);
		// onDraw replaces this size with width / 21 on every draw, so only the other paint
		// settings here last.
		labelTextSize = getLayoutParams().height/10;
		labelPaint.setTextSize(labelTextSize);
		
		//level paint
		levelPaint.setColor(Color.parseColor("#FFFFFF"));
		levelPaint.setStyle(Paint.Style.FILL);
		levelPaint.setAntiAlias(true);
		labelPaint.setFlags(labelPaint.getFlags() | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	}
	
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		configurePaints();

		invalidate();
	}

	private Bitmap getIcon()
	{
		int icon;

		// Each category from 1 to 5 pairs with a level from 1 to 5 to pick one of 25 icons. Any
		// other pair, including the initial -1/-1, falls back to the blank image.
		if(category == 1 && level == 1) {
            icon = R.drawable.summary_icon11;
		} else if(category == 1 && level == 2) {
            icon = R.drawable.summary_icon12;
		} else if(category == 1 && level == 3) {
            icon = R.drawable.summary_icon13;
		} else if(category == 1 && level == 4) {
            icon = R.drawable.summary_icon14;
		} else if(category == 1 && level == 5) {
            icon = R.drawable.summary_icon15;
		} else if(category == 2 && level == 1) {
            icon = R.drawable.summary_icon21;
		} else if(category == 2 && level == 2) {
            icon = R.drawable.summary_icon22;
		} else if(category == 2 && level == 3) {
            icon = R.drawable.summary_icon23;
		} else if(category == 2 && level == 4) {
            icon = R.drawable.summary_icon24;
		} else if(category == 2 && level == 5) {
            icon = R.drawable.summary_icon25;
		} else if(category == 3 && level == 1) {
            icon = R.drawable.summary_icon31;
		} else if(category == 3 && level == 2) {
            icon = R.drawable.summary_icon32;
		} else if(category == 3 && level == 3) {
            icon = R.drawable.summary_icon33;
		} else if(category == 3 && level == 4) {
            icon = R.drawable.summary_icon34;
		} else if(category == 3 && level == 5) {
            icon = R.drawable.summary_icon35;
		} else if(category == 4 && level == 1) {
            icon = R.drawable.summary_icon41;
		} else if(category == 4 && level == 2) {
            icon = R.drawable.summary_icon42;
		} else if(category == 4 && level == 3) {
            icon = R.drawable.summary_icon43;
		} else if(category == 4 && level == 4) {
            icon = R.drawable.summary_icon44;
		} else if(category == 4 && level == 5) {
            icon = R.drawable.summary_icon45;
		} else if(category == 5 && level == 1) {
            icon = R.drawable.summary_icon51;
		} else if(category == 5 && level == 2) {
            icon = R.drawable.summary_icon52;
		} else if(category == 5 && level == 3) {
            icon = R.drawable.summary_icon53;
		} else if(category == 5 && level == 4) {
            icon = R.drawable.summary_icon54;
		} else if(category == 5 && level == 5) {
            icon = R.drawable.summary_icon55;
		} else {
            icon = R.drawable.new_blank_img;
        }

		// The bitmap is decoded anew on each call, and onDraw calls this once per draw.
		return BitmapFactory.decodeResource(getResources(), icon);
	}

	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// The icon fills 80 percent of the height, with a tenth of the height as its margin; in a
		// 420 by 100 view it is 80 pixels square at (10, 10).
		int iconSize = height * 8/10;
		float iconPadding = height/10;
		
		//draw icon
		Bitmap bmp = getIcon();
        Bitmap bmpResized = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);
		canvas.drawBitmap(bmpResized, iconPadding, iconPadding, iconPaint);
		
		// rating
		labelTextSize = width/21;
		labelPaint.setTextSize(labelTextSize);
		
		// The label is the category string followed by ": ", the level and "/5"; level 3 gives ":
		// 3/5" after the name.
		switch(category){
			case 1:
				labelText = getResources().getString(R.string.summaryCategoryTxt1) + ": " + level + "/5";
				levelPaint.setColor(Color.parseColor("#4BCE68"));
				break;
			case 2:
				labelText = getResources().getString(R.string.summaryCategoryTxt2) + ": " + level + "/5";
				levelPaint.setColor(Color.parseColor("#7EE093"));
				break;
			case 3:
				labelText = getResources().getString(R.string.summaryCategoryTxt3) + ": " + level + "/5";
				levelPaint.setColor(Color.parseColor("#FFB845"));
				break;
			case 4:
				labelText = getResources().getString(R.string.summaryCategoryTxt4) + ": " + level + "/5";
				levelPaint.setColor(Color.parseColor("#FE7269"));
				break;
			case 5:
				labelText = getResources().getString(R.string.summaryCategoryTxt5) + ": " + level + "/5";
				levelPaint.setColor(Color.parseColor("#FF1000"));
				break;
			default:
				labelText = "";
				levelPaint.setColor(Color.parseColor("#FFFFFF"));
				break;
		};

		// Bar color is picked from level, and any value outside 1 to 5 gets white.
		switch(level){
			case 1:
				levelPaint.setColor(Color.parseColor("#FF1000"));
				break;
			case 2:
				levelPaint.setColor(Color.parseColor("#FE7269"));
				break;
			case 3:
				levelPaint.setColor(Color.parseColor("#FFB845"));
				break;
			case 4:
				levelPaint.setColor(Color.parseColor("#7EE093"));
				break;
			case 5:
				levelPaint.setColor(Color.parseColor("#4BCE68"));
				break;
			default:
				levelPaint.setColor(Color.parseColor("#FFFFFF"));
				break;
		};

		int spacing = labelTextSize/2;
		
		// Text and bars start one tenth of the height past the icon's right edge, at 110 in the
		// example.
		float leftEdge = height * 11/10;
		float labelX = leftEdge;
		// The label baseline is half a text size above the middle (50 - 10 = 40), and the bars
		// start the same distance below it (60).
		float labelY = (height/2) - spacing;

		canvas.drawText(labelText, labelX, labelY, labelPaint);
		
		float levelY = spacing + (height * 1/2);
		// Each bar is a sixth of the space to the right of leftEdge, with a fifth of that as the
		// gap: (420 - 110) / 6 = 51 wide and 10 apart, so five bars end at 405.
		int levelWidth = (width - (int) leftEdge)/6;
		int levelSpacing = levelWidth/5;
		float levelXStart = leftEdge;
		float levelXEnd = levelXStart;
		
		// One bar per level point. Start and end move together, so each bar is levelWidth wide and
		// reaches down to iconSize (80 in the example); a level of 0 or less draws none.
		for(int i=0;i<level;i++){
			canvas.drawRect(levelXStart, levelY, levelXEnd+levelWidth, iconSize, levelPaint);
			levelXStart += levelWidth + levelSpacing;
			levelXEnd += levelWidth + levelSpacing;
		}
	}

}
