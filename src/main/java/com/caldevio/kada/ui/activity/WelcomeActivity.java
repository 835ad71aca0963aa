package com.caldevio.kada.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.caldevio.core.service.DailyUpdateService;
import com.caldevio.kada.R;

/**
 * The launch screen: shows the launch advert that DailyUpdateService downloaded (the welcome
 * picture until there is one) for a short while, then opens the main screen.
 */
public class WelcomeActivity extends BaseActivity {

    /** How long the launch screen stays, in ms. */
    private static final int WELCOME_TIME = 2000;

    private ImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        mImage = (ImageView) findViewById(R.id.image);
        Bitmap ad = DailyUpdateService.getInstance().currentADFile();
        if (ad != null) {
            mImage.setImageBitmap(ad);
        }
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TabActivity.startActivity(WelcomeActivity.this);
                finish();
            }
        }, WELCOME_TIME);
    }
}
