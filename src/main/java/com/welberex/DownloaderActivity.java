/*
 * Makes sure the app's data files are present, then ends with a result code. With APK expansions,
 * OBBSupportHelper runs the download and reports back through onDownloadProgress and
 * onDownloadStateChanged. Without them, a worker thread takes each still-needed URL, downloads it
 * over HTTP into a .tmp file that can resume with a Range header, and checks afgpack files with a
 * native CRC before renaming them into place. The worker posts UI work through mHandler to the
 * main thread, and afterDownload sets RESULT_OK and finishes once every file is no longer needed.
 */
package com.welberex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welberex.obb.OBBSupportHelper;
import com.welberex.statistics.FlurryReportAPI;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloaderActivity extends Activity implements IDownloaderClient {

    /**
     * Size of both stream buffers and of each read chunk.
     */
    static final int BUFFER_SIZE = 8192;
	protected static final String LOG_TAG = "DownloaderActivity";
	/**
	 * Created in onCreate on the main thread, so Runnables posted to it from the download thread
	 * run on the UI thread.
	 */
	private Handler mHandler = null;

	public static final int DOWNLOAD_REQUEST = 1;
    /**
     * These are 1 and 2, unlike Activity.RESULT_OK (-1), so a caller must compare against these
     * constants.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_USER_CANCELED = 2;

	/**
	 * Set just before the cellular-permission dialog is shown and cleared by either of its
	 * buttons, so repeated pause states do not stack dialogs.
	 */
	private boolean mAskForCellularDialogIsVisible = false;
	private OBBSupportHelper mOBBSupportHelper = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// Created before any lifecycle callback, because onStart and onServiceConnected use it.
    	mOBBSupportHelper = new OBBSupportHelper(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
 
        mHandler = new Handler();
        // Default result, so leaving before a successful download reports a user cancel;
        // afterDownload replaces it with RESULT_OK.
        setResult(RESULT_USER_CANCELED);
        runDownload();
    }

	@Override
	public void onServiceConnected(Messenger messenger) {
		if(SupportedFeaturesHelper.isApkExpansionsSupported()){
			mOBBSupportHelper.onServiceConnected(messenger);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(SupportedFeaturesHelper.isApkExpansionsSupported()){
			mOBBSupportHelper.onStart();
		}
	}

    @Override
    protected void onStop() {
    	super.onStop();
		if(SupportedFeaturesHelper.isApkExpansionsSupported()){
			mOBBSupportHelper.onStop();
		}
    };
    
    /**
     * Must run on the main thread; it is reached through mHandler.post or from the downloader
     * state callback.
     */
    void afterDownload() {
    	// done with downloading, set flag to exit this activity
        setResult(RESULT_OK);
        finish();
    }
    
    /**
     * Called with the path of the downloaded .tmp file; a false result causes the file to be
     * deleted.
     */
    public native boolean nativeCheckFileCRC(String url);
    
    /**
     * Returns null if the lookup throws, after showing the stack trace through processException.
     */
    public ProgressBar getDownloadProgressBar() {
    	ProgressBar ret = null;
    	try {
    		ret = (ProgressBar)findViewById(R.id.progressBar1);
    	} catch (Exception e) {
    		processException("getDownloadProgressBar", e);
    	}
    	return ret;
    }
    
    public TextView getDownloadProgressTxt() {
    	TextView ret = null;
    	try {
    		ret = (TextView)findViewById(R.id.progressTxt);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "error in getDownloadProgressTxt");
    		processException("getDownloadProgressBar", e);
    	}
    	return ret;
    }
    
    public String getDownloadTxt(String resFileName) {
    	String downloadingMsg = getString(R.string.downloading);
    	return downloadingMsg + " " + resFileName;
    }
    
    /**
     * Logs the full stack trace under tag cat, or "error" when cat is null, and shows the same
     * text in a dialog, so it needs the UI thread.
     */
    public void processException(String cat, Exception e) {
    	if (cat == null) cat = "error";
	    Log.e(cat, getStackTrace(e));
	    showMessage(getStackTrace(e));
    }
    
    public void processException(Exception e) {
    	processException(null, e);
    }
    
    /**
     * Renders the throwable's printed stack trace into a String.
     */
    public static final String getStackTrace(final Throwable throwable) {
        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.toString();
    }
    
    /**
     * Dialog that only closes itself; the activity keeps running.
     */
    public void showMessage(String msg)
	{
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.app_name);
		
		alertDialog.setMessage(msg);
		 
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			}
		} );
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();	
			}
		} );
		alertDialog.show();
	}
    
    /**
     * Both OK and cancelling the dialog end the activity with RESULT_USER_CANCELED.
     */
    public void showMessageAndQuit(String msg)
	{
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.app_name);
		
		alertDialog.setMessage(msg);
		 
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResult(RESULT_USER_CANCELED);
		        finish();
			}
		} );
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				setResult(RESULT_USER_CANCELED);
		        finish();
			}
		} );
		alertDialog.show();
	}
    
    
    /**
     * On the expansion path this first shows the pause button and routes its clicks to the helper;
     * then it starts the worker thread in every case.
     */
    public void runDownload() {
    	if(SupportedFeaturesHelper.isApkExpansionsSupported()){
    		final Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
    		if(pause_button != null){
    			pause_button.setVisibility(View.VISIBLE);
    			pause_button.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					mOBBSupportHelper.OnDownloadingPauseTouched(pause_button);
    				}
    			});
    		}
    	}
        
        Thread t = new Thread(new Runnable(){	
			public void run() {
	    		final ProgressBar progressBar = getDownloadProgressBar();
	    		final TextView progressTxt = getDownloadProgressTxt();
				try {
					// Only the direct HTTP path resets the bar; on the expansion path progress
					// arrives through onDownloadProgress.
					if(!SupportedFeaturesHelper.isApkExpansionsSupported()){
						mHandler.post(new Runnable() {
							public void run() {
								if (progressBar != null) {
									progressBar.setProgress(0);
								}
							}
						});
					}
					// Starts a timed event, ended either after all files are done or in the catch
					// block.
					if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
						FlurryReportAPI.ReportEvent(DownloaderActivity.this.getString(R.string.DownloadTimeEvent), true);
					}
					if(!SupportedFeaturesHelper.isApkExpansionsSupported())
					{
						String urls[] = ResValuesManager.getUrls(DownloaderActivity.this, AppData.GetPackFilesManager());
						// try_count counts attempts on the current URL and is reset whenever the
						// loop moves on to the next one.
						int try_count = 0;
						int i = 0;
						// a file is downloaded again until it is no longer needed
						while (i < urls.length) {
							String url = urls[i];
							// A URL is passed over only when the manager no longer needs its file,
							// so a failed status, a CRC mismatch or a lost rename all lead to
							// another attempt on the same URL.
							if (!AppData.GetPackFilesManager().IsNeedFile(url)) {
								i++;
								try_count = 0;
								continue;
							}
							
							// Post-increment: checks see 0, 1, 2 and 3 and let four downloads
							// through; the fifth check sees 4 and ends the activity with
							// RESULT_USER_CANCELED.
							if (try_count++ > 3) {
								Log.e("Test", "the servers afgpack is checksum mismatched");
								setResult(RESULT_USER_CANCELED);
								finish();
								return;
							}
							
							// Last path segment of the URL, e.g. ".../files/a.afgpack" gives
							// "a.afgpack"; it names the local file and the progress label.
							int slash = url.lastIndexOf('/');
							String resName = url.substring(slash+1);
							Log.v("java", "downloading " + resName);
							Log.v("java", "from " + url);
							// An IOException from here skips to the catch below, which reports
							// FAILED and shows the connection-failed dialog.
							downloadFile(progressBar, progressTxt, new URL(url), resName);
							Log.v("java", "downloading " + resName + " done");
						}
						if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
							FlurryReportAPI.EndTimedEvent(DownloaderActivity.this.getString(R.string.DownloadTimeEvent));
							FlurryReportAPI.ReportDowloadEvent(DownloaderActivity.this, FlurryReportAPI.DownloadEventValue.COMPLETE, null);
						}
						// Posted so that afterDownload, which calls setResult and finish, runs on
						// the main thread.
						mHandler.post(new Runnable() {
							public void run() {
								try {
									afterDownload();
								} catch (Exception e) {
									processException(e);
								}
							}
						});
					}
					else
					{
						// On the expansion path the helper starts any required download from the
						// main thread, and completion comes back through onDownloadStateChanged.
						mHandler.post(new Runnable() {
							public void run() {
								if(SupportedFeaturesHelper.isApkExpansionsSupported()){
									mOBBSupportHelper.StartDownloadIfRequired();
								}
							}
						});
					}
				} catch (Exception e) {
					if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
						FlurryReportAPI.EndTimedEvent(DownloaderActivity.this.getString(R.string.DownloadTimeEvent));
						FlurryReportAPI.ReportDowloadEvent(DownloaderActivity.this, FlurryReportAPI.DownloadEventValue.FAILED, e.getMessage());
					}
					mHandler.post(new Runnable() {
						public void run() {
							// The dialog's OK or cancel handler then replaces this with
							// RESULT_USER_CANCELED before finishing.
							setResult(RESULT_CANCELED);
					        showMessageAndQuit( getString(R.string.ConnectionFailed));
						}
					});
				}
			}
			
			// Downloads one URL to GetDestinationFileName(resFileName), going through
			// resFileName.tmp so a partial file can be resumed on a later attempt or run.
			private void downloadFile(final ProgressBar progressBar,
					final TextView progressTxt, URL url, final String resFileName)
			throws IOException, FileNotFoundException {
				
				mHandler.post(new Runnable() {
					public void run() {
						progressTxt.setText(getDownloadTxt(resFileName));
					}
				});
				
				String destination = AppData.GetPackFilesManager().GetDestinationFileName(resFileName);
		        		        
		        String tmpPath = destination + ".tmp";
		        File tmpFile = new File(tmpPath);
		                
		        // File.length gives 0 when the .tmp file does not exist, so a fresh download sends
		        // no Range header.
		        final long already_downloaded_length = tmpFile.length();
		        
		        HttpGet request = null;
		        try {
					request = new HttpGet(url.toURI());	          
			        if (already_downloaded_length > 0) {
				        // For example, with 1000 bytes kept the header is "bytes=1000-", asking
				        // only for the rest of the file.
				        request.addHeader("Range", "bytes=" + already_downloaded_length + "-");
			        } 
				} catch (URISyntaxException e) {
					// Wrapped so the caller only has to handle IOException.
					throw new IOException(e);
				} 
		        
		        // A new client is made for each file and its connection manager is shut down at
		        // the end of the method.
		        HttpClient httpclient = new DefaultHttpClient();
		        HttpResponse response = httpclient.execute(request);
		        
		        InputStream input_stream = response.getEntity().getContent();  
		        		        
		        
		        int statuscode = response.getStatusLine().getStatusCode();
		        Log.v("engine", response.getStatusLine().toString());
				Log.v("engine", "code:" + statuscode);
				
				// Redirects and error statuses are only logged; nothing is written, so the file stays
				// needed and the outer loop spends another attempt on it.
				if ( statuscode == HttpStatus.SC_MOVED_TEMPORARILY || 
						statuscode == HttpStatus.SC_MOVED_PERMANENTLY ||
						statuscode == HttpStatus.SC_SEE_OTHER ||
						statuscode == HttpStatus.SC_TEMPORARY_REDIRECT ||
						statuscode >= HttpStatus.SC_BAD_REQUEST ){
			        Log.v("engine", response.getStatusLine().toString());
				} else {
			        // Content-Length is the size of this response body; for a 206 it is the
			        // remaining bytes, e.g. 1000 kept plus 4000 sent gives a maximum of 5000. A
			        // missing header throws, which reaches the outer catch.
			        int length = Integer.parseInt(response.getHeaders("Content-Length")[0].getValue());
			      
			        progressBar.setMax( (int)already_downloaded_length + length);			                       
			        		                		                
			        BufferedInputStream in = new BufferedInputStream(input_stream,BUFFER_SIZE);
						        	        
			        // A fresh download creates the empty .tmp file; a resumed one starts the bar
			        // at the bytes already kept.
			        if ( already_downloaded_length == 0) {
			        	tmpFile.createNewFile();	       
				    } else {	
				        progressBar.setProgress((int)already_downloaded_length);
				    }			        
				        		            	
				    // Opened in append mode only for a 206 answer, so resumed bytes follow the ones kept
				    // from earlier attempts or runs; a full 200 body replaces them.
				    FileOutputStream fos = new FileOutputStream(tmpFile, statuscode == HttpStatus.SC_PARTIAL_CONTENT);			    
				    BufferedOutputStream bout = new BufferedOutputStream(fos, BUFFER_SIZE);
				        
				    byte[] data = new byte[BUFFER_SIZE];	        	        
				    int count = 0;
				    int downloaded = 0;
				    // read returns -1 at the end of the stream, which ends the copy loop.
				    while ((count = in.read(data, 0, BUFFER_SIZE)) >= 0) {
				    	bout.write(data, 0, count);
				        downloaded += count;
				        // Copied to a final local so each posted Runnable shows the count reached
				        // at the moment it was posted.
				        final int pos = downloaded;  
				        mHandler.post(new Runnable() {
				            public void run() {
				            	progressBar.setProgress( pos + (int)already_downloaded_length);
				                }       
				            });
				        }
				    // Closing flushes the output buffer, so the file is complete before the CRC
				    // check and rename.
				    bout.close();
				    in.close();			        			        
			
				    // Only names containing "afgpack" are CRC-checked; other files are renamed as
				    // they are. Deleting a failed file makes the next attempt start again from
				    // byte 0.
				    if ( resFileName.indexOf("afgpack") == -1  || nativeCheckFileCRC(tmpPath)) {
				    	tmpFile.renameTo(new File(destination));	    
				    } else 	{			  	
				    	tmpFile.delete();			
				    }
				}
				httpclient.getConnectionManager().shutdown();
			}
        }, "1");
        t.start();
	}

	/**
	 * Runs only on the expansion path and only when the pause button exists. The pause label
	 * follows the helper's pause state, and with a known total the percent is computed, e.g. 50 MB
	 * of 200 MB gives 25 and the text "... 50Mb/200Mb (25%)", with megabytes rounded down by
	 * integer division.
	 */
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// progress.mOverallProgress - Current number of bytes downloaded so far
		// progress.mOverallTotal - Total number of bytes to download
		long downloadedSize = progress.mOverallProgress;
		long overallSize = progress.mOverallTotal;
		
		if(SupportedFeaturesHelper.isApkExpansionsSupported()){
			final Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
			if(pause_button != null){
				if(mOBBSupportHelper.isPauseActive()){
					pause_button.setText(R.string.downloading_resume);
				}else {
					pause_button.setText(R.string.downloading_pause);
				}
				if(overallSize > 0){
					int percent = (int)(100*downloadedSize/overallSize);
					// Stays null while paused with nothing downloaded, which clears the status
					// text.
					String progress_text = null;
					if(downloadedSize > 0){
						progress_text = this.getString(R.string.downloading)+" "+downloadedSize/(1024*1024)+"Mb/"+overallSize/(1024*1024)+"Mb ("+percent+"%)";
					}else if(!mOBBSupportHelper.isPauseActive()){
						progress_text = this.getString(R.string.downloading_sending_request);
					}
					TextView downloading_status = getDownloadProgressTxt();
					downloading_status.setText(progress_text);
					ProgressBar progressBar = getDownloadProgressBar();
					progressBar.setProgress(percent);
				}
			}
		}
		
	}

	/**
	 * On completion, if the helper reports a connected client, it reports the event, stops the
	 * helper and finishes with RESULT_OK. The two cellular-permission pause states either grant
	 * cellular downloading at once, if it is already permitted, or pause and ask, unless the
	 * dialog is already open. Every state except an ignored completion then shows its status
	 * string.
	 */
	public void onDownloadStateChanged(int newState) {
		if(newState == STATE_COMPLETED){
			// A completion that arrives while no client is connected is ignored, and no status
			// text is set.
			if(!mOBBSupportHelper.DownloaderClientConnected()){
				return;
			}
			if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
				FlurryReportAPI.EndTimedEvent(DownloaderActivity.this.getString(R.string.DownloadTimeEvent));
				FlurryReportAPI.ReportDowloadEvent(DownloaderActivity.this, FlurryReportAPI.DownloadEventValue.COMPLETE, null);
			}
			try {
				if(SupportedFeaturesHelper.isApkExpansionsSupported()){
					// The helper is stopped before the activity finishes.
					mOBBSupportHelper.onStop();
				}
				afterDownload();
			} catch (Exception e) {
				processException(e);
			}
		// paused, cellular downloading needs permission
		}else if((newState == STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION || newState == STATE_PAUSED_NEED_CELLULAR_PERMISSION) && !mAskForCellularDialogIsVisible) {
			if(!mOBBSupportHelper.cellularPermissionGranted()){
				mOBBSupportHelper.setPause(true);
				final Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
				pause_button.setText(R.string.downloading_resume);
				askForCellularDownloadingPermission();
			}else {
				mOBBSupportHelper.grantCellularDownloading();
				final Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
				pause_button.setText(R.string.downloading_pause);
			}
		}
		// show state on the screen
		int messageStringId = Helpers.getDownloaderStringResourceIDFromState(newState);
		TextView downloading_status = getDownloadProgressTxt();
		if(downloading_status != null){
			downloading_status.setText(messageStringId);
		}
	}
	/**
	 * Yes grants cellular downloading and sets the button back to "pause"; No keeps the download
	 * paused. Both clear the visibility flag.
	 */
	private void askForCellularDownloadingPermission() {
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.app_name);
		
		alertDialog.setMessage(getString(R.string.downloading_ask_cellular_permission_dialog));
		 
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mOBBSupportHelper.grantCellularDownloading();
				final Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
				pause_button.setText(R.string.downloading_pause);
				mAskForCellularDialogIsVisible = false;
			}
		} );
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mOBBSupportHelper.setPause(true);
				mAskForCellularDialogIsVisible = false;
			}
		} );
		mAskForCellularDialogIsVisible = true;
		alertDialog.show();
	}
    
}
