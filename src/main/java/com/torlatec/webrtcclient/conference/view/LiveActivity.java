/*
 * Drives the screen for creating or editing a live broadcast, and for viewing one that has ended.
 * onCreate reads the conference and a type flag from the intent. It then builds a
 * LivePresenterImpl over the shared liveModel and liveEntity. initViews picks either the editable
 * layout, with a grid of intro images, or the ended layout, with a read-only list. Every click
 * goes to the presenter, which calls back through the ConferenceActions methods to fill the form,
 * open pickers, show toasts and dialogs, and read the form back as JSON. Text watchers and
 * onActivityResult write user edits into liveModel, the same object the presenter holds.
 */
package com.torlatec.webrtcclient.conference.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.squareup.picasso.Picasso;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.conference.Conference;
import com.torlatec.webrtcclient.conference.LiveInfo;
import com.torlatec.webrtcclient.conference.LiveInfoParser;
import com.torlatec.webrtcclient.conference.adapter.ImageListAdapter;
import com.torlatec.webrtcclient.conference.adapter.PictureGridAdapter;
import com.torlatec.webrtcclient.conference.presenter.LivePresenter;
import com.torlatec.webrtcclient.conference.presenter.LivePresenterImpl;
import com.torlatec.webrtcclient.ui.ToggleButton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for every button and popup row, for grid item clicks and for the
 * playback toggle.
 */
public class LiveActivity extends CCIBaseActivity implements View.OnClickListener, ConferenceActions, AdapterView.OnItemClickListener, ToggleButton.OnToggleChangedListener{

    public static int requestLiveTypeCode = 42;
    public static String TAG = "LiveActivity";
    /**
     * Request code for LiveTypeActivity; the result is only used when it also carries
     * LiveTypeActivity.resultCode.
     */
    public static int requestTypeCode = 57;
    /**
     * Request code for LiveImgActivity, which returns the edited image list and the ids of removed
     * server images.
     */
    public static int requestImgCode = 874;

    private MyApplication app;
    /**
     * Handle returned by ButterKnife.bind in onCreate; unbind in onDestroy clears every bound view
     * field.
     */
    private Unbinder unbinder;
    private Bitmap bitmap = null;
    /**
     * Cover-change popup, kept so that showParticipants can dismiss it after a picker launch, on a
     * touch, or in onDestroy.
     */
    private PopupWindow popupWindow;
    private Dialog loadingDialog;

    private PictureGridAdapter gridAdapter;
    private ImageListAdapter listAdapter;

    /**
     * Form state shared by reference with the presenter; edits, picker results and loaded
     * attributes all land here.
     */
    private LiveInfo liveModel = new LiveInfo();
    private Conference liveEntity = new Conference();

    /**
     * Images shown by whichever adapter is active. Both adapters wrap this same list, so it is
     * changed in place and never reassigned.
     */
    private ArrayList<LocalMedia> selectedMedia = new ArrayList<>();
    /**
     * Server images as loaded in startRecording; getSelectedMedia uses them to tell new picks from
     * existing ones.
     */
    private ArrayList<LocalMedia> originalMedia = new ArrayList<>();
    /**
     * Ids of server images removed in LiveImgActivity, gathered across visits and handed out by
     * getSelectedPaths.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * 0 gives the create layout and 1 the modify layout; any other value leaves the layout's
     * default visibility.
     */
    private int liveType;
    /**
     * lookBack value at load time, compared with the current one in isSpeakerOn.
     */
    private boolean originalPlayback = false;

    private LivePresenter presenter;

    @BindView(R.id.ready_view)
    public View ready_view;
    @BindView(R.id.end_view)
    public View end_view;

    @BindView(R.id.back_button)
    public View back_button;
    @BindView(R.id.title_text)
    public TextView title_text;
    @BindView(R.id.ok_text)
    public TextView ok_btn;

    @BindView(R.id.warm_up_img)
    public ImageView warm_up_img;
    @BindView(R.id.live_title_text1)
    public EditText live_title_text1;
    @BindView(R.id.content_type_relative)
    public View content_type_relative;
    @BindView(R.id.live_content_edit)
    public EditText live_content_edit;
    @BindView(R.id.content_type_text)
    public TextView content_type_text;
    @BindView(R.id.pay_type_viewgroup)
    public View pay_type_viewgroup;
    @BindView(R.id.pay_type_text)
    public TextView pay_type_text;
    @BindView(R.id.pay_type_img)
    public ImageView pay_type_img;
    @BindView(R.id.live_password)
    public EditText live_password;
    @BindView(R.id.playback_togbtn)
    public ToggleButton playback_togbtn;
    @BindView(R.id.live_delete_text)
    public TextView live_delete_btn;

    @BindView(R.id.live_title_text)
    public TextView live_title_text;
    @BindView(R.id.live_status_text)
    public TextView live_status_text;
    @BindView(R.id.time_text)
    public TextView time_text;
    @BindView(R.id.time2_text)
    public TextView time2_text;
    @BindView(R.id.type_text)
    public TextView type_text;
    @BindView(R.id.live_content)
    public TextView live_content;

    @BindView(R.id.delete_live_btn)
    public TextView delete_live_btn;
    @BindView(R.id.playback_btn)
    public TextView playback_btn;

    @BindView(R.id.add_img)
    public View add_img;
    @BindView(R.id.gridview)
    public GridView gridview;
    @BindView(R.id.listview)
    public ListView listView;

    @BindView(R.id.live_endbtn_group)
    public ViewGroup live_endbtn_group;

    /**
     * Routes both popup rows to onClick, so the presenter handles them like any other view.
     */
    private void bindPopupListeners(View popupView)
    {
        View change_img_btn = popupView.findViewById(R.id.change_img_relative);
        View cancel_btn = popupView.findViewById(R.id.cancel_relative);
        change_img_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
    }

    /**
     * Removes from liveModel's intro image ids, in place, every id that appears in deletePidList.
     * After a removal the index steps back, so the element that slid into slot i is checked too.
     * Example: ids [a,b,c] with deletions [a,b] removes a at i=0, rechecks b at i=0, removes it,
     * and leaves [c].
     */
    private void removeSelectedImgs(ArrayList<String> deletePidList)
    {
        ArrayList<String> pidList = liveModel.getIntroduceImgs();
        for (int i = 0; i < pidList.size(); i++)
        {
            for (int j = 0; j < deletePidList.size(); j++)
            {
                if (pidList.get(i).equals(deletePidList.get(j)))
                {
                    pidList.remove(i);
                    i--;
                    break;
                }
            }
        }
    }

    /**
     * Expects the intent to carry extras holding the conference bean. It must run before the
     * presenter is built, because it replaces liveEntity with the intent's conference. The
     * conference title is stored as liveModel's conference id.
     */
    private void readIntent()
    {
        Bundle b = getIntent().getExtras();
        liveEntity = (Conference) b.get(BroadcastActions.extraConferenceBean);
        liveType = b.getInt("type",0);
        liveModel.setConferenceId(liveEntity.getTitle());
    }

    /**
     * Needs presenter to exist already, because type 1 asks it to load the live attributes, which
     * later arrive through startRecording. The title field's hint is the conference location,
     * which getConferenceInfo falls back to when no title is typed.
     */
    private void initViews()
    {
        switch (liveType) {
            case 0:
                title_text.setText(getString(R.string.str_live_create));
                ok_btn.setVisibility(View.VISIBLE);
                ready_view.setVisibility(View.VISIBLE);
                end_view.setVisibility(View.GONE);
                live_delete_btn.setVisibility(View.GONE);
                live_endbtn_group.setVisibility(View.GONE);
                setupGrid();
                break;
            case 1:
                title_text.setText(getString(R.string.str_modify_meeting));
                setupByType();
                presenter.loadLiveAttribute();
                break;
            default:
                break;
        }

        live_title_text1.setHint(liveEntity.getLocation());

        warm_up_img.setOnClickListener(this);
        back_button.setOnClickListener(this);
        content_type_relative.setOnClickListener(this);
        pay_type_viewgroup.setOnClickListener(this);
        add_img.setOnClickListener(this);
        ok_btn.setOnClickListener(this);
        playback_btn.setOnClickListener(this);
        live_delete_btn.setOnClickListener(this);
        delete_live_btn.setOnClickListener(this);
        playback_togbtn.setOnToggleChanged(this);
        // The three watchers copy each edit into liveModel, so getConferenceInfo reads the latest
        // text without querying the views.
        live_content_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                liveModel.setIntroduce(s.toString());
            }
        });
        live_title_text1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                liveModel.setTitle(s.toString());
            }
        });
        live_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                liveModel.setPassword(s.toString());
            }
        });
    }

    /**
     * Layout for an existing live. An ended live gets the read-only list and end buttons; any
     * other state gets the editable form with the delete button and the clickable grid.
     */
    private void setupByType()
    {
        if (liveEntity.getLiveState() == Conference.LiveState.Live_End) {//已结束
            ok_btn.setVisibility(View.GONE);
            ready_view.setVisibility(View.GONE);
            end_view.setVisibility(View.VISIBLE);
            live_endbtn_group.setVisibility(View.VISIBLE);
            setupList();
        } else {// 未开始
            ok_btn.setVisibility(View.VISIBLE);
            ready_view.setVisibility(View.VISIBLE);
            live_delete_btn.setVisibility(View.VISIBLE);
            end_view.setVisibility(View.GONE);
            live_endbtn_group.setVisibility(View.GONE);
            setupGrid();
        }
    }

    /**
     * Grid items open the picker or the image editor through onItemClick.
     */
    private void setupGrid()
    {
        gridAdapter = new PictureGridAdapter(LiveActivity.this, selectedMedia);
        gridview.setAdapter(gridAdapter);
        gridview.setOnItemClickListener(this);
    }

    /**
     * The list gets no item listener, so an ended live shows its images without editing.
     */
    private void setupList()
    {
        listAdapter = new ImageListAdapter(LiveActivity.this, selectedMedia);
        listView.setAdapter(listAdapter);
    }

    /**
     * 根据直播信息初始化UI
     */
    @Override
    public void startRecording()
    {
        // Fills both layouts from liveModel once it is loaded. A paid live locks the pay-type row
        // and hides its arrow; only a free one keeps it clickable.
        if (liveModel.getPayType().equals((LiveInfo.PayType.Free)))
        {
            pay_type_text.setText(getString(R.string.str_live_free2));
            pay_type_img.setVisibility(View.VISIBLE);
            pay_type_viewgroup.setEnabled(true);
        }
        else
        {
            pay_type_text.setText(getString(R.string.str_live_pay2));
            pay_type_img.setVisibility(View.GONE);
            pay_type_viewgroup.setEnabled(false);
        }
        // The cover can no longer be changed once the live has ended.
        if (liveModel.getLiveStatus().equals(Conference.LiveState.Live_End))
        {
            warm_up_img.setEnabled(false);
        }
        // Saved so isSpeakerOn can tell whether playback was flipped since loading.
        originalPlayback = liveModel.isLookBack();

        // Each server image id becomes a LocalMedia whose compress path is a download URL built
        // from the portal template, the id and the user token. Adding it to originalMedia as well
        // lets getSelectedMedia leave it out of uploads.
        if (liveModel.getIntroduceImgs().size() > 0)
        {
            for (int i = 0; i < liveModel.getIntroduceImgs().size(); i++)
            {
                LocalMedia localMedia = new LocalMedia();
                localMedia.setCompressPath(String.format(app.getPortalServerUrl(R.string.api_download_file), liveModel.getIntroduceImgs().get(i).toString(), "", app.getUserInfo().getToken()));
                selectedMedia.add(localMedia);
                originalMedia.add(localMedia);
            }
            // The separate add button is hidden once there are images.
            add_img.setVisibility(View.GONE);
            refreshAdapters();
        }
        if (! AppHelper.isInvalidString(liveModel.getImgUrl()))
        {
            String URL = String.format(app.getPortalServerUrl(R.string.api_download_file), liveModel.getImgUrl(), "", app.getUserInfo().getToken());
            Picasso.get().load(URL).into(warm_up_img);
        }
        live_title_text1.setText(liveModel.getTitle());
        live_content_edit.setText(liveModel.getIntroduce());
        content_type_text.setText(LiveInfoParser.getTypeLabel(this, liveModel.getContentType()));
        live_password.setText(liveModel.getPassword());

        if (liveModel.isLookBack())
        {
            playback_togbtn.setToggleOn();
            playback_btn.setText(getString(R.string.str_live_close_playback));
        }
        else
        {
            playback_togbtn.setToggleOff();
            playback_btn.setText(getString(R.string.str_live_open_playback));
        }
        live_title_text.setText(liveModel.getTitle());
        live_content.setText(liveModel.getIntroduce());
        type_text.setText(LiveInfoParser.getTypeLabel(this, liveModel.getContentType()));
        time_text.setText(DateUtils2.formatChineseDateWeekTime(liveModel.getStartTime()));
        // Duration in whole minutes, truncated: a start of 0 and an end of 5,430,000 ms give 5430
        // s, which becomes 90 minutes. An end time of 0 means none is recorded, so a fixed
        // zero-minute label is shown.
        if (liveModel.getEndTime() != 0)
            time2_text.setText(DateUtils2.formatDuration((int) ((liveModel.getEndTime() - liveModel.getStartTime()) / 1000 / 60)));
        else
            time2_text.setText("0分钟");
    }

    @Override
    public void setVideoLayout(int code)
    {
        // Code 1 (cover) allows one image. Code 188 (intro images) allows nine in total, so 3
        // already picked leaves 6. Any other code leaves 0. The code is also the request code that
        // onActivityResult switches on.
        int maxSetNum = 0;
        switch (code)
        {
            case 1://编辑
                maxSetNum = 1;
                break;
            case 188:
                maxSetNum = 9 - selectedMedia.size();
                break;
        }
        PictureSelector.create(LiveActivity.this)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(maxSetNum)// 最大图片选择数量
                .imageSpanCount(4)// 每行显示个数
                .selectionMode(PictureConfig.MULTIPLE)
                .previewImage(true)// 是否可预览图片
                .isCamera(false)// 是否显示拍照按钮
                .imageFormat(PictureMimeType.PNG)// 拍照保存图片格式后缀
                .isZoomAnim(true)// 图片列表点击 缩放效果
                .sizeMultiplier(0.5f)// 加载图片大小 0~1之间
                .setOutputCameraPath("/CustomPath")// 自定义拍照保存路径
                .enableCrop(false)// 是否裁剪
                .compress(true)// 是否压缩
                .isGif(false)// 是否显示gif图片
                .previewEggs(true)//预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                .cropCompressQuality(60)// 裁剪压缩质量
                .minimumCompressSize(100)// 小于100kb的图片不压缩
                .synOrAsy(true)//同步true或异步false 压缩
                .forResult(code);//结果回调onActivityResult code
        // Closes the cover popup, if it is showing, once the picker has been launched.
        showParticipants();
    }
    @Override
    public void sendChatMessage(String message)
    {
        // Shows the message as a toast; used for validation and playback notices.
        AppHelper.showToast(LiveActivity.this, message);
    }

    /**
     * 删除直播
     */
    @Override
    public void inviteParticipant(String message, String password)
    {
        // Confirmation before deleting. The positive button carries the cancel label and only
        // dismisses. The negative button is labelled with the password argument and asks the
        // presenter to delete.
        new AlertDialog.Builder(LiveActivity.this)
                .setTitle(getString(R.string.str_live_delete))
                .setMessage(message)
                .setPositiveButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.deleteLive();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onToggle(boolean flag)
    {
        // Only the model changes; the toggle already shows its own state.
        liveModel.setLookBack(flag);
    }

    /**
     * 选择内容类型
     */
    @Override
    public void muteMicrophone()
    {
        // The type picker receives the current model, and its answer is read back under
        // requestTypeCode.
        Intent i = new Intent(LiveActivity.this, LiveTypeActivity.class);
        i.putExtra(BroadcastActions.extraLiveBean, liveModel);
        startActivityForResult(i, requestTypeCode);
    }

    /**
     * 支付方式
     */
    @Override
    public void unmuteMicrophone()
    {
        // Started without asking for a result; onActivityResult has no branch for this screen.
        startActivity(new Intent(LiveActivity.this, LivePayTypeActivity.class));
    }

    /**
     * 跳转到成功页面
     */
    @Override
    public void switchCamera()
    {
        // Passes the model, conference and type on to the success screen without finishing this
        // one.
        Intent it = new Intent(LiveActivity.this, LiveSuccessActivity.class);
        it.putExtra(BroadcastActions.extraLiveBean, liveModel);
        it.putExtra(BroadcastActions.extraConferenceBean, liveEntity);
        it.putExtra("type", liveType);
        startActivity(it);
    }

    /**
     * 显示更换封面弹窗
     */
    @Override
    public void toggleCamera()
    {
        // Opens a full-screen, focusable popup for changing the cover. Any touch on its root view
        // dismisses it through showParticipants, and returning false leaves the event unconsumed.
        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.popup_change_img, null, false);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        bindPopupListeners(popupView);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        popupView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                showParticipants();
                return false;
            }
        });
    }

    /**
     * Notifies whichever adapter setupGrid or setupList created; at most one exists per layout, so
     * the null checks skip the other.
     */
    public void refreshAdapters()
    {
        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }

    @Override
    public ArrayList<LocalMedia> getSelectedMedia()
    {
        // Keeps only images not already on the server by dropping every pick whose compress path
        // matches an original. Example: two originals plus one new pick yield a list holding only
        // the new pick.
        ArrayList<LocalMedia> selectedList = new ArrayList<>();
        selectedList.addAll(selectedMedia);
        for (LocalMedia sm1 : selectedMedia)
            for (LocalMedia sm2 : originalMedia)
                if (sm1.getCompressPath().equals(sm2.getCompressPath()))
                    selectedList.remove(sm1);
        return selectedList;
    }

    @Override
    public ArrayList<String> getSelectedPaths()
    {
        // Returns the field itself, so callers also see later additions.
        return selectedPaths;
    }

    @Override
    public JSONObject getConferenceInfo()
    {
        JSONObject jsonObject = new JSONObject();
        ArrayList<String> imgPids = liveModel.getIntroduceImgs();

        // Joins image ids with semicolons and no trailing separator, so [a, b, c] gives a;b;c.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < imgPids.size(); i++)
        {
            if (i != imgPids.size() - 1)
                sb.append(imgPids.get(i) + ";");
            else
                sb.append(imgPids.get(i));
        }
        String imgPid = sb.toString();

        // Content types map to 1 through 5 in the order tested; any other value becomes 6.
        int contentType = liveModel.getContentType() == LiveInfo.ContentType.Conference ? 1
                : liveModel.getContentType() == LiveInfo.ContentType.Training ? 2
                  : liveModel.getContentType() == LiveInfo.ContentType.Lecture ? 3
                    : liveModel.getContentType() == LiveInfo.ContentType.Release ? 4
                      : liveModel.getContentType() == LiveInfo.ContentType.BBS ? 5 : 6;
        // Free maps to 0 and anything else to 1.
        int payType = liveModel.getPayType() == LiveInfo.PayType.Free ? 0 : 1;

        // An unset title falls back to the hint, which is the conference location, and this also
        // writes it into liveModel.
        if (AppHelper.isInvalidString(liveModel.getTitle()))
            liveModel.setTitle(live_title_text1.getHint().toString());
        // A failed put is only logged, so the object may lack the keys after it.
        try
        {
            jsonObject.put("id", liveModel.getId());
            jsonObject.put("conferenceId", liveModel.getConferenceId());
            jsonObject.put("imgUrl", liveModel.getImgUrl());
            jsonObject.put("password", liveModel.getPassword());
            jsonObject.put("introduce", liveModel.getIntroduce());
            jsonObject.put("introduceImgs",imgPid);
            jsonObject.put("contentType", contentType);
            jsonObject.put("payType", payType);
            jsonObject.put("lookBack", liveModel.isLookBack());
            jsonObject.put("title", liveModel.getTitle());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void startShare()
    {
        // Skips the dialog once the activity is finishing, so no dialog is attached to a closing
        // window.
        if (! isFinishing())
            loadingDialog = DialogUtils.showLoadingDialog(LiveActivity.this);
    }

    @Override
    public void stopShare()
    {
        // Dismisses whatever startShare last stored.
        DialogUtils.dismissDialog(loadingDialog);
    }

    @Override
    public void leaveConference()
    {
        // Flips playback on the model directly, then labels the button for the next action and
        // shows a toast for the new state.
        liveModel.setLookBack(! liveModel.isLookBack());
        if (liveModel.isLookBack())
        {
            playback_btn.setText(getString(R.string.str_live_close_playback));
            sendChatMessage(getString(R.string.str_live_open_playback2));
        }
        else
        {
            playback_btn.setText(getString(R.string.str_live_open_playback));
            sendChatMessage(getString(R.string.str_live_close_playback2));
        }
    }

    @Override
    public boolean isSpeakerOn()
    {
        // By operator precedence this reads (!lookBack) == originalPlayback. It is therefore true
        // only for an ended live whose playback setting now differs from the loaded one; for
        // example, loaded off and now on gives true.
        return liveModel.getLiveStatus().equals(Conference.LiveState.Live_End) && ! liveModel.isLookBack() == originalPlayback;
    }

    /**
     * 校验密码
     */
    @Override
    public boolean isRecording()
    {
        // A password passes when isInvalidString flags it or when it has exactly four characters.
        // For example, 12345 fails and shows a toast.
        boolean result = true;
        if (AppHelper.isInvalidString(liveModel.getPassword()) || liveModel.getPassword().length() == 4)
            result = true;
        else
        {
            result = false;
            sendChatMessage(getString(R.string.str_live_pin_error));
        }
        return result;
    }

    @Override
    public void showParticipants()
    {
        // Dismisses only when the popup exists and is showing, so repeated calls do nothing.
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    @Override
    public void hideParticipants()
    {
        // Closes the screen.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The blocks below are separate ifs, not else-ifs, so each result is tested against all of
        // them.
        super.onActivityResult(requestCode, resultCode, data);

        // The label is refreshed even when no data came back, which then shows the unchanged type.
        if (requestCode == requestTypeCode && resultCode == LiveTypeActivity.resultCode)
        {
            if (data != null && data.getExtras() != null)
            {
                LiveInfo model = (LiveInfo) data.getExtras().get(BroadcastActions.extraLiveBean);
                liveModel.setContentType(model.getContentType());
            }
            content_type_text.setText(LiveInfoParser.getTypeLabel(LiveActivity.this, liveModel.getContentType()));
        }
        if (resultCode == RESULT_OK)
        {
            ArrayList<LocalMedia> media;
            switch (requestCode) {
                // Cover pick: the chosen image goes to the crop screen, whose result comes back
                // under 123123.
                case 1:
                    media = (ArrayList<LocalMedia>) PictureSelector.obtainMultipleResult(data);
                    startActivityForResult(new Intent(LiveActivity.this, CorpImgActivity.class).putExtra(BroadcastActions.extraLocalMediaList, media), 123123);
                    break;
                // Intro image pick: the images are appended to the existing list that the adapters
                // share.
                case 188:
                    media = (ArrayList<LocalMedia>) PictureSelector.obtainMultipleResult(data);
                    add_img.setVisibility(View.GONE);
                    selectedMedia.addAll(media);
                    if (selectedMedia.size() > 0)
                        refreshAdapters();
                    break;
            }
        }
        // Replaces the list with the one edited in LiveImgActivity, drops the removed server ids
        // from liveModel and records them in selectedPaths. An empty result brings the add button
        // back.
        if (requestCode == requestImgCode && resultCode == LiveImgActivity.resultCode)
        {
            if (data != null && data.getExtras() != null)
            {
                Bundle b = data.getExtras();
                selectedMedia.clear();
                selectedMedia.addAll((ArrayList<LocalMedia>) b.get(BroadcastActions.extraLocalMediaList));
                if (selectedMedia.size() == 0)
                    add_img.setVisibility(View.VISIBLE);
                refreshAdapters();
                ArrayList<String> deletePidList = (ArrayList<String>) b.get(BroadcastActions.extraDeletePidList);
                removeSelectedImgs(deletePidList);
                selectedPaths.addAll(deletePidList);
            }
        }

        if (requestCode == 123123 && resultCode == 111)// 剪裁后选择的封面
        {
            if (data != null && data.getExtras() != null)
            {
                Bundle b = data.getExtras();
                String imgPath = (String) b.get(BroadcastActions.extraImgPath);
                ArrayList<LocalMedia> selectMediaList = new ArrayList<>();
                LocalMedia localMedia = new LocalMedia();
                localMedia.setCompressPath(imgPath);
                localMedia.setCompressed(true);
                String URL = imgPath.trim().toString();
                if (!URL.startsWith("https://") && !URL.startsWith("http://") && !URL.startsWith("file://"))
                    URL = "file://" + imgPath.trim().toString();
                Picasso.get().load(URL).into(warm_up_img);
                selectMediaList.add(localMedia);
                presenter.uploadImages(selectMediaList, 1);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Every registered click, popup rows included, is handled by the presenter.
        presenter.onViewClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Status bar styling is applied before the content view is set.
        AppHelper.setTranslucentStatusBar(LiveActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        app = MyApplication.getInstance();
        // Binding must come before initViews, which sets listeners and text on the bound views.
        unbinder = ButterKnife.bind(this);
        readIntent();
        // Built after readIntent so it holds the intent's conference, and before initViews, which
        // may call it.
        presenter = new LivePresenterImpl(LiveActivity.this, this, liveModel, liveEntity);
        initViews();
    }

    @Override
    protected void onDestroy()
    {
        if (bitmap != null)
            bitmap.recycle();
        // The popup is dismissed before the bound views are cleared.
        showParticipants();
        unbinder.unbind();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A position equal to the list size is one past the last image and opens the picker for
        // more. Any other position opens the image editor with the list and the server ids.
        if (position == selectedMedia.size())
        {
            setVideoLayout(188);
        }
        else
        {
            Intent i = new Intent(LiveActivity.this, LiveImgActivity.class);
            i.putExtra(BroadcastActions.extraLocalMediaList, selectedMedia);
            i.putExtra(BroadcastActions.extraImgPidList, liveModel.getIntroduceImgs());
            startActivityForResult(i, requestImgCode);
        }
    }
}
