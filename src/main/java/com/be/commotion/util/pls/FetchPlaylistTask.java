/*
 * Downloads a PLS playlist off the UI thread and hands the parsed Playlist to a registered
 * handler. doInBackground reads the body behind the first Uri into memory and passes it as text to
 * Playlist.loadFrom, and onPostExecute forwards the result to the handler given to
 * setOnCompleteHandler. Each failure is logged and yields null, so the handler receives null
 * rather than an exception.
 */
package com.be.commotion.util.pls;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FetchPlaylistTask extends AsyncTask<Uri, Void, Playlist> {
    private static String TAG = "FetchPlsTask";

    private OnTaskCompleteHandler mOnTaskCompleteHandler;

    public interface OnTaskCompleteHandler {
        void onTaskComplete(Playlist playlist);
    }

    protected Playlist doInBackground(Uri... uris) {
        Uri plsUrl = uris[0];
        HttpURLConnection urlConnection = null;
        URL url = null;
        Playlist playlist = null;

        try {
            url = new URL(plsUrl.toString());
        } catch (MalformedURLException e) {
            Log.d(TAG, "doInBackground(): malformed url provided", e);
            return playlist;
        }

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.d(TAG, "doInBackground(): failed to connect to url", e);
            return playlist;
        }

        try {
            // A value of -1 means the server sent no length, and the loop then reads until the end
            // of the stream.
            int contentLength = urlConnection.getContentLength();
            ByteArrayOutputStream plsBuffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int bytesRead = 0, result = 0;

            InputStream reader = urlConnection.getInputStream();

            while (contentLength < 0 || bytesRead < contentLength) {
                // A known length caps each read at what is still missing. For example, a 5000-byte
                // body is read as at most 4096 bytes, then at most 904.
                int toRead = contentLength < 0 ? chunk.length : Math.min(chunk.length, contentLength - bytesRead);
                result = reader.read(chunk, 0, toRead);
                if (result < 0) {
                    break;
                }
                plsBuffer.write(chunk, 0, result);
                bytesRead += result;
            }

            // If the stream ends before the announced length, this branch throws, and the catch
            // below turns that into a null result. The bytes are decoded with the platform default
            // charset.
            if(contentLength < 0 || bytesRead == contentLength) {
                playlist = new Playlist();
                playlist.loadFrom(new String(plsBuffer.toByteArray()));
            } else {
                throw new IOException("failed to retrieve all data");
            }
        } catch (Exception e) {
            Log.d(TAG, "doInBackground(): exception occurred while retrieving playlist", e);
        } finally {
            urlConnection.disconnect();
        }

        return playlist;
    }

    protected void onPostExecute(Playlist playlist) {
        if (mOnTaskCompleteHandler != null) {
            mOnTaskCompleteHandler.onTaskComplete(playlist);
        }
    }

    public void setOnCompleteHandler(OnTaskCompleteHandler handler) {
        mOnTaskCompleteHandler = handler;
    }
}
