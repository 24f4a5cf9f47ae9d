/*
 * Downloads one image over HTTP on an AsyncTask background thread and hands the decoded Bitmap, or
 * null on any failure, to an ImageCallback together with the key given at construction. The key
 * lets one callback, such as RemoteConfig, tell several downloads apart.
 */
package com.galmetra.periodtracker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends AsyncTask {
    public ImageCallback callback;
    public String resultKey;

    public ImageDownloader(ImageCallback callback, String resultKey){
        this.callback = callback;
        this.resultKey = resultKey;
    }

    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // The status code is only logged. An error status makes getInputStream throw, and the
            // catch below turns that into a null result.
            int statusCode = urlConnection.getResponseCode();
            Log.i("downloadImage", "statusCode: "+statusCode);
            InputStream inputStream = urlConnection.getInputStream();

            if (inputStream != null) {
                return BitmapFactory.decodeStream(inputStream);
            }
            else {
                return null;
            }

        } catch(Exception e){
            Log.d("URLCONNECTIONERROR", e.toString());
            Log.w("ImageDownloader", "Error downloading image from " + url);
        } finally {
            // Disconnects on every path, including the returns inside the try.
            if(urlConnection != null)
                urlConnection.disconnect();
        }

        return null;
    }

    /**
     * Only the first URL is used, and any further ones are ignored.
     */
    public Bitmap loadImage(String... params){
        return downloadBitmap(params[0]);
    }

    protected void notifyCallback(Bitmap result)
    {
        callback.onImageLoaded(result, this.resultKey);
    }

    @Override
    public Object doInBackground(Object[] params) {
        // The cast needs the runtime array to be a String[], as it is with execute(new
        // String[]{url}). Passing separate strings would build an Object[] and throw
        // ClassCastException.
        return loadImage((String[] )params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread after the download finishes, and a null result still reaches the
        // callback.
        notifyCallback((Bitmap) result);
    }
}
