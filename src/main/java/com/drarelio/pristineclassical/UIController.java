/*
 * Forwards native playback events to the web UI by calling named JavaScript functions through a
 * PristineJavascriptInterface. Every call is dropped silently until setInterface supplies that
 * interface.
 */
package com.drarelio.pristineclassical;

import android.content.Context;

public class UIController {

    Context mContext;
    PristineJavascriptInterface mJs;

    public UIController(Context c) {
        mContext = c;
    }

    /**
     * May be called again to replace the interface; later events go to the newest one.
     */
    public void setInterface(PristineJavascriptInterface js) {
        mJs = js;
    }

    public void onTrackChanged() {
        if (mJs == null ) return;
    }

    public void onResume() {
        if (mJs != null) {
            mJs.callJavaScript("trackPlayed");
        }
    }

    public void onEnd() {
        if (mJs != null) {
            mJs.callJavaScript("trackEnded");
        }
    }

    public void onPause() {
        if (mJs != null) {
            mJs.callJavaScript("trackPaused");
        }
    }

    public void onNext() {
        if (mJs != null) {
            mJs.callJavaScript("next");
        }
    }

    public void onPrev() {
        if (mJs != null) {
            mJs.callJavaScript("prev");
        }
    }

    /**
     * A NaN progress zeroes all three values before they are sent as strings, so NaN, 30 and 300
     * arrive as 0.0, 0.0 and 0.0.
     */
    public void onPositionChange(float progress, float progressSeconds, float duration) {
        if (mJs != null) {
            if (Float.isNaN(progress)) {
                progress = progressSeconds = duration = 0.0f;
            }
            mJs.callJavaScript("updateTrackPosition", Float.toString(progress), Float.toString(progressSeconds), Float.toString(duration));
        }
    }

}
