package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvatia.trapdrumpadmachine.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Represents asynchronous job of downloading new preset
 *
 */
public class PresetDownloadTask extends AsyncTask<Void, Float, Void> {

	PresetDownloadTask self;
	private InputStream input;
	private OutputStream output;
	private File zipFile;
	private Activity activity;
	private String[] urls;
	private File presetDir;
	private String version;
	private TextView statusText;
	private TextView percentText;
	private ProgressBar progressBar;
	private boolean logOpen;
	/**
	 * These status codes choose the message shown in onPostExecute.
	 */
	private final byte statusUnknown = 0;
	private final byte statusDone = 1;
	private final byte statusNoConnection = 2;
	private final byte statusNoSpace = 3;
	
	private byte status = statusUnknown;
	
	/**
	 * Sum of:<br>
	 * 1) Size of zipped preset<br>
	 * 2) Sum of sizes of each file after unzipping
	 */
	private float totalCount;
	
	/**
	 * Id of downloaded preset
	 * It will be sent with "load-preset" broadcast to open corresponding preset
	 */
	private String presetId;
	
	public PresetDownloadTask(Activity dlActivity, String[] downloadUrls, File destDir, String id, String ver, 
			ProgressBar bar, TextView percents, TextView status, int total, boolean reportOpen) {
		urls = downloadUrls;
		presetDir = destDir;
		version = ver;
		activity = dlActivity;
		self = this;
		presetId = id;
		progressBar = bar;
		percentText = percents;
		statusText = status;
		totalCount = total;
		logOpen = reportOpen;
	}
	
	/**
	 * Download compressed preset from server and extract it to presets folder
	 */
	@Override
	protected Void doInBackground(Void... params) {
		
		boolean downloadResult = true;
		// The marker is written by onProgressUpdate when extraction starts. If both it and the zip
		// exist, the download is skipped and the existing zip is extracted again.
		File extractingIndicator = new File(presetDir.getAbsolutePath() + "/preset_need_to_extract");
		zipFile = new File(presetDir.getAbsolutePath() + "/preset.zip");
		
		if (!extractingIndicator.exists() || !zipFile.exists()) {
			// download preset from server if need
			// if no connection
			if (!AppUtils.isOnline(activity)) {
				status = statusNoConnection;
				return null;
			}
			// A stale marker is removed before a fresh download so that a partial zip isn't later
			// treated as ready to extract.
			extractingIndicator.delete();
			downloadResult = false;
			
			// URLs are tried in order until the first success; downloadFile itself retries each
			// one.
			for (int i = 0; i < urls.length; i++) {
				downloadResult = downloadFile(urls[i], 1);
				if (isCancelled()) return null;
				if (downloadResult) break;					
			}	
			
			if (!downloadResult) {
				return null;
			}
		}
		
		// -1 switches the UI to the extracting state and makes onProgressUpdate create the marker
		// file.
		publishProgress(-1.0f);
		
		try {
			
			FileInputStream fis = new FileInputStream(zipFile);
	        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
	        
	        File outputFile;
	        
	        ZipEntry fileItem;
	        int index = 0;
	        
	        while ((fileItem = zis.getNextEntry()) != null) {
	            // item abort handling
	        	if (isCancelled()) {
	        		zis.closeEntry();
					zis.close();					
					return null;
				}
	        	int count;
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            byte[] buffer = new byte[1024];
	            String filename = fileItem.getName();
	            // ZipEntry.getSize returns -1 when the header doesn't record it; the space check
	            // then passes and the progress counts that entry only once it is done.
	            long size =  fileItem.getSize();
	            // check free space before uncompressing of each file
	            if (size > presetDir.getFreeSpace()) {
	            	// if not enough
	            	status = statusNoSpace;
	            	zis.close();
	            	return null;
	            }
	            outputFile = new File(presetDir.getAbsolutePath() + "/" + filename);
	            // refuse entries that would be extracted outside of the preset folder
	            if (!outputFile.getCanonicalPath().startsWith(presetDir.getCanonicalPath() + File.separator)) {
	            	zis.close();
	            	throw new IOException("Zip entry outside of preset folder: " + filename);
	            }
	            FileOutputStream fout = new FileOutputStream(outputFile.getAbsolutePath());	 
	            long entryBytesRead = 0;
	            while ((count = zis.read(buffer)) != -1) {
	            	entryBytesRead += count;
	            	baos.write(buffer, 0, count);	            	
	                fout.write(baos.toByteArray());
	                baos.reset();
	                // The progress value treats totalCount as a number of entries. For example,
	                // entry index 2, 512 of 1024 bytes, totalCount 10 gives (2 + 0.5) / 10 * 100 =
	                // 25.
	                publishProgress((index + (size > 0 ? (float) entryBytesRead / size : 0)) / totalCount * 100.f);
	            }	 
	            fout.close();
	            zis.closeEntry();
	            ++index;
	        }
	        
	        zis.close();
	        // create flag file after successful extracting
	        File downloadedMarker = new File(presetDir.getAbsolutePath() + "/preset_downloaded");
			downloadedMarker.createNewFile();
			status = statusDone;
	         
		} catch (IOException e) {
			status = statusUnknown;
		}
		// The zip and the marker are removed whether or not extraction finished.
		zipFile.delete();		
		extractingIndicator.delete();
		// the version is written only for a finished extraction
		if (status != statusDone) return null;
		// create verison file and write version of recently downloaded preset		
		File versionFile = new File(presetDir.getAbsolutePath() + "/version");
		try {
			if (!versionFile.exists())
				versionFile.createNewFile();
		} catch (IOException e) {
			Log.e(activity.getPackageName(), "IOException while creating preset version file");
		}		
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile, false));
			writer.write(version);
			writer.close();
		} catch (IOException e) {
			Log.e(activity.getPackageName(), "IOException while writing preset version file");				
		}
		return null;
	}
	
	/**
	 * Download file from urlString to the zip file. Retry up to 3 attempts
	 * @param urlString download link
	 * @param attempt number of the attempt to download, from 1
	 * @return true if file was succesfully downloaded, false if not
	 */
	private boolean downloadFile (String urlString, int attempt) {
		try {
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();			
			// abort downloading is requested
			if (isCancelled()) return false;
			conn.connect();
			// again item abort handling
			if (isCancelled()) return false;
			final int contentLength = conn.getContentLength();

			// getContentLength is -1 when the length is unknown; then nothing is written and false
			// is returned.
			if (contentLength > 0) {
				presetDir.mkdirs();
				// if file has contents and more than free space on disk
				if (contentLength > presetDir.getFreeSpace()) {
					// it cannot be downloaded
					status = statusNoSpace;
					return false;
				}
				// again item abort handling
				if (isCancelled()) return false;
				// create new input stream based on url
				input = new BufferedInputStream(conn.getInputStream());
				if (isCancelled()) {
					// again item abort handling
					input.close();
					return false;
				}
				output = new FileOutputStream(zipFile);
				int count;
				long fileSize = 0;
				byte data[] = new byte[10240];
				try {
					while ((count = input.read(data)) != -1) {
						fileSize += count;
						// get float progress information
						publishProgress(fileSize / (float)contentLength * 100f);
						// write to file
						output.write(data, 0, count);
						// again item abort handling
						if (isCancelled()) {
							output.flush();
							output.close();
							input.close();
							return false;
						}
					}
				} catch (IOException e) {
					output.close();
					input.close();
					// retry if < 3 attempts 
					if (attempt < 3)
						return downloadFile(urlString, attempt + 1);
					else
						return false;
				}
				output.flush();
				output.close();
				input.close();
				// Succeeds only when the byte count matches the declared length.
				return (fileSize == contentLength);
			}

		} catch (MalformedURLException e) {
			// TODO: close opened streams
			return false;
		} catch (FileNotFoundException e) {
			// TODO: close opened streams
			return false;
		} catch (IOException e) {
			// call again function with 2nd attempt
			if (attempt == 1)
				return downloadFile (urlString, 2);
		}
		// just in case of attempt than false will be returned
		return false;
	}
	
	/**
	 * Update progress bar, tie-in-line progress percents and status text
	 */
	@Override
	protected void onProgressUpdate(Float... percents) {
		
		// if extraction started, unzipping of archived file, normally it means 100%
		if (percents[0] == -1) {
			statusText.setText(R.string.extracting_preset);
			progressBar.setProgress(0);
			percentText.setText("0%");
			try {
				new File(presetDir.getAbsolutePath() + "/preset_need_to_extract").createNewFile();
			} catch (IOException e) {
			}
		} else {
			// The bar is scaled by 10, so it expects a maximum of 1000. For example, 37.5 sets 375
			// and shows "38%".
			progressBar.setProgress(Math.round(percents[0] * 10.f));
			percentText.setText(Integer.toString(Math.round(percents[0])) + "%");
		}
		
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Without presetId or activity, nothing is shown and the activity isn't finished.
		if (presetId == null || activity == null)
			return;
		switch (status) {
			case statusDone: {
				// send message with id of preset to open it
				Intent loadPresetIntent = new Intent("load-preset");
				loadPresetIntent.putExtra("presetId", presetId);
				loadPresetIntent.putExtra("logOpen", logOpen);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(loadPresetIntent);
				break;
			}
			case statusNoConnection: {
				AppUtils.showDialog(activity, R.string.warning, R.string.check_connection, -1, R.string.ok, -1, false, -1);
				break;					
			}
			case statusNoSpace: {
				AppUtils.showDialog(activity, R.string.warning,	R.string.not_enough_space, -1, R.string.ok, -1, false, -1);
				break;
			}
			default: {
				AppUtils.showDialog(activity, R.string.warning,R.string.problem_during_download, -1, R.string.ok, -1, false, -1);
				break;
			}
		}		
		// The activity is finished after every outcome.
		activity.finish();
	}
	
	@Override
	protected void onCancelled(Void result) {
		cleanUp(result);
	}
	
	protected void cleanUp(Void result) {
		File extractCheckFile = new File(presetDir.getAbsolutePath() + "/preset_need_to_extract");
		// The zip is kept when the extract marker exists, so the next run can extract it without
		// downloading again.
		if (!extractCheckFile.exists() && zipFile != null)
			zipFile.delete();
		try {
			if (output != null) {
				output.flush();	
				output.close();				
			}
		} catch (IOException e) {
		}
		if (activity != null)
			activity.finish();
	}	
}
