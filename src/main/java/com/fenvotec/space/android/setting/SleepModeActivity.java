/*
 * Lets the user pick a sleep timeout from a list built from R.array.sleep_values. The current
 * value arrives as the "sleep_time" extra, defaulting to 3, and its row starts checked. A tap only
 * records the value; onPause saves it and tells Device to update its timer, so leaving the screen
 * by any path stores the choice.
 */
package com.fenvotec.space.android.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;

public class SleepModeActivity extends Activity {
    private int[] mSleepValues;
    private int mDataLength;
    private String[] mSleepItems;
    private ListView mListView;
    private int mSleepTime;
    private TextView mTextViewMainTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_mode_layout);
        mTextViewMainTitle = (TextView)findViewById(R.id.textViewMainTitle);
        mTextViewMainTitle.setText(R.string.settings);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setItemsCanFocus(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tap only records the value; it is saved when the screen pauses.
                mSleepTime = mSleepValues[position];
            }
        });
        initData();
        // Read after initData, because checkItem below needs the values array to find the row.
        mSleepTime = getIntent().getIntExtra("sleep_time", 3);
        mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.sleep_item_layout, mSleepItems));
        mListView.setItemChecked(checkItem(), true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause, even when the value did not change.
        SettingPrefHelper.saveSleepTime(getApplicationContext(), mSleepTime);
        Device.getInstance().updateSleepTimer();
    }

    public void onClickBackToMain(View v) {
        finish();
    }

    private void initData() {
        mSleepValues = getResources().getIntArray(R.array.sleep_values);
        if (mSleepValues != null) {
            mDataLength = mSleepValues.length;
            mSleepItems = new String[mDataLength];
            for (int i = 0; i < mDataLength; i++) {
                // Each label is the minutes string for its value, e.g. 10 gives the minutes text
                // for 10.
                mSleepItems[i] = getString(R.string.minutes, mSleepValues[i]);
            }
        }
    }

    private int checkItem() {
        for (int i = 0; i < mDataLength; i++) {
            if (mSleepTime == mSleepValues[i]) {
                return i;
            }
        }
        // A value not in the array checks the first row, but mSleepTime keeps the passed value
        // until the user taps.
        return 0;
    }
}
