/*
 * Displays the name and a type icon for a file passed in through the launching Intent, with a back
 * button as its only control. The file arrives as a ConferenceItem under
 * DownLoadActivity.fileBeanKey, and its getEmail value serves as the file name both for display
 * and for picking the icon.
 */
package com.torlatec.webrtcclient.conference;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;

public class OpenFileFaileActivity extends CCIBaseActivity implements View.OnClickListener{

	/***********************************************	重要变量	*******************************************/
	private ConferenceItem fileInfo;
	private TextView fileNameText;
	private ImageView fileTypeImage;
	
	/***********************************************  初始化功能	*******************************************/
	/**
	 * 加载所有参数
	 */
	private void loadArguments(){
		Bundle extra = getIntent().getExtras();
		Object obj = extra.get(DownLoadActivity.fileBeanKey);
		// The extra must be a ConferenceItem or null; any other type throws ClassCastException
		// here.
		fileInfo = (ConferenceItem) obj;
	}
	
	/**
	 * 初始化界面元素
	 */
	private void initViews(){
		// 返回按钮
		LinearLayout back = findViewById(R.id.back_button);
		back.setOnClickListener(this);
		
		fileNameText = findViewById(R.id.filename_text);
		fileTypeImage = findViewById(R.id.filetype_img);
	}
	
	/**
	 * 显示文件文件名和文件类型
	 */
	private void showFileIcon(){
        // The shown name comes from getEmail; the extension test below uses the same string.
        String title = fileInfo.getEmail();
		fileNameText.setText(title);
		// 文件类型 (a name without a dot gets the unknown icon)
		String ext = title.substring(Math.max(title.lastIndexOf("."), 0), title.length());
		// ext runs from the last dot to the end, so "report.final.PDF" gives ".PDF". Matching is
		// case-sensitive, so that name falls to the unknown icon just as ".pdf" would not.
		switch (ext) {
		case ".docx":
		case ".doc":
			fileTypeImage.setImageResource(R.drawable.word);
			break;
		case ".xlsx":
		case ".xls":
			fileTypeImage.setImageResource(R.drawable.excel);
			break;
		case ".pps":
		case ".ppt":
		case ".pptx":
			fileTypeImage.setImageResource(R.drawable.ppt);
			break;
		case ".txt":
			fileTypeImage.setImageResource(R.drawable.txt);
			break;
		case ".pdf":
			fileTypeImage.setImageResource(R.drawable.pdf);
			break;
		case ".jpeg":
		case ".png":
		case ".jpg":
		case ".gif":
			fileTypeImage.setImageResource(R.drawable.pic);
			break;
		case ".zip":
		case ".rar":
		case ".rar5":
			fileTypeImage.setImageResource(R.drawable.zip);
			break;
		default:// other
			fileTypeImage.setImageResource(R.drawable.unknow);
			break;
		}
	}
	
	private void closeActivity(){
		finish();
	}
	
	/***********************************************	页面控制函数	*******************************************/
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			closeActivity();
			break;

		default:
			break;
		}
	}
	
 
	/***********************************************  生命周期	*******************************************/
	
	/*
	 * (non-Javadoc)
	 * @see com.torlatec.webrtcclient.CCIBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.setTranslucentStatusBar(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_file_faile);
		
		// Order matters: loadArguments fills fileInfo and initViews finds the two widgets before
		// showFileIcon uses both.
		loadArguments();
		initViews();
		showFileIcon();
	}
	
	
}
