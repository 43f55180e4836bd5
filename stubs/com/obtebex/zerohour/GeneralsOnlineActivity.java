/*
 * Stand-in for the online sign-in screen (com.obtebex.zerohour.GeneralsOnlineActivity), which is
 * not part of this project: a plain activity that shows it was opened.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GeneralsOnlineActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Online sign-in stand-in: opened.");
        setContentView(view);
    }
}
