/*
 * Shows a random single-digit arithmetic question and calls the settings listener's confirm
 * callback only when the typed answer equals the expected result. setRandomQuestion fills the
 * question text and the result field once, when the views are built. The confirm button compares
 * the input with result, and a wrong or empty answer shakes the input and clears it. The back
 * button plays a short scale animation and, when the host is a TabActivity, switches its content.
 * The root layout is stretched to the display height and hides the keyboard when tapped.
 */
package com.caldevio.kada.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.animator.ShakeAnimation;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.utils.TimeUtil;

import java.util.Random;

public class MathLockFragment extends BaseFragment {
    SettingsFragmentListener listener;
    private TextView mathQuestion;
    private EditText etResult;
    private String[] Operator = {"+", "-", "X"};
    /**
     * Expected answer for the displayed question. Only setRandomQuestion writes it, so it stays
     * fixed for the life of the view, even after wrong answers.
     */
    private int result;
    private LinearLayout mLayout;

    public static MathLockFragment newInstance(Bundle bundle) {
        MathLockFragment fragment = new MathLockFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    public void setListener(SettingsFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_math_lock, container, false);
        // The display height is applied to the LinearLayout's params. The cast requires the
        // layout's parent to be a FrameLayout.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        mLayout = (LinearLayout) rootView.findViewById(R.id.math_linear);
        FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) mLayout.getLayoutParams();
        linearParams.height = height;
        mLayout.setLayoutParams(linearParams);
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // etResult is assigned in initViews, which runs before any click can reach this
                // listener.
                etResult.clearFocus();
                hideKeyBoard();
            }
        });
        initViews(rootView);
        return rootView;
    }

    void initViews(View rootView) {
        mathQuestion = (TextView) rootView.findViewById(R.id.math_subject);
        // The question is set right after mathQuestion is bound, because setRandomQuestion writes
        // to it.
        setRandomQuestion();
        etResult = (EditText) rootView.findViewById(R.id.result);

        final View back = rootView.findViewById(R.id.back);
        back.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // The view stays selected while the 100 ms scale animation plays. Habit tracking
                // and the content switch wait for onAnimationEnd.
                back.setSelected(true);
                ScaleAnimator scaleAnimator = new ScaleAnimator(1.1f);
                scaleAnimator.setTarget(back).setDuration(100).animate();
                scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        back.setSelected(false);
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickinputnumviewhomebutton", TimeUtil.currentTime()));
                        // Content is switched only when the host is a TabActivity. Otherwise the
                        // tap just animates.
                        if (getActivity() != null && getActivity() instanceof TabActivity) {
                            ((TabActivity) getActivity()).switchContent();
                        }
                    }
                });
            }
        });
        final View confirmBtn = rootView.findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View view) {
                String et_Result = etResult.getText().toString();
                // An empty answer skips parsing and goes straight to the shake and clear below.
                if (!"".equals(et_Result)) {
                    Integer mResult = Integer.parseInt(et_Result);
                    // On a match the listener is notified and the keyboard is hidden, and return
                    // skips the shake. The result is not regenerated.
                    if (mResult == result) {
                        if (listener != null) {
                            listener.handleConfirmButtonClicked(MathLockFragment.this);
                        }
                        hideKeyBoard();
                        return;
                    }
                }
                ShakeAnimation.play(getActivity(), etResult);
                etResult.setText("");
            }
        });
    }

    /**
     * 设置随机算式
     */
    private void setRandomQuestion() {
        // Both operands are drawn from 0 to 9, so sums range from 0 to 18, differences from 0 to 9
        // and products from 0 to 81.
        Random random = new Random();
        int num1 = random.nextInt(10);
        int num2 = random.nextInt(10);
        String operator = Operator[random.nextInt(3)];
        // The identity comparison holds because operator is always one of the same interned
        // literals stored in Operator.
        if ("+" == operator) {
            result = num1 + num2;
            mathQuestion.setText(num1 + "  +  " + num2 + "  = ");
        } else if ("-" == operator) {
            // The larger operand goes first, so the answer is never negative. For num1 3 and num2
            // 7, the text is "7  -  3  = " and result is 4.
            result = num1 >= num2 ? num1 - num2 : num2 - num1;
            String s = num1 >= num2 ? num1 + "  -  " + num2 + "  =  " : num2 + "  -  " + num1 + "  = ";
            mathQuestion.setText(s);

        } else if ("X" == operator) {
            result = num1 * num2;
            mathQuestion.setText(num1 + "  X  " + num2 + "  = ");
        }

    }


}
