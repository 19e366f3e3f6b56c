/*
 * Turns JavaScript calls into launches of the preview activities. open hands an image list and
 * display flags to ImagePreviewActivity, and openVideo hands a video URL and file id to
 * VideoPreviewActivity. Arguments travel as Intent extras, with the image array serialized to a
 * JSON string. Each call resolves once startActivity returns, not when the preview closes. It
 * rejects on missing input, a missing activity, or a launch exception.
 */
package com.torridex.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 原生图片/视频预览插件
 */
@CapacitorPlugin(name = "NativeImagePreview")
public class NativeImagePreviewPlugin extends Plugin {

    private static final String TAG = "NativeImagePreview";

    @PluginMethod
    public void open(PluginCall call) {
        // 获取参数
        JSArray imagesArray = call.getArray("images");
        // When a key is absent, these defaults apply: start at index 0, toolbar hidden, not a
        // member, download button shown. The null checks in the Intent extras below repeat the
        // same defaults.
        Integer startIndex = call.getInt("startIndex", 0);
        Boolean showToolbar = call.getBoolean("showToolbar", false);
        Boolean isMember = call.getBoolean("isMember", false);
        Boolean showDownloadButton = call.getBoolean("showDownloadButton", true);

        // A missing or empty images array is rejected before anything is launched. startIndex is
        // passed on unchanged, without being compared to the array length.
        if (imagesArray == null || imagesArray.length() == 0) {
            call.reject("images 参数不能为空");
            return;
        }

        // 获取 Activity
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("无法获取 Activity");
            return;
        }

        try {
            Log.d(TAG, "open() called, images length = " + imagesArray.length() + ", startIndex = " + startIndex + ", showToolbar = " + showToolbar + ", isMember = " + isMember + ", showDownloadButton = " + showDownloadButton);

            // 将 JSArray 转为字符串传给 Activity
            String imagesJson = imagesArray.toString();

            // The array travels as its JSON text under "images_json", and the receiving activity
            // parses it back.
            Intent intent = new Intent(activity, ImagePreviewActivity.class);
            intent.putExtra("images_json", imagesJson);
            intent.putExtra("start_index", startIndex != null ? startIndex.intValue() : 0);
            intent.putExtra("show_toolbar", showToolbar != null ? showToolbar.booleanValue() : false);
            intent.putExtra("is_member", isMember != null ? isMember.booleanValue() : false);
            intent.putExtra("show_download_button", showDownloadButton != null ? showDownloadButton.booleanValue() : true);
            activity.startActivity(intent);

            // The call resolves right after launch, so the JavaScript promise settles before the
            // user has interacted with the preview.
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "启动 ImagePreviewActivity 失败", e);
            call.reject("启动图片预览失败: " + e.getMessage());
        }
    }

    @PluginMethod
    public void openVideo(PluginCall call) {
        // 获取参数
        String videoUrl = call.getString("videoUrl");
        // aiFileId is optional. When it is absent it is null, and it is still put into the Intent
        // as a null extra.
        String aiFileId = call.getString("aiFileId");

        // Both an absent videoUrl and an empty string are rejected.
        if (videoUrl == null || videoUrl.isEmpty()) {
            call.reject("videoUrl 参数不能为空");
            return;
        }

        // 获取 Activity
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("无法获取 Activity");
            return;
        }

        try {
            Log.d(TAG, "openVideo() called, videoUrl=" + videoUrl + ", aiFileId=" + aiFileId);

            Intent intent = new Intent(activity, VideoPreviewActivity.class);
            intent.putExtra("video_url", videoUrl);
            intent.putExtra("ai_file_id", aiFileId);
            activity.startActivity(intent);

            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "启动 VideoPreviewActivity 失败", e);
            call.reject("启动视频预览失败: " + e.getMessage());
        }
    }
}
