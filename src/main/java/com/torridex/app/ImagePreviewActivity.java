/*
 * Shows a full-screen, swipeable, zoomable preview of images passed in through the intent as a
 * JSON array, with back, page-index, edit and save controls and an optional column of tool buttons
 * laid over the pages. onCreate builds the view tree in code; parseIntent then fills three
 * parallel lists (display URL, thumbnail URL, file ID) that the pager adapter and every click
 * handler index by the current page. Edit and tool clicks format a JavaScript call carrying the
 * current image URL, pass it to MainActivity.evaluateJavascript and close the screen. Saving runs
 * on a worker thread that asks the page script for a download URL, downloads it over HTTP and
 * writes the bytes into MediaStore, while the main thread polls for the script's answer. Static
 * fields keep the last intent values so reopenLastPreview can start a new preview on the same
 * images and page.
 */
package com.torridex.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 原生图片预览 Activity
 * 支持缩放、左右切换
 */
public class ImagePreviewActivity extends AppCompatActivity {
    private static final String TAG = "ImagePreviewActivity";

    private FrameLayout root;
    private FrameLayout contentContainer; // 用于放置按钮和指示器，确保它们在 ViewPager2 之上
    private ViewPager2 viewPager;
    private TextView indexTextView; // 顶部居中索引指示器，例如 "1/5"
    private TextView editButton; // 修改按钮（底部左侧）
    private TextView downloadButton; // 下载按钮（底部右侧）
    private ImageView backButton; // 左上角返回按钮
    private FrameLayout downloadOverlay; // 下载进度浮层
    private ProgressBar downloadProgressBar; // 下载进度条
    /**
     * imageUrls, thumbUrls and aiFileIds are parallel: parseIntent appends to all three in the
     * same loop pass, so index i in each list describes the same image and all three have the same
     * length.
     */
    private final ArrayList<String> imageUrls = new ArrayList<>(); // 用于查看/下载的原图 URL
    private final ArrayList<String> thumbUrls = new ArrayList<>(); // 用于快速预览的缩略图 URL
    private final ArrayList<String> aiFileIds = new ArrayList<>(); // 文件 ID 列表，用于获取下载链接
    /**
     * Page to show first; parseIntent resets it to 0 when it falls outside imageUrls, and the
     * click handlers fall back to it only if viewPager is null.
     */
    private int startIndex = 0;
    /**
     * Read from the intent before any tool views are built; when false, createToolsContainer is
     * never called and toolsContainer stays null.
     */
    private boolean showToolbar = false; // 是否显示工具按钮, 默认隐藏
    /**
     * Read from the intent, logged, and copied into sLastIsMember so a reopened preview receives
     * the same value.
     */
    private boolean isMember = false; // 是否为高级会员, 默认非会员
    private boolean showDownloadButton = true; // 是否显示下载按钮, 默认显示
    /**
     * Null unless showToolbar was true when onCreate ran.
     */
    private LinearLayout toolsContainer; // 工具按钮容器（擦除/重绘/视频/动作）

    // 缓存最后一次预览的状态，用于重新打开
    private static String sLastImagesJson = null;
    /**
     * These statics outlive the activity instance and are shared by every instance in the process.
     * parseIntent writes all five whenever images_json is present, and handleToolClick and
     * openImageGenerateModal overwrite sLastStartIndex with the page on screen, so
     * reopenLastPreview returns to where the user left off.
     */
    private static int sLastStartIndex = 0;
    private static boolean sLastShowToolbar = false;
    private static boolean sLastIsMember = false;
    private static boolean sLastShowDownloadButton = true;

    /**
     * The step order matters: all views are created first so the fields exist, then parseIntent
     * fills the lists and flags that decide whether the tool column is built, whether the save
     * button is hidden and what the pager shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, ">>> 打开了原生图片预览");

        // 设置全屏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Black root so letterboxed areas around FIT_CENTER images match the page background.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        // 根布局不拦截点击事件
        root.setClickable(false);
        root.setFocusable(false);

        // 内容容器，用于承载 ViewPager2 和按钮
        contentContainer = new FrameLayout(this);
        contentContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        contentContainer.setClickable(false);
        contentContainer.setFocusable(false);
        // contentContainer fills root and holds every child. A FrameLayout draws later children on
        // top, so the add order below sets the stacking: pager at the bottom, then buttons, back
        // button, index label, download overlay, and finally the tool column.
        root.addView(contentContainer);

        // ViewPager2 在底层
        viewPager = new ViewPager2(this);
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        viewPager.setClickable(false);
        viewPager.setFocusable(false);
        // Added first so it sits under every control added later to the same container.
        contentContainer.addView(viewPager);

        // Every size below is written in dp and multiplied by this factor; at density 3, 44 dp
        // becomes 132 px.
        float density = getResources().getDisplayMetrics().density;

        // 创建底部按钮容器（修改和下载按钮）
        int buttonHeight = (int) (44 * density);
        // The (int) casts truncate, so at density 2.75 a 20 dp margin becomes 55 px and 8 dp
        // becomes 22 px.
        int buttonMarginHorizontal = (int) (20 * density);
        int buttonMarginBottom = (int) (24 * density);
        int buttonGap = (int) (8 * density);

        // 按钮容器（横向布局）
        LinearLayout buttonContainer = new LinearLayout(this);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setGravity(Gravity.CENTER);
        buttonContainer.setClickable(true);
        buttonContainer.setFocusable(true);
        // Full-width row pinned to the bottom edge, inset 20 dp on each side and lifted 24 dp.
        FrameLayout.LayoutParams buttonContainerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                buttonHeight);
        buttonContainerParams.gravity = Gravity.BOTTOM;
        buttonContainerParams.setMargins(buttonMarginHorizontal, 0, buttonMarginHorizontal, buttonMarginBottom);
        buttonContainer.setLayoutParams(buttonContainerParams);

        // 修改按钮（左侧，深色背景 #1E1F21，白色文字）
        LinearLayout editButtonContainer = new LinearLayout(this);
        editButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
        editButtonContainer.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 on both halves splits the row evenly; each half takes buttonGap /
        // 2 on its inner side, giving 8 dp between them. If the save half is set to GONE, the
        // weight layout gives the edit half the whole row.
        LinearLayout.LayoutParams editContainerParams = new LinearLayout.LayoutParams(
                0,
                buttonHeight,
                1); // weight = 1
        editContainerParams.setMarginEnd(buttonGap / 2);
        editButtonContainer.setLayoutParams(editContainerParams);
        android.graphics.drawable.GradientDrawable editBg = new android.graphics.drawable.GradientDrawable();
        editBg.setColor(0xFF1E1F21);
        editBg.setCornerRadius(10 * density);
        editButtonContainer.setBackground(editBg);

        // 修改图标（白色）
        ImageView editIcon = new ImageView(this);
        editIcon.setImageResource(R.drawable.ic_edit_button);
        // SRC_IN keeps the icon's shape and replaces its colour with opaque white.
        editIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams editIconParams = new LinearLayout.LayoutParams(
                (int) (16 * density),
                (int) (16 * density));
        editIconParams.setMarginEnd((int) (8 * density));
        editIcon.setLayoutParams(editIconParams);
        editButtonContainer.addView(editIcon);

        // 修改文字
        editButton = new TextView(this);
        editButton.setText("修改");
        editButton.setTextColor(0xFFFFFFFF);
        editButton.setTextSize(14);
        editButton.setTypeface(editButton.getTypeface(), android.graphics.Typeface.BOLD);
        editButton.setBackground(null);
        editButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        editButtonContainer.addView(editButton);
        buttonContainer.addView(editButtonContainer);

        // 下载按钮（右侧，蓝色背景 #65A5EE，白色文字）
        LinearLayout downloadButtonContainer = new LinearLayout(this);
        downloadButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
        downloadButtonContainer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams downloadContainerParams = new LinearLayout.LayoutParams(
                0,
                buttonHeight,
                1); // weight = 1
        downloadContainerParams.setMarginStart(buttonGap / 2);
        downloadButtonContainer.setLayoutParams(downloadContainerParams);
        android.graphics.drawable.GradientDrawable downloadBg = new android.graphics.drawable.GradientDrawable();
        downloadBg.setColor(0xFF65A5EE); // 蓝色
        downloadBg.setCornerRadius(10 * density);
        downloadButtonContainer.setBackground(downloadBg);

        // 下载图标（白色）
        ImageView downloadIcon = new ImageView(this);
        downloadIcon.setImageResource(R.drawable.ic_download);
        downloadIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams downloadIconParams = new LinearLayout.LayoutParams(
                (int) (17 * density),
                (int) (17 * density));
        downloadIconParams.setMarginEnd((int) (8 * density));
        downloadIcon.setLayoutParams(downloadIconParams);
        downloadButtonContainer.addView(downloadIcon);

        // 下载文字
        downloadButton = new TextView(this);
        downloadButton.setText("保存");
        downloadButton.setTextColor(0xFFFFFFFF);
        downloadButton.setTextSize(14);
        downloadButton.setTypeface(downloadButton.getTypeface(), android.graphics.Typeface.BOLD);
        downloadButton.setBackground(null);
        downloadButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        downloadButtonContainer.addView(downloadButton);
        buttonContainer.addView(downloadButtonContainer);

        // Added after the pager, so the row draws and receives touches above the image pages.
        contentContainer.addView(buttonContainer);

        // 左上角返回按钮（放在按钮容器之后，确保在 ViewPager2 之上）
        int backButtonSize = (int) (48 * density);
        backButton = new ImageView(this);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setImageResource(R.drawable.ic_back_white);
        int backMargin = (int) (4 * density);
        // 添加上边距，避开状态栏
        int statusBarHeight = getStatusBarHeight();
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                backButtonSize,
                backButtonSize);
        backParams.gravity = Gravity.TOP | Gravity.START;
        // The top margin adds the status bar height, read from the system dimension; with 4 dp at
        // density 3 (12 px) and a 72 px status bar the button sits 84 px from the top.
        backParams.setMargins(backMargin, backMargin + statusBarHeight, 0, 0);
        backButton.setLayoutParams(backParams);
        // 设置半透明背景
        android.graphics.drawable.GradientDrawable backBg = new android.graphics.drawable.GradientDrawable();
        backBg.setColor(0x66000000); // 半透明黑色背景
        backBg.setCornerRadius(8 * density);
        backButton.setBackground(backBg);
        contentContainer.addView(backButton);

        // 顶部居中索引指示器
        indexTextView = new TextView(this);
        indexTextView.setTextColor(0xFFFFFFFF);
        indexTextView.setTextSize(14);
        indexTextView.setGravity(Gravity.CENTER);
        int padH = (int) (10 * density);
        indexTextView.setPadding(padH, backMargin, padH, backMargin);
        FrameLayout.LayoutParams paramsIndex = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                backButtonSize);
        paramsIndex.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        paramsIndex.setMargins(padH, (int) (16 * density), padH, 0);
        indexTextView.setLayoutParams(paramsIndex);
        // 简单圆角背景
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0x66000000);
        // Corner radius is half of the horizontal padding plus the vertical padding; at density 2
        // this is (20 + 8) / 2 = 14 px.
        float radius = (padH + backMargin) / 2f;
        bg.setCornerRadius(radius);
        indexTextView.setBackground(bg);
        // 默认隐藏，只有多张图片时才显示
        indexTextView.setVisibility(View.GONE);
        // Stays GONE until updateIndexIndicator sees more than one image.
        contentContainer.addView(indexTextView);

        // 创建下载进度浮层
        downloadOverlay = new FrameLayout(this);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        downloadOverlay.setLayoutParams(overlayParams);
        downloadOverlay.setBackgroundResource(android.R.color.transparent);
        downloadOverlay.setVisibility(View.GONE);
        // While visible the overlay covers the full container and, being clickable, absorbs taps
        // meant for the pager and the views added before it, including the bottom button row.
        downloadOverlay.setClickable(true); // 拦截点击事件

        // 下载进度内容（居中显示）
        LinearLayout overlayContent = new LinearLayout(this);
        overlayContent.setOrientation(LinearLayout.VERTICAL);
        overlayContent.setGravity(Gravity.CENTER);
        overlayContent.setBackgroundResource(android.R.color.transparent);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        overlayContent.setLayoutParams(contentParams);

        // 进度条（使用 Android 原生圆形进度条）
        downloadProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        // Indeterminate because saveImageToGallery reports no byte progress; the overlay only
        // shows that a save is running.
        downloadProgressBar.setIndeterminate(true);
        downloadProgressBar.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                backButtonSize,
                backButtonSize);
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        downloadProgressBar.setLayoutParams(progressParams);
        // 设置进度条颜色为白色
        downloadProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        // The indeterminate drawable is tinted white so it shows on the dark page.
        overlayContent.addView(downloadProgressBar);

        // 下载文字
        TextView downloadText = new TextView(this);
        downloadText.setText("保存中...");
        downloadText.setTextColor(0xFFFFFFFF);
        downloadText.setTextSize(16);
        downloadText.setGravity(Gravity.CENTER);
        downloadText.setTypeface(downloadText.getTypeface(), android.graphics.Typeface.BOLD);
        downloadText.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, (int) (16 * density), 0, 0);
        downloadText.setLayoutParams(textParams);
        overlayContent.addView(downloadText);

        downloadOverlay.addView(overlayContent);
        // Added after the bottom buttons and the back button so that, when visible, it lies above
        // them.
        contentContainer.addView(downloadOverlay);

        // 读取入参
        parseIntent();

        // 如果显示工具栏，创建工具按钮
        if (showToolbar) {
            // Needs contentContainer to exist already and showToolbar to have been set by
            // parseIntent; the tool column is added last, on top of everything else.
            createToolsContainer(density, buttonMarginBottom);
        }

        // 设置内容视图
        setContentView(root);

        // 初始化 ViewPager2 适配器
        setupViewPager();

        // 根据 showDownloadButton 控制下载按钮（整个按钮容器：背景、图标和文字）的显示
        if (!showDownloadButton) {
            // Hides the whole save half (background, icon and text); the edit half then expands to
            // fill the row through its weight.
            downloadButtonContainer.setVisibility(View.GONE);
            // 下载浮层也当作下载按钮的一部分，跟随隐藏
            downloadOverlay.setVisibility(View.GONE);
        }

        // 修改按钮点击事件：打开图片生成弹窗，填充当前图片 URL
        editButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both guards keep imageUrls.get from throwing when the list is empty or the pager
                // reports a page outside the list.
                if (imageUrls.isEmpty()) {
                    return;
                }
                // The pager's current item is the page on screen; it indexes imageUrls directly
                // because the adapter shows exactly one page per list entry.
                int currentIndex = viewPager != null ? viewPager.getCurrentItem() : startIndex;
                if (currentIndex < 0 || currentIndex >= imageUrls.size()) {
                    return;
                }
                String imageUrl = imageUrls.get(currentIndex);
                openImageGenerateModal(imageUrl);
            }
        });

        // 下载按钮点击事件
        downloadButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageUrls.isEmpty()) {
                    return;
                }
                int currentIndex = viewPager != null ? viewPager.getCurrentItem() : startIndex;
                if (currentIndex < 0 || currentIndex >= imageUrls.size()) {
                    return;
                }
                // The index is checked here and again inside saveImageToGallery, which also checks
                // the parallel file ID list.
                saveImageToGallery(currentIndex);
            }
        });

        // 返回按钮点击事件
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the preview; nothing else is cleaned up here.
                finish();
            }
        });
    }

    /**
     * Reads the five extras, records them as the last preview state, then parses images_json into
     * the three parallel lists. Entries without a usable url are dropped from all three lists at
     * once, so positions stay aligned. A parse error stops the loop but keeps the entries already
     * added, so a malformed fifth entry still leaves four viewable images.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        // Expected to be a JSON array of objects with url, optional thumbnailUrl and optional
        // aiFileId string fields.
        String imagesJson = intent.getStringExtra("images_json");
        startIndex = intent.getIntExtra("start_index", 0);
        showToolbar = intent.getBooleanExtra("show_toolbar", false); // 默认隐藏
        isMember = intent.getBooleanExtra("is_member", false); // 是否会员
        showDownloadButton = intent.getBooleanExtra("show_download_button", true); // 是否显示下载按钮，默认显示

        Log.d(TAG, "parseIntent: startIndex=" + startIndex + ", showToolbar=" + showToolbar
                + ", isMember=" + isMember + ", showDownloadButton=" + showDownloadButton);

        // With no JSON the lists stay empty and the static last state is left as it was;
        // setupViewPager then shows nothing and the click handlers return early.
        if (imagesJson == null) {
            Log.e(TAG, "images_json 为空");
            return;
        }

        // 保存最后一次预览的状态，用于重新打开
        sLastImagesJson = imagesJson;
        // Stored before the range check below, so an out-of-range start_index is remembered as
        // given and clamped again when the preview is reopened.
        sLastStartIndex = startIndex;
        sLastShowToolbar = showToolbar;
        sLastIsMember = isMember;
        sLastShowDownloadButton = showDownloadButton;

        // Any JSONException from the array or a non-object element lands in the catch below.
        try {
            JSONArray arr = new JSONArray(imagesJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                // The null fallback yields null when the key is absent.
                String original = item.optString("url", null); // 原图
                String thumb = item.optString("thumbnailUrl", null); // 缩略图（可能为空）
                String aiFileId = item.optString("aiFileId", null); // 文件 ID（用于获取下载链接）

                // Skipping here, before any list is touched, keeps the three lists the same
                // length.
                if (original == null || original.isEmpty()) {
                    continue;
                }

                imageUrls.add(original);
                // 如果缩略图为空，则直接使用原图 URL，避免重复 Glide load 导致 thumbnail 无意义
                if (thumb == null || thumb.isEmpty()) {
                    // Storing the original URL as its own thumbnail makes the adapter's
                    // thumb-equals-url test pick the single-request branch.
                    thumbUrls.add(original);
                } else {
                    thumbUrls.add(thumb);
                }
                // May be null; saveImageToGallery refuses to save an entry whose ID is null or
                // empty.
                aiFileIds.add(aiFileId); // 保存文件 ID（可能为 null）
                Log.d(TAG, "图片 " + i + ": url=" + original + ", aiFileId=" + aiFileId);
            }
        } catch (Exception e) {
            // Entries added before the failing element stay in the lists.
            Log.e(TAG, "解析 images_json 失败", e);
        }

        // Example: start_index 7 with 3 valid images resets startIndex to 0; with no valid images
        // any value becomes 0.
        if (startIndex < 0 || startIndex >= imageUrls.size()) {
            startIndex = 0;
        }
    }

    /**
     * Must run after parseIntent. With an empty list no adapter is attached, the pager stays blank
     * and the index label stays hidden.
     */
    private void setupViewPager() {
        if (imageUrls.isEmpty()) {
            Log.e(TAG, "imageUrls 为空，无法显示预览");
            return;
        }

        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // startIndex is already clamped by parseIntent; the check here repeats the range rule.
        int safeIndex = (startIndex >= 0 && startIndex < imageUrls.size()) ? startIndex : 0;
        // false jumps straight to the start page instead of animating through the pages before it.
        viewPager.setCurrentItem(safeIndex, false);
        updateIndexIndicator(safeIndex);

        // 监听页面切换，更新顶部索引
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The callback keeps the "n/total" label in step with swipes; the first value was
                // set just above because the callback is registered after the initial jump.
                super.onPageSelected(position);
                updateIndexIndicator(position);
            }
        });
    }

    // Adapter：显示原图 + 支持双击/缩放（使用 PhotoView）
    private class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ImageViewHolder> {

        /**
         * Builds one page: a full-size FrameLayout holding a PhotoView, which handles pinch and
         * double-tap zoom. ViewPager2 expects each page view to fill it, hence MATCH_PARENT on the
         * RecyclerView layout params.
         */
        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            float density = getResources().getDisplayMetrics().density;
            // 创建根布局
            FrameLayout container = new FrameLayout(ImagePreviewActivity.this);
            container.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.MATCH_PARENT));
            // 根布局不应该拦截点击事件
            container.setClickable(false);
            container.setFocusable(false);

            // PhotoView 作为图片显示控件
            PhotoView photoView = new PhotoView(ImagePreviewActivity.this);
            FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            photoParams.gravity = Gravity.CENTER;
            photoView.setLayoutParams(photoParams);
            photoView.setBackgroundColor(0xFF000000);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // PhotoView 不应该拦截点击事件，让 contentContainer 的按钮可以响应
            photoView.setClickable(false);
            // Non-clickable and non-focusable, so the view does not claim focus or click events
            // for itself.
            photoView.setFocusable(false);
            container.addView(photoView);

            // The holder keeps the PhotoView so onBindViewHolder can load into it without
            // searching the view tree.
            return new ImageViewHolder(container, photoView);
        }

        /**
         * Starts a Glide load of the display URL for this position into the recycled PhotoView;
         * Glide replaces any earlier request on that view. Both branches use the same failure
         * handling; they differ only in whether a thumbnail request runs alongside the main one.
         */
        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            // 原图与缩略图（若有）
            String url = imageUrls.get(position);
            // Falls back to the main URL if thumbUrls is shorter; parseIntent keeps both lists the
            // same length.
            String thumb = (thumbUrls.size() > position) ? thumbUrls.get(position) : url;
            Log.d(TAG, "onBindViewHolder position=" + position + ", url=" + url + ", thumb=" + thumb);

            // 判断 URL 类型
            if (url != null) {
                // These checks only log which kind of URL is being loaded; the load below is the
                // same for every scheme.
                if (url.startsWith("file://")) {
                    Log.d(TAG, "检测到 file:// URI，尝试加载本地文件");
                } else if (url.startsWith("content://")) {
                    Log.d(TAG, "检测到 content:// URI");
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    Log.d(TAG, "检测到网络 URL");
                } else if (url.startsWith("data:")) {
                    Log.d(TAG, "检测到 data URL");
                }
            }

            // The thumbnail branch runs only when the thumbnail differs from the main URL;
            // parseIntent stores the main URL as the thumbnail when none was given, so such
            // entries take the else branch.
            if (thumb != null && !thumb.isEmpty() && !thumb.equals(url)) {
                // thumbnail() starts a second request for the smaller image and shows it until the
                // full image arrives.
                Glide.with(ImagePreviewActivity.this)
                        .load(url) // 加载原图
                        .thumbnail(Glide.with(ImagePreviewActivity.this).load(thumb)) // 使用缩略图占位
                        .error(R.drawable.ic_launcher_foreground)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                    boolean isFirstResource) {
                                // The error and its root causes are logged for diagnosis; e may be
                                // null, so it is checked before use.
                                Log.e(TAG, "Glide 加载失败: " + url, e);
                                if (e != null) {
                                    Log.e(TAG, "错误原因: " + e.getMessage());
                                    for (Throwable t : e.getRootCauses()) {
                                        Log.e(TAG, "根本原因: " + t.getMessage());
                                    }
                                }
                                // runOnUiThread makes sure the Toast is built and shown on the
                                // main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTopToast("图片加载失败", false);
                                    }
                                });
                                // Returning false lets Glide go on and put the error drawable into
                                // the PhotoView.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                    DataSource dataSource, boolean isFirstResource) {
                                Log.d(TAG, "✅ Glide 加载成功: " + url);
                                // Returning false lets Glide set the loaded drawable on the view
                                // itself.
                                return false;
                            }
                        })
                        .into(holder.photoView);
            } else {
                // 无缩略图，直接加载原图
                Glide.with(ImagePreviewActivity.this)
                        .load(url)
                        .error(R.drawable.ic_launcher_foreground)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                    boolean isFirstResource) {
                                // Same failure handling as the thumbnail branch above.
                                Log.e(TAG, "Glide 加载失败: " + url, e);
                                if (e != null) {
                                    Log.e(TAG, "错误原因: " + e.getMessage());
                                    for (Throwable t : e.getRootCauses()) {
                                        Log.e(TAG, "根本原因: " + t.getMessage());
                                    }
                                }
                                // 在主线程显示错误提示
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTopToast("图片加载失败", false);
                                    }
                                });
                                // false again leaves the error drawable to Glide.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                    DataSource dataSource, boolean isFirstResource) {
                                Log.d(TAG, "✅ Glide 加载成功: " + url);
                                return false;
                            }
                        })
                        .into(holder.photoView);
            }
        }

        @Override
        public int getItemCount() {
            // One page per image.
            return imageUrls.size();
        }

        /**
         * Holds the page's PhotoView so binding can reach it directly.
         */
        class ImageViewHolder extends RecyclerView.ViewHolder {
            final PhotoView photoView;

            ImageViewHolder(View itemView, PhotoView photoView) {
                super(itemView);
                this.photoView = photoView;
            }
        }
    }

    /**
     * Converts dp to pixels with the display density; 8 dp at density 2.75 gives 22.0 px.
     */
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Looks up the system status_bar_height dimension by name.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, so the height then stays 0 and
        // callers simply add no offset.
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 创建工具按钮容器（擦除/重绘/视频/动作）
     */
    private void createToolsContainer(float density, int buttonMarginBottom) {
        // Builds a vertical column of four tool buttons split by three thin dividers, anchored to
        // the top-right corner 80 dp down and 8 dp in, and adds it to contentContainer.
        toolsContainer = new LinearLayout(this);
        toolsContainer.setOrientation(LinearLayout.VERTICAL);

        int marginRight = (int) (8 * density);
        int containerPadding = (int) (4 * density);

        // 位置：右上角，向下移动，不顶到边
        FrameLayout.LayoutParams toolsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        toolsParams.gravity = Gravity.TOP | Gravity.END;
        toolsParams.setMargins(0, (int) (80 * density), marginRight, 0);
        toolsContainer.setLayoutParams(toolsParams);

        // 背景（透明）
        android.graphics.drawable.GradientDrawable toolsBg = new android.graphics.drawable.GradientDrawable();
        // A colour with alpha 0 leaves only the rounded shape and the padding; the column has no
        // visible fill.
        toolsBg.setColor(0x00000000); // 完全透明背景
        toolsBg.setCornerRadius(12 * density);
        toolsContainer.setBackground(toolsBg);
        toolsContainer.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);

        // 擦除按钮（使用垂直布局）
        LinearLayout eraseButton = createToolButton(density, "擦除", "erase");
        // Each tool button carries its tool type string, which selects its icon and is passed to
        // handleToolClick on tap.
        toolsContainer.addView(eraseButton);

        // 分隔线（半透明白色）
        View divider1 = new View(this);
        // Height 1 is one pixel at any density; MATCH_PARENT makes the divider as wide as the
        // column, which is set by its widest button.
        LinearLayout.LayoutParams divider1Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        int dividerMargin = (int) (3 * density);
        // Inset by the container padding on both sides and spaced 3 dp above and below.
        divider1Params.setMargins(containerPadding, dividerMargin, containerPadding, dividerMargin);
        divider1.setLayoutParams(divider1Params);
        divider1.setBackgroundColor(0x33FFFFFF);
        toolsContainer.addView(divider1);

        // 重绘按钮（使用垂直布局）
        LinearLayout inpaintingButton = createToolButton(density, "重绘", "inpainting");
        toolsContainer.addView(inpaintingButton);

        // 分隔线（半透明白色）
        View divider2 = new View(this);
        LinearLayout.LayoutParams divider2Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        divider2Params.setMargins(containerPadding, dividerMargin, containerPadding, dividerMargin);
        divider2.setLayoutParams(divider2Params);
        divider2.setBackgroundColor(0x33FFFFFF);
        toolsContainer.addView(divider2);

        // 视频按钮（使用垂直布局）
        LinearLayout videoButton = createToolButton(density, "视频", "video_generate");
        toolsContainer.addView(videoButton);

        // 分隔线（半透明白色）
        View divider3 = new View(this);
        LinearLayout.LayoutParams divider3Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        divider3Params.setMargins(containerPadding, dividerMargin, containerPadding, dividerMargin);
        divider3.setLayoutParams(divider3Params);
        divider3.setBackgroundColor(0x33FFFFFF);
        toolsContainer.addView(divider3);

        // 动作按钮（使用垂直布局）
        LinearLayout motionButton = createToolButton(density, "动作", "motion_imitate");
        toolsContainer.addView(motionButton);

        // 添加到内容容器
        contentContainer.addView(toolsContainer);
    }

    /**
     * 创建工具按钮（垂直布局：图标在上，文字在下）
     */
    private LinearLayout createToolButton(float density, String label, String toolType) {
        // Returns an icon-over-label button for one tool type. The type string picks the icon, and
        // a tap plays a short shrink-and-restore animation while handing the type to
        // handleToolClick.
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        int padding = (int) (8 * density);
        int paddingVertical = (int) (6 * density);
        button.setPadding(padding, paddingVertical, padding, paddingVertical);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(buttonParams);
        // 完全透明背景
        button.setBackgroundColor(0x00000000);

        // 图标
        ImageView icon = new ImageView(this);
        int iconSize = (int) (24 * density);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        icon.setLayoutParams(iconParams);
        // Any other type string leaves the ImageView empty; the label and click handling are still
        // set up.
        if ("erase".equals(toolType)) {
            icon.setImageResource(R.drawable.ic_disappear);
        } else if ("inpainting".equals(toolType)) {
            icon.setImageResource(R.drawable.ic_edit);
        } else if ("video_generate".equals(toolType)) {
            icon.setImageResource(R.drawable.ic_video_generate);
        } else if ("motion_imitate".equals(toolType)) {
            icon.setImageResource(R.drawable.ic_motion_imitate);
        }
        // Tints the icon white.
        icon.setColorFilter(0xFFFFFFFF);
        button.addView(icon);

        // 文字标签
        TextView textLabel = new TextView(this);
        textLabel.setText(label);
        textLabel.setTextColor(0xFFFFFFFF);
        textLabel.setTextSize(12);
        textLabel.setGravity(Gravity.CENTER);
        textLabel.setTypeface(null, android.graphics.Typeface.NORMAL);
        textLabel.setBackgroundColor(0x00000000);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, (int) (2 * density), 0, 0); // 图标和文字之间留一点间距
        textLabel.setLayoutParams(textParams);
        button.addView(textLabel);

        // 点击动画和点击处理
        button.setOnClickListener(new View.OnClickListener() {
            // handleToolClick is called straight away, not when the animation ends. The animation
            // shrinks the view to 92% over 100 ms, then withEndAction scales it back to 100% over
            // another 100 ms.
            @Override
            public void onClick(View v) {
                // 点击动画：缩放效果
                v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(100).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    }
                }).start();

                // 执行点击处理
                handleToolClick(toolType);
            }
        });
        // Set after the listener; setOnClickListener already makes a view clickable.
        button.setClickable(true);
        button.setFocusable(true);

        // 添加水波纹效果（半透明白色）
        android.graphics.drawable.RippleDrawable rippleDrawable = new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x40FFFFFF), null, null);
        // A ripple in white at 0x40 alpha is set as the foreground, so it draws over the icon and
        // label on touch.
        button.setForeground(rippleDrawable);

        return button;
    }

    /**
     * 处理工具按钮点击
     */
    private void handleToolClick(String toolType) {
        // Sends the current image to the page script through a JavaScript call chosen by tool
        // type, then closes the preview. An empty list returns early; an out-of-range page falls
        // back to 0 instead of returning, unlike the edit and save handlers.
        if (imageUrls.isEmpty()) {
            Log.w(TAG, "工具点击但图片列表为空");
            return;
        }

        // 获取当前显示的图片 URL
        int currentIndex = viewPager != null ? viewPager.getCurrentItem() : startIndex;
        // The fallback to page 0 keeps imageUrls.get in range.
        if (currentIndex < 0 || currentIndex >= imageUrls.size()) {
            currentIndex = 0;
        }

        // 更新 startIndex，以便下次重新打开时使用
        sLastStartIndex = currentIndex;

        // sLastStartIndex was just set to this page so a later reopenLastPreview starts here.
        String imageUrl = imageUrls.get(currentIndex);
        Log.d(TAG, "工具点击: " + toolType + ", 图片URL: " + imageUrl);

        // 将图片 URL 转义，避免 JavaScript 注入问题
        String escapedUrl = imageUrl.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");

        // 生成 JavaScript 调用代码，通过 JSBridge 返回
        String jsCode = "";
        // Erase and inpainting open the same modal; the second argument tells them apart, "remove"
        // for erase and "inpainting" otherwise.
        if ("erase".equals(toolType) || "inpainting".equals(toolType)) {
            // The URL was escaped above so it fits inside single quotes: backslash first (so later
            // escapes are not doubled), then single and double quotes; a URL containing it's
            // becomes it\'s.
            jsCode = String.format("window.openInpaintingModal('%s', '%s')",
                    escapedUrl,
                    "erase".equals(toolType) ? "remove" : "inpainting");
        } else if ("video_generate".equals(toolType)) {
            jsCode = String.format("window.openVideoGenerateModal('%s')", escapedUrl);
        } else if ("motion_imitate".equals(toolType)) {
            jsCode = String.format("window.openMotionImitateModal('%s')", escapedUrl);
        }

        // jsCode stays empty only for an unrecognised tool type; even then the preview still
        // closes below.
        if (!jsCode.isEmpty()) {
            Log.d(TAG, "执行 JSBridge 调用: " + jsCode);
            // The script string is handed to MainActivity's static evaluateJavascript; this method
            // does not wait for a result.
            MainActivity.evaluateJavascript(jsCode);
        } else {
            Log.w(TAG, "未知的工具类型: " + toolType);
        }
        // 关闭图片预览
        finish();
    }

    /**
     * Shows "current/total" with a 1-based page number, and only when more than one image is
     * loaded.
     */
    private void updateIndexIndicator(int position) {
        if (indexTextView == null) {
            return;
        }
        int total = imageUrls.size();
        // 只有多张图片时才显示索引指示器
        if (total <= 1) {
            // With zero or one image the label is hidden, since a single page has nothing to
            // count.
            indexTextView.setVisibility(View.GONE);
            return;
        }
        // An out-of-range position shows as page 1 rather than a number past the total.
        int safePosition = (position >= 0 && position < total) ? position : 0;
        int current = safePosition + 1;
        // Example: position 2 of 5 images shows "3/5".
        indexTextView.setText(current + "/" + total);
        indexTextView.setVisibility(View.VISIBLE);
    }

    /**
     * 调用 JavaScript 方法获取文件下载 URL
     * 
     * 实现方式：
     * 1. 调用 JS 方法，通过 Promise + 轮询的方式异步获取结果
     * 2. 使用 window 对象存储结果
     */
    private String getDownloadUrlFromJs(String aiFileId) {
        // Blocks the calling thread until the page script gives a download URL for aiFileId or
        // about 16 seconds pass, and returns the URL or null. It posts work to the main thread and
        // then waits there on a lock, so it must run on a background thread; called on the main
        // thread, the wait would stall the very thread the polling needs.
        Log.d(TAG, "🔥 通过 JS 获取下载 URL, fileId: " + aiFileId);

        // One-element array so the callback lambdas can write a result the waiting thread reads
        // after waking.
        final String[] result = new String[1];
        // Monitor shared by the waiting thread and the polling callback, which calls notify on it
        // once a result arrives or polling times out.
        final Object lock = new Object();
        // 生成唯一的变量名，避免冲突
        final String resultVarName = "downloadUrl_" + System.currentTimeMillis();

        // Everything inside runOnUiThread runs on the main thread; this thread goes straight on to
        // the wait below.
        try {
            // 在主线程中启动异步调用
            runOnUiThread(() -> {
                // 调用 JS 方法，Promise 完成后将结果存储到 window 对象
                String jsCode = String.format(
                        "window.getFileDownloadUrl('%s').then(url => { " +
                                "  console.log('🔥 [Bridge] Promise resolved, url:', url); " +
                                "  window['%s'] = url || ''; " +
                                "}).catch(err => { " +
                                "  console.error('🔥 [Bridge] Promise rejected:', err); " +
                                "  window['%s'] = ''; " +
                                "}); " +
                                "'pending'", // 返回一个标记值，表示异步调用已启动
                        aiFileId.replace("\\", "\\\\").replace("'", "\\'"), resultVarName, resultVarName);

                // The script starts window.getFileDownloadUrl, stores the resolved URL (or '' on
                // null or rejection) in a window property named by resultVarName, and ends with
                // the literal 'pending' as its immediate value. The file ID is escaped for
                // backslashes and single quotes so it stays inside the quoted argument.
                Log.d(TAG, "🔥 执行 JS: " + jsCode);
                // Fire-and-forget: the resolved value is not returned here; it is read later by
                // polling.
                MainActivity.evaluateJavascript(jsCode);

                // 启动轮询，检查 Promise 是否完成（必须在主线程中启动 Handler）
                final int[] pollCount = { 0 };
                // 150 polls spaced 100 ms apart give the 15 second polling limit; the outer wait
                // of 16 seconds leaves a second of slack on top of it.
                final int maxPolls = 150; // 最多轮询 150 次（15秒）
                final long pollInterval = 100; // 每 100ms 轮询一次（在主线程中，Handler 回调也在主线程）

                // 使用 Handler 在主线程中执行定时任务
                final Handler handler = new Handler();
                // Each run evaluates a read of the window property; the callback decides whether
                // to stop or to post this same Runnable again after pollInterval. Inside the
                // lambda, this refers to the enclosing Runnable, so postDelayed re-schedules
                // pollRunnable itself.
                final Runnable pollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Counts attempts so the timeout branch can stop after maxPolls.
                        pollCount[0]++;

                        // 检查结果是否已设置
                        String checkScript = String.format("window['%s']", resultVarName);
                        MainActivity.evaluateJavascript(checkScript, (String value) -> {
                            Log.d(TAG, "🔥 轮询 " + pollCount[0] + ", 返回值: " + value);

                            // The values null, "null", "undefined" and "'pending'" are treated as
                            // not set yet; anything else means the promise has settled.
                            if (value != null && !value.equals("null") && !value.equals("undefined")
                                    && !value.equals("'pending'")) {
                                // 结果已返回
                                String url = value.trim();
                                // The value arrives as a JSON-style string, so a quoted result has
                                // its surrounding double quotes stripped. A promise that stored ''
                                // arrives as two double quotes, strips to empty, and leaves
                                // result[0] null.
                                if (url.startsWith("\"") && url.endsWith("\"") && url.length() >= 2) {
                                    url = url.substring(1, url.length() - 1);
                                }
                                Log.d(TAG, "🔥 清理后的值: " + url);

                                if (url != null && !url.isEmpty() && !url.equals("null")) {
                                    // Only http or https values are accepted as a result; anything
                                    // else is logged and the method returns null.
                                    if (url.startsWith("http://") || url.startsWith("https://")) {
                                        Log.d(TAG, "✅ 获取到有效的下载 URL: " + url);
                                        result[0] = url;
                                    } else {
                                        Log.w(TAG, "⚠️ JS 返回的不是有效的 URL: " + url);
                                    }
                                } else {
                                    Log.w(TAG, "⚠️ Promise resolved 但返回值为空");
                                }

                                // 清理 window 对象
                                String cleanupScript = String.format("delete window['%s']", resultVarName);
                                // The temporary window property is deleted so repeated saves do
                                // not leave values behind.
                                MainActivity.evaluateJavascript(cleanupScript);

                                // Wakes the worker thread whether or not a valid URL was found;
                                // the result array tells it which.
                                synchronized (lock) {
                                    lock.notify();
                                }
                                return;
                            }

                            // 如果还没返回，继续轮询
                            if (pollCount[0] >= maxPolls) {
                                // After 150 polls the property is cleaned up and the worker is
                                // woken with no result.
                                Log.e(TAG, "⏱️ 轮询超时（15秒）");
                                String cleanupScript = String.format("delete window['%s']", resultVarName);
                                MainActivity.evaluateJavascript(cleanupScript);

                                synchronized (lock) {
                                    lock.notify();
                                }
                                return;
                            }

                            // 继续轮询（在主线程中，可以直接使用 Handler.post）
                            handler.postDelayed(this, pollInterval);
                        });
                    }
                };

                // 启动第一次轮询
                handler.post(pollRunnable);
            });

            // 等待结果返回（最多等待 16 秒）
            synchronized (lock) {
                // wait releases the lock while sleeping and returns on notify or after 16 000 ms,
                // whichever comes first.
                lock.wait(16_000);
            }

            // result[0] holds a value only if the polling callback accepted an http or https URL.
            if (result[0] != null && !result[0].isEmpty()) {
                Log.d(TAG, "🔥 成功从 JS 获取下载 URL: " + result[0]);
                return result[0];
            } else {
                Log.e(TAG, "🔥 JS 返回的下载 URL 为空或无效");
            }
        } catch (Exception e) {
            Log.e(TAG, "🔥 通过 JS 获取下载 URL 失败", e);
        }

        // Null covers timeout, an empty or non-http answer, and any exception, including an
        // interrupted wait.
        return null;
    }

    /**
     * 从原图 URL 中提取文件 ID（去掉查询参数后取路径的最后一段）
     */
    private String extractFileIdFromUrl(String url) {
        // Returns the last path segment of url with the query string removed, or null for null or
        // empty input, a path with no segments, or an exception.
        if (url == null || url.isEmpty()) {
            return null;
        }

        try {
            // 移除查询参数
            String pathOnly = url.split("\\?")[0];

            // 提取路径的最后一部分作为文件 ID
            String[] parts = pathOnly.split("/");
            // String.split drops trailing empty strings, so "a/b/c.jpg?x=1" gives "c.jpg", "a/b/"
            // gives "b", and "/" gives an empty array, which this length check catches.
            if (parts.length > 0) {
                // The last element is the text after the final slash of the path.
                String lastPart = parts[parts.length - 1];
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
     * 保存图片到相册（下载原始图片）
     * 通过文件 ID 获取下载链接，直接下载原始文件，不压缩、不加水印
     * 
     * @param position 图片在列表中的位置
     */
    private void saveImageToGallery(int position) {
        // Starts a save of the image at position: checks the index and file ID on the calling
        // thread, shows the busy overlay, then runs the lookup, download and MediaStore write on a
        // new thread and reports the outcome on the main thread.
        if (position < 0 || position >= imageUrls.size()) {
            Log.e(TAG, "无效的图片位置: " + position);
            return;
        }

        // 使用 aiFileId 获取下载链接
        String aiFileId = position < aiFileIds.size() ? aiFileIds.get(position) : null;

        // Without a file ID there is no way to ask for a download URL, so the save ends here with
        // a Toast and the overlay is never shown.
        if (aiFileId == null || aiFileId.isEmpty()) {
            Log.e(TAG, "aiFileId 为空，下载失败");
            // Puts the controls back to their idle state before returning.
            setDownloading(false);
            Toast.makeText(this, "下载失败：文件ID不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "saveImageToGallery position=" + position + ", aiFileId=" + aiFileId);

        // 显示下载进度
        setDownloading(true);

        // A plain worker thread because getDownloadUrlFromJs blocks for up to 16 seconds and the
        // network calls must not run on the main thread.
        new Thread(() -> {
            boolean success = false;
            HttpURLConnection connection = null;
            try {
                Log.d(TAG, "使用文件 ID: " + aiFileId);

                // 通过 JavaScript 获取下载链接
                String downloadUrl = getDownloadUrlFromJs(aiFileId);

                // Throwing sends this case to the catch below, so success stays false and the
                // failure Toast appears.
                if (downloadUrl == null || downloadUrl.isEmpty()) {
                    Log.e(TAG, "API 返回的下载 URL 为空");
                    throw new Exception("获取下载 URL 失败");
                }

                // 直接下载原始文件，不压缩、不加水印
                connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                // 15 s to connect and 30 s for each read; a timeout raises an exception that is
                // caught below.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("GET");
                connection.connect();

                // Any status other than 200, redirects included, skips the save and leaves success
                // false.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();

                    // 根据下载 URL 判断文件类型
                    String mimeType;
                    String fileExtension;

                    // 尝试从下载 URL 判断文件类型（移除查询参数）
                    String urlPath = downloadUrl.split("\\?")[0];
                    // The type comes from the URL path with the query removed, case-insensitive: a
                    // path ending ".PNG" saves as png and ".webp" as webp; anything else,
                    // including ".jpeg" or no extension, is labelled image/jpeg with a jpg
                    // extension. The bytes themselves are copied unchanged.
                    if (urlPath.toLowerCase().endsWith(".png")) {
                        fileExtension = "png";
                        mimeType = "image/png";
                    } else if (urlPath.toLowerCase().endsWith(".webp")) {
                        fileExtension = "webp";
                        mimeType = "image/webp";
                    } else {
                        // 默认 jpg
                        fileExtension = "jpg";
                        mimeType = "image/jpeg";
                    }

                    // Copies the response body byte for byte into a new MediaStore entry; the
                    // return value becomes the reported outcome.
                    success = saveStreamToMediaStore(inputStream, mimeType, fileExtension);
                    // Closed here after the copy; if the copy throws, the catch below runs
                    // instead.
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "下载图片失败", e);
            } finally {
                if (connection != null) {
                    // disconnect runs on every path once a connection object exists, including
                    // failures.
                    connection.disconnect();
                }
            }

            // Copied into a final local so the main-thread lambda can capture it.
            final boolean finalSuccess = success;
            // Overlay and buttons are reset and the Toast is shown on the main thread, since views
            // and Toasts must be touched there.
            runOnUiThread(() -> {
                setDownloading(false);
                Toast.makeText(this, finalSuccess ? "下载成功，已保存到相册" : "下载失败", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    /**
     * 从输入流保存图片到 MediaStore（原始文件，不压缩、不加水印）
     * 
     * @param inputStream 图片输入流
     * @param mimeType    MIME 类型（如 "image/png", "image/jpeg"）
     * @param extension   文件扩展名（如 "png", "jpg"）
     * @return 是否保存成功
     */
    private boolean saveStreamToMediaStore(InputStream inputStream, String mimeType, String extension) {
        // Creates a MediaStore image entry named with a fixed prefix, the current milliseconds and
        // the extension, copies inputStream into it unchanged, and returns whether the whole copy
        // finished. On any exception after the entry exists, the entry is deleted so no partial
        // image stays in the gallery.
        Uri uri = null;
        try {
            // 生成文件名：torridex_时间戳.扩展名
            String filename = "torridex_" + System.currentTimeMillis() + "." + extension;

            // 准备 ContentValues
            ContentValues values = new ContentValues();
            // Two saves in the same millisecond would ask for the same display name.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

            // Android 10+ 需要设置 RELATIVE_PATH
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // On API 29 and up, RELATIVE_PATH puts the file in a subfolder of Pictures, and
                // IS_PENDING 1 keeps the entry hidden from other apps while it is still being
                // written.
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/小灵狸");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }

            // 插入到 MediaStore
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // insert can return null, for example if the provider rejects the values; nothing has
            // been created then, so nothing needs deleting.
            if (uri == null) {
                Log.e(TAG, "无法创建 MediaStore URI");
                return false;
            }

            // 写入图片数据（直接复制流，不压缩）
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // A null stream means no data can be written; returning false here leaves the
                // inserted entry in place, since only the exception path deletes it.
                if (out == null) {
                    Log.e(TAG, "无法打开输出流");
                    return false;
                }

                // Copies in 8 KB chunks until read returns -1 at end of stream; try-with-resources
                // closes the output stream before the pending flag is cleared.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }

            // Android 10+ 标记完成
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // values is cleared so the update changes only IS_PENDING, which publishes the
                // finished file.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
            }

            Log.d(TAG, "原始图片已保存到相册: " + uri);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存原始图片到相册失败", e);
            // uri is non-null only if insert succeeded, so this removes exactly the entry this
            // call created.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            return false;
        }
    }

    /**
     * 设置下载状态（显示/隐藏下载进度，禁用/启用按钮）
     */
    private void setDownloading(boolean downloading) {
        // Toggles the busy state: dims and disables the save label, shows the blocking overlay,
        // and hides the back button so the screen cannot be left through it while a save runs.
        if (downloadButton != null) {
            downloadButton.setEnabled(!downloading);
            // Alpha follows the enabled state just set: 0.5 while saving, 1.0 otherwise.
            downloadButton.setAlpha(downloadButton.isEnabled() ? 1.0f : 0.5f);
        }
        if (downloadOverlay != null) {
            // The overlay is clickable, so showing it absorbs taps on the views beneath it.
            downloadOverlay.setVisibility(downloading ? View.VISIBLE : View.GONE);
        }
        // 下载时隐藏左上角返回按钮
        if (backButton != null) {
            // Back button comes back when the save ends.
            backButton.setVisibility(downloading ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 显示顶部Toast提示
     */
    private void showTopToast(String message, boolean isSuccess) {
        // Shows a short Toast near the top; only the success variant replaces the default look
        // with a custom layout holding an icon and white text.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        if (isSuccess) {
            // 创建自定义布局
            LinearLayout toastLayout = new LinearLayout(this);
            toastLayout.setOrientation(LinearLayout.HORIZONTAL);
            toastLayout.setGravity(Gravity.CENTER);
            // These paddings are raw pixels, not scaled by density.
            toastLayout.setPadding(24, 16, 24, 16);

            // 背景
            android.graphics.drawable.GradientDrawable toastBg = new android.graphics.drawable.GradientDrawable();
            toastBg.setColor(0xDD000000);
            toastBg.setCornerRadius(8 * getResources().getDisplayMetrics().density);
            toastLayout.setBackground(toastBg);

            // 图标
            ImageView icon = new ImageView(this);
            icon.setImageResource(R.drawable.ic_check_circle_green);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    (int) (24 * getResources().getDisplayMetrics().density),
                    (int) (24 * getResources().getDisplayMetrics().density));
            iconParams.setMarginEnd((int) (8 * getResources().getDisplayMetrics().density));
            icon.setLayoutParams(iconParams);
            toastLayout.addView(icon);

            // 文字
            TextView textView = new TextView(this);
            textView.setText(message);
            textView.setTextColor(0xFFFFFFFF);
            textView.setTextSize(14);
            toastLayout.addView(textView);

            // The custom view is used only when isSuccess is true; otherwise the default Toast
            // view is kept.
            toast.setView(toastLayout);
        }
        // 显示在顶部
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                getStatusBarHeight() + (int) (60 * getResources().getDisplayMetrics().density));
        // Offset below the status bar by 60 dp; with a 72 px status bar at density 3 the Toast
        // sits 252 px from the top.
        toast.show();
    }

    /**
     * 打开图片生成弹窗，调用 JavaScript openImageGenerateModal 方法
     */
    private void openImageGenerateModal(String imageUrl) {
        // Passes the image URL to window.openImageGenerateModal and closes the preview; if
        // building or sending the script throws, the preview stays open and a Toast reports the
        // failure.
        try {
            Log.d(TAG, "🔧 打开图片生成弹窗: " + imageUrl);

            // 更新 startIndex，以便下次重新打开时使用
            int currentIndex = viewPager != null ? viewPager.getCurrentItem() : startIndex;
            // Remembers the page on screen so reopenLastPreview comes back to the same image.
            sLastStartIndex = currentIndex;

            // 直接调用 JS，传入转义后的图片 URL
            String jsCode = String.format("window.openImageGenerateModal('%s')",
                    imageUrl.replace("\\", "\\\\").replace("'", "\\'"));

            // Only backslashes and single quotes are escaped here, which is enough to keep the URL
            // inside the single-quoted argument.
            Log.d(TAG, "📞 执行 JS: " + jsCode);
            // The call returns without a result; the preview is closed right after.
            MainActivity.evaluateJavascript(jsCode);

            // 关闭图片预览
            finish();

        } catch (Exception e) {
            // Reached only if an exception escapes the steps above; finish is then skipped.
            Log.e(TAG, "❌ 打开图片生成弹窗失败", e);
            showTopToast("打开修改功能失败", false);
        }
    }

    /**
     * 获取修改图标（使用矢量图标，取不到时创建简单图标）
     */
    private Drawable getEditIcon() {
        // 尝试使用矢量图标
        android.graphics.drawable.VectorDrawable icon = (android.graphics.drawable.VectorDrawable) getResources()
                .getDrawable(R.drawable.ic_edit_white, null);
        // When the resource resolves, it is tinted white and returned; the oval below is returned
        // only if getDrawable yields null.
        if (icon != null) {
            icon.setTint(0xFFFFFFFF);
            return icon;
        }
        // 创建简单图标
        android.graphics.drawable.GradientDrawable gradient = new android.graphics.drawable.GradientDrawable();
        // Fallback icon: a plain white oval.
        gradient.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        gradient.setColor(0xFFFFFFFF);
        return gradient;
    }

    /**
     * 为图片添加水印：左上角AI生成，右下角小灵狸
     * 
     * @param original  原始图片
     * @param hideBrand 是否隐藏小灵狸水印
     * @return 添加水印后的图片
     */
    private Bitmap addWatermark(Bitmap original, boolean hideBrand) {
        // Returns a new ARGB_8888 copy of original with an outlined "AI生成" label drawn in the
        // top-left corner and, unless hideBrand is true, a brand label in the bottom-right; null
        // input gives null. Sizes are raw pixels, so the labels look smaller on larger bitmaps.
        if (original == null) {
            return null;
        }

        int width = original.getWidth();
        int height = original.getHeight();

        // 创建可编辑的 Bitmap
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing goes onto the new bitmap; original is only read.
        Canvas canvas = new Canvas(mutableBitmap);

        // 先绘制原图
        canvas.drawBitmap(original, 0, 0, null);

        // 配色：白色，不透明度0.8
        int watermarkColor = 0xCCFFFFFF; // 白色，80%不透明度 (0xCC = 204/255 ≈ 0.8)

        // 计算水印尺寸
        int padding = 60; // 边距
        // Margin, font size, corner radius and inner paddings, all in pixels of the bitmap.
        int fontSize = 36; // 字体大小
        int borderRadius = 18; // 圆角
        int horizontalPadding = 24; // 水平内边距
        int verticalPadding = 12; // 垂直内边距

        // 创建文字画笔（先创建画笔用于测量）
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Label text is drawn white at alpha 0xCC, about 80% opaque.
        textPaint.setColor(watermarkColor);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(android.graphics.Typeface.DEFAULT);

        // 透明填充画笔
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Filling with a fully transparent colour leaves the pixels below unchanged, so the label
        // has an outline but no fill.
        fillPaint.setColor(0x00000000); // 完全透明填充
        fillPaint.setStyle(Paint.Style.FILL);

        // 创建描边画笔（无填充）
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Outline is white at alpha 0x80 and 3 px wide.
        strokePaint.setColor(0x80FFFFFF); // 白色半透明描边
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);

        // AI生成标签（左上角）
        String aiText = "AI生成";

        // getTextBounds measures the actual glyph box, which sizes the frame around the text.
        Rect aiTextBounds = new Rect();
        textPaint.getTextBounds(aiText, 0, aiText.length(), aiTextBounds);
        int aiTextWidth = aiTextBounds.width();
        int aiTextHeight = aiTextBounds.height();

        // Example: glyph bounds 100 × 30 give a 148 × 54 box with its top-left corner at (60, 60).
        int aiBoxWidth = aiTextWidth + horizontalPadding * 2;
        int aiBoxHeight = aiTextHeight + verticalPadding * 2;
        int aiBoxX = padding;
        int aiBoxY = padding;

        // 绘制无填充、有描边的圆角矩形
        android.graphics.RectF aiBoxRect = new android.graphics.RectF(aiBoxX, aiBoxY, aiBoxX + aiBoxWidth,
                aiBoxY + aiBoxHeight);
        // The transparent fill pass draws nothing visible; the stroke pass draws the outline.
        canvas.drawRoundRect(aiBoxRect, borderRadius, borderRadius, fillPaint);
        canvas.drawRoundRect(aiBoxRect, borderRadius, borderRadius, strokePaint);

        // 绘制AI生成文字
        int aiTextX = aiBoxX + horizontalPadding;
        // The baseline is placed one text height below the top padding, so with 30 px text the
        // baseline sits at 60 + 12 + 30 = 102.
        int aiTextY = aiBoxY + verticalPadding + aiTextBounds.height();
        canvas.drawText(aiText, aiTextX, aiTextY, textPaint);

        // 小灵狸标签（右下角）
        if (!hideBrand) {
            // Measured with the same paint, so both labels share font size and colour.
            String brandText = "小灵狸";

            Rect brandTextBounds = new Rect();
            textPaint.getTextBounds(brandText, 0, brandText.length(), brandTextBounds);
            int brandTextWidth = brandTextBounds.width();
            int brandTextHeight = brandTextBounds.height();

            int brandBoxWidth = brandTextWidth + horizontalPadding * 2;
            int brandBoxHeight = brandTextHeight + verticalPadding * 2;
            // Measured back from the right and bottom edges; with a 148 × 54 box on a 1080 × 1920
            // bitmap the corner lands at (872, 1806).
            int brandBoxX = width - brandBoxWidth - padding;
            int brandBoxY = height - brandBoxHeight - padding;

            // 绘制无填充、有描边的圆角矩形
            android.graphics.RectF brandBoxRect = new android.graphics.RectF(brandBoxX, brandBoxY,
                    brandBoxX + brandBoxWidth, brandBoxY + brandBoxHeight);
            canvas.drawRoundRect(brandBoxRect, borderRadius, borderRadius, fillPaint);
            canvas.drawRoundRect(brandBoxRect, borderRadius, borderRadius, strokePaint);

            // 绘制小灵狸文字
            int brandTextX = brandBoxX + horizontalPadding;
            int brandTextY = brandBoxY + verticalPadding + brandTextBounds.height();
            canvas.drawText(brandText, brandTextX, brandTextY, textPaint);
        }

        // The caller owns the new bitmap; original is neither changed nor recycled.
        return mutableBitmap;
    }

    /**
     * 从URL中提取文件扩展名
     * 支持：jpg, jpeg, png, webp
     * 
     * @param imageUrl 图片URL
     * @return 文件扩展名（不含点号），如果无法识别则返回 "jpg"
     */
    private String getFileExtensionFromUrl(String imageUrl) {
        // Returns jpg, jpeg, png or webp taken from the text after the last dot of the URL with
        // its query removed, lower-cased; anything else, or no usable dot, gives jpg.
        if (imageUrl == null || imageUrl.isEmpty()) {
            return "jpg"; // 默认格式
        }

        // 移除查询参数（?后面的部分）
        String pathOnly = imageUrl.split("\\?")[0];

        // 查找最后一个点号
        int lastDot = pathOnly.lastIndexOf('.');
        // The dot must not be the first character or the last, so ".png" and "file." fall through
        // to jpg.
        if (lastDot > 0 && lastDot < pathOnly.length() - 1) {
            // Example: "img.JPEG?v=2" yields "jpeg". A URL whose only dot is in the host name
            // yields text containing slashes, which fails the list check and gives jpg.
            String ext = pathOnly.substring(lastDot + 1).toLowerCase();
            // 只支持这4种格式
            if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("webp")) {
                return ext;
            }
        }

        // 默认返回 jpg
        return "jpg";
    }

    /**
     * 保存Bitmap到相册
     * 根据原图格式保存（jpg/png/webp）
     * 
     * @param bitmap   要保存的Bitmap（可能是原图或压缩图）
     * @param imageUrl 原图URL，用于确定文件格式
     */
    private boolean saveBitmapToMediaStore(Bitmap bitmap, String imageUrl) {
        try {
            // 确定文件格式和压缩格式
            String fileExtension = getFileExtensionFromUrl(imageUrl);
            String mimeType;
            Bitmap.CompressFormat compressFormat;
            // 95 for JPEG and WEBP; PNG is lossless, so its quality value has no effect.
            int quality = 95; // 高质量，接近无损

            // The format and MIME type follow the URL's extension, not the bitmap's source, so a
            // bitmap from a .png URL is re-encoded as PNG.
            switch (fileExtension) {
                case "png":
                    mimeType = "image/png";
                    compressFormat = Bitmap.CompressFormat.PNG;
                    quality = 100; // PNG是无损格式，质量设为100
                    break;
                case "webp":
                    mimeType = "image/webp";
                    compressFormat = Bitmap.CompressFormat.WEBP;
                    quality = 95;
                    break;
                case "jpg":
                case "jpeg":
                default:
                    mimeType = "image/jpeg";
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    // jpeg is mapped to jpg so the display name always ends in .jpg for JPEG
                    // output.
                    fileExtension = "jpg"; // 统一使用jpg扩展名
                    quality = 95;
                    break;
            }

            // 生成文件名：torridex_时间戳.扩展名
            String filename = "torridex_" + System.currentTimeMillis() + "." + fileExtension;

            // 准备 ContentValues
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

            // Android 10+ 需要设置 RELATIVE_PATH
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/小灵狸");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }

            // 插入到 MediaStore
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // With no entry created there is nothing to write to.
            if (uri == null) {
                Log.e(TAG, "无法创建 MediaStore URI");
                return false;
            }

            // 写入图片数据（根据原图格式压缩）
            OutputStream out = getContentResolver().openOutputStream(uri);
            // The pending flag is cleared only after the stream is closed, so the file becomes
            // visible once fully written.
            if (out != null) {
                // compress encodes the bitmap and writes it straight into the MediaStore stream.
                bitmap.compress(compressFormat, quality, out);
                out.close();

                // Android 10+ 标记完成
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // values is cleared first so the update changes only IS_PENDING.
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    getContentResolver().update(uri, values, null, null);
                }

                Log.d(TAG, "图片已保存到相册: " + uri + " (格式: " + fileExtension + ")");
                return true;
            } else {
                Log.e(TAG, "无法打开输出流");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "保存图片到相册失败", e);
            return false;
        }
    }

    /**
     * 重新打开上次预览的图片
     */
    public static void reopenLastPreview(Context context) {
        // Starts a new preview with the values last stored by parseIntent and the click handlers;
        // without a stored image JSON it only logs and returns.
        if (sLastImagesJson == null || sLastImagesJson.isEmpty()) {
            Log.w(TAG, "没有保存的预览状态，无法重新打开");
            return;
        }

        Log.d(TAG, "重新打开图片预览, startIndex=" + sLastStartIndex + ", showToolbar=" + sLastShowToolbar);

        // The extras use the same keys parseIntent reads, so the new instance runs the same
        // parsing and clamping as the original open.
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra("images_json", sLastImagesJson);
        // This may be a page chosen later through edit or a tool, not the original start_index.
        intent.putExtra("start_index", sLastStartIndex);
        intent.putExtra("show_toolbar", sLastShowToolbar);
        intent.putExtra("is_member", sLastIsMember);
        intent.putExtra("show_download_button", sLastShowDownloadButton);
        // NEW_TASK lets a non-Activity Context, such as an application context, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 检查是否有保存的预览状态
     */
    public static boolean hasLastPreviewState() {
        // Uses the same test as reopenLastPreview, so true means a reopen call will actually start
        // the activity.
        return sLastImagesJson != null && !sLastImagesJson.isEmpty();
    }
}
