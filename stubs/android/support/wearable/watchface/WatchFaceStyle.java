/*
 * Stand-in for the Wear OS watch-face host's WatchFaceStyle (the Wear support library is not
 * served): the face asks for the host's default style, which this host has no settings for.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static class Builder {
        public Builder(Service service) {
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
