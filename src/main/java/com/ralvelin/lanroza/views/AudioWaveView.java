/*
 * Draws an audio waveform as a row of bars from a list of levels, plus a red indicator at the
 * position given by frame. addData replaces the levels and the progress fraction and requests a
 * redraw. onDraw lays out the bars in dp and converts each coordinate to pixels. When the bars are
 * wider than the visible width, leading bars are skipped and the indicator holds at mid-view, so
 * the row scrolls under it.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.R;
import com.lanroza.activity.WytApplication;

import java.util.ArrayList;
import java.util.List;

public class AudioWaveView extends View {
	private Context mContext;

	private List<Double> data = new ArrayList<Double>();
	private Paint mPaint;
	private int barWidth = 3;
	private int barHeight = 45 ;
	private int barGap = 1;
	private int lineY = 90;
	private int radius = 2;

	private float frame;
	private float removeX;
	private float barTop;
	private float barBottom;
	private float barLeft;
	private float barRight;

	private float hrate;
	private int total_ww;
	private int total_lw;
	private int show_cnt = 0;


	public AudioWaveView(Context context) {
		super(context);
		this.mContext = context;
		total_lw = WytApplication.screenWidth - AppUtils.dpToPx(mContext, 80);

	}


	public void addData(List<Double> data , float frame) {
		// The list is kept by reference, so changes the caller makes to it later show on the next
		// draw.
		this.data = data;
		this.frame = frame;
		this.postInvalidate();
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (data != null && data.size() > 0) {
			total_ww = AppUtils.dpToPx(mContext, data.size() * (barWidth + barGap) + 1);
			show_cnt = 0;
			if(total_ww > total_lw){
				// hrate is half the visible width as a fraction of the full waveform width; while
				// frame is between hrate and 1 - hrate, the indicator stays at mid-view. Note that
				// total_lw / 2 is an integer division.
				hrate = (total_lw /2) /(float)total_ww;
				if(frame >= hrate) {
					if (frame >= 1 - hrate) {
						show_cnt = (int) ((1 - hrate) * total_ww / (radius * (AppUtils.dpToPx(mContext, 4))));
					} else {
						// Example, if dpToPx(4) is 4: with total_ww 800 and frame 0.5, 0.5 * 800 /
						// (2 * 4) skips 50 leading bars.
						show_cnt = (int) (frame * total_ww / (radius * (AppUtils.dpToPx(mContext, 4))));
					}
				}
			}

            mPaint = new Paint();
			for(int i = show_cnt; i < data.size(); i++){

				mPaint.setColor(ContextCompat.getColor(mContext,R.color.audio_sketch_bg));
				// Bars are 3 dp wide with a 1 dp gap, starting at 2 dp: the bar at offset 2 spans
				// 10 to 13 dp.
				barLeft = (i - show_cnt + 1) * barGap + (i - show_cnt) * barWidth + 1;
				barRight =  barLeft + barWidth;
				// A level of 1 reaches the top (45 - 45 = 0) and a level of 0 draws nothing above
				// the baseline, which sits 16 dp lower.
				barTop = barHeight - Float.valueOf(data.get(i).toString()).floatValue() * barHeight ;
				barBottom = barHeight ;
				canvas.drawRect(AppUtils.dpToPx(mContext, barLeft), AppUtils.dpToPx(mContext, barTop + 16), AppUtils.dpToPx(mContext, barRight), AppUtils.dpToPx(mContext, barBottom + 16), mPaint);

				mPaint.setColor(ContextCompat.getColor(mContext,R.color.audio_sketch_inbg));
				canvas.drawRect(AppUtils.dpToPx(mContext,barLeft), AppUtils.dpToPx(mContext,barBottom + 16 + Float.valueOf(data.get(i).toString()).floatValue() * barHeight /2),
						AppUtils.dpToPx(mContext,barRight), AppUtils.dpToPx(mContext,barBottom + 16), mPaint);
			}


			if (frame > 0) {
				if(total_ww > total_lw ){
					if(frame < hrate){
						removeX = barRight * frame;
					}else if(frame >= hrate && frame < 1-hrate){
						removeX = AppUtils.pxToDp(mContext,total_lw)/2;
					}else{
						if(frame >= 1 - hrate) {
							removeX = AppUtils.pxToDp(mContext,total_lw) / 2 + (frame - (1 - hrate)) * AppUtils.pxToDp(mContext, total_ww);
						}
					}
				}else{
					// Without scrolling, the indicator moves in proportion to frame up to the
					// right edge of the last bar.
					removeX = barRight * frame;
				}

			} else {
				removeX = radius;
			}
			// The indicator never sits left of radius, so its circles of that radius stay inside
			// the view's left edge.
			if (removeX < radius) {
				removeX = radius;
			}
			//水平分割线
			mPaint.setColor(ContextCompat.getColor(mContext,R.color.audio_sketch_bg));
			mPaint.setStrokeWidth(1);
			canvas.drawLine(AppUtils.dpToPx(mContext,radius),AppUtils.dpToPx(mContext,barHeight + 16), total_lw
					,AppUtils.dpToPx(mContext,barHeight + 16),mPaint);


			//指示线
			mPaint.setColor(ContextCompat.getColor(mContext,R.color.red_1));
			mPaint.setStrokeWidth(1);
			canvas.drawLine(AppUtils.dpToPx(mContext,removeX),0,AppUtils.dpToPx(mContext,removeX),
					AppUtils.dpToPx(mContext,lineY),mPaint);

			canvas.drawCircle(AppUtils.dpToPx(mContext,removeX),AppUtils.dpToPx(mContext,lineY),AppUtils.dpToPx(mContext,radius),mPaint);
			canvas.drawCircle(AppUtils.dpToPx(mContext,removeX),AppUtils.dpToPx(mContext,radius),AppUtils.dpToPx(mContext,radius),mPaint);
		}
	}

}
