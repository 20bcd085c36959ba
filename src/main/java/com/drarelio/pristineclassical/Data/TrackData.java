/*
 * Holds the metadata and stream details of one track. fromJSON fills the fields once from a JSON
 * object, and after that they are only read through the getters. The stream URL and format come
 * from the top level of that object, and the rest comes from a nested track object and its album
 * object. getArtworkAsBitmap fetches the album artwork URL over HTTP and decodes it into a Bitmap,
 * for uses such as the playback notification.
 */
package com.drarelio.pristineclassical.Data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackData {

    private String  mAlbumTitle, mAlbumCode;
    private String mAlbumArtUrl;
    private String mTrackTitle;
    private int mTrackPosition;

    private String mPlayUrl;
    private String mFormat;
    private int mDuration;

    public String toString() {
        return "TrackData{" +
                "mAlbumTitle='" + mAlbumTitle + '\'' +
                ", mAlbumCode='" + mAlbumCode + '\'' +
                ", mAlbumArtUrl='" + mAlbumArtUrl + '\'' +
                ", mTrackTitle='" + mTrackTitle + '\'' +
                ", mTrackPosition=" + mTrackPosition +
                ", mPlayUrl='" + mPlayUrl + '\'' +
                ", mFormat='" + mFormat + '\'' +
                ", mDuration=" + mDuration +
                '}';
    }

    /**
     * Expects data to carry src and format at its top level, a track object with title, position
     * and duration, and an album object inside track with title, code and artwork. getString and
     * getInt throw JSONException on any missing key, so a partial object yields no TrackData at
     * all rather than one with gaps.
     */
    public static TrackData fromJSON(JSONObject data) throws JSONException {
        TrackData d = new TrackData();

        JSONObject track = data.getJSONObject("track");
        JSONObject album = track.getJSONObject("album");

        d.mAlbumTitle = album.getString("title");
        d.mAlbumCode = album.getString("code");
        d.mAlbumArtUrl = album.getString("artwork");
        d.mTrackTitle = track.getString("title");
        d.mTrackPosition = track.getInt("position");

        d.mPlayUrl = data.getString("src");
        d.mFormat = data.getString("format");

        d.mDuration = track.getInt("duration");

        // toString is built for this log line, so every parsed track appears in the log at info
        // level with all of its fields.
        Log.println(Log.INFO, "TrackData", d.toString());

        return d;
    }

    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    public String getAlbumCode() {
        return mAlbumCode;
    }

    public String getTrackTitle() {
        return mTrackTitle;
    }

    public int getTrackPosition() {
        return mTrackPosition;
    }

    public String getPlayUrl() {
        return mPlayUrl;
    }

    public String getFormat() {
        return mFormat;
    }

    public int getDuration() {
        return mDuration;
    }

    public String getAlbumArtUrl() {
        return mAlbumArtUrl;
    }

    /**
     * Blocking download, so call it off the main thread. Returns null when there is no URL, on
     * IOException, or when the bytes do not decode. UnknownHostException is thrown on, so that the
     * caller can treat it as a lost connection.
     */
    public Bitmap getArtworkAsBitmap() throws UnknownHostException {
        Bitmap b = null;
        if (mAlbumArtUrl != null) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(mAlbumArtUrl).openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                b = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
            } catch (UnknownHostException e) {
                // This catch must stay above the IOException one. UnknownHostException is an
                // IOException, so with the order swapped it would be swallowed, and the caller
                // would get null instead of the lost-connection signal.
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return b;
    }
}
