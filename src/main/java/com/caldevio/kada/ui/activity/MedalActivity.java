/*
 * Shows a full-screen medal card. For a granted medal it also plays the medal's sound and can run
 * a one-shot award animation that closes the screen when it ends. Callers use the static
 * startActivity helpers, which put the id, image URL, name and flags into the intent and start the
 * screen for a result. onCreate checks those extras and marks a granted medal as displayed in the
 * database. It then builds the static granted view or the locked view, or hands off to startAnim.
 * The MediaPlayer field is shared by playSoundFile, the pause/resume pair and cleanup, and both
 * finish and onDestroy call cleanup.
 */
package com.caldevio.kada.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.Medal;
import com.caldevio.core.service.HonorService;
import com.caldevio.kada.R;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.view.HonorImageView;
import com.caldevio.utils.BitmapUtils;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.ScreenUtil;

import java.io.IOException;

public class MedalActivity extends BaseActivity {

    public static final String TAG = PlaybackActivity.class.getName();

    /**
     * Request code for startActivityForResult, so the caller can match this screen's closing in
     * onActivityResult.
     */
    public static final int MedalActivity_Display_End = 50000;
    
    private ImageView ivLight1;
    private ImageView ivLight2;

    private MediaPlayer mediaPlayer;
    /**
     * Copied from the isAnim extra in onCreate; while true, onKeyDown swallows every key so the
     * animation cannot be cut short.
     */
    private boolean mIsAnim;
    /**
     * Set only when onPause paused a sound that was playing, so onResume restarts that sound and
     * never one that already finished on its own.
     */
    private boolean mSoundPaused;
    /**
     * Endless rotations of the two light images, kept in fields so onDestroy can cancel them.
     */
    private ValueAnimator animator1;
    private ValueAnimator animator2;

    /**
     * Same as the six-argument overload with isAnim false, so a granted medal gets the static
     * layout.
     */
    public static void startActivity(Context context,int  medalId, String medalUrl, String name,
            boolean isGranted) {
        startActivity(context, medalId, medalUrl, name,isGranted, false);

    }

    /**
     * context is cast to Activity to start for a result, so passing any other Context throws
     * ClassCastException.
     */
    public static void startActivity(Context context,  int  medalId,String medalUrl, String name,
            boolean isGranted,boolean isAnim) {
        Intent intent = new Intent(context, MedalActivity.class);
        intent.putExtra("medalId", medalId);
        intent.putExtra("name", name);
        intent.putExtra("medalUrl", medalUrl);
        intent.putExtra("isGranted", isGranted);
        intent.putExtra("isAnim", isAnim);
        ((Activity) context).startActivityForResult(intent, MedalActivity_Display_End);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            final String name = intent.getStringExtra("name");
            final boolean isGranted = intent.getBooleanExtra("isGranted", false);
            String medalUrl = intent.getStringExtra("medalUrl");
            final int medalId = intent.getIntExtra("medalId", 0);
            boolean isAnim = intent.getBooleanExtra("isAnim", false);
            this.mIsAnim = isAnim;
            // A missing id (the default is 0) or a null or empty URL closes the screen before any
            // layout is set.
            if (medalId == 0 || medalUrl == null || medalUrl.length() == 0) {
                finish();
                return;
            }
            if (isGranted) {
                // A granted medal must exist in the local database; if it does, its displayed flag
                // is set and written back through refresh before any view is built.
                Medal medal = DatabaseManager.getInstance().medalDB().queryOne(medalId);
                if (medal == null) {
                    finish();
                    return;
                }
                medal.setDisplayed(true);
                DatabaseManager.getInstance().medalDB().refresh(medal);
            }

            setContentView(R.layout.medal);
            // Runs after setContentView because it looks up the light views in that layout.
            initView();
            HonorImageView imageView = (HonorImageView) findViewById(R.id.iv_logo);
            final ImageView iv_background = (ImageView) findViewById(R.id.iv_background);
            if (isGranted) {
                imageView.setImageUrl(medalUrl);
                imageView.setSelected(isGranted);
                if (isAnim) {
                    startAnim(name);
                } else {
                    // Static granted layout: a 170 dp logo over a 200 dp background, the name
                    // pushed 120 dp down with no background, and the brand drawable behind the
                    // logo.
                    imageView.getLayoutParams().height = ScreenUtil.dip2px(this, 170);
                    imageView.getLayoutParams().width = ScreenUtil.dip2px(this, 170);
                    iv_background.getLayoutParams().height = ScreenUtil.dip2px(this, 200);
                    iv_background.getLayoutParams().width = ScreenUtil.dip2px(this, 200);
                    imageView.setVisibility(View.VISIBLE);
                    TextView tv_text = (TextView) findViewById(R.id.tv_text);
                    tv_text.setText(name);
                    tv_text.setBackground(null);
                    FrameLayout.LayoutParams tvLp = (FrameLayout.LayoutParams) tv_text.getLayoutParams();
                    tvLp.setMargins(0, ScreenUtil.dip2px(this, 120), 0, 0);
                    findViewById(R.id.iv_background).setBackground(
                            getResources().getDrawable(R.drawable.brand));
                    
                    // A touch-down anywhere closes the screen; returning false leaves the event
                    // unconsumed.
                    findViewById(R.id.animator_layout).setOnTouchListener(new View.OnTouchListener(){

						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
								MedalActivity.this.finish();
							}
							return false;
						}
                    });
                }
                // For every granted medal, animated or not, the sound is tried 300 ms after
                // layout, and only if the file for this id exists.
                getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        String SoundFilePath = HonorService.getSoundFilePath(medalId);
                        if (FileUtils.fileExist(SoundFilePath)) {
                            playSoundFile(SoundFilePath);
                        }
                    }
                }, 300);

            } else {
                // Locked medal: a 180 dp logo in its unselected state over the medal_not_bg
                // bitmap; this path plays no sound.
                imageView.getLayoutParams().height = ScreenUtil.dip2px(this, 180);
                imageView.getLayoutParams().width = ScreenUtil.dip2px(this, 180);
                iv_background.getLayoutParams().height = ScreenUtil.dip2px(this, 200);
                iv_background.getLayoutParams().width = ScreenUtil.dip2px(this, 200);
                TextView tv_text = (TextView) findViewById(R.id.tv_text);
                tv_text.setText(name);
                tv_text.setBackgroundColor(0);
                FrameLayout.LayoutParams tvLp = (FrameLayout.LayoutParams) tv_text.getLayoutParams();
                tvLp.setMargins(0, ScreenUtil.dip2px(this, 120), 0, 0);
                iv_background.setImageBitmap(BitmapUtils
                        .readBitMap(this, R.drawable.medal_not_bg));
                imageView.setImageUrl(medalUrl);
                imageView.setSelected(false);
                imageView.setVisibility(View.VISIBLE);
                findViewById(R.id.animator_layout).setOnTouchListener(new View.OnTouchListener(){

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
							MedalActivity.this.finish();
						}
						return false;
					}
                });
            }

        }
    }
    
    void initView(){
    	ivLight1= (ImageView)findViewById(R.id.iv_light1);
    	ivLight2= (ImageView)findViewById(R.id.iv_light2);
    	// ivLight1 turns from 0 to 360 degrees and ivLight2 from 360 to 0, each taking 40000 ms
    	// per turn. The linear interpolator keeps the speed even across repeats.
    	animator1 = ObjectAnimator.ofFloat(ivLight1, "rotation",
    			new float[] { 0, 360 });
    	animator1.setRepeatCount(ValueAnimator.INFINITE);
    	animator1.setDuration(40000);
    	animator1.setInterpolator(new LinearInterpolator());
    	animator1.start();
    	
    	animator2 = ObjectAnimator.ofFloat(ivLight2, "rotation",
    			new float[] { 360, 0 });
    	animator2.setRepeatCount(ValueAnimator.INFINITE);
    	animator2.setDuration(40000);
    	animator2.setInterpolator(new LinearInterpolator());
    	animator2.start();
    }
    /**
     * Builds one timeline and starts it 1500 ms later, then finishes the activity when the whole
     * set ends. First the logo shrinks from 5x to 1x. Then the stars, name and wings pop in, and
     * the wings settle. After a 1500 ms delay everything except the logo fades out. After a
     * further 1000 ms the logo spins, shrinks and moves toward the top-left corner.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startAnim(String name) {
        final FrameLayout fm = (FrameLayout) findViewById(R.id.animator_layout);
        fm.setVisibility(View.VISIBLE);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new LinearInterpolator());
        // On an AnimatorSet, setDuration sets the length of its child animations. The linear
        // interpolator makes each step move at a constant speed.
        animatorSet.setDuration(500);



        //logo变大
        final ImageView ivLogo = (ImageView) findViewById(R.id.iv_logo);
        ValueAnimator animatorLogo = ObjectAnimator.ofFloat(ivLogo, "scaleY", new float[]{5f, 1f});
        animatorLogo.setRepeatCount(0);
        ValueAnimator animatorLogo2 = ObjectAnimator.ofFloat(ivLogo, "scaleX", new float[]{5f, 1f});
        animatorLogo2.setRepeatCount(0);
        // The logo is made visible only when the set starts, not when the layout is built.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                ivLogo.setVisibility(View.VISIBLE);
            }
        });
        // scaleX and scaleY run together so the logo shrinks evenly on both axes.
        animatorSet.play(animatorLogo).with(animatorLogo2);


        //star，text，wing 出现
        final ImageView ivStar = (ImageView) findViewById(R.id.iv_stars);
        ValueAnimator star_scaleY= ObjectAnimator.ofFloat(ivStar, "scaleY",new float[]{0f,1f});
        ValueAnimator star_scaleX = ObjectAnimator.ofFloat(ivStar, "scaleX", new float[]{0f, 1f});

        final TextView tv_text = (TextView) findViewById(R.id.tv_text);
        tv_text.setText(name);
        tv_text.setBackground(getResources().getDrawable(R.drawable.textview_bg));
        ValueAnimator text_scaleY= ObjectAnimator.ofFloat(tv_text, "scaleY",new float[]{0f,1f});
        ValueAnimator text_scaleX = ObjectAnimator.ofFloat(tv_text, "scaleX", new float[]{0f, 1f});

        final ImageView iv_left = (ImageView) findViewById(R.id.iv_left);
        // Each wing grows from 1x to 2.5x while rotating. The left wing turns from 90 to 160
        // degrees and the right wing mirrors it from -90 to -160.
        ValueAnimator wingleft_scaleY= ObjectAnimator.ofFloat(iv_left, "scaleY",new float[]{1f,2.5f});
        ValueAnimator wingleft_scaleX = ObjectAnimator.ofFloat(iv_left, "scaleX", new float[]{1f, 2.5f});
        ValueAnimator wingleft_rotation = ObjectAnimator.ofFloat(iv_left, "rotation", new float[]{90, 160f});

        final ImageView iv_right=(ImageView)findViewById(R.id.iv_right);
        ValueAnimator wingright_scaleY= ObjectAnimator.ofFloat(iv_right, "scaleY",new float[]{1f,2.5f});
        ValueAnimator wingright_scaleX = ObjectAnimator.ofFloat(iv_right, "scaleX", new float[]{1f, 2.5f});
        ValueAnimator wingright_rotation = ObjectAnimator.ofFloat(iv_right, "rotation",new float[]{-90f,-160f});

        // The left wing turns around its top-left corner, and the right wing around a point 40 dp
        // to the right on its top edge.
        iv_left.setPivotX(0);
        iv_left.setPivotY(0);
        float scal = getResources().getDisplayMetrics().density;
        // The dp value is converted by hand: at density 2 the pivot is 40 * 2 + 0.5 = 80.5 px.
        iv_right.setPivotX(40*scal + 0.5f);
        iv_right.setPivotY(0);

        final  AnimatorSet popInSet = new AnimatorSet();
        popInSet.playTogether(star_scaleY,star_scaleX,text_scaleY,text_scaleX,wingleft_scaleY,wingleft_scaleX,wingleft_rotation,wingright_scaleY,wingright_scaleX,wingright_rotation);
        // Stars, name and wings are shown only when the pop-in starts.
        popInSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                ivStar.setVisibility(View.VISIBLE);
                tv_text.setVisibility(View.VISIBLE);
                iv_right.setVisibility(View.VISIBLE);
                iv_left.setVisibility(View.VISIBLE);
            }
        });
        // The pop-in follows animatorLogo; animatorLogo2 runs with it, so the pop-in waits for the
        // whole logo shrink.
        animatorSet.play(popInSet).after(animatorLogo);

        ValueAnimator wingleft_rotation1 = ObjectAnimator.ofFloat(iv_left, "rotation",new float[]{160f,150f});
        ValueAnimator wingright_rotation2 = ObjectAnimator.ofFloat(iv_right, "rotation",new float[]{-160f,-150f});
        // The next line adds the right wing's settle alongside this one, so both wings move back
        // by 10 degrees together once popInSet ends.
        animatorSet.play(wingleft_rotation1).after(popInSet);
        animatorSet.play(wingleft_rotation1).with(wingright_rotation2);


        //大勋章动画
        final ImageView iv_background=(ImageView)findViewById(R.id.iv_background);
        // Every element except the logo fades from full to zero alpha at the same time.
        ValueAnimator wingright_alpha= ObjectAnimator.ofFloat(iv_right, "alpha",new float[]{1f,0f});
        ValueAnimator wingleft_alpha=ObjectAnimator.ofFloat(iv_left, "alpha",new float[]{1f,0f});
        ValueAnimator light1_alpha=ObjectAnimator.ofFloat(ivLight1, "alpha",new float[]{1f,0f});
        ValueAnimator light2_alpha=ObjectAnimator.ofFloat(ivLight2, "alpha",new float[]{1f,0f});
        final ValueAnimator text_alpha=ObjectAnimator.ofFloat(tv_text, "alpha",new float[]{1f,0f});
        ValueAnimator background_alpha=ObjectAnimator.ofFloat(iv_background, "alpha",new float[]{1f,0f});
        ValueAnimator star_alpha=ObjectAnimator.ofFloat(ivStar, "alpha",new float[]{1f,0f});

        final AnimatorSet fadeOutSet = new AnimatorSet();
        // When the fade ends, the container's background is set to color 0, so only the logo is
        // left over whatever lies beneath.
        fadeOutSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                fm.setBackgroundColor(0);
            }
        });
        fadeOutSet.setDuration(1000);
        // The 1500 ms start delay holds the fully shown card before the fade begins.
        fadeOutSet.setStartDelay(1500);
        fadeOutSet.playTogether(wingright_alpha,wingleft_alpha,light1_alpha,light2_alpha,text_alpha,background_alpha,star_alpha);
        // The fade is anchored to wingright_rotation2, which runs with wingleft_rotation1, so it
        // waits for both wings to settle.
        animatorSet.play(fadeOutSet).after(wingright_rotation2);

        //生成logo 动画
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        ValueAnimator logo_rotation=ObjectAnimator.ofFloat(ivLogo, "rotation",new float[]{0f,360f});
        ValueAnimator logo_scaleY=ObjectAnimator.ofFloat(ivLogo, "scaleY",new float[]{1f,0f});
        ValueAnimator logo_scaleX=ObjectAnimator.ofFloat(ivLogo, "scaleX",new float[]{1f,0f});
        // The logo moves up by half the screen height minus 60 dp. For example, a 1920 px height
        // at density 3 gives -960 + 180 + 0.5 = -779.5 px. height/2 is integer division, so an odd
        // height loses the half pixel.
        ValueAnimator logo_translationY=ObjectAnimator.ofFloat(ivLogo, "translationY",new float[]{0f,-height/2+60f*scal + 0.5f});
        ValueAnimator logo_translationX=ObjectAnimator.ofFloat(ivLogo, "translationX",new float[]{0f,-width/2+60f*scal + 0.5f});
        final AnimatorSet logoOutSet = new AnimatorSet();
        logoOutSet.setDuration(2000);
        // A 1000 ms pause after the fade, then the logo spins once while shrinking to nothing and
        // sliding toward the top-left corner.
        logoOutSet.setStartDelay(1000);
        logoOutSet.playTogether(logo_rotation,logo_scaleY,logo_scaleX,logo_translationY,logo_translationX);
        animatorSet.play(logoOutSet).after(fadeOutSet);

        // The end of the outer set finishes the activity, which also releases the sound through
        // the finish override.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                MedalActivity.this.finish();
                super.onAnimationEnd(animation);

            }
        });

        // The 1500 ms delay lets the layout show before the first step runs.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animatorSet.start();
            }
        }, 1500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While animating, returns false without calling super, so back and every other key do
        // nothing until the animation finishes the activity.
        if(this.mIsAnim){
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onResume() {
        super.onResume();
        // Restarts only a sound that onPause paused; the flag is cleared first so a later resume
        // does not start it again.
        if (null != mediaPlayer && mSoundPaused) {
            mSoundPaused = false;
            mediaPlayer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A sound that has already completed is not playing, so it is neither paused nor flagged
        // here.
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mSoundPaused = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys and clears the base-class handler that getHandler returned for the delayed
        // sound and the delayed animation start.
        if(mHandler!=null){
            mHandler.destroy();
            mHandler = null;
        }
        // The light rotations repeat forever, so they are cancelled here explicitly.
        if (animator1 != null) {
            animator1.cancel();
        }
        if (animator2 != null) {
            animator2.cancel();
        }
        super.onDestroy();
        // Releases the player if finish has not already done so; after finish the field is null
        // and this call does nothing.
        cleanup();
    }
    
    /**
     * Releases the sound as soon as the screen is asked to close, before onDestroy runs.
     */
    public void finish(){
    	super.finish();
    	cleanup();
    }

    /**
     * Creates the player lazily on the first call. prepare loads the file on the calling thread
     * before start. An IOException is only printed, so the screen simply stays silent.
     */
    void playSoundFile(String dataSource) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the player, then nulls the field so the null checks in later lifecycle
     * calls skip it and repeated calls are harmless.
     */
    void cleanup() {
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
