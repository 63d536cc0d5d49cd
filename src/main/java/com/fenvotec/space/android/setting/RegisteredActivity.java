package com.fenvotec.space.android.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fenvotec.space.android.R;

/**
 * Confirmation shown after a product registration succeeds; its done button closes it.
 */
public class RegisteredActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered);
    }

    public void onClickDone(View v) {
        finish();
    }
}
