/*
 * Declares the actions a live-session screen hands to its presenter: handling clicks, loading and
 * deleting the live, and uploading picked images tagged with an action code.
 */
package com.torlatec.webrtcclient.conference.presenter;

import android.view.View;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;

public interface LivePresenter {

    /**
     * 把控件的点击交给Presentator处理
     */
    void onViewClick(View v);

    /**
     * 加载直播的设定值
     */
    void loadLiveAttribute();

    void deleteLive();

    /**
     * 上传图片
     */
    void uploadImages(ArrayList<LocalMedia> selectMedia, int action);
}
