/*
 * Launches MainActivity under Robolectric and checks the text it shows.
 */
package com.caldevo.smart.watch.sync.software;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void asksToInstallThePhoneApp() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content view holds the inflated layout, so child 0 is the layout's root, expected to
        // be the TextView.
        ViewGroup content = activity.findViewById(android.R.id.content);

        assertEquals(activity.getString(R.string.phone_app_missing),
                ((TextView) content.getChildAt(0)).getText().toString());
    }
}
