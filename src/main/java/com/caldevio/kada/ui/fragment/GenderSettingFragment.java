/*
 * Lets the user choose boy or girl after the birthday step, and shows the stored birthday as a
 * formatted date. onCreateView reads the birthday from Settings before initViews, which parses it
 * and preselects boy. initEvents then starts the scale animations and wires the buttons.
 * Confirming sends "m" or "f" to UserService and tells the listener; back goes to the listener, or
 * finishes the activity when none is set.
 */
package com.caldevio.kada.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GenderSettingFragment extends BaseFragment {

    public static final int GENDER_BOY = 1;
    public static final int GENDER_GIRL = 2;
    SettingsFragmentListener listener;
    private ImageView btnBoy, btnGirl;

    public final float[] BT_SELECTED = new float[]{1, 0, 0, 0, -50, 0, 1, 0, 0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0};
    public final float[] BT_NOT_SELECTED = new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
    /**
     * 0 means no choice yet. initViews sets it to GENDER_BOY, and each button click overwrites it.
     */
    private int gender = 0;
	private String birthday;

    public static GenderSettingFragment newInstance(Bundle bundle){
    	GenderSettingFragment fragment = new GenderSettingFragment();
        if (bundle != null){
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    public GenderSettingFragment() {
        // Required empty public constructor
    }

    public void setListener(SettingsFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be read before initViews, which calls substring(4, 6) on it; that needs a non-null
        // birthday of at least six characters.
        birthday = Settings.getInstance().getBirthday();
    	View rootView = inflater.inflate(R.layout.fragment_gender_setting, container, false);
        initViews(rootView);
        initEvents(rootView);
        return rootView;
    }

    void initViews(View rootView) {
        this.btnBoy = (ImageView) rootView.findViewById(R.id.boy);
        this.btnGirl = (ImageView) rootView.findViewById(R.id.girl);
        TextView tv_birthday = (TextView) rootView.findViewById(R.id.gender_birthday);
        String month = birthday.substring(4, 6);
        if (month.startsWith("0")) {
        	month = month.substring(1);
        }
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sd = new SimpleDateFormat("yyyy年MM月dd日");
        try {
			// Parses "yyyyMMdd" and reformats the date for display. Any parse error is swallowed,
			// so the label keeps whatever text the layout gives it.
			Date date = sdf.parse(birthday);
        	tv_birthday.setText("你家宝贝的生日是\n" + sd.format(date));
		} catch (Exception e) {}
        
        this.gender = GENDER_BOY;
        this.btnBoy.setSelected(true);
        this.btnGirl.setSelected(false);
    }

    void initEvents(View rootView) {
        // Pivot 1.0 scales around the right edge and pivot 0.0 around the left edge, each at half
        // height. The 1.1 pair enlarges and the 0.9 pair shrinks, and fillAfter keeps the final
        // size after 300 ms.
        final ScaleAnimation animation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        final ScaleAnimation animation1 = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        final ScaleAnimation animation2 = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        final ScaleAnimation animation3 = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 50, 0,0);
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation1.setDuration(300);
        animation1.setFillAfter(true);
        animation2.setDuration(300);
        animation2.setFillAfter(true);
        animation3.setDuration(300);
        animation3.setFillAfter(true);
        // Starts with boy enlarged and girl shrunk, matching the boy preselection made in
        // initViews.
        btnBoy.startAnimation(animation);
        btnGirl.startAnimation(animation3);
        btnGirl.startAnimation(animation3);
        this.btnBoy.setOnClickListener(new KaDaApplication.OnClickWithSound() {

            @Override
            public void onClickWithSound(View v) {
                gender = GENDER_BOY;
                // The animation and selection swap only when boy isn't already selected, so
                // repeated taps don't restart the animations.
                if(!btnBoy.isSelected()){
                    btnBoy.startAnimation(animation);
                    btnGirl.startAnimation(animation3);
                    btnBoy.setSelected(true);
                    btnGirl.setSelected(false);
                }
            }

        });
        this.btnGirl.setOnClickListener(new KaDaApplication.OnClickWithSound() {

            @Override
            public void onClickWithSound(View v) {
                gender = GENDER_GIRL;
                if(!btnGirl.isSelected()){
                    btnGirl.startAnimation(animation2);
                    btnBoy.startAnimation(animation1);
                    btnBoy.setSelected(false);
                    btnGirl.setSelected(true);
                }
            }
        });

        View backBtn = rootView.findViewById(R.id.back);
        backBtn.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                if(listener != null){
                    listener.handleBackButtonClicked(GenderSettingFragment.this);
                } else {
                    GenderSettingFragment.this.getActivity().finish();
                }
            }
        });

        View confirmBtn = rootView.findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                if (gender == 0) {
                    return;
                }
                // The gender is sent to UserService only when a listener is attached; without one,
                // confirm does nothing.
                if(listener != null){
                    if(gender == GENDER_BOY){
                        UserService.getInstance().updateGender("m");
                    } else {
                        UserService.getInstance().updateGender("f");
                    }
                    listener.handleConfirmButtonClicked(GenderSettingFragment.this);
                }
            }
        });
    }

}
