/*
 * Hosts the Capacitor bridge activity and prepares its WebView for the H5 pages. It registers the
 * custom plugins before the bridge is built, configures the WebView settings, and exposes an
 * "Android" JavaScript object. The current activity and its WebView sit in static fields so that
 * static helpers and the JavaScript interface can reach them from other threads. onCreate sets
 * both fields, and onDestroy clears them only when the destroyed instance is still the current
 * one. A global-layout listener notices the keyboard closing and redraws the WebView's layer.
 * Saving media copies a cache-directory file into the shared gallery through MediaStore and
 * deletes the source after a successful copy.
 */
package com.torridex.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class MainActivity extends BridgeActivity {
    
    private static final String TAG = "MainActivity";
    
    // 是否使用支付宝沙盒环境
    private static final boolean USE_SANDBOX = false; // false 为正式环境
    
    // 当前 WebView 与 Activity 实例
    private static WebView sWebView = null;
    /**
     * The activity writes this on the main thread in onCreate and onDestroy. JavaScript-interface
     * methods read it from the WebView's bridge thread, so every static helper checks it for null
     * before posting work to it.
     */
    private static MainActivity sInstance = null;
    
    /**
     * Returns null before onCreate has run, and again after the current instance's onDestroy.
     */
    public static MainActivity getInstance() {
        return sInstance;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 显示环境信息
        if (USE_SANDBOX) {
            Log.d(TAG, "🔧 当前使用支付宝沙盒环境");
        } else {
            Log.d(TAG, "✅ 当前使用支付宝正式环境");
        }
        
        // 显示环境配置信息
        Log.d(TAG, "=== Environment Configuration ===");
        Log.d(TAG, "Environment: PRODUCTION");
        Log.d(TAG, "API Base URL: https://www.app-host.example");
        Log.d(TAG, "WebSocket URL: wss://www.app-host.example");
        Log.d(TAG, "Debug Mode: false");
        Log.d(TAG, "================================");
        
        // 注册自定义插件（在 super.onCreate 之前注册）
        registerPlugin(AlipayPlugin.class);
        registerPlugin(WechatPayPlugin.class);
        registerPlugin(NativeImagePreviewPlugin.class);
        registerPlugin(OssUploadPlugin.class);
        
        // super.onCreate builds the bridge, so getBridge().getWebView() below only works after
        // this call. sInstance is assigned afterwards, so static callers never see an instance
        // whose bridge is not ready yet.
        super.onCreate(savedInstanceState);
        sInstance = this;

        // 键盘弹出时的布局调整
        AndroidBug5497Workaround.assistActivity(this);

        // 获取 WebView 并进行配置
        WebView webView = getBridge().getWebView();
        sWebView = webView;
        
        // If the bridge has no WebView, none of the listener, settings or interface below are
        // applied. sWebView then stays null, and the static helpers only log a warning and skip
        // their work.
        if (webView != null) {
            // 键盘关闭时重新渲染 WebView
            setupKeyboardListener(webView);

            // 设置WebView背景为黑色
            webView.setBackgroundColor(0xFF000000);
            
            WebSettings webSettings = webView.getSettings();
            
            // HTTPS 页面可加载 HTTP 的图片、音视频，不加载 HTTP 脚本等主动内容
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            
            // 允许 DOM 存储（localStorage, sessionStorage）
            webSettings.setDomStorageEnabled(true);
            
            // 允许数据库存储
            webSettings.setDatabaseEnabled(true);
            
            // 允许 JavaScript
            webSettings.setJavaScriptEnabled(true);
            
            // 允许访问文件系统
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            
            // 注册 JavaScript Interface，让 H5 可以调用原生方法
            webView.addJavascriptInterface(new AndroidInterface(this), "Android");
            Log.d(TAG, "JavaScript Interface 'Android' 已注册");
        }
    }
    
    /**
     * The identity check matters when the activity is recreated. If a new instance has already run
     * onCreate before the old one is destroyed, clearing the fields unconditionally would drop the
     * new instance's references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 已销毁的实例不再留给静态调用（重建时新实例在 onCreate 中重新设置）
        if (sInstance == this) {
            sInstance = null;
            sWebView = null;
        }
    }

    /**
     * 设置键盘监听器，监听键盘关闭事件并重新渲染 WebView
     */
    private void setupKeyboardListener(final WebView webView) {
        // The listener is attached to the window's root view. Every layout pass in the window
        // therefore runs the check, not only layouts of the WebView itself.
        final View rootView = webView.getRootView();
        
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // This state persists across layout passes for the lifetime of the listener. It starts
            // as false, so the first pass can only record whether the keyboard is open and can
            // never trigger a redraw.
            private boolean wasKeyboardOpen = false;
            
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                
                // 计算键盘高度
                int screenHeight = rootView.getHeight();
                // Worked example: a root height of 2400 px with a visible frame bottom of 1500
                // gives 900 px. At density 3.0 the 200dp threshold is 600 px, so this pass counts
                // as keyboard open.
                int keyboardHeight = screenHeight - r.bottom;
                
                // 判断键盘是否打开（高度大于 200dp）
                boolean isKeyboardOpen = keyboardHeight > (int) (200 * getResources().getDisplayMetrics().density);
                
                // 键盘从打开状态变为关闭状态
                if (wasKeyboardOpen && !isKeyboardOpen) {
                    Log.d(TAG, "🎹 检测到键盘关闭，触发 WebView 重新渲染");
                    
                    // 延迟 100ms 后重新渲染
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // postDelayed runs this on the main thread, so the runOnUiThread call
                            // inside forceRerenderWebView executes its block immediately instead
                            // of queueing it again.
                            forceRerenderWebView();
                        }
                    }, 100);
                }
                
                // The state is updated on every pass, so the redraw fires once per open-to-closed
                // transition rather than on every later layout while the keyboard stays closed.
                wasKeyboardOpen = isKeyboardOpen;
            }
        });
        
        Log.d(TAG, "✅ 键盘监听器已设置");
    }
    
    /**
     * 强制重新渲染 WebView（仅重新渲染 WebView 的渲染层，不刷新页面）
     */
    private void forceRerenderWebView() {
        if (sWebView != null) {
            runOnUiThread(() -> {
                try {
                    Log.d(TAG, "🔄 键盘关闭，刷新 WebView 渲染层...");
                    
                    // 仅刷新 WebView 的渲染层，不重新布局
                    // 1. 使 WebView 的渲染缓存失效
                    sWebView.invalidate();
                    
                    // 2. 强制 WebView 的渲染层重新绘制
                    sWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    // Switching to a software layer and back to hardware discards the view's
                    // current layer and creates a new one. Unlike forceRerender, no requestLayout
                    // is issued, so the page layout is left alone.
                    sWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    
                    // 3. 刷新背景
                    sWebView.setBackgroundColor(0xFF000000);
                    
                    Log.d(TAG, "✅ WebView 渲染层刷新完成");
                } catch (Exception e) {
                    Log.e(TAG, "❌ WebView 渲染层刷新失败", e);
                }
            });
        }
    }
    
    /**
     * 在 UI 线程执行 JavaScript
     */
    public static void evaluateJavascript(String javascript) {
        // Both references are needed: the activity to post work to the main thread, and the
        // WebView to run the script. If either is missing, the script is dropped with only a
        // warning, and any result is merely logged.
        if (sWebView != null && sInstance != null) {
            sInstance.runOnUiThread(() -> {
                try {
                    sWebView.evaluateJavascript(javascript, result -> {
                        Log.d(TAG, "evaluateJavascript 结果: " + result);
                    });
                } catch (Exception e) {
                    Log.e(TAG, "evaluateJavascript 失败", e);
                }
            });
        } else {
            Log.w(TAG, "WebView 或 MainActivity 实例为空，无法执行 JS");
        }
    }

    /**
     * 在 UI 线程执行 JavaScript（带返回值）
     */
    public static void evaluateJavascript(String javascript, ValueCallback<String> resultCallback) {
        // Unlike the single-argument overload, each failure path that is caught hands null to
        // resultCallback. A caller waiting for a result therefore gets null instead of never
        // hearing back when the script cannot run.
        if (sWebView != null && sInstance != null) {
            sInstance.runOnUiThread(() -> {
                try {
                    sWebView.evaluateJavascript(javascript, resultCallback);
                } catch (Exception e) {
                    Log.e(TAG, "evaluateJavascript 失败", e);
                    if (resultCallback != null) {
                        resultCallback.onReceiveValue(null);
                    }
                }
            });
        } else {
            Log.w(TAG, "WebView 或 MainActivity 实例为空，无法执行 JS");
            if (resultCallback != null) {
                resultCallback.onReceiveValue(null);
            }
        }
    }
    
    /**
     * JavaScript Interface，提供原生功能给 H5
     */
    public class AndroidInterface {
        /**
         * This is the activity passed in from onCreate. It supplies resources, the content
         * resolver, the cache directory and the means to start activities. The annotated methods
         * run on the WebView's bridge thread, not the main thread.
         */
        Context context;
        
        AndroidInterface(Context context) {
            this.context = context;
        }
        
        /**
         * Returns the same fixed base URL that onCreate logs. getWebSocketUrl and getEnvironment
         * below follow the same pattern.
         */
        @JavascriptInterface
        public String getApiBaseUrl() {
            return "https://www.app-host.example";
        }
        
        /**
         * 获取 WebSocket URL（供 H5 调用）
         */
        @JavascriptInterface
        public String getWebSocketUrl() {
            return "wss://www.app-host.example";
        }
        
        /**
         * 获取当前环境（供 H5 调用）
         */
        @JavascriptInterface
        public String getEnvironment() {
            return "PRODUCTION";
        }

        /**
         * This delegates to the state held by ImagePreviewActivity. It returns false without
         * opening anything when no preview state has been saved.
         */
        @JavascriptInterface
        public boolean reopenNativePreview() {
            Log.d(TAG, "reopenNativePreview 被调用");
            if (ImagePreviewActivity.hasLastPreviewState()) {
                ImagePreviewActivity.reopenLastPreview(context);
                return true;
            }
            Log.w(TAG, "没有保存的预览状态，无法重新打开");
            return false;
        }
        
        /**
         * 获取状态栏高度（单位：像素）
         */
        @JavascriptInterface
        public int getStatusBarHeight() {
            // The status_bar_height dimen is looked up by name in the platform's resources.
            // getIdentifier returns 0 when the name is unknown, and the height then stays 0. The
            // result is in device pixels: for example, 24dp at density 3.0 gives 72.
            int statusBarHeight = 0;
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            Log.d(TAG, "状态栏高度: " + statusBarHeight + "px");
            return statusBarHeight;
        }
        
        /**
         * 获取导航栏高度（单位：像素）
         */
        @JavascriptInterface
        public int getNavigationBarHeight() {
            // The lookup works like getStatusBarHeight, but uses the navigation_bar_height dimen
            // and also falls back to 0 px.
            int navigationBarHeight = 0;
            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            Log.d(TAG, "导航栏高度: " + navigationBarHeight + "px");
            return navigationBarHeight;
        }
        
        /**
         * 保存图片到相册（供 H5 调用）
         * @param imagePath 本地图片路径
         * @return 是否保存成功
         */
        @JavascriptInterface
        public boolean saveImageToGallery(String imagePath) {
            // A null path throws inside the try block, so the method returns false rather than
            // crashing the bridge call.
            try {
                Log.d(TAG, "开始保存图片到相册: " + imagePath);
                
                // 如果路径以 file:// 开头，去掉前缀
                if (imagePath.startsWith("file://")) {
                    imagePath = imagePath.substring(7);
                }

                File imageFile = new File(imagePath);
                if (!imageFile.exists()) {
                    Log.e(TAG, "文件不存在: " + imagePath);
                    return false;
                }

                // 保存到 MediaStore
                boolean success = saveFileToMediaStore(imageFile, "image");
                // The source file is deleted only after the gallery copy succeeds. On failure it
                // stays in place, so the page can retry with the same path.
                if (success) {
                    // 删除临时文件
                    imageFile.delete();
                    Log.d(TAG, "临时文件已删除: " + imagePath);
                }
                return success;
            } catch (Exception e) {
                Log.e(TAG, "保存图片到相册失败", e);
                return false;
            }
        }

        /**
         * 保存视频到相册（供 H5 调用）
         * @param videoPath 本地视频路径
         * @return 是否保存成功
         */
        @JavascriptInterface
        public boolean saveVideoToGallery(String videoPath) {
            try {
                Log.d(TAG, "开始保存视频到相册: " + videoPath);
                
                // 如果路径以 file:// 开头，去掉前缀
                if (videoPath.startsWith("file://")) {
                    videoPath = videoPath.substring(7);
                }

                File videoFile = new File(videoPath);
                if (!videoFile.exists()) {
                    Log.e(TAG, "文件不存在: " + videoPath);
                    return false;
                }

                // 保存到 MediaStore
                boolean success = saveFileToMediaStore(videoFile, "video");
                // The flow matches saveImageToGallery, except that the type passed on is "video",
                // which selects the video collection and MIME types.
                if (success) {
                    // 删除临时文件
                    videoFile.delete();
                    Log.d(TAG, "临时文件已删除: " + videoPath);
                }
                return success;
            } catch (Exception e) {
                Log.e(TAG, "保存视频到相册失败", e);
                return false;
            }
        }

        /**
         * 保存文件到 MediaStore（通用方法）
         * @param file 要保存的文件
         * @param type 文件类型："image" 或 "video"
         * @return 是否保存成功
         */
        private boolean saveFileToMediaStore(File file, String type) {
            // uri is declared outside the try block so the catch block can delete an entry that
            // was inserted but never finished.
            Uri uri = null;
            // Canonical paths resolve ".." segments and symlinks before the comparison. The
            // trailing separator stops a sibling directory such as "cache2" from matching "cache".
            // For example, "<cache>/../databases/x" resolves outside the cache directory and is
            // rejected.
            try {
                // 只保存应用缓存目录中的临时文件，不把数据库、配置等私有文件放进相册
                if (!file.getCanonicalPath().startsWith(context.getCacheDir().getCanonicalPath() + File.separator)) {
                    Log.e(TAG, "文件不在缓存目录中: " + file);
                    return false;
                }

                ContentValues values = new ContentValues();
                String fileName = file.getName();
                
                String mimeType;
                Uri contentUri;
                String relativePath;
                
                // Any type other than "video" takes the image branch. Extensions are compared
                // case-insensitively: "A.PNG" becomes image/png, while ".jpg" or no extension
                // becomes image/jpeg. For video, ".mov" becomes video/quicktime and everything
                // else video/mp4.
                if ("video".equals(type)) {
                    // 视频类型
                    mimeType = "video/mp4";
                    if (fileName.toLowerCase().endsWith(".mov")) {
                        mimeType = "video/quicktime";
                    }
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    relativePath = Environment.DIRECTORY_MOVIES + "/小灵狸";
                } else {
                    // 图片类型（默认）
                    mimeType = "image/jpeg";
                    if (fileName.toLowerCase().endsWith(".png")) {
                        mimeType = "image/png";
                    } else if (fileName.toLowerCase().endsWith(".webp")) {
                        mimeType = "image/webp";
                    }
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    relativePath = Environment.DIRECTORY_PICTURES + "/小灵狸";
                }

                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                
                // Below Android 10, neither RELATIVE_PATH nor IS_PENDING is set. The subfolder
                // name is therefore not applied, and the entry is visible as soon as it is
                // inserted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+ 使用相对路径
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                    // With IS_PENDING set to 1, other apps cannot see the entry until the copy
                    // finishes and the flag is reset to 0 below.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                }

                // 插入到 MediaStore
                uri = context.getContentResolver().insert(contentUri, values);
                // insert returns null when the provider does not create a row.
                if (uri == null) {
                    Log.e(TAG, "无法创建 MediaStore URI");
                    return false;
                }

                // 复制文件内容
                try (FileInputStream inputStream = new FileInputStream(file);
                     OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                    if (outputStream == null) {
                        Log.e(TAG, "无法打开输出流");
                        return false;
                    }

                    // Data is copied in 8 KB chunks. try-with-resources closes both streams before
                    // the entry is published below.
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The values are cleared so that the update changes only IS_PENDING and does
                    // not rewrite the name, MIME type or path.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    context.getContentResolver().update(uri, values, null, null);
                }

                Log.d(TAG, type + " 已保存到相册: " + uri.toString());
                return true;
            } catch (Exception e) {
                Log.e(TAG, "保存到 MediaStore 失败", e);
                // This removes the pending or partially written entry, so no broken item is left
                // in the gallery.
                if (uri != null) {
                    context.getContentResolver().delete(uri, null, null);
                }
                return false;
            }
        }

        /**
         * 打开应用设置页面（供 H5 调用）
         */
        @JavascriptInterface
        public boolean openAppSettings() {
            // The intent opens the system details page for this app through a "package:<name>"
            // URI. It returns false if starting the activity throws, for example when nothing
            // handles the intent.
            try {
                Log.d(TAG, "openAppSettings 被调用");
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "openAppSettings 失败", e);
                return false;
            }
        }

        /**
         * 强制重新渲染 WebView（供 H5 调用）
         */
        @JavascriptInterface
        public boolean forceRerender() {
            // Returns true as soon as the block is posted, before the redraw actually runs. A
            // failure inside the posted block is only logged. Unlike the keyboard path, this also
            // requests a new layout.
            try {
                Log.d(TAG, "forceRerender 被调用，开始强制重新渲染 WebView");
                if (sWebView != null && sInstance != null) {
                    sInstance.runOnUiThread(() -> {
                        try {
                            // 1. 使 WebView 的渲染缓存失效
                            sWebView.invalidate();
                            
                            // 2. 切换硬件层类型，触发重新渲染
                            sWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            sWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            
                            // 3. 请求重新布局
                            sWebView.requestLayout();
                            
                            // 4. 刷新背景
                            sWebView.setBackgroundColor(0xFF000000);
                            
                            Log.d(TAG, "✅ WebView 重新渲染完成");
                        } catch (Exception e) {
                            Log.e(TAG, "❌ WebView 重新渲染失败", e);
                        }
                    });
                    return true;
                } else {
                    Log.w(TAG, "WebView 或 MainActivity 实例为空，无法重新渲染");
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "forceRerender 执行失败", e);
                return false;
            }
        }

        /**
         * 判断是否处于调试模式（供 H5 调用）
         */
        @JavascriptInterface
        public boolean isDebugMode() {
            // Always returns false, which matches the "Debug Mode: false" line logged in onCreate.
            return false;
        }
    }
}
