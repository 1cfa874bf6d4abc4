/*
 * Home-screen widget whose single button toggles the torch through FlashController. A click comes
 * back as the clickAction broadcast. If the torch is on, it is turned off, the camera is released
 * and MainActivity opens with FromWidget. Otherwise a 300 ms animator steps the widget image
 * through frames 1 to 7, opening the camera at the start and turning the torch on at the end.
 * Every frame pushes a whole new RemoteViews, so the click intent is bound again each time;
 * onUpdate draws the idle frame and binds the first click.
 */
package com.evnovik.flashlight;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.widget.RemoteViews;

public class FlashLightAppWidget extends AppWidgetProvider {

	/**
	 * Must equal the action set on the click intent in showIdleWidget and bindClickIntent, or
	 * clicks will not match here.
	 */
	public final String clickAction="appwidget.button.click";
	/**
	 * A manifest receiver gets a new instance for each broadcast, so these fields do not carry
	 * over from one click to the next.
	 */
	private ValueAnimator animator=null;
	private Handler handler=new Handler();

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The superclass turns the standard widget broadcasts into calls such as onUpdate before
		// the click check runs.
		super.onReceive(context, intent);
		String action=intent.getAction();
		Log.e("action:",action);

		RemoteViews remoteViews=new RemoteViews(context.getPackageName(),R.layout.a8);
		if(action.equals(clickAction)) {

			if(FlashController.getInstance().isTorchOn())
			{
				FlashController.getInstance().turnOff();
				FlashController.getInstance().releaseCamera();
				Intent startIntent=new Intent(context,MainActivity.class);
				startIntent.putExtra("FromWidget",true);
				// Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startIntent);
			}
			else
			{
				// Values 1 to 7 over 300 ms with acceleration, so the frames come faster near the
				// end. Frame 7 reuses frame 1's image, so the widget ends on the idle picture.
				animator=ValueAnimator.ofInt(1,7);
				animator.setDuration(300);
				animator.setInterpolator(new AccelerateInterpolator());

				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator)
					{

						// Updates follow display frames, so a value can repeat or be skipped; each
						// one just redraws that frame.
						int frameIndex=(int)valueAnimator.getAnimatedValue();
						setFrame(context,frameIndex);
					}
				});

				animator.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animator)
					{

						//open camera
						FlashController.getInstance().openCamera(context,false);
					}

					@Override
					public void onAnimationEnd(Animator animator)
					{
                        FlashController.getInstance().turnOn(context);
					}

					@Override
					public void onAnimationCancel(Animator animator)
					{

					}

					@Override
					public void onAnimationRepeat(Animator animator)
					{

					}
				});
				animator.start();
			}

		}
		else if(action.equalsIgnoreCase("appwidget.button.close")) {

		}
	}

	private void setFrame(Context context,int frameId)
	{
		// updateAppWidget replaces the widget's whole view set with these views. The click intent
		// must therefore be set on them again, or the button would stop responding after the first
		// frame.
		RemoteViews remoteViews=new RemoteViews(context.getPackageName(),R.layout.a9);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if(appWidgetManager!=null) {


			//change frame by id
			switch(frameId)
			{
				case 1:
					remoteViews.setImageViewResource(R.id.dq, R.drawable.en);
					break;
				case 2:
					remoteViews.setImageViewResource(R.id.dq, R.drawable.eo);
					break;
				case 3:
					remoteViews.setImageViewResource(R.id.dq, R.drawable.ep);
					break;
				case 4:
					remoteViews.setImageViewResource(R.id.dq, R.drawable.eq);
					break;
				case 5:
					remoteViews.setImageViewResource(R.id.dq, R.drawable.er);
					break;
				case 6:
					remoteViews.setImageViewResource(R.id.dq, R.drawable.es);
					break;
				case 7:
					remoteViews.setImageViewResource(R.id.dq, R.drawable.en);
					break;
			}

			//重绑定intent
			bindClickIntent(remoteViews, context, AppWidgetManager.getInstance(context.getApplicationContext()));
		}
	}



	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		RemoteViews remoteViews=new RemoteViews(context.getPackageName(), R.layout.a9);

		showIdleWidget(remoteViews, context, appWidgetManager);

	}

	private void showIdleWidget(RemoteViews remoteViews, Context context,
			AppWidgetManager appWidgetManager) {

		remoteViews.setImageViewResource(R.id.dq,
				R.drawable.en);
		Intent intent = new Intent();
		intent.setClass(context, FlashLightAppWidget.class);
		intent.setAction(clickAction);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

		// Request code 0 and no flags give the same PendingIntent on every call, so binding
		// repeatedly does not pile up new ones.
		remoteViews.setOnClickPendingIntent(R.id.dr, PendingIntent
				.getBroadcast(context, 0, intent, 0));
		// Updating by ComponentName rather than by the given ids changes every placed copy of the
		// widget at once.
		appWidgetManager.updateAppWidget(new ComponentName(context
				.getPackageName(), FlashLightAppWidget.class.getName()),
				remoteViews);
	}

	/**
	 * Binds the same click broadcast as showIdleWidget without touching the image, for use after a
	 * frame has been set.
	 */
	private void bindClickIntent(RemoteViews remoteViews, Context context,
			AppWidgetManager appWidgetManager) {
		Intent intent = new Intent();
		intent.setClass(context, FlashLightAppWidget.class);
		intent.setAction(clickAction);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		
		remoteViews.setOnClickPendingIntent(R.id.dr, PendingIntent
				.getBroadcast(context, 0, intent, 0));
		appWidgetManager.updateAppWidget(new ComponentName(context
				.getPackageName(), FlashLightAppWidget.class.getName()),
				remoteViews);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

}
