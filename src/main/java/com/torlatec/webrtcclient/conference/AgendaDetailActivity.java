/*
 * Shows one agenda text, passed in the launching intent under agendaContentKey, in a scrolling
 * text view. Both back controls close the screen. onCreate reads the extra before binding the
 * views, so the text is set once at creation.
 */
package com.torlatec.webrtcclient.conference;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;

public class AgendaDetailActivity extends CCIBaseActivity implements View.OnClickListener  {

	public static String agendaContentKey = "AGENDACONTENT";
	
	private String agendaContent = "";
	
	/**
	 * With no extras the content stays the empty string, and a missing key also falls back to it,
	 * so the text view is never given null.
	 */
	private void loadAgendaContent(){
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			agendaContent = bundle.getString(agendaContentKey, "");
		}
	}
	
	private void bindViews(){
		((TextView)findViewById(R.id.back_text)).setOnClickListener(this);
		((ImageView)findViewById(R.id.back_image)).setOnClickListener(this);
		
		TextView contentTextView = findViewById(R.id.agenda_detail_text);
		// The scrolling movement method lets a long agenda scroll inside the text view itself.
		contentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		contentTextView.setText(agendaContent);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_text:
		case R.id.back_image:
			finish();
			break;
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agenda_detail);
		
		loadAgendaContent();
		bindViews();
	}
	
	
}
