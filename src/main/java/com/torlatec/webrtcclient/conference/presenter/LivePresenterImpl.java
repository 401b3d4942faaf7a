/*
 * Drives a live-session screen by turning its clicks into server calls and pushing the results
 * back through the ConferenceActions view. Live data is loaded, saved and deleted through LiveApi,
 * and images go through ImageApi. Each response is parsed as JSON: its "success" flag picks the
 * branch, and its "msg" is passed to sendChatMessage in several failure paths. liveInfo is
 * replaced with the parser's output after each successful load or save, while liveStatus is set
 * only by loadLiveAttribute and read later by saveLive. Uploads and saves wrap their network work
 * in startShare and stopShare on the view.
 */
package com.torlatec.webrtcclient.conference.presenter;

import android.Manifest;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.luck.picture.lib.entity.LocalMedia;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.conference.Conference;
import com.torlatec.webrtcclient.conference.LiveInfo;
import com.torlatec.webrtcclient.conference.LiveInfoParser;
import com.torlatec.webrtcclient.conference.api.ImageApi;
import com.torlatec.webrtcclient.conference.api.LiveApi;
import com.torlatec.webrtcclient.conference.view.ConferenceActions;
import com.torlatec.webrtcclient.conference.view.LiveActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LivePresenterImpl implements LivePresenter {

    /**
     * Used to read string resources and to report a denied storage permission.
     */
    private Context context;
    /**
     * Set only after a successful loadLiveAttribute and null until then; saveLive compares it with
     * Live_End, so a null value counts as not ended.
     */
    private Conference.LiveState liveStatus;
    /**
     * Replaced by LiveInfoParser's result after each successful load or save; applyUploadResult
     * also writes uploaded URLs into it.
     */
    private LiveInfo liveInfo;
    private ConferenceActions liveView;
    private Conference liveSession;

    public LivePresenterImpl(Context context, ConferenceActions liveView, LiveInfo liveInfo, Conference session) {
        this.context = context;
        this.liveView = liveView;
        this.liveInfo = liveInfo;
        this.liveSession = session;
    }

    /**
     * Action 188 appends every returned URL to the introduce-image list, and action 1 sets only
     * the main image URL from the first entry. Any other action, or a string that AppHelper treats
     * as invalid, leaves liveInfo unchanged.
     */
    private void applyUploadResult(String urls, int action) {
        if (!AppHelper.isInvalidString(urls)) {
            // For example, "a;b;" splits to ["a","b"] because String.split drops trailing empty
            // strings, so 188 adds two entries and 1 stores "a".
            String[] urlArray = urls.split(";");
            switch (action) {
                case 188:
                    for (int i = 0; i < urlArray.length; i++) {
                        liveInfo.getIntroduceImgs().add(urlArray[i]);
                    }
                    break;
                case 1:
                    liveInfo.setImgUrl(urlArray[0]);
                    break;
            }
        }
    }

    @Override
    public void loadLiveAttribute() {
        // Looks the live up by the session title. On success the parsed data updates liveInfo and
        // liveStatus before startRecording is called.
        LiveApi.queryLiveAttribute(liveSession.getTitle(), new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                Log.d(LiveActivity.TAG, "queryLiveAttribute   " + o.toString());

                // Runs before any parsing, so it happens whether the response succeeds, fails its
                // flag or throws; onFailure also calls it.
                liveView.stopShare();

                try {
                    JSONObject data = new JSONObject(o.toString());
                    if (data.getBoolean("success")) {
                        // The current liveInfo is handed to the parser, and its return value
                        // replaces the field.
                        liveInfo = LiveInfoParser.parse(data.getJSONObject("data"), liveInfo);
                        liveStatus = liveInfo.getLiveStatus();
                        liveView.startRecording();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                liveView.stopShare();
            }
        });
    }

    @Override
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                // Back saves only while isSpeakerOn is true; the view is hidden either way without
                // waiting for the save.
                if (liveView.isSpeakerOn()) {
                    saveLive();
                }
                liveView.hideParticipants();
                break;
            case R.id.warm_up_img:
                liveView.toggleCamera();
                break;
            case R.id.add_img:
                liveView.setVideoLayout(188);
                break;
            case R.id.ok_text:
                // With media selected, the upload uses 188, which ends in saveLive; with none, the
                // save runs directly. Nothing happens unless isRecording is true.
                if (liveView.isRecording()) {
                    if (liveView.getSelectedMedia().size() > 0) {
                        uploadImages(liveView.getSelectedMedia(), 188);
                    } else {
                        saveLive();
                    }

                    // Deletion of selected paths is started separately and does not wait for the
                    // upload or save above.
                    if (liveView.getSelectedPaths().size() > 0) {
                        deleteImages();
                    }
                }
                break;
            case R.id.delete_live_btn:
                liveView.inviteParticipant(context.getResources().getString(R.string.str_deletelive_confirm2),
                        context.getResources().getString(R.string.str_live_delete));
                break;
            case R.id.change_img_relative:
                // Granting storage access leads to setVideoLayout(1). Denial and never-ask-again
                // both go to the same handler with code 1.
                PermissionActivity.PermissionCallback permission = new PermissionActivity.PermissionCallback() {
                    @Override
                    public void onGranted(String... permissions) {
                        liveView.setVideoLayout(1);
                    }

                    @Override
                    public void onDenied(String... permissions){
                        PermissionConstants.handlePermissionDenied(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                    }

                    @Override
                    public void onNeverAskAgain(String... permissions) {
                        PermissionConstants.handlePermissionDenied(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                    }
                };

                PermissionActivity.requestPermissions(MyApplication.getInstance().getApplicationContext(), MyApplication.getInstance().getApplicationContext().getString(R.string.str_permission_storage), Manifest.permission.WRITE_EXTERNAL_STORAGE, permission);

                break;
            case R.id.playback_btn:
                liveView.leaveConference();
                break;
            case R.id.live_delete_text:
                liveView.inviteParticipant(context.getResources().getString(R.string.str_deletelive_confirm),
                        context.getResources().getString(R.string.str_delete));
                break;

            case R.id.pay_type_viewgroup:
                liveView.unmuteMicrophone();
                break;

            case R.id.content_type_relative:
                liveView.muteMicrophone();
                break;
            case R.id.cancel_relative:
                liveView.showParticipants();
                break;
            default:
                break;
        }
    }

    @Override
    public void uploadImages(ArrayList<LocalMedia> selectMedia, final int action) {
        // Paired with stopShare in the callbacks. A JSONException also ends it with stopShare
        // below.
        liveView.startShare();

        // On a true "success" flag the returned ";"-separated URLs are written into liveInfo. On
        // false, "msg" goes to the chat and stopShare runs. A parse error or a network failure
        // reports the same fixed message and calls stopShare.
        ImageApi.uploadImages(selectMedia, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                Log.d("apiUploadImg", "onSuccess    " + o.toString());
                try {
                    JSONObject data = new JSONObject(o.toString());
                    if (data.getBoolean("success")) {
                        applyUploadResult(data.getString("data"), action);
                    } else {
                        liveView.sendChatMessage(data.getString("msg"));

                        liveView.stopShare();
                    }

                    // For 188, saveLive runs even after a false "success" and starts its own
                    // startShare/stopShare pair. Every other action ends here with stopShare.
                    if (action == 188) {
                        saveLive();
                    } else {
                        liveView.stopShare();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    liveView.sendChatMessage("图片保存失败");
                    liveView.stopShare();
                }
            }

            @Override
            public void onFailure(String error) {
                liveView.sendChatMessage("图片保存失败");
                liveView.stopShare();
                Log.d("apiUploadImg", "error    " + error);
            }
        });
    }

    @Override
    public void deleteLive() {
        // Asks the server to mark the session title's live as deleted. Whatever the outcome, the
        // returned "msg" is passed to sendChatMessage, and the view is hidden only when "success"
        // is true. Network failures are ignored.
        LiveApi.changeLiveStatus(R.string.api_live_attribute_delete, liveSession.getTitle(), new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                try {
                    JSONObject data = new JSONObject(o.toString());
                    liveView.sendChatMessage(data.getString("msg"));

                    if (data.getBoolean("success")) {
                        liveView.hideParticipants();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String s) {

            }
        });
    }

    /**
     * Sends the view's current conference info. On success, liveInfo is refreshed from the
     * response, the camera is switched unless the live has ended, and the view is hidden. In every
     * callback path except an unexpected exception, stopShare runs.
     */
    public void saveLive() {
        liveView.startShare();

        LiveApi.saveLiveAttribute(liveView.getConferenceInfo(), new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                LogUtils.logDebug(LiveActivity.TAG, "apiSaveLiveAttribute   " + o.toString());
                try {
                    JSONObject data = new JSONObject(o.toString());
                    if (data.getBoolean("success")) {
                        liveInfo = LiveInfoParser.parse(data.getJSONObject("data"), liveInfo);

                        liveView.stopShare();

                        // liveStatus is not refreshed by this save; it still holds the value from
                        // the last load.
                        if (liveStatus != Conference.LiveState.Live_End)
                            liveView.switchCamera();

                        liveView.hideParticipants();
                    } else {
                        liveView.sendChatMessage(data.getString("msg"));

                        liveView.stopShare();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    liveView.sendChatMessage("保存直播失败");
                    liveView.stopShare();
                }
            }

            @Override
            public void onFailure(String error) {
                liveView.stopShare();
                LogUtils.logDebug(LiveActivity.TAG, "保存直播失败   " + error);
            }
        });
    }

    public void deleteImages() {
        // The selected paths are deleted with no retry, and any failure is dropped. The result is
        // only logged.
        ImageApi.deleteImages(liveView.getSelectedPaths(), new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                LogUtils.logDebug(LiveActivity.TAG, "deleteImgs  " + o);
            }

            @Override
            public void onFailure(String s) {

            }
        });
    }
}
