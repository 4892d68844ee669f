/*
 * A CountDownTimer bound to one Button: each tick disables the button and shows the whole seconds
 * left. onFinish restores its text and makes it clickable again.
 */
package com.melvotor.app.utils;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * The SMS code button's countdown: the button shows the seconds left and cannot be tapped until
 * the time is up.
 */
public class TimeCount extends CountDownTimer {

    private final Button button;

    public TimeCount(long millisInFuture, long countDownInterval, Button button) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setClickable(false);
        // Integer division rounds down: with 59400 ms left the button shows "59s".
        button.setText(millisUntilFinished / 1000 + "s");
    }

    @Override
    public void onFinish() {
        button.setText("获取验证码");
        button.setClickable(true);
    }
}
