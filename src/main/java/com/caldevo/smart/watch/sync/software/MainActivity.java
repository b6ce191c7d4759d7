package com.caldevo.smart.watch.sync.software;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by the watch face when no phone node has the phone app: tells the user to install it on
 * the phone.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
