/*
 * Shows a draggable floating dialog over an activity that plays promotional videos one after
 * another and reports clicks and shows through overridable methods. show records the entry and
 * then, on the UI thread, builds or reuses the dialog, loads the video and an optional poster, and
 * adds the close button once. It then places and shows the window and starts playback. When a
 * video ends, the completion listener advances the index and calls loopShow again. Drag positions
 * and the close time are saved with Store.sp, so later shows restore the dragged position and
 * inInterval can report a recent close. onPause and onResume hide and restore the dialog and
 * playback.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.classes.DragDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CrossingVideo {
    /**
     * Static and overwritten by every constructor, so all instances share the density of the last
     * one built.
     */
    public static float DENSITY = 1.0f;
    /**
     * Counts attaches since the last close across all instances; destroy resets it to 0.
     */
    private static int show_times; // 记录不同跨平台显示的次数
    private final String moveXKey = "crossing_move_x";
    private final String moveYKey = "crossing_move_y";
    private final String closeTimeKey = "crossing_close_time";
    private final Activity mActivity;
    /**
     * Static, so the click handler of any instance reports the entry last passed to show by any
     * instance.
     */
    private static CrossingData currentCrossingData;
    private VideoView mVideoView;
    private DragDialog mDragDialog;
    private final boolean isPad;
    private boolean isShowing = false;
    private int screenWidth, screenHeight;
    private Drawable currentDrawable;
    private boolean videoRendering; // the first frame of the current video has rendered

    /**
     * Stays within 0..len-1 through the completion wrap. A new list given to loopShow keeps this
     * index, so a shorter list whose length does not exceed the index shows nothing.
     */
    private int crossingDataIndex = 0; // 跨平台图片循环显示
    private CrossingData[] mCrossingDataList;

    public CrossingVideo(Activity activity) {
        this.mActivity = activity;
        isPad = Util.isPad(activity);
        calSize();
    }

    /**
     * The real size includes the system bars; the full width is passed to DragDialog and used to
     * pick the entry animation.
     */
    private void calSize() {
        Point point = new Point();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealSize(point);
        display.getRealMetrics(dm);
        screenWidth = point.x;
        screenHeight = point.y;
        DENSITY = dm.density;
        Util.log("screen w: " + screenWidth + " screen h: " + screenHeight + " density: " + DENSITY);
    }

    /**
     * Passing null reuses the list already held, which is how playback advances.
     */
    public void loopShow(CrossingData[] crossingDataList) {
        if (crossingDataList != null) {
            mCrossingDataList = crossingDataList;
        }
        if (mCrossingDataList != null && crossingDataIndex < mCrossingDataList.length) {
            show(mCrossingDataList[crossingDataIndex]);
        }
    }

    /**
     * isShowing is set after the UI work is posted, so from another thread it turns true before
     * the dialog exists.
     */
    public void show(final CrossingData crossingData) {
        currentCrossingData = crossingData;
        mActivity.runOnUiThread(() -> {
                    boolean newDialog = mDragDialog == null; // a reused dialog has its close button
                    // This must run first, since the later steps read views from mDragDialog.
                    // attachVideoToWindow comes last because it reads the video width set by
                    // initVideoView.
                    initDialog(currentCrossingData);
                    initVideoView(currentCrossingData);
                    if (newDialog) initCloseView();
                    attachVideoToWindow(currentCrossingData);
                }
        );
        isShowing = true;
    }

    /**
     * Default does nothing but log; show_times is the count after this show.
     */
    public void onShowListener(int show_times) {
        Util.log("CrossingVideo onShowListener " + show_times);
    }

    public void onClickListener(String packageName, String jumpUrl) {
        Util.log("CrossingVideo onClickListener: " + packageName + " jumpUrl: " + jumpUrl);
    }

    private void initDialog(CrossingData crossingData) {
        // Built once and reused; later calls only refresh the texts, tablet sizes and play button.
        // With touch-outside and back disabled, only the close view ends it.
        if (mDragDialog == null) {
            mDragDialog = new DragDialog(mActivity, R.style.DragDialog) {
                @Override
                public void onClick() {
                    onDialogClick();
                }
                @Override
                public void onMoveEnd(int x, int y) {
                    onDialogMove(x, y);
                }
            };
            mDragDialog.setScreenWidthHeight(screenWidth, screenHeight);
            mDragDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDragDialog.setContentView(R.layout.crossing_video);
            mDragDialog.setCanceledOnTouchOutside(false);
            mDragDialog.setCancelable(false);
        }

        TextView textTitle = mDragDialog.findViewById(R.id.crossing_title);
        textTitle.setText(crossingData.getTitle());
        if (isPad) {
            textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.crossing_title_p));
        }
        TextView textMessage = mDragDialog.findViewById(R.id.crossing_message);
        textMessage.setText(crossingData.getMessage());
        if (isPad) {
            textMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.crossing_message_p));
        }
        Button buttonPlay = mDragDialog.findViewById(R.id.crossing_play);
        if (isPad) {
            buttonPlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.crossing_play_p));
            int crossingPlayStartP = (int) mActivity.getResources().getDimension(R.dimen.crossing_play_start_p);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) buttonPlay.getLayoutParams();
            // The margin is set on the existing params object, so repeating it when the dialog is
            // reused changes nothing.
            param.setMarginStart(crossingPlayStartP);
        }
        buttonPlay.setOnClickListener((view) -> onDialogClick());
    }

    private void onDialogClick() {
        if (currentCrossingData == null) {
            return;
        }
        onClickListener(currentCrossingData.getPackageName(), currentCrossingData.getJumpUrl());
    }

    /**
     * Saved at drag end. attachVideoToWindow restores it, so it overrides the server position on
     * every later show.
     */
    private void onDialogMove(int x, int y) {
        Store.sp(mActivity).edit().putInt(moveXKey, x).putInt(moveYKey, y).apply();
    }

    /**
     * An empty or unparsable URI returns before the view is sized or given listeners.
     */
    private void initVideoView(CrossingData crossingData) {
        if (mDragDialog == null) {
            Util.log("Crossing Video VideoView not init");
            return;
        }
        mVideoView = mDragDialog.findViewById(R.id.crossing_video_view);
        String uri = crossingData.getVideoUri();
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        try {
            mVideoView.setVideoURI(Uri.parse(uri));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Example: a width of 200 at density 2.0 is 400 px; on a tablet with PAD_PERCENT 1.5 it
        // becomes 600.
        int vWidth = crossingData.getWidth(DENSITY);
        int vHeight = crossingData.getHeight(DENSITY);
        if (isPad) {
            vWidth = (int) (vWidth * CrossingData.PAD_PERCENT);
            vHeight = (int) (vHeight * CrossingData.PAD_PERCENT);
        }
        mVideoView.getLayoutParams().width = vWidth;
        mVideoView.getLayoutParams().height = vHeight;
        mVideoView.setBackgroundResource(R.drawable.video_logo);
        // Cleared for each new video so its poster can be applied until the first frame renders.
        videoRendering = false;
        String picUri = crossingData.getVideoPic();
        if (!TextUtils.isEmpty(picUri)) {
            // Downloaded off the main thread, because network access on it throws
            // NetworkOnMainThreadException. currentDrawable is reused by onPause. A picture that
            // comes after the first frame would cover the video, so it is then kept for onPause only.
            new Thread(() -> {
                try {
                    URL imageUrl = new URL(picUri);
                    // Only IOException is caught, and on failure the logo background set above
                    // stays.
                    InputStream is = (InputStream) imageUrl.getContent();
                    Drawable drawable = Drawable.createFromStream(is, "src");
                    is.close();
                    mActivity.runOnUiThread(() -> {
                        currentDrawable = drawable;
                        if (mVideoView != null && !videoRendering) {
                            mVideoView.setBackground(currentDrawable);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
        // The info listener is added once the player is prepared. At the first rendered frame the
        // background turns transparent so the video shows, and returning true marks each info
        // event as handled.
        mVideoView.setOnPreparedListener(mp -> mp.setOnInfoListener((mediaPlayer, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                videoRendering = true;
                if (mVideoView != null) {
                    mVideoView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            return true;
        }));
        // Wraps to index 0 after the last entry, so a single entry replays itself. A show()
        // without loopShow has no list and ends with its video.
        mVideoView.setOnCompletionListener(mp -> {
            int len = mCrossingDataList == null ? 0 : mCrossingDataList.length;
            if (len > 0) {
                if (crossingDataIndex < len - 1) {
                    crossingDataIndex ++;
                } else {
                    // 到最后一个 重置为第一个
                    crossingDataIndex = 0;
                }
                loopShow(null);
            }
        });
    }

    private void initCloseView() {
        if (mDragDialog == null) {
            Util.log("Crossing Video DragDialog not init");
            return;
        }
        // Called only for a new dialog, since each addContentView adds another button.
        ImageView closeView = new ImageView(mActivity);
        closeView.setImageResource(R.drawable.close);
        // These resources are parsed with parseInt, so they must hold plain integers or it throws;
        // the values are used as pixels.
        int vWidth = Integer.parseInt(mActivity.getString(R.string.crossing_close_width));
        int vHeight = Integer.parseInt(mActivity.getString(R.string.crossing_close_height));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(vWidth, vHeight, Gravity.END | Gravity.TOP);
        int defaultMargin;
        if (isPad) {
            defaultMargin = Integer.parseInt(mActivity.getString(R.string.crossing_close_margin_p)); // PAD
        } else {
            defaultMargin = Integer.parseInt(mActivity.getString(R.string.crossing_close_margin));
        }
        layoutParams.topMargin = layoutParams.rightMargin = defaultMargin;
        mDragDialog.addContentView(closeView, layoutParams);
        closeView.setOnClickListener((view) -> destroy());
    }

    private void destroy() {
        if (mDragDialog != null) {
            // Playback stops only when the dismissal runs this listener, which also clears
            // mVideoView.
            mDragDialog.setOnDismissListener((dialog) ->{
                if (mVideoView  != null) {
                    mVideoView.stopPlayback();
                    mVideoView = null;
                }
            });
            mDragDialog.dismiss();
            // With the reference dropped, the next show builds a new dialog with a new close
            // button.
            mDragDialog = null;
            show_times = 0;
            Store.sp(mActivity).edit().putLong(closeTimeKey, Util.timestamp()).apply(); // if clicked the close button store close time
        }
        isShowing = false;
    }

    public boolean inInterval(int delay) {
        // 检测是否在间隔时间内
        long timestamp = Store.sp(mActivity).getLong(closeTimeKey, 0);
        // delay must use the same unit as Util.timestamp. Example: closed at 1000, now 1030 and
        // delay 60 gives 30 < 60, so true. No close yet, or a clock behind the saved time, gives
        // false.
        if (timestamp > 0 && delay > 0) {
            long curr = Util.timestamp();
            if (curr > timestamp && curr - timestamp < delay) {
                return true;
            }
        }
        return false;
    }
    private void attachVideoToWindow(CrossingData crossingData) {
        if (mDragDialog == null) {
            Util.log("Crossing Video DragDialog not init");
            return;
        }
        Window window = mDragDialog.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // let touches outside the dialog reach the window behind it
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setGravity(Gravity.START | Gravity.TOP);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Example: x 20 at density 3.0 gives 60, and 90 on a tablet with PAD_PERCENT 1.5.
            int x = crossingData.getX(DENSITY);
            int y = crossingData.getY(DENSITY);
            if (isPad) {
                x = (int) (x * CrossingData.PAD_PERCENT);
                y = (int) (y * CrossingData.PAD_PERCENT);
            }
            // A saved drag position wins, and the server position is used only when none is saved.
            layoutParams.x = Store.sp(mActivity).getInt(moveXKey, x);
            layoutParams.y = Store.sp(mActivity).getInt(moveYKey, y);
            window.setAttributes(layoutParams);
            // set animation
            int halfOfScreenWidth = (screenWidth - mVideoView.getLayoutParams().width) / 2;
            if (layoutParams.x < halfOfScreenWidth) {
                // animation add from left
                window.setWindowAnimations(R.style.DialogAnimationLeft);
            } else {
                // animation add from right
                window.setWindowAnimations(R.style.DialogAnimationRight);
            }
            // A dialog that is already visible is not shown again and simply switches video. An
            // exception from show is caught, and playback and the count still go ahead.
            if (!mDragDialog.isShowing() && !mActivity.isFinishing()
                    && !mActivity.isDestroyed()) {
                try {
                    mDragDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mVideoView.start();
            // run onShow callback
            onShowListener(++show_times);
        }
    }

    public boolean isShow() {
        return isShowing;
    }

    public void onPause() {
        if (mVideoView != null) {
            // The poster is put back as the background. The dialog is hidden rather than dismissed
            // so onResume can show it again.
            mVideoView.pause();
            if (currentDrawable != null) {
                mVideoView.setBackground(currentDrawable);
            }
        }
        if (mDragDialog != null) {
            mDragDialog.hide();
        }
    }

    public void onResume() {
        // Once both are cleared there is nothing to restore.
        if (mDragDialog == null && mVideoView == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        // The zero-delay post defers the restore to a later pass of the main loop, where the
        // activity is checked again.
        handler.postDelayed(() -> {
            if (mDragDialog != null && !mActivity.isFinishing()) {
                mDragDialog.show();
            }
            if (mVideoView != null) {
                mVideoView.start();
            }
        }, 0);
    }
}
