/*
 * Downloads a URL to a local file on a background thread and passes the HTTP result code to a
 * callback on the main thread. The static download method holds the work and can also be called
 * directly. With useEtag, it sends the stored ETag as If-None-Match, so an unchanged resource
 * returns 304 and is skipped. The ETag is kept in prefs under the local path plus "_etag". The
 * body goes to a "_new" temp file that replaces the target only after it is fully written.
 */
package com.melvatia.drumpadmachine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

class FileDownloadTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private URL url;
    private String localPath;

    private DownloadCallback callback;
    private boolean useEtag;
    /**
     * Stays 0 if download never runs.
     */
    private int result;

    /**
     * Listener for the caller to be called with result of download operation
     */
    interface DownloadCallback {

        /**
         * Called when download attempt was finished.
         * @param result HTTP response code, or 500 if the request failed.
         */
        void onDownloaded(int result);
    }

    /**
     * On a malformed URL the task cancels itself and leaves callback unset. AsyncTask then calls
     * onCancelled instead of onPostExecute, so no result is reported.
     */
    public FileDownloadTask(Context context,
                     String url,
                     String localPath,
                     boolean useEtag,
                     DownloadCallback callback) {

        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            cancel(true);
            return;
        }

        this.context = context;
        this.localPath = localPath;
        this.callback = callback;
        this.useEtag = useEtag;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if(!isCancelled()) {
            // Runs on the worker thread; the result is stored in a field for onPostExecute.
            result = FileDownloadTask.download(url, context, useEtag, localPath);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // onPostExecute runs on the main thread, so the callback is invoked there.
        notifyCallback(v);
    }

    protected void notifyCallback(Void v) {
        if(callback != null) {
            callback.onDownloaded(result);
        }
    }

    /**
     * Only HTTP 200 writes the file. A 304 from a matching ETag, or any other code, leaves it
     * untouched. Returns 500 if no response code was obtained or the body could not be read.
     */
    static int download(URL url, Context context, boolean useEtag, String localPath){
        // Starts at 500, so a failure before getResponseCode returns 500.
        int httpResponseCode = 500;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            String etagKey = null;
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            if (useEtag) {
                // For localPath "/files/kits.json" the key is "/files/kits.json_etag". With no
                // stored tag, an empty If-None-Match is sent.
                etagKey = localPath+"_etag";
                urlConnection.setRequestProperty("If-None-Match", prefs.getString(etagKey, ""));
            }
            // Asks for gzip and then decompresses manually when Content-Encoding is "gzip".
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(30*1000);
            urlConnection.setReadTimeout(60*1000);
            httpResponseCode = urlConnection.getResponseCode();
            // Only 200 reads the body; 304 and every other code fall through to disconnect.
            if (httpResponseCode == HttpURLConnection.HTTP_OK){
                String encoding = urlConnection.getContentEncoding();
                InputStream in = null;
                if (encoding!=null && encoding.equals("gzip")) {
                    in = new GZIPInputStream(urlConnection.getInputStream());
                } else {
                    in = urlConnection.getInputStream();
                }
                // The body is copied in chunks of up to 10240 bytes.
                byte buffer[] = new byte[10240];
                // Writing to a temp file keeps the old file intact if the transfer fails midway;
                // it is deleted and replaced only after the copy finishes.
                File tempFile = new File(localPath+"_new");
                FileOutputStream fOut = new FileOutputStream(tempFile);
                int bytesRead = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    fOut.write(buffer, 0, bytesRead);
                }
                fOut.close();
                in.close();
                File file = new File(localPath);
                if (file.exists())
                    file.delete();
                tempFile.renameTo(file);

                // The new ETag is saved only after the file is replaced. A failed transfer throws
                // before this point and so records no tag.
                if (useEtag) {
                    String newETag = urlConnection.getHeaderField("ETag");
                    if (newETag != null) {
                        SharedPreferences.Editor editor=prefs.edit();
                        editor.putString(etagKey, newETag);
                        editor.apply();
                    }
                }
            }
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            Log.e(context.getPackageName(), "MalformedURLException while downloading "+url);
        } catch (SocketTimeoutException e) {
            Log.e(context.getPackageName(), "SocketTimeoutException while downloading "+url);
            httpResponseCode = 500;
        } catch (ProtocolException e) {
            // A ProtocolException keeps the code as last set, which is 500 if it was thrown before
            // a response code was read.
            Log.e(context.getPackageName(), "ProtocolException while downloading "+url);
        } catch (IOException e) {
            Log.e(context.getPackageName(), "IOException while downloading "+url);
            httpResponseCode = 500;
        }
        // Exceptions are logged. A timeout or I/O error, also one while the body of a 200 is read,
        // returns 500.
        return httpResponseCode;
    }
}
