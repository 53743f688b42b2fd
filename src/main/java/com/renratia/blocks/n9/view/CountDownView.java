/*
 * Shows a small round grey badge that counts down from 3s to 0s, one step per second, and then
 * leaves the host activity. add2Layout builds the view, pins it to the top-right corner of the
 * given layout and starts the count. When the count reaches zero, or the badge is tapped, finish
 * starts the activity class named in the app's "PSTART" manifest metadata and closes the host.
 */
package com.renratia.blocks.n9.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratia.blocks.n9.utils.DisplayUtils;

public class CountDownView extends TextView{
	private Paint mPaint = new Paint(); 
	private int mIndex;
	public CountDownView(Context context) {
		super(context);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.LTGRAY);
		setGravity(Gravity.CENTER);
		setTextSize(14);
		setTextColor(getResources().getColor(android.R.color.white));
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap skips the rest of the count. Ticks already posted still run, and they
				// reach finish again.
				finish();
				
			}
		});
	}
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// The circle's radius is half the width and it is centred, so on the 35dp square from
		// add2Layout it touches all four edges.
		canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/2, mPaint);
		canvas.restore();
		// The circle is drawn first and the text after it, so the seconds label shows on top of
		// the grey disc.
		super.onDraw(canvas);
	}
	public static final CountDownView add2Layout(Context context,ViewGroup layout){
		CountDownView countDownView = new CountDownView(context);
		countDownView.mIndex = 3;
		// A zero delay makes "3s" show on the next message-loop pass. The run then goes 3s, 2s
		// after 1000 ms, 1s after 2000 ms and 0s after 3000 ms, which calls finish.
		countDownView.runTimer(countDownView.mIndex,0);
		// The params are RelativeLayout's, so the right alignment and margins only apply when the
		// parent is a RelativeLayout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplayUtils.dip2px(context, 35),DisplayUtils.dip2px(context, 35));
		lp.rightMargin = DisplayUtils.dip2px(context, 25);
		lp.topMargin   = DisplayUtils.dip2px(context, 25);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(countDownView, lp);
		return countDownView;
	}
	private void runTimer(final int index,long delayTime){
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mIndex = index;
				setText(index + "s");
				// Each tick schedules the next one with index minus one, so only one tick is
				// pending at a time until a tap adds more.
				if(index > 0)runTimer(index-1,1000);
				else finish();
				
			}
		}, delayTime);
	}
	
	/**
	 * The view's context must be an Activity, because it is cast and finished after the new
	 * activity is started. Once the host is finishing, a tick still pending after a tap does
	 * nothing.
	 */
	private void finish(){
		if (((Activity)getContext()).isFinishing()) {
			return;
		}
		String pstart = "";
		try {
			// The target activity comes from the application's manifest meta-data under the key
			// "PSTART". It is read as a class name within this app's package.
			ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			pstart = bundle.getString("PSTART");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.setClassName(getContext(), pstart);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		((Activity)getContext()).finish();
	}
}
