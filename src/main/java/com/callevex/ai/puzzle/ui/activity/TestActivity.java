/*
 * Plain Activity that shows the launcher layout, then passes its window to StatusBarHelper for
 * status bar setup.
 */
package com.callevex.ai.puzzle.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.callevex.ai.puzzle.R;

import app.util.StatusBarHelper;

public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        StatusBarHelper.INSTANCE.setupStatusBar(getWindow());
    }
}
