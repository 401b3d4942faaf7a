/*
 * Downloads one file named by a ConferenceItem passed in the intent, saves it in a cci folder on
 * external storage, and opens it. A worker thread streams the response into a .part file and adds
 * to downedFileLength as it goes. It posts what 2 messages that progressHandler turns into a
 * percentage against the expected length. Once the part file is renamed to its final name, what 1
 * fills the bar and hands the file to a viewer or to OpenFileFaileActivity, then the screen
 * closes.
 */
package com.torlatec.webrtcclient.conference;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.FileIntentHelper;
import com.torlatec.webrtcclient.update.HttpConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class DownLoadActivity extends CCIBaseActivity implements View.OnClickListener {

	private MyApplication app;
	private ProgressBar progressBar;
	private int fileLength;
	private int downedFileLength = 0;
	private ConferenceItem fileBean;
	public static String fileBeanKey = "CONFILEBEAN";
	private File saveDir;
	
	private void bindViews(){
		TextView filenameTextView = findViewById(R.id.filename_text);
		filenameTextView.setText(fileBean.getEmail());
		TextView cancelTextView = findViewById(R.id.cancle_text);
		cancelTextView.setOnClickListener(this);
		
		progressBar = findViewById(R.id.download_progressbar);
		
	}
	
	private void loadFileBean(){
		Bundle bundle = getIntent().getExtras();
		fileBean = (ConferenceItem) bundle.get(fileBeanKey);
		
	}
	
	/**
	 * Runs on a worker thread and reports through progressHandler: what 2 after each chunk, and
	 * what 1 once the whole file is saved. A failure shows a toast.
	 */
	private void startDownload(){
		new Thread(){
			@Override
			public void run() {
				try{
					// The expected length for the percentage comes from getTimestamp, truncated to
					// int. The local fileLength below, taken from the response, is only logged.
					fileLength =  (int) fileBean.getTimestamp();
					String email = fileBean.getEmail();
					String path = fileBean.getRole();
					// The getEmail value is encoded twice. "a b.txt" becomes "a+b.txt" and then
					// "a%2Bb.txt". It is formatted into the URL with the raw getRole value and the
					// session token, which is also sent as a JSESSIONID cookie.
					String path_encode = URLEncoder.encode(email,"UTF-8");  
					path_encode = URLEncoder.encode(path_encode, "UTF-8");
					String download_url = String.format(app.getPortalServerUrl(R.string.api_download_file), 
							   path,path_encode,app.getUserInfo().getToken());  
					Log.d("loadFile filepath", path);
					Log.d("loadFile filename", path_encode);
					Log.d("loadFile url", download_url);
					HttpURLConnection conn = HttpConnector.openConnection(download_url);
					conn.setRequestProperty("cookie", "JSESSIONID="+ app.getUserInfo().getToken());
					conn.connect();
					int code = conn.getResponseCode(); 
					Log.d("DownLoadActivity", "code" + "    " + code);
					if (code == 200) {
						InputStream in = conn.getInputStream();  
						long fileLength = conn.getContentLength();
						Log.d("conn.length", fileLength+"");
						FileOutputStream out = null;
						if (in != null) {  
							File file = resolveDownloadFile();
							Log.d("file path", file.getPath());
							// Written under another name until whole, so the list never takes a
							// cancelled or broken download for the file.
							File part = new File(file.getPath() + ".part");
							out = new FileOutputStream(part);  
							byte[] bytes = new byte[1024];
							int len ;
							// Cancelling closes the screen, which stops the download.
							while(!isFinishing() && (len=in.read(bytes))!=-1){
								out.write(bytes, 0,len);
								Message m =Message.obtain();
								m.what = 2;
								
								downedFileLength = len + downedFileLength;
								
								progressHandler.sendMessage(m);
							}
							
							// The rename happens only when the screen was not closed mid-stream.
							// Otherwise the partial file is deleted, so only a finished download
							// takes the final name.
							if (!isFinishing() && part.renameTo(file)) {
								notifyDownloadDone();
							} else {
								part.delete();
							}
						}
						out.flush();
						if(out != null)
							out.close();
					}
				} catch(Exception e){
					e.printStackTrace();
					AppHelper.showToast(DownLoadActivity.this, getString(R.string.str_error_request));
				}
				
			}
		}.start();
	}
	
	/**
	 * The name is the trimmed getName value plus the trimmed getEmail value. Its canonical path
	 * must lie inside saveDir, or an IOException is thrown, which the download catch turns into an
	 * error toast.
	 */
	private File resolveDownloadFile() throws IOException {
		File file = new File(saveDir.getPath(), fileBean.getName().trim() + fileBean.getEmail().trim());
		String basePath = saveDir.getCanonicalPath();
		if(!file.getCanonicalPath().startsWith(basePath + File.separator)){
			throw new IOException("Invalid file name: " + file.getPath());
		}
		return file;
	}
	
	/**
	 * Builds the same path as resolveDownloadFile, without the folder check. Whether a viewer
	 * opens the file or the fallback screen is shown, this screen then finishes.
	 */
	private void openDownloadedFile(){
		File fileToOpen = new File(saveDir.getPath(), fileBean.getName().trim() + fileBean.getEmail().trim());
		try{
			startActivity(FileIntentHelper.getOpenFileIntent(fileToOpen));
			closeActivity();
		}catch (ActivityNotFoundException e) {
			Intent intent = new Intent(DownLoadActivity.this, OpenFileFaileActivity.class);
			intent.putExtra(fileBeanKey, fileBean);
			startActivity(intent);
			closeActivity();
		}
	}
	
	
	private void notifyDownloadDone(){
		Message m =Message.obtain();
		m.what = 1;
		progressHandler.sendMessage(m);
	}
	
	private void closeActivity(){
		finish();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancle_text:
			closeActivity();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_load);
		app = MyApplication.getInstance();
		loadFileBean();
		bindViews();
		// The folder is created if it is missing, before the download thread starts writing into
		// it.
		saveDir = new File(Environment  
                .getExternalStorageDirectory() + "/cci/");  
        if (!saveDir.exists()) {  
            saveDir.mkdirs();  
        } 
		startDownload();
	}
	
	/**
	 * Created along with the activity on the main thread, so handleMessage runs there and may
	 * update the progress bar.
	 */
	private Handler progressHandler = new Handler(){  
        @Override  
        public void handleMessage(Message msg){  
            switch (msg.what) {  
            case 1:  
            	progressBar.setProgress(100);
				SystemClock.sleep(1000);
				openDownloadedFile();
                break;

            case 2:  
            	
            	// A non-positive expected length leaves the progress at 0 and avoids a division by
            	// zero. Otherwise 512000 of 1024000 bytes gives 50.
            	int progress = 0;
            	if(fileLength > 0){
            		progress = downedFileLength * 100/fileLength;
            	}
            	Log.d("progress", "downedFileLength   " + downedFileLength);
            	Log.d("progress", "fileLength   " + fileLength);
            	Log.d("progress", "progress   " + progress);
            	progressBar.setProgress(progress);
                break;  
            default:  
                break;  
            }  
        }  
    };  
}
