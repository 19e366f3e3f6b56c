/*
 * A full-screen activity that plays one video from the "video_url" extra and can save it to the
 * device's shared video collection using the "ai_file_id" extra. onCreate builds every view in
 * code, reads the extras, finishes at once if the URL is missing, and otherwise starts ExoPlayer
 * and wires the click handlers. Player listener callbacks, the tap handlers and a delayed hide
 * task all share the player and the play/pause button to keep the icon and its visibility in step
 * with playback. Saving runs on a worker thread: getDownloadUrlFromJs blocks that thread while the
 * UI thread asks a page script for the real download URL, then saveVideoToMediaStore streams the
 * bytes into a new MediaStore entry. The result is posted back to the UI thread, which restores
 * the controls and shows a toast.
 */
package com.torridex.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 原生视频预览 Activity
 * 黑色背景，支持暂停/播放和下载功能
 */
public class VideoPreviewActivity extends AppCompatActivity {
    private static final String TAG = "VideoPreviewActivity";
    
    /**
     * Views are kept as fields because listeners, setDownloading and adjustTextureViewSize change
     * them after onCreate has returned.
     */
    private FrameLayout root;
    /**
     * Parent of every visible control. Its measured size is the box that adjustTextureViewSize
     * fits the video into.
     */
    private FrameLayout contentContainer; // 视频内容容器（带边距，上下留空）
    private TextureView textureView;
    /**
     * Shown and hidden by taps on the video, by the player listener and by hidePlayButtonRunnable.
     * It has a null check wherever a callback could run before it is created.
     */
    private ImageView playPauseButton;
    private TextView downloadButton; // 下载按钮，用于控制状态
    private FrameLayout downloadOverlay; // 下载状态显示层（透明背景）
    private ProgressBar downloadProgressBar; // 下载中的加载动画（不确定模式）
    private ImageView backButton; // 返回按钮，用于下载时隐藏
    /**
     * Created in setupVideoPlayer and released in onDestroy. Code that can run after release
     * checks it for null.
     */
    private ExoPlayer player;
    private String videoUrl;
    /**
     * The only value saveVideoToMediaStore uses to locate the downloadable file. If it is null or
     * empty, saving fails at once.
     */
    private String aiFileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, ">>> 打开了原生视频预览");
        
        // 设置全屏（不透明模式）
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // 根布局（不透明，黑色背景）
        root = new FrameLayout(this);
        // Children of a FrameLayout are stacked in the order they are added. Here that order is
        // the video, the play button, the save bar, the back button and last the overlay, so the
        // overlay draws on top and gets touches first.
        root.setBackgroundColor(Color.BLACK);
        // 确保根布局不拦截点击事件（让子 View 能接收到）
        root.setClickable(false);
        root.setFocusable(false);

        // 内容容器（带边距，上下留空，中间是视频内容）
        float density = getResources().getDisplayMetrics().density;
        contentContainer = new FrameLayout(this);
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        // 设置边距：上下各留 32dp 空白
        contentLp.setMargins(0, (int) (32 * density), 0, (int) (32 * density));
        contentContainer.setLayoutParams(contentLp);
        // 确保容器不拦截点击事件
        contentContainer.setClickable(false);
        contentContainer.setFocusable(false);
        root.addView(contentContainer);

        // TextureView（在容器内填充，充满容器）
        textureView = new TextureView(this);
        FrameLayout.LayoutParams textureViewLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        textureView.setLayoutParams(textureViewLp);
        // 确保 TextureView 可以接收点击事件
        textureView.setClickable(true);
        textureView.setFocusable(true);
        contentContainer.addView(textureView);
        
        // 为 TextureView 添加点击监听器，点击视频区域显示/隐藏播放按钮
        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached before playPauseButton is assigned. This guard covers
                // any tap that is delivered before the assignment.
                if (playPauseButton == null) return;
                if (playPauseButton.getVisibility() == View.GONE) {
                    // 当前是隐藏状态，显示它
                    playPauseButton.setVisibility(View.VISIBLE);
                    // The icon is refreshed when the button is revealed because playback may have
                    // changed state while the button was hidden.
                    updatePlayPauseIcon();
                } else {
                    // 当前是显示状态，隐藏它
                    playPauseButton.setVisibility(View.GONE);
                }
            }
        });

        // 播放/暂停按钮（圆形半透明背景，居中）
        playPauseButton = new ImageView(this);
        playPauseButton.setScaleType(ImageView.ScaleType.CENTER);
        // The same size sets the corner radius below. Half the side rounds the square background
        // into a circle.
        int buttonSize = (int) (56 * density); // 按钮大小
        FrameLayout.LayoutParams playButtonLp = new FrameLayout.LayoutParams(
            buttonSize,
            buttonSize
        );
        // Centered inside contentContainer, so it stays over the middle of the video whatever size
        // the TextureView is later given.
        playButtonLp.gravity = Gravity.CENTER;
        playPauseButton.setLayoutParams(playButtonLp);
        
        // 设置圆形半透明背景
        GradientDrawable playButtonBg = new GradientDrawable();
        playButtonBg.setColor(Color.parseColor("#66000000")); // 半透明黑色
        playButtonBg.setCornerRadius(buttonSize / 2.0f); // 圆形
        playPauseButton.setBackground(playButtonBg);
        
        contentContainer.addView(playPauseButton);

        // 布局参数（用于下载按钮）
        int side = (int) (20 * density);
        int bottom = (int) (24 * density);

        // 下载按钮（圆角背景，图标+文字，居中）
        LinearLayout downloadContainer = new LinearLayout(this);
        downloadContainer.setOrientation(LinearLayout.HORIZONTAL);
        downloadContainer.setGravity(Gravity.CENTER);
        // 确保 LinearLayout 可以接收点击事件
        downloadContainer.setClickable(true);
        downloadContainer.setFocusable(true);
        
        FrameLayout.LayoutParams downloadContainerLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            (int) (44 * density)
        );
        // Full width minus the 20dp side margins, 44dp tall, pinned 24dp above the bottom edge of
        // contentContainer.
        downloadContainerLp.gravity = Gravity.BOTTOM;
        downloadContainerLp.setMargins(side, 0, side, bottom);
        downloadContainer.setLayoutParams(downloadContainerLp);
        
        GradientDrawable downloadContainerBg = new GradientDrawable();
        downloadContainerBg.setColor(Color.parseColor("#FF65A5EE")); // 蓝色背景
        downloadContainerBg.setCornerRadius(10 * density);
        downloadContainer.setBackground(downloadContainerBg);
        
        // 下载图标
        ImageView downloadIcon = new ImageView(this);
        downloadIcon.setImageResource(R.drawable.ic_download);
        // 设置图标颜色为白色
        downloadIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
            (int) (17 * density),
            (int) (17 * density)
        );
        iconLp.setMarginEnd((int) (8 * density));
        downloadIcon.setLayoutParams(iconLp);
        downloadContainer.addView(downloadIcon);
        
        // 下载文字
        downloadButton = new TextView(this);
        downloadButton.setText("保存");
        downloadButton.setTextColor(Color.WHITE);
        downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        downloadButton.setTypeface(downloadButton.getTypeface(), android.graphics.Typeface.BOLD);
        downloadButton.setGravity(Gravity.CENTER);
        downloadButton.setBackground(null); // 透明背景，由容器提供
        LinearLayout.LayoutParams buttonTextLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        downloadButton.setLayoutParams(buttonTextLp);
        downloadContainer.addView(downloadButton);
        
        contentContainer.addView(downloadContainer);
        
        // 返回按钮（左上角，半透明圆角背景）
        backButton = new ImageView(this);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        // 白色返回箭头图标
        backButton.setImageResource(R.drawable.ic_back_white);
        int backButtonSize = (int) (40 * density);
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(
            backButtonSize,
            backButtonSize
        );
        // TOP|START with a 24dp margin puts the button near the top corner on the leading side,
        // mirrored in right-to-left layouts.
        backLp.gravity = Gravity.TOP | Gravity.START;
        int backMargin = (int) (24 * density);
        backLp.setMargins(backMargin, backMargin, backMargin, backMargin);
        backButton.setLayoutParams(backLp);
        
        // 设置圆角半透明背景
        GradientDrawable backBg = new GradientDrawable();
        backBg.setColor(Color.parseColor("#66000000")); // 半透明黑色
        backBg.setCornerRadius(8 * density); // 圆角半径
        backButton.setBackground(backBg);
        
        contentContainer.addView(backButton);

        // 下载状态显示层（透明背景，覆盖整个内容容器，包括按钮）
        downloadOverlay = new FrameLayout(this);
        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        downloadOverlay.setLayoutParams(overlayLp);
        downloadOverlay.setBackgroundResource(android.R.color.transparent); // 透明背景
        // Hidden until setDownloading(true) runs. Because it is clickable and added last, it
        // swallows taps on the save bar and on the video while it is visible.
        downloadOverlay.setVisibility(View.GONE);
        downloadOverlay.setClickable(true); // 拦截点击事件
        
        // 下载状态内容容器（居中，透明背景）
        LinearLayout overlayContent = new LinearLayout(this);
        overlayContent.setOrientation(LinearLayout.VERTICAL);
        overlayContent.setGravity(Gravity.CENTER);
        overlayContent.setBackgroundResource(android.R.color.transparent); // 透明背景
        FrameLayout.LayoutParams overlayContentLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        overlayContentLp.gravity = Gravity.CENTER;
        overlayContent.setLayoutParams(overlayContentLp);
        
        // 加载动画（ProgressBar，不确定模式，用于下载中）
        downloadProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        // No byte counts are reported during the copy, so the spinner only signals that work is
        // going on.
        downloadProgressBar.setIndeterminate(true); // 设置为不确定模式
        downloadProgressBar.setBackgroundResource(android.R.color.transparent); // 透明背景
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(
            (int) (48 * density),
            (int) (48 * density)
        );
        progressLp.gravity = Gravity.CENTER_HORIZONTAL;
        downloadProgressBar.setLayoutParams(progressLp);
        // 设置进度条颜色为白色
        downloadProgressBar.getIndeterminateDrawable().setColorFilter(
            Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN
        );
        overlayContent.addView(downloadProgressBar);
        
        // "保存中..."文字
        TextView overlayText = new TextView(this);
        overlayText.setText("保存中...");
        overlayText.setTextColor(Color.WHITE);
        overlayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        overlayText.setGravity(Gravity.CENTER);
        overlayText.setTypeface(overlayText.getTypeface(), android.graphics.Typeface.BOLD);
        overlayText.setBackgroundResource(android.R.color.transparent); // 透明背景
        LinearLayout.LayoutParams overlayTextLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        overlayTextLp.setMargins(0, (int) (16 * density), 0, 0);
        overlayText.setLayoutParams(overlayTextLp);
        overlayContent.addView(overlayText);
        
        downloadOverlay.addView(overlayContent);
        contentContainer.addView(downloadOverlay);

        // The layout is attached before the extras are checked, so the early-exit toast below is
        // shown while this black screen is up.
        setContentView(root);

        videoUrl = getIntent().getStringExtra("video_url");
        aiFileId = getIntent().getStringExtra("ai_file_id");
        Log.d(TAG, "onCreate: videoUrl=" + videoUrl + ", aiFileId=" + aiFileId);
        // With no URL there is nothing to play. The activity finishes and returns before the
        // player or any control listeners are set up.
        if (videoUrl == null || videoUrl.isEmpty()) {
            showTopToast("无法获取视频地址", false);
            finish();
            return;
        }

        // 初始化 ExoPlayer
        setupVideoPlayer();
        
        // 播放/暂停按钮点击事件
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player can be null if setupVideoPlayer failed or if onDestroy has already
                // released it.
                if (player == null) return;
                
                // 取消之前的延迟隐藏任务
                playPauseButton.removeCallbacks(hidePlayButtonRunnable);
                
                int playbackState = player.getPlaybackState();
                // After playback ends, setPlayWhenReady alone would not replay the clip. Seeking
                // to 0 first restarts it from the beginning.
                if (playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                    // 播放结束，重新从头开始播放
                    player.seekTo(0);
                    player.setPlayWhenReady(true);
                    // 1秒后隐藏播放按钮
                    playPauseButton.postDelayed(hidePlayButtonRunnable, 1000);
                } else {
                    // 普通暂停/播放切换
                    boolean isPlaying = player.getPlayWhenReady() && 
                                      playbackState == com.google.android.exoplayer2.Player.STATE_READY;
                    player.setPlayWhenReady(!isPlaying);
                    if (isPlaying) {
                        // 暂停时显示播放按钮
                        playPauseButton.setVisibility(View.VISIBLE);
                    } else {
                        // 开始播放时，1秒后隐藏播放按钮
                        playPauseButton.postDelayed(hidePlayButtonRunnable, 1000);
                    }
                }
                updatePlayPauseIcon();
            }
        });

        // 下载按钮点击事件
        downloadContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL was already checked in onCreate. It is checked again because the click
                // can only run while the activity exists.
                if (videoUrl == null || videoUrl.isEmpty()) return;
                setDownloading(true);
                // Network and disk work must stay off the UI thread. getDownloadUrlFromJs also
                // blocks its caller for up to 16 seconds while polling runs on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean success = saveVideoToMediaStore(videoUrl, aiFileId);
                        // View changes have to happen on the UI thread, so the result is handed
                        // back there before the overlay is hidden and the toast is shown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDownloading(false);
                        if (success) {
                            showTopToast("已保存到相册", true);
                                } else {
                            showTopToast("下载失败", false);
                        }
                            }
                        });
                    }
                }).start();
            }
        });
        
        // 返回按钮点击事件
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds the player, attaches it to the TextureView, loads videoUrl with autoplay on,
     * registers the listener and calls prepare. Any exception while doing this shows a toast and
     * closes the activity.
     */
    private void setupVideoPlayer() {
        try {
            // Releasing an existing instance first means a repeat call never leaves two players
            // decoding into the same view.
            if (player != null) {
                player.release();
                player = null;
            }
            
            player = new ExoPlayer.Builder(this).build();
            // Frames are drawn into the TextureView. Its layout size, which adjustTextureViewSize
            // sets, decides how the picture is scaled.
            player.setVideoTextureView(textureView);
            
            // 加载视频
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoUrl));
            player.setMediaItem(mediaItem);
            // Playback starts on its own once prepare() has buffered enough data. The listener
            // below then schedules the button to hide.
            player.setPlayWhenReady(true);
            
            // 监听播放状态
            player.addListener(new com.google.android.exoplayer2.Player.Listener() {
                @Override
                public void onPlayerError(com.google.android.exoplayer2.PlaybackException error) {
                    showTopToast("视频播放失败", false);
                    Log.e(TAG, "ExoPlayer 播放出错", error);
                }
                
                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    // Called whenever the user or the system pauses or resumes, so the icon never
                    // goes stale.
                    updatePlayPauseIcon();
                    // 播放状态改变时，取消之前的延迟隐藏任务，重新设置
                    if (playPauseButton != null) {
                        playPauseButton.removeCallbacks(hidePlayButtonRunnable);
                        // Resuming schedules a hide one second later; pausing keeps the button
                        // visible so the user can resume.
                        if (playWhenReady) {
                            // 开始播放时，1秒后隐藏播放按钮
                            playPauseButton.postDelayed(hidePlayButtonRunnable, 1000);
                        } else {
                            // 暂停时显示播放按钮
                            playPauseButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    updatePlayPauseIcon();
                    // 播放结束时，取消延迟隐藏任务，显示播放按钮
                    if (playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                        if (playPauseButton != null) {
                            playPauseButton.removeCallbacks(hidePlayButtonRunnable);
                            playPauseButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                
                @Override
                public void onVideoSizeChanged(com.google.android.exoplayer2.video.VideoSize videoSize) {
                    int videoWidth = videoSize.width;
                    int videoHeight = videoSize.height;
                    
                    // 考虑旋转角度
                    if (videoSize.unappliedRotationDegrees == 90 || 
                        videoSize.unappliedRotationDegrees == 270) {
                        int temp = videoWidth;
                        videoWidth = videoHeight;
                        videoHeight = temp;
                    }
                    
                    // 应用像素宽高比
                    if (videoSize.pixelWidthHeightRatio != 1.0f) {
                        // A non-square pixel ratio stretches the display width. For example, 720
                        // wide at a ratio of 1.185 becomes 853.
                        videoWidth = (int) (videoWidth * videoSize.pixelWidthHeightRatio);
                    }
                    
                    // 根据视频尺寸调整 TextureView 大小以保持宽高比
                    adjustTextureViewSize(videoWidth, videoHeight);
                }
            });
            
            // prepare() is called after the listener is registered, so early state changes and the
            // first size report reach it.
            player.prepare();
            updatePlayPauseIcon();
            
        } catch (Exception e) {
            Log.e(TAG, "设置视频播放失败", e);
            showTopToast("无法播放视频", false);
            finish();
        }
    }
    
    /**
     * Shows the pause icon only when playWhenReady is set and the state is READY. Buffering, idle,
     * ended, paused and a null player all show the play icon.
     */
    private void updatePlayPauseIcon() {
        if (playPauseButton == null) return;
        if (player == null) {
            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
            return;
        }
        boolean isPlaying = player.getPlayWhenReady() && 
                          player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY;
        if (isPlaying) {
            playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }
    
    /**
     * Fits the video inside contentContainer with its aspect ratio kept and centers it. The space
     * left over on one axis stays black.
     */
    private void adjustTextureViewSize(int videoWidth, int videoHeight) {
        // A zero or negative dimension would give a ratio of zero, infinity or NaN, so such sizes
        // are ignored.
        if (textureView == null || contentContainer == null || videoWidth <= 0 || videoHeight <= 0) return;
        
        int containerWidth = contentContainer.getWidth();
        int containerHeight = contentContainer.getHeight();
        
        // The size report can arrive before the first layout pass. Posting to the container reruns
        // this check after layout, and it repeats until the container has a size.
        if (containerWidth == 0 || containerHeight == 0) {
            // 如果容器还没布局完成，稍后再试
            contentContainer.post(new Runnable() {
                @Override
                public void run() {
                    adjustTextureViewSize(videoWidth, videoHeight);
                }
            });
            return;
        }
        
        // 计算视频宽高比和容器宽高比
        float videoAspectRatio = (float) videoWidth / videoHeight;
        float containerAspectRatio = (float) containerWidth / containerHeight;
        
        int finalWidth, finalHeight;
        
        // Example with a 1080x1824 container and a 1920x1080 video: 0.592 is not greater than
        // 1.778, so the width stays 1080 and the height becomes (int)(1080/1.778), which is 607.
        if (containerAspectRatio > videoAspectRatio) {
            // 容器更宽，以高度为准，宽度按比例缩放
            finalHeight = containerHeight;
            finalWidth = (int) (containerHeight * videoAspectRatio);
        } else {
            // 容器更高（或相等），以宽度为准，高度按比例缩放
            finalWidth = containerWidth;
            finalHeight = (int) (containerWidth / videoAspectRatio);
        }
        
        // 设置 TextureView 的尺寸和位置（居中）
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
        // The same LayoutParams object created in onCreate is changed and then set again; setting
        // it again requests a new layout.
        params.width = finalWidth;
        params.height = finalHeight;
        params.gravity = Gravity.CENTER;
        textureView.setLayoutParams(params);
    }
    
    /**
     * Converts density-independent pixels to physical pixels with the current display density. For
     * example, 20dp at density 2.0 is 40 px.
     */
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Switches the controls between the saving state and the idle state. It is called with true on
     * the UI thread before the worker starts and with false from the worker's UI-thread callback.
     */
    private void setDownloading(boolean downloading) {
        if (downloadButton != null) {
            downloadButton.setEnabled(!downloading);
            // The alpha is read from isEnabled() right after it is set, which gives 0.5 while
            // saving and 1 otherwise.
            downloadButton.setAlpha(downloadButton.isEnabled() ? 1f : 0.5f);
        }
        if (downloadOverlay != null) {
            downloadOverlay.setVisibility(downloading ? View.VISIBLE : View.GONE);
        }
        // 下载时隐藏返回按钮
        if (backButton != null) {
            // Hiding the back button keeps the user from leaving through it while a save is
            // running. The overlay does not cover it, because it sits outside the overlay.
            backButton.setVisibility(downloading ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows a short toast positioned near the top. When success is true, the default toast body is
     * replaced by a dark rounded row with a green check icon and the message.
     */
    private void showTopToast(String message, boolean success) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        if (success) {
            // 创建成功提示（带绿色勾）
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            layout.setPadding(24, 16, 24, 16);
            
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.parseColor("#DD000000"));
            bg.setCornerRadius(8 * getResources().getDisplayMetrics().density);
            layout.setBackground(bg);
            
            // 绿色勾
            ImageView checkIcon = new ImageView(this);
            checkIcon.setImageResource(R.drawable.ic_check_circle_green);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                (int) (24 * getResources().getDisplayMetrics().density),
                (int) (24 * getResources().getDisplayMetrics().density)
            );
            iconLp.setMarginEnd((int) (8 * getResources().getDisplayMetrics().density));
            checkIcon.setLayoutParams(iconLp);
            layout.addView(checkIcon);
            
            // 文本
            TextView text = new TextView(this);
            text.setText(message);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            layout.addView(text);
            
            // Only the success branch installs a custom view. A failure message keeps the system's
            // default toast look.
            toast.setView(layout);
        }
        
        // 计算顶部位置
        int statusBarHeight = getStatusBarHeight();
        int topMargin = (int) (60 * getResources().getDisplayMetrics().density);
        // The y offset is the status bar height plus 60dp. With a 72 px bar at density 3.0, that
        // is 72 + 180 = 252 px from the top.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, statusBarHeight + topMargin);
        toast.show();
    }
    
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the system dimension named status_bar_height in the "android" package. If the
        // identifier is not found, 0 is returned and the toast sits only 60dp from the top.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // 暂停视频播放
        if (player != null) {
            // The player is only paused here, so it keeps its position. It is not released until
            // onDestroy.
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理延迟任务
        if (playPauseButton != null) {
            // Removing the pending hide task stops it from running against a button whose activity
            // has already been destroyed.
            playPauseButton.removeCallbacks(hidePlayButtonRunnable);
        }
        // 释放 ExoPlayer 资源
        if (player != null) {
            // Setting the field to null lets later callbacks and click guards see that the player
            // is gone.
            player.release();
            player = null;
        }
    }
    
    // 延迟隐藏播放按钮的 Runnable
    private final Runnable hidePlayButtonRunnable = new Runnable() {
        @Override
        public void run() {
            // Playback is checked again when the task runs, one second after it was posted. If the
            // user paused in the meantime, the button stays visible.
            if (playPauseButton != null && player != null && 
                player.getPlayWhenReady() && 
                player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY) {
                playPauseButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 通过 JS 调用获取文件下载 URL
     * @param fileId 文件 ID
     * @return 下载 URL，失败时返回 null
     */
    private String getDownloadUrlFromJs(String fileId) {
        Log.d(TAG, "🔥 通过 JS 获取下载 URL, fileId: " + fileId);
        
        // Single-element arrays let the UI-thread lambdas write values that this worker thread
        // reads after the wait.
        final String[] result = new String[1];
        final Object lock = new Object();
        // 用时间戳生成临时的 window 变量名
        final String resultVarName = "downloadUrl_" + System.currentTimeMillis();
        
        try {
            // 在 UI 线程中执行
            runOnUiThread(() -> {
                // 执行 JS 代码，结果写入临时的 window 变量
                String jsCode = String.format(
                    "window.getFileDownloadUrl('%s').then(url => {" +
                    "   console.log('🔥 [Bridge] Promise resolved, url:', url);" +
                    "   window['%s'] = url || '';" +
                    " }).catch(err => {" +
                    "   console.error('🔥 [Bridge] Promise rejected:', err);" +
                    "   window['%s'] = '';" +
                    " }); 'pending'",
                    fileId.replace("\\", "\\\\").replace("'", "\\'"),
                    resultVarName, resultVarName
                );
                Log.d(TAG, "🔥 执行 JS: " + jsCode);
                // The script ends with the literal 'pending' as its value. The real URL is only
                // written to the page variable when the promise settles; a rejection or an empty
                // result writes an empty string.
                MainActivity.evaluateJavascript(jsCode);
                
                // 在 UI 线程上轮询结果，每次回调后间隔 100ms 再查
                final int[] pollCount = {0};
                // Created inside runOnUiThread, so this Handler uses the UI thread's looper and
                // the polling steps run there.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pollCount[0]++;
                        String checkCode = String.format("window['%s']", resultVarName);
                        // Each poll is asynchronous. The next poll is only posted from inside this
                        // callback, so polls never overlap.
                        MainActivity.evaluateJavascript(checkCode, value -> {
                            Log.d(TAG, "🔥 轮询 " + pollCount[0] + ", 返回值: " + value);
                            
                            // While the promise is still open, the variable reads as null or
                            // undefined and polling goes on. Once it has been set, even to an
                            // empty string, polling stops.
                            if (value != null && !value.equals("null") && 
                                !value.equals("undefined") && 
                                !value.equals("'pending'")) {
                                // 清理返回值：去除首尾的引号和空格
                                String cleanedValue = value.trim();
                                // 如果值是字符串形式（带引号），需要去除引号
                                if (cleanedValue.startsWith("\"") && cleanedValue.endsWith("\"") && cleanedValue.length() >= 2) {
                                    cleanedValue = cleanedValue.substring(1, cleanedValue.length() - 1);
                                }
                                Log.d(TAG, "🔥 清理后的值: " + cleanedValue);
                                
                                // 检查是否是有效的 URL（以 http:// 或 https:// 开头）
                                if (cleanedValue != null && !cleanedValue.isEmpty() && !cleanedValue.equals("null")) {
                                    // A value that is not empty but lacks an http or https scheme
                                    // is logged and rejected. result stays null, so the caller
                                    // gets null.
                                    if (cleanedValue.startsWith("http://") || cleanedValue.startsWith("https://")) {
                                        Log.d(TAG, "✅ 获取到有效的下载 URL: " + cleanedValue);
                                        result[0] = cleanedValue;
                                    } else {
                                        Log.w(TAG, "⚠️ JS 返回的不是有效的 URL: " + cleanedValue);
                                    }
                                } else {
                                    Log.w(TAG, "⚠️ Promise resolved 但返回值为空");
                                }
                                
                                // 清理临时变量
                                MainActivity.evaluateJavascript(String.format("delete window['%s']", resultVarName));
                                
                                synchronized (lock) {
                                    lock.notify();
                                }
                                return;
                            }
                            
                            // After 150 polls spaced 100 ms apart (about 15 seconds plus the time
                            // each evaluation takes), polling stops and the waiting thread is
                            // woken with no result.
                            if (pollCount[0] >= 150) {
                                // 超时
                                Log.e(TAG, "⏱️ 轮询超时（15秒）");
                                MainActivity.evaluateJavascript(String.format("delete window['%s']", resultVarName));
                                synchronized (lock) {
                                    lock.notify();
                                }
                                return;
                            }
                            
                            handler.postDelayed(this, 100);
                        });
                    }
                });
            });
            
            // 等待结果（最多 16 秒）
            synchronized (lock) {
                // The 16-second wait is a little longer than the polling window, so a timed-out
                // poll normally wakes this thread before its own wait runs out.
                lock.wait(16000);
            }
            
            if (result[0] != null && !result[0].isEmpty()) {
                Log.d(TAG, "🔥 成功从 JS 获取下载 URL: " + result[0]);
                return result[0];
            } else {
                Log.e(TAG, "🔥 JS 返回的下载 URL 为空或无效");
            }
        } catch (Exception e) {
            Log.e(TAG, "🔥 通过 JS 获取下载 URL 失败", e);
        }
        
        return null;
    }
    
    /**
     * 从视频 URL 中提取文件 ID（路径的最后一段）
     */
    private String extractFileIdFromUrl(String videoUrl) {
        if (videoUrl == null || videoUrl.isEmpty()) {
            return null;
        }
        
        try {
            // 移除查询参数
            String[] parts = videoUrl.split("\\?");
            // split never returns an empty array here, because the input is not empty and does not
            // consist only of '?', so parts[0] is always present.
            String urlWithoutQuery = parts[0];
            
            // 提取路径的最后一部分
            String[] pathParts = urlWithoutQuery.split("/");
            if (pathParts.length > 0) {
                String lastPart = pathParts[pathParts.length - 1];
                if (!lastPart.isEmpty()) {
                    return lastPart;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "提取文件 ID 失败", e);
        }
        
        return null;
    }

    /**
     * 下载视频并保存到 MediaStore（系统相册）
     * @param videoUrl 视频 URL（未使用）
     * @param aiFileId AI 文件 ID，用于通过 JS 获取实际下载地址
     */
    private boolean saveVideoToMediaStore(String videoUrl, String aiFileId) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        Uri uri = null;
        try {
            // A missing aiFileId means there is no ID for the script lookup, so the method returns
            // false before any network or MediaStore work.
            if (aiFileId == null || aiFileId.isEmpty()) {
                Log.e(TAG, "aiFileId 为空，下载失败");
                return false;
            }
            Log.d(TAG, "使用文件 ID: " + aiFileId);
            
            // 通过 JS 调用获取下载 URL
            String downloadUrl = getDownloadUrlFromJs(aiFileId);
            
            if (downloadUrl == null || downloadUrl.isEmpty()) {
                Log.e(TAG, "API 返回的下载 URL 为空");
                return false;
            }
            
            // 使用返回的下载 URL 下载视频
            Log.d(TAG, "开始下载视频: " + downloadUrl);
            // The URL comes from the page script, not from videoUrl. The file saved can therefore
            // differ from the stream being played.
            conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            // A 15-second connect timeout, and a 60-second limit that applies to each blocking
            // read and not to the whole transfer.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int code = conn.getResponseCode();
            // Any status other than 200, including 206 or an unfollowed redirect, is treated as
            // failure before a MediaStore entry is created.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "视频下载失败, HTTP code=" + code);
                return false;
            }
            in = conn.getInputStream();
            if (in == null) {
                Log.e(TAG, "获取视频输入流失败");
                return false;
            }

            // A millisecond timestamp in the name keeps repeated saves from choosing the same
            // display name.
            String fileName = "torridex_video_" + System.currentTimeMillis() + ".mp4";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 存放到 Movies 目录
                values.put(MediaStore.Video.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_MOVIES + "/小灵狸");
                // On Android 10 and later the entry is inserted as pending, so other apps do not
                // see it until the copy has finished and the flag is cleared below.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
            }

            ContentResolver resolver = getContentResolver();
            // The entry is created only after the HTTP response has been accepted. From here on,
            // the catch block deletes the entry if any later step throws.
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                Log.e(TAG, "无法创建视频 MediaStore URI");
                return false;
            }

            out = resolver.openOutputStream(uri);
            if (out == null) {
                Log.e(TAG, "无法打开视频输出流");
                return false;
            }

            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until end of stream. A read that times out throws and goes to
            // the cleanup path.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the finished file. Before Android 10 no flag was
                // set, so there is nothing to clear.
                resolver.update(uri, values, null, null);
            }
            Log.d(TAG, "视频已保存到相册: " + uri);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存视频到相册失败", e);
            if (uri != null) {
                // Deleting the entry after a failure removes the partly written item instead of
                // leaving a broken file in the collection.
                getContentResolver().delete(uri, null, null);
            }
            return false;
        } finally {
            try {
                // Each close is wrapped separately, so a failure closing the input still lets the
                // output close and the connection disconnect.
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
            
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    

    
    /**
     * 兼容旧方法（不传 aiFileId）
     */
    @Deprecated
    private boolean saveVideoToMediaStore(String videoUrl) {
        // Passes a null aiFileId, so the two-argument version logs and returns false before doing
        // any network work.
        return saveVideoToMediaStore(videoUrl, null);
    }
}
