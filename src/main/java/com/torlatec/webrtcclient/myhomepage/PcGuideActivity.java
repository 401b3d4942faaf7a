/*
 * Displays the PC guide image on a white background below a translucent status bar. A back icon
 * and a back text both just finish the activity.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.ui.MatrixImageView;

public class PcGuideActivity extends CCIBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike HelpActivity, the status bar call here comes after super.onCreate, though still
        // before setContentView.
        AppHelper.setTranslucentStatusBar(this);
        setContentView(R.layout.activity_pc_guide);

        MatrixImageView pcGuideImage = findViewById(R.id.pc_guide_image);
        // The white background shows in any part of the view that the guide image leaves
        // uncovered.
        pcGuideImage.setBackgroundColor(Color.WHITE);

        ImageView backImage = findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView backText = findViewById(R.id.back_text);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
