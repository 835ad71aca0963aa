/*
 * Shows one medal, either as a newly granted award or as a locked medal with its unlock
 * conditions. onCreate checks the input, marks a granted medal as displayed in the database and
 * then picks one of three layouts: animated granted, static granted or not granted. In the
 * animated path, a staged AnimatorSet and an optional sound run in parallel. The flags isAnimEnd
 * and isMediaEnd join them, so playDismissAnim starts only after both have finished. It then fades
 * the dialog out, sends the logo toward the lower-left corner and dismisses. dismiss clears the
 * shared bitmap list, releases the player and stops the endless light rotations.
 */
package com.caldevio.kada.ui.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.Medal;
import com.caldevio.core.service.HonorService;
import com.caldevio.kada.R;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.view.HonorImageView;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.ScreenUtil;

import java.io.IOException;
import java.util.List;

public class MedalDialog extends BaseDialog {
	/**
	 * A copy of isAnim taken in onCreate, which onKeyDown reads.
	 */
	private boolean mIsAnim;
	private boolean isGranted = false;
	public static final String TAG = PlaybackActivity.class.getName();
	private boolean isAnim = false;
	private String name;
	private String medalUrl;
	private final int medalId;
	private String conditions;
	private FrameLayout fm;
	private ImageView ivLight1;
	private ImageView ivLight2;
	private ImageView iv_background;
	private HonorImageView ivLogo;
	private ImageView iv_right;
	private ImageView iv_left;
	private ImageView ivStar;
	private TextView tv_text;
	private MediaPlayer mediaPlayer;
	private ValueAnimator animator;
	private ValueAnimator animator1;
	public static final int MedalActivity_Display_End = 50000;

	/**
	 * Used for the static views, where isAnim stays false. conditions is only shown when the medal
	 * is not granted.
	 */
	public MedalDialog(Context context, int medalId, String medalUrl, String name, boolean isGranted,
			String conditions) {
		super(context, R.style.popup_dialog);
		this.name = name;
		this.isGranted = isGranted;
		this.medalUrl = medalUrl;
		this.medalId = medalId;
		this.conditions = conditions;
	}
	/**
	 * Used for the animated presentation. conditions stays null here, so this constructor suits
	 * only granted medals.
	 */
	public MedalDialog(Context context, int medalId, String medalUrl, String name, boolean isGranted, boolean isAnim) {
		super(context, R.style.popup_dialog);
		this.name = name;
		this.isGranted = isGranted;
		this.medalUrl = medalUrl;
		this.medalId = medalId;
		this.isAnim = isAnim;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsAnim = isAnim;
		// With no id or no image URL there is nothing to show, so the dialog closes before any
		// layout is inflated.
		if (medalId == 0 || medalUrl == null || medalUrl.length() == 0) {
			dismiss();
			return;
		}
		if (isGranted) {
			// A granted medal must have a row in the medal table, or the dialog closes. The row is
			// flagged as displayed and handed to refresh.
			Medal medal = DatabaseManager.getInstance().medalDB().queryOne(medalId);
			if (medal == null) {
				dismiss();
				return;
			}
			medal.setDisplayed(true);
			DatabaseManager.getInstance().medalDB().refresh(medal);
		}
		setContentView(R.layout.medal);
		initView();
		if (isGranted) {
			ivLogo.reset();
			ivLogo.setSelected(isGranted);
			// A bitmap already held in the application's list takes precedence. If the list is
			// null, empty or starts with null, the logo loads from medalUrl.
			List<Bitmap> bitmaps = KaDaApplication.getInstance().getBitmapList();
			if (bitmaps != null && bitmaps.size() > 0 && bitmaps.get(0) != null) {
				ivLogo.setImageBitmap(bitmaps.get(0));
			} else {
				ivLogo.setImageUrl(medalUrl);
			}
			if(isAnim){
				startAnim(name);
			} else {
				// In the static granted layout the logo is 170 dp inside a 200 dp background. The
				// name text sits 120 dp from the top with a transparent background. A tap anywhere
				// on the layout dismisses.
				ivLogo.getLayoutParams().height = ScreenUtil.dip2px(getContext(), 170);
				ivLogo.getLayoutParams().width = ScreenUtil.dip2px(getContext(), 170);
				iv_background.getLayoutParams().height = ScreenUtil.dip2px(getContext(), 200);
				iv_background.getLayoutParams().width = ScreenUtil.dip2px(getContext(), 200);
				ivLogo.setVisibility(View.VISIBLE);
				tv_text.setText(name);
				tv_text.setBackgroundColor(0);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv_text.getLayoutParams();
				lp.setMargins(0, ScreenUtil.dip2px(getContext(), 120), 0, 0);
				iv_background.setImageResource(R.drawable.medal_not_bg);
				findViewById(R.id.animator_layout).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							dismiss();
						}
						return false;
					}
				});
			}
			// 300 ms later the sound path is looked up, and the sound plays only if the file
			// exists. A missing or unplayable sound counts as ended, so the closing animation still
			// runs.
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final String soundFilePath = HonorService.getSoundFilePath(medalId);
					if (FileUtils.fileExist(soundFilePath)) {
						playSoundFile(soundFilePath);
					} else {
						isMediaEnd = true;
					}
				}
			}, 300);
			// The granted path returns here, so the touch listener set at the end of the method
			// applies only to the not-granted branch.
			return;
		} else {
			// A locked medal gets a 180 dp logo, shows the unlock conditions instead of the name
			// and is set unselected.
			ivLogo.getLayoutParams().height = ScreenUtil.dip2px(getContext(), 180);
			ivLogo.getLayoutParams().width = ScreenUtil.dip2px(getContext(), 180);
			iv_background.getLayoutParams().height = ScreenUtil.dip2px(getContext(), 200);
			iv_background.getLayoutParams().width = ScreenUtil.dip2px(getContext(), 200);
			tv_text.setText(conditions);
			tv_text.setBackgroundColor(0);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv_text.getLayoutParams();
			lp.setMargins(0, ScreenUtil.dip2px(getContext(), 120), 0, 0);
			iv_background.setImageResource(R.drawable.medal_not_bg);
			if (KaDaApplication.getInstance().getBitmapList() != null
					&& KaDaApplication.getInstance().getBitmapList().size() > 0
					&& KaDaApplication.getInstance().getBitmapList().get(0) != null) {
				ivLogo.setImageBitmap(KaDaApplication.getInstance().getBitmapList().get(0));
			} else {
				ivLogo.setImageUrl(medalUrl);
			}
			ivLogo.setSelected(false);
			ivLogo.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.animator_layout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					dismiss();
				}
				return false;
			}
		});
	}

	@Override
	public void start(Effectstype type) {

	}

	/**
	 * All views must be looked up here, after setContentView, because every other method works
	 * through these fields.
	 */
	void initView() {
		fm = (FrameLayout) findViewById(R.id.animator_layout);
		ivLight1 = (ImageView) findViewById(R.id.iv_light1);
		ivLight2 = (ImageView) findViewById(R.id.iv_light2);
		iv_background = (ImageView) findViewById(R.id.iv_background);
		ivLogo = (HonorImageView) findViewById(R.id.iv_logo);
		tv_text = (TextView) findViewById(R.id.tv_text);
		iv_left = (ImageView) findViewById(R.id.iv_left);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		ivStar = (ImageView) findViewById(R.id.iv_stars);
		// The two light images rotate in opposite directions, one full turn every 40 s, until the
		// dialog is dismissed.
		animator = ObjectAnimator.ofFloat(ivLight1, "rotation", 0, 360);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setDuration(40000);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();
		animator1 = ObjectAnimator.ofFloat(ivLight2, "rotation", 360, 0);
		animator1.setRepeatCount(ValueAnimator.INFINITE);
		animator1.setDuration(40000);
		animator1.setInterpolator(new LinearInterpolator());
		animator1.start();
	}

	/**
	 * The set starts 1500 ms after the call. Each child lasts 500 ms, so the logo shrinks from 5x
	 * to 1x over 0–500 ms, the star, text and wings pop in over 500–1000 ms, and the wings settle
	 * over 1000–1500 ms. The whole sequence is done about 3 s after the call.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void startAnim(String name) {
		fm.setVisibility(View.VISIBLE);
		final AnimatorSet as = new AnimatorSet();
		as.setInterpolator(new LinearInterpolator());
		as.setDuration(500);
		ValueAnimator animatorLogo = ObjectAnimator.ofFloat(ivLogo, "scaleY", 5, 1);
		animatorLogo.setRepeatCount(0);
		ValueAnimator animatorLogo2 = ObjectAnimator.ofFloat(ivLogo, "scaleX", 5, 1);
		animatorLogo2.setRepeatCount(0);
		as.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animator) {
				super.onAnimationStart(animator);
				ivLogo.setVisibility(View.VISIBLE);
			}
		});
		as.play(animatorLogo).with(animatorLogo2);
		ValueAnimator star_scaleY = ObjectAnimator.ofFloat(ivStar, "scaleY", 0, 1);
		ValueAnimator star_scaleX = ObjectAnimator.ofFloat(ivStar, "scaleX", 0, 1);
		tv_text.setText(name);
		tv_text.setBackgroundResource(R.drawable.textview_bg);
		ValueAnimator text_scaleY = ObjectAnimator.ofFloat(tv_text, "scaleY", 0, 1);
		ValueAnimator text_scaleX = ObjectAnimator.ofFloat(tv_text, "scaleX", 0, 1);
		ValueAnimator wingleft_scaleY = ObjectAnimator.ofFloat(iv_left, "scaleY", 1, 2.5f);
		ValueAnimator wingleft_scaleX = ObjectAnimator.ofFloat(iv_left, "scaleX", 1, 2.5f);
		ValueAnimator wingleft_rotation = ObjectAnimator.ofFloat(iv_left, "rotation", 90, 160);
		ValueAnimator wingright_scaleY = ObjectAnimator.ofFloat(iv_right, "scaleY", 1, 2.5f);
		ValueAnimator wingright_scaleX = ObjectAnimator.ofFloat(iv_right, "scaleX", 1, 2.5f);
		ValueAnimator wingright_rotation = ObjectAnimator.ofFloat(iv_right, "rotation", -90, -160);
		// The left wing turns about its top-left corner and the right wing about a point 40 dp in
		// from its left edge, for example 80.5 px at density 2.
		iv_left.setPivotX(0);
		iv_left.setPivotY(0);
		float density = getContext().getResources().getDisplayMetrics().density;
		iv_right.setPivotX(40 * density + 0.5f);
		iv_right.setPivotY(0);
		final AnimatorSet popInSet = new AnimatorSet();
		popInSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animator) {
				super.onAnimationStart(animator);
				ivStar.setVisibility(View.VISIBLE);
				tv_text.setVisibility(View.VISIBLE);
				iv_right.setVisibility(View.VISIBLE);
				iv_left.setVisibility(View.VISIBLE);
			}
		});
		popInSet.playTogether(star_scaleY, star_scaleX, text_scaleY, text_scaleX, wingleft_scaleY, wingleft_scaleX, wingleft_rotation, wingright_scaleY, wingright_scaleX, wingright_rotation);
		// The group waits only for animatorLogo, but animatorLogo2 has the same length, so both logo
		// scales have already finished.
		as.play(popInSet).after(animatorLogo);
		ValueAnimator wingleft_rotation1 = ObjectAnimator.ofFloat(iv_left, "rotation", 160, 150);
		ValueAnimator wingright_rotation2 = ObjectAnimator.ofFloat(iv_right, "rotation", -160, -150);
		as.play(wingleft_rotation1).after(popInSet);
		// After popping in, each wing swings back 10 degrees toward the body: 160 to 150 on the
		// left and -160 to -150 on the right.
		as.play(wingleft_rotation1).with(wingright_rotation2);
		as.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Whichever of animation or sound ends last starts the dismiss animation. If the
				// sound is still playing, its completion listener does this instead.
				isAnimEnd = true;
				if(isAnimEnd && isMediaEnd) {
					playDismissAnim();
				}
			}
		});

		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				as.start();
			}
		},1500);
	}

	/**
	 * After a 1000 ms start delay, the wings, lights, text, background and star fade over 1000 ms.
	 * Then the logo set, which has its own 1000 ms delay, spins, shrinks and moves for 500 ms. The
	 * dialog is dismissed when the whole set ends.
	 */
	public void playDismissAnim() {
		final AnimatorSet as = new AnimatorSet();
		ValueAnimator wingright_alpha = ObjectAnimator.ofFloat(iv_right, "alpha", 1f, 0f);
		ValueAnimator wingleft_alpha = ObjectAnimator.ofFloat(iv_left, "alpha", 1f, 0f);
		ValueAnimator light1_alpha = ObjectAnimator.ofFloat(ivLight1, "alpha", 1f, 0f);
		ValueAnimator light2_alpha = ObjectAnimator.ofFloat(ivLight2, "alpha", 1f, 0f);
		ValueAnimator text_alpha = ObjectAnimator.ofFloat(tv_text, "alpha", 1f, 0f);
		ValueAnimator background_alpha = ObjectAnimator.ofFloat(iv_background, "alpha", 1f, 0f);
		ValueAnimator star_alpha = ObjectAnimator.ofFloat(ivStar, "alpha", 1f, 0f);
		final AnimatorSet fadeOutSet = new AnimatorSet();
		fadeOutSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				super.onAnimationEnd(animator);
				// The layout background is cleared once the fade finishes, so only the moving logo
				// stays visible.
				fm.setBackgroundColor(0);
			}
		});
		fadeOutSet.setDuration(1000);
		fadeOutSet.playTogether(wingright_alpha, wingleft_alpha, light1_alpha, light2_alpha, text_alpha, background_alpha, star_alpha);

		WindowManager wm = this.getWindow().getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		float density = getContext().getResources().getDisplayMetrics().density;
		ValueAnimator logo_rotation = ObjectAnimator.ofFloat(ivLogo, "rotation", 0, 360);
		ValueAnimator logo_scaleY = ObjectAnimator.ofFloat(ivLogo, "scaleY", 1, 0);
		ValueAnimator logo_scaleX = ObjectAnimator.ofFloat(ivLogo, "scaleX", 1, 0);
		// On a 1080×1920 screen at density 3, the logo moves by (-540 + 45 + 0.5, 960 - 45 + 0.5)
		// = (-494.5, 915.5) px, toward the lower-left.
		ValueAnimator logo_translationY = ObjectAnimator.ofFloat(ivLogo, "translationY", 0, height / 2.0f - 15 * density + 0.5f);
		ValueAnimator logo_translationX = ObjectAnimator.ofFloat(ivLogo, "translationX", 0, -width / 2.0f + 15 * density + 0.5f);
		AnimatorSet logoOutSet = new AnimatorSet();
		logoOutSet.setDuration(500);
		logoOutSet.setStartDelay(1000);
		logoOutSet.playTogether(logo_rotation, logo_scaleY, logo_scaleX, logo_translationY, logo_translationX);
		as.play(fadeOutSet).before(logoOutSet);
		as.setStartDelay(1000);
		as.start();
		// The listener is added after start(), but the set is still inside its 1000 ms start
		// delay, so the end event still reaches it.
		as.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the animated presentation is in use, key events are not passed to the base dialog
		// handling, so the back key does not take its usual path.
		if (mIsAnim) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Both flags start false. isMediaEnd is also set true when no sound file exists or the player
	 * throws, so the join in startAnim still completes.
	 */
	boolean isAnimEnd;
	boolean isMediaEnd;

	@Override
	public void dismiss() {
		super.dismiss();
		// The shared bitmap list is cleared, so a later medal dialog does not reuse this medal's
		// image.
		KaDaApplication.getInstance().setBitmapList(null);
		cleanup();
		if (animator != null) {
			animator.cancel();
		}
		if (animator1 != null) {
			animator1.cancel();
		}
	}

	/**
	 * The player is created once and keeps its completion listener. A failed setDataSource or
	 * prepare marks the sound as ended instead of blocking the dismiss.
	 */
	void playSoundFile(String soundFile) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					isMediaEnd = true;
					// Only the animated path starts the dismiss animation from here; static
					// dialogs close by touch.
					if(isAnim && isAnimEnd && isMediaEnd) {
						playDismissAnim();
					}
				}
			});
		}
		try {
			mediaPlayer.setDataSource(soundFile);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			isMediaEnd = true;
		}
	}

	void cleanup() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			// Setting the field to null makes a later playSoundFile build a new player instead of
			// using the released one.
			mediaPlayer = null;
		}
	}

}
