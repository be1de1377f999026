// Stand-in for the ringtone editor screen: shows which file it was asked to edit.
package com.music.ringdroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Reads the "file_name" extra and shows it. The "was_get_content_intent" extra is not used.
 */
public class RingdroidEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Editing: " + getIntent().getStringExtra("file_name"));
        setContentView(text);
    }
}
