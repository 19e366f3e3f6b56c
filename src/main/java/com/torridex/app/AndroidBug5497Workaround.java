/*
 * Keeps full-screen content above the soft keyboard. assistActivity registers a global layout
 * listener on the first child of the activity's content frame. On each layout where the visible
 * height has changed, the listener either shrinks that child's layout height to the visible height
 * or restores the height it had when the listener was registered.
 */
package com.torridex.app;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 全屏模式下键盘弹出时 adjustResize 不生效（Android issue 5497）的处理：
 * 键盘弹出时把内容视图的高度缩到可见区域，键盘收起后恢复原高度。
 */
public class AndroidBug5497Workaround {

    private final View childOfContent;
    private final ViewGroup.LayoutParams layoutParams;
    private final int originalHeight;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        layoutParams = childOfContent.getLayoutParams();
        originalHeight = layoutParams.height;
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        // usableHeightPrevious starts at 0, so the first layout with a nonzero visible height is
        // always handled.
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        int fullHeight = childOfContent.getRootView().getHeight();
        // 可见区域比整屏少四分之一以上时认为键盘已弹出
        boolean keyboardShown = fullHeight - usableHeightNow > fullHeight / 4;
        // Example: with a 2000 px root and 1400 px visible, 600 > 500, so the height becomes 1400.
        // At 1600 px visible, 400 is not over 500, so the original height returns.
        layoutParams.height = keyboardShown ? usableHeightNow : originalHeight;
        childOfContent.requestLayout();
        usableHeightPrevious = usableHeightNow;
    }
}
