/*
 * Reuses the OtherMethodsActivity screen and only swaps in the find-password string as its title.
 */
package com.torlatec.webrtcclient.login;

import android.view.View;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

public class ForgetPasswordActivity extends OtherMethodsActivity implements
		View.OnClickListener {

	@Override
	protected void initTitle() {
		((TextView)findViewById(R.id.title_text)).setText(getResources().getText(R.string.str_find_pwd));
	}

}
