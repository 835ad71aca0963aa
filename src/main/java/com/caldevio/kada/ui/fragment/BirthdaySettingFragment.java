/*
 * Collects a child's birthday through three two-digit fields (year, month, day), checks it, and
 * saves it. Fields are created in initViews, which can prefill them from the stored birthday when
 * the "showBirthday" argument is true. The shared text watcher moves focus between fields as
 * digits are typed or deleted. Confirming, by button or by the keyboard's done/Enter key, runs
 * checkBirthDay and then stores the date as "20"+yy+mm+dd. The result is sent to UserService and
 * Settings, and the listener is notified; with no listener, back finishes the activity.
 */
package com.caldevio.kada.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ShakeAnimation;
import com.caldevio.kada.settings.Settings;
import com.caldevio.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class BirthdaySettingFragment extends BaseFragment {

    /**
     * Holds the fields in the order year, month, day; the text watcher uses these indexes for
     * focus movement, and index 1 must stay the month field.
     */
    private ArrayList<EditText> mEditTextList;
    private EditText etDay, etMonth, etYear;
    SettingsFragmentListener listener;
    /**
     * Read from the "showBirthday" argument in onCreateView before initViews runs, because
     * initViews reads it to decide whether to prefill the fields.
     */
    boolean showBirthday = false;

    public static BirthdaySettingFragment newInstance(Bundle bundle){
        BirthdaySettingFragment fragment = new BirthdaySettingFragment();
        if (bundle != null){
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    public BirthdaySettingFragment() {
        // Required empty public constructor
    }

    public void setListener(SettingsFragmentListener listener) {
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            showBirthday = getArguments().getBoolean("showBirthday");
        }
        View rootView = inflater.inflate(R.layout.fragment_birthday_setting, container, false);
        initViews(rootView);

        View mainContainer = rootView.findViewById(R.id.frag_container);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
        // Changes the existing layout params in place so the container fills the full screen
        // height.
        params.height = ScreenUtil.getScreenHeight(mActivity);

        mainContainer.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // Tapping outside the fields clears focus from all three and hides the keyboard.
                etDay.clearFocus();
                etMonth.clearFocus();
                etYear.clearFocus();
                BirthdaySettingFragment.this.hideKeyBoard();
            }
        });

        return rootView;
    }

    void initViews(View mainView) {
        etDay = (EditText) mainView.findViewById(R.id.day);
        etMonth = (EditText) mainView.findViewById(R.id.month);
        etYear = (EditText) mainView.findViewById(R.id.year);

        mEditTextList = new ArrayList<EditText>();
        mEditTextList.add(etYear);
        mEditTextList.add(etMonth);
        mEditTextList.add(etDay);

        View backBtn = mainView.findViewById(R.id.back);
        backBtn.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                hideKeyBoard();
                if (listener != null) {
                    listener.handleBackButtonClicked(BirthdaySettingFragment.this);
                } else {
                    // With no listener attached, back closes the whole host activity.
                    getActivity().finish();
                }
            }
        });

        for (int i = 0; i < mEditTextList.size(); i++) {
            mEditTextList.get(i).addTextChangedListener(this.mTextWatcher);
            mEditTextList.get(i).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done or Enter confirms only when all three fields hold non-blank text.
                    // Returning false leaves the default editor action handling in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if (!"".equals(etDay.getText().toString().trim())
                                && !"".equals(etMonth.getText().toString().trim())
                                && !"".equals(etYear.getText().toString().trim())) {
                            confirm();
                        }
                    }
                    return false;
                }
            });
        }

        View confirmBtn = mainView.findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                confirm();
            }
        });

        if (showBirthday) {
            String birthday = Settings.getInstance().getBirthday();
            // The stored value is expected to be at least six characters (yyyyMMdd), because
            // substring(4, 6) would throw on a shorter string.
            if(birthday != null && birthday.length() > 0){
                // Example: "20150307" gives y="2015", m="03", d="07". The fields then show "15",
                // "3" and "7": only the year's last two digits, and one leading zero removed from
                // month and day.
                String y = birthday.substring(0, 4);
                String m = birthday.substring(4, 6);
                String d = birthday.substring(6);
                etYear.setText(y.substring(2));
                if (m.startsWith("0")) {
                    etMonth.setText(m.substring(1));
                } else {
                    etMonth.setText(m);
                }
                if (d.startsWith("0")) {
                    etDay.setText(d.substring(1));
                } else {
                    etDay.setText(d);
                }
            }
        }
    }

    /**
     * 日期输入框内容改变的监听
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A field reaching two characters moves focus to the next field in list order
            // (year→month→day→year). It moves only if that next field holds fewer than two
            // characters, so a completed field is not re-entered.
            if (s.length() == 2 && getActivity() != null && getActivity().getCurrentFocus() != null ) {
                int done_input_id = getActivity().getCurrentFocus().getId();
                for (int i = 0; i < BirthdaySettingFragment.this.mEditTextList.size(); i++) {
                    if (BirthdaySettingFragment.this.mEditTextList.get(i).getId() == done_input_id) {
                        // The modulo wraps the day field, index 2, back to the year field, index
                        // 0.
                        int next_index = (i + 1) % BirthdaySettingFragment.this.mEditTextList.size();
                        if (BirthdaySettingFragment.this.mEditTextList.get(next_index).getText().toString().length() < 2) {
                            BirthdaySettingFragment.this.mEditTextList.get(next_index).requestFocus();
                        }
                    }
                }
            }

            // A single month digit above 1 can't start a valid two-digit month, so focus jumps
            // straight to the day field. Example: typing "3" in month moves to day, while "1"
            // waits for a second digit.
            if ((s.length() == 1) && getActivity() != null && getActivity().getCurrentFocus() != null) {
                int done_input_id = getActivity().getCurrentFocus().getId();
                if (done_input_id == BirthdaySettingFragment.this.mEditTextList.get(1).getId()){
                    int value = Integer.parseInt(s.toString());
                    if ((value > 1)) {
                        BirthdaySettingFragment.this.mEditTextList.get(2).requestFocus();
                    }
                }
            }

            // Emptying a field moves focus to the previous field (day→month→year, with year
            // wrapping to day). The cursor is placed at the end of that field's text so further
            // deletes continue there.
            if (s.length() == 0 && getActivity() != null && getActivity().getCurrentFocus() != null) {
                int done_input_id = getActivity().getCurrentFocus().getId();
                for (int i = 0; i < BirthdaySettingFragment.this.mEditTextList.size(); i++) {
                    if (BirthdaySettingFragment.this.mEditTextList.get(i).getId() == done_input_id) {
                        int nextIndex = i - 1 < 0 ? BirthdaySettingFragment.this.mEditTextList.size() - 1 : i - 1;
                        BirthdaySettingFragment.this.mEditTextList.get(nextIndex).requestFocus();
                        BirthdaySettingFragment.this.mEditTextList.get(nextIndex)
                                .setSelection(BirthdaySettingFragment.this.mEditTextList.get(nextIndex).getText().length());
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Checks day, then month, then year. Each failing field is shaken, cleared and focused, so the
     * last failing field in that order ends up with focus. The "".equals checks come first so that
     * Integer.parseInt is never reached for an empty day or month.
     */
    private boolean checkBirthDay() {
        boolean birthdayReady = true;
        String day = etDay.getText().toString();
        String month = etMonth.getText().toString();
        String year = etYear.getText().toString();
        String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // Two-digit current year: 2024 gives 24.
        int now_year = Integer.parseInt(currentYear.substring(currentYear.length() - 2, currentYear.length()));
        // The day must be non-zero and within checkDay's limit for the month. An empty month also
        // fails the day, because the month is needed to bound it.
        if (("".equals(day)) || ("".equals(month)) || (Integer.parseInt(day) == 0)
                || (!checkDay(Integer.parseInt(month), Integer.parseInt(day)))) {
            ShakeAnimation.play(getActivity(), this.etDay);
            this.etDay.setText("");
            birthdayReady = false;
            this.etDay.requestFocus();
        }
        if (("".equals(month)) || (Integer.parseInt(month) > 12) || (Integer.parseInt(month) == 0)) {
            ShakeAnimation.play(getActivity(), this.etMonth);
            this.etMonth.setText("");
            birthdayReady = false;
            this.etMonth.requestFocus();
        }
        // The year needs two digits and must be below the current two-digit year. In 2024, "23"
        // passes and "24" is rejected.
        if (("".equals(year)) || (year.length() < 2) || (Integer.parseInt(year) >= now_year)) {
            ShakeAnimation.play(getActivity(), this.etYear);
            this.etYear.setText("");
            birthdayReady = false;
            this.etYear.requestFocus();
        }
        return birthdayReady;
    }

    void confirm(){
        if (checkBirthDay()) {
            String smonth = etMonth.getText().toString();
            // Pads a single digit to two, so month "3" becomes "03".
            if (smonth.length() <= 1) {
                smonth = "0" + smonth;
            }
            String sday = etDay.getText().toString();
            if (sday.length() <= 1) {
                sday = "0" + sday;
            }

            // Year "15", month "3", day "7" give "20150307" for Settings and "2015-03-07" for
            // UserService.
            String birthday = "20" + etYear.getText().toString() + smonth + sday;
            String sbirthday = "20" + etYear.getText().toString()
                    + "-" + smonth + "-" + sday;
            UserService.getInstance().updateBirthday(sbirthday);
            Settings.getInstance().setBirthday(birthday);
            // Called after setBirthday so the new value is written to Settings' cache.
            Settings.getInstance().refreshToCache();
            etYear.clearFocus();
            etMonth.clearFocus();
            etDay.clearFocus();
            if(listener != null){
                listener.handleConfirmButtonClicked(BirthdaySettingFragment.this);
            }
            hideKeyBoard();
        }
    }

    /**
     * Returns whether the day is within the month's upper limit: 29 for February, 31 for months 1,
     * 3, 5, 7, 8, 10 and 12, and 30 otherwise. The lower bound is checked by the caller, and month
     * 13, for example, falls to the 30-day branch.
     */
    private boolean checkDay(int month,int day) {
        boolean monthFlag = false;
        if(month == 2){
            if(day <= 29){
                monthFlag = true;
            }
        }else if(month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12){
            if(day <= 31){
                monthFlag = true;
            }
        }else{
            if(day <= 30){
                monthFlag = true;
            }
        }
        return monthFlag;
    }

}
