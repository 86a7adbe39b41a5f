package com.norbero.nvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Nvr;
import com.norbero.cloudsdk.RSNetWrap;
import com.norbero.cloudsdk.VideoListener;
import com.norbero.cloudsdk.VideoView;
import com.norbero.utils.Utils;
import com.norbero.view.InVideoSettingsView;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the mosaic. It shows cells[firstCell .. firstCell+cellsPerPage-1] of the activity's
 * shared cells and starts the video of each cell that has a source once the cell is on screen. A
 * VideoView's tag holds the "uid/channel" it plays, so a cell that moves to another page keeps
 * playing. Cells are addressed by view id; a tap selects one, a double tap toggles fullscreen, a
 * long press drags it onto another cell to swap them.
 */
public class NvrPlayerPageFragment extends Fragment implements VideoListener {

    public interface SwapCellsListener {
        void onSwap(int cellIdA, int cellIdB);
    }

    public interface SelectedCellListener {
        void onCellSelected(int cellId);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NvrPlayerPager viewPager;
    private SwapCellsListener swapListener;
    private SelectedCellListener selectedListener;

    // initGrid parameters, kept until the view exists
    private int orientation = 1;
    private int cellsPerPage;
    private int firstCell;
    private RelativeLayout[] cells;
    private int[] cellStreams;

    private FrameLayout grid;
    private LinearLayout ptzBar;
    private GestureDetector gestures;
    private RelativeLayout touchedCell;

    // Read by invokePresetOnSelected off the UI thread.
    private volatile int selectedCell = -1;
    // Audio follows the selected cell while on.
    private boolean audioOn = false;
    private VideoView audioView;
    private List<VideoView> recordingViews = new ArrayList<VideoView>();

    public void setViewPager(NvrPlayerPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setSwapCellsListener(SwapCellsListener listener) {
        swapListener = listener;
    }

    public void setSelectedCellListener(SelectedCellListener listener) {
        selectedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Without this the cell gets no further events of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (touchedCell != null) {
                    select(touchedCell.getId());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                final RelativeLayout cell = touchedCell;
                // Posted: the layout change detaches the cell that is handling this touch.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cell != null && getActivity() != null) {
                            ((NvrPlayerActivity) getActivity()).toggleFullscreen(cell.getId());
                        }
                    }
                });
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (touchedCell != null) {
                    // Paging is enabled again by the cells on ACTION_DRAG_ENDED.
                    if (viewPager != null) {
                        viewPager.setPagingEnabled(false);
                    }
                    if (!touchedCell.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(touchedCell), touchedCell, 0) && viewPager != null) {
                        viewPager.setPagingEnabled(true);
                    }
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        grid = new FrameLayout(context);
        grid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            placeCells();
                        }
                    });
                }
            }
        });
        root.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // More / less drive zoom, focus or iris as chosen in the activity; preset opens its overlay.
        View.OnClickListener ptzClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NvrPlayerActivity activity = (NvrPlayerActivity) getActivity();
                Nvr nvr = selectedNvr();
                if (activity == null || nvr == null) {
                    return;
                }
                int index = ptzBar.indexOfChild(v);
                if (index == 2) {
                    activity.overlay.setContent(getString(R.string.preset), getResources().getStringArray(R.array.preset_array), -1, InVideoSettingsView.LiveSettings.PRESET, orientation);
                    activity.overlay.setVisibility(View.VISIBLE);
                    return;
                }
                boolean more = index == 0;
                int channel = activity.getCellChannel(selectedCell);
                switch (activity.getZoomFocusIrisSelected()) {
                    case 0:
                        nvr.ptzExtraCommand(channel, more ? RSNetWrap.RSNetPtzDirection.ZOOM_IN : RSNetWrap.RSNetPtzDirection.ZOOM_OUT);
                        break;
                    case 1:
                        nvr.ptzExtraCommand(channel, more ? RSNetWrap.RSNetPtzDirection.FOCUS_FAR : RSNetWrap.RSNetPtzDirection.FOCUS_NEAR);
                        break;
                    case 2:
                        nvr.ptzExtraCommand(channel, more ? RSNetWrap.RSNetPtzDirection.IRIS_OPEN : RSNetWrap.RSNetPtzDirection.IRIS_CLOSE);
                        break;
                }
            }
        };
        ptzBar = new LinearLayout(context);
        int[] icons = {R.drawable.ptz_more, R.drawable.ptz_less, R.drawable.ptz_preset};
        for (int icon : icons) {
            ImageButton button = new ImageButton(context);
            button.setImageResource(icon);
            button.setOnClickListener(ptzClick);
            ptzBar.addView(button);
        }
        root.addView(ptzBar);

        buildGrid();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cells stay in the old grid until a page takes them.
        grid = null;
        ptzBar = null;
    }

    /**
     * Takes the cells off this page. Safe before the view exists.
     */
    public void resetGrid() {
        if (grid != null) {
            grid.removeAllViews();
        }
    }

    /**
     * orientation: 1 upright, 3 and 4 turned by 90 and 270 degrees. The page is built now if its
     * view exists, otherwise in onCreateView.
     */
    public void initGrid(int orientation, int cellsPerPage, int firstCell, RelativeLayout[] cells, int[] cellStreams) {
        this.orientation = orientation;
        this.cellsPerPage = cellsPerPage;
        this.firstCell = firstCell;
        this.cells = cells;
        this.cellStreams = cellStreams;
        if (cellOf(selectedCell) == null) {
            selectedCell = -1;
        }
        buildGrid();
    }

    private void buildGrid() {
        if (grid == null || cells == null) {
            return;
        }
        for (int i = firstCell; i < firstCell + cellsPerPage && i < cells.length; i++) {
            RelativeLayout cell = cells[i];
            if (cell.getParent() != grid) {
                // A cell has one parent; the page that showed it before may not have reset.
                if (cell.getParent() != null) {
                    ((ViewGroup) cell.getParent()).removeView(cell);
                }
                grid.addView(cell);
            }
            cell.setOnTouchListener(cellTouch);
            cell.setOnDragListener(cellDrop);
        }
        placeCells();
        showSelection();
    }

    /**
     * Sizes and places this page's cells and starts their videos. The grid is counted as the user
     * sees it: 6, 8 and 16 cells are 3x2, 4x2 and 4x4 with the longer row along the longer side.
     * Orientations 3 and 4 turn it as NvrPlayerPager turns the paging: the user's right is down
     * the screen for 3 and up for 4.
     */
    private void placeCells() {
        if (grid == null || cells == null || cellsPerPage <= 0) {
            return;
        }
        int width = grid.getWidth();
        int height = grid.getHeight();
        if ((width == 0 || height == 0) && viewPager != null) {
            width = viewPager.getWidth();
            height = viewPager.getHeight();
        }
        if (width == 0 || height == 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        boolean turned = orientation == 3 || orientation == 4;
        int userWidth = turned ? height : width;
        int userHeight = turned ? width : height;
        int longRow = cellsPerPage == 9 ? 3 : cellsPerPage == 16 ? 4 : Math.max(1, cellsPerPage / 2);
        int columns = userWidth >= userHeight ? longRow : cellsPerPage / longRow;
        int rows = cellsPerPage / columns;
        int cellWidth = userWidth / columns;
        int cellHeight = userHeight / rows;

        for (int k = 0; k < cellsPerPage && firstCell + k < cells.length; k++) {
            int column = k % columns;
            int row = k / columns;
            FrameLayout.LayoutParams lp;
            if (orientation == 3) {
                lp = new FrameLayout.LayoutParams(cellHeight, cellWidth);
                lp.leftMargin = width - (row + 1) * cellHeight;
                lp.topMargin = column * cellWidth;
            } else if (orientation == 4) {
                lp = new FrameLayout.LayoutParams(cellHeight, cellWidth);
                lp.leftMargin = row * cellHeight;
                lp.topMargin = height - (column + 1) * cellWidth;
            } else {
                lp = new FrameLayout.LayoutParams(cellWidth, cellHeight);
                lp.leftMargin = column * cellWidth;
                lp.topMargin = row * cellHeight;
            }
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            cells[firstCell + k].setLayoutParams(lp);
            showVideo(firstCell + k, lp.width, lp.height);
        }
    }

    /**
     * Starts the video of the cell at this position unless it already plays its source. A cell
     * whose last start failed (red overlay) is tried again.
     */
    private void showVideo(int position, int width, int height) {
        NvrPlayerActivity activity = (NvrPlayerActivity) getActivity();
        if (activity == null) {
            return;
        }
        RelativeLayout cell = cells[position];
        VideoView vv = (VideoView) cell.getChildAt(0);
        String uid = activity.getCellUID(cell.getId());
        int channel = activity.getCellChannel(cell.getId());
        String source = (uid == null) ? null : uid + "/" + channel;
        cell.getChildAt(3).setVisibility(uid == null ? View.VISIBLE : View.GONE);

        if (source != null && source.equals(vv.getTag()) && cell.getChildAt(2).getVisibility() != View.VISIBLE) {
            vv.resize(width, height);
            return;
        }
        if (vv.getTag() != null) {
            vv.stopVideo(false);
            vv.setTag(null);
            vv.setVisibility(View.GONE);
        }
        if (source == null) {
            return;
        }

        CloudDevice device = ((MyApplication) activity.getApplication()).getDevice(uid);
        vv.setTag(source);
        vv.setVisibility(View.VISIBLE);
        cell.getChildAt(1).setVisibility(device == null ? View.GONE : View.VISIBLE);
        cell.getChildAt(2).setVisibility(device == null ? View.VISIBLE : View.GONE);
        if (device == null) {
            return;
        }
        // A VideoView made after the last rotation has not been turned yet.
        vv.rotate(orientation == 3 ? 90 : orientation == 4 ? 270 : 0);
        vv.initView(this, device, width, height, channel, false, false, false);

        // Nvr devices take the stream index as is; cameras get it reversed, as in the activity.
        int stream = (cellStreams != null && position < cellStreams.length) ? cellStreams[position] : 2;
        if (!(device instanceof Nvr)) {
            stream = (stream == 0) ? 3 : (stream == 1) ? 2 : 1;
        }
        if (device.getStream(channel) == stream) {
            vv.restartVideo();
        } else {
            vv.changeStream(stream);
        }
    }

    private final View.OnTouchListener cellTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchedCell = (RelativeLayout) v;
            return gestures != null && gestures.onTouchEvent(event);
        }
    };

    private final View.OnDragListener cellDrop = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            if (event.getAction() == DragEvent.ACTION_DROP) {
                View dragged = (View) event.getLocalState();
                if (dragged != null && dragged != v && swapListener != null) {
                    // The activity swaps the positions in cells; the page then redraws them.
                    swapListener.onSwap(dragged.getId(), v.getId());
                    placeCells();
                }
            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED && viewPager != null) {
                viewPager.setPagingEnabled(true);
            }
            return true;
        }
    };

    private void select(int cellId) {
        if (audioOn && cellId != selectedCell && audioView != null) {
            audioView.stopAudio();
            audioView = null;
        }
        selectedCell = cellId;
        if (audioOn && audioView == null) {
            playAudio();
        }
        showSelection();
        if (selectedListener != null) {
            selectedListener.onCellSelected(cellId);
        }
    }

    /**
     * Borders the selected cell, and shows the PTZ buttons when it is a channel of an own NVR.
     */
    private void showSelection() {
        if (grid == null || cells == null) {
            return;
        }
        Context context = getActivity();
        for (int i = firstCell; i < firstCell + cellsPerPage && i < cells.length; i++) {
            if (cells[i].getId() == selectedCell) {
                GradientDrawable border = new GradientDrawable();
                border.setStroke(Utils.dpToPx(2, context), ContextCompat.getColor(context, R.color.accentColor));
                cells[i].setBackground(border);
            } else {
                cells[i].setBackgroundResource(R.drawable.player_border_null);
            }
        }

        Nvr nvr = selectedNvr();
        ptzBar.setVisibility(nvr != null && nvr.isMine() ? View.VISIBLE : View.GONE);
        int degrees = orientation == 3 ? 90 : orientation == 4 ? 270 : 0;
        // The buttons sit at the user's bottom right.
        int gravity = orientation == 3 ? Gravity.BOTTOM | Gravity.LEFT : orientation == 4 ? Gravity.TOP | Gravity.RIGHT : Gravity.BOTTOM | Gravity.RIGHT;
        ptzBar.setOrientation(degrees == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        ptzBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
        for (int i = 0; i < ptzBar.getChildCount(); i++) {
            ptzBar.getChildAt(i).setRotation(degrees);
        }
    }

    /**
     * The Nvr of the selected cell, or null. Touches no view, so it runs on any thread.
     */
    private Nvr selectedNvr() {
        NvrPlayerActivity activity = (NvrPlayerActivity) getActivity();
        int cellId = selectedCell;
        if (activity == null || cellId == -1) {
            return null;
        }
        CloudDevice device = ((MyApplication) activity.getApplication()).getDevice(activity.getCellUID(cellId));
        return (device instanceof Nvr) ? (Nvr) device : null;
    }

    private RelativeLayout cellOf(int cellId) {
        if (cells == null || cellId == -1) {
            return null;
        }
        for (int i = firstCell; i < firstCell + cellsPerPage && i < cells.length; i++) {
            if (cells[i].getId() == cellId) {
                return cells[i];
            }
        }
        return null;
    }

    /**
     * The VideoView of a cell on this page that plays a source, or null.
     */
    private VideoView videoOf(int cellId) {
        RelativeLayout cell = cellOf(cellId);
        if (cell == null || cell.getChildAt(0).getTag() == null) {
            return null;
        }
        return (VideoView) cell.getChildAt(0);
    }

    /**
     * The selected cell as a view id, or -1.
     */
    public int getSelectedCell() {
        return selectedCell;
    }

    public boolean isAudioOn() {
        return audioOn;
    }

    public void startAudio() {
        audioOn = true;
        playAudio();
    }

    private void playAudio() {
        VideoView vv = videoOf(selectedCell);
        if (vv != null) {
            vv.startAudio();
            audioView = vv;
        }
    }

    public void stopAudio() {
        audioOn = false;
        if (audioView != null) {
            audioView.stopAudio();
            audioView = null;
        }
    }

    /**
     * @return 0 toggled, -1 nothing selected, 1 the selected cell has no video
     */
    public int toggleAudioOnSelected() {
        if (selectedCell == -1) {
            return -1;
        }
        if (audioOn) {
            stopAudio();
            return 0;
        }
        if (videoOf(selectedCell) == null) {
            return 1;
        }
        startAudio();
        return 0;
    }

    /**
     * @return false when no cell with a video is selected
     */
    public boolean saveSnapshotOnSelected() {
        VideoView vv = videoOf(selectedCell);
        if (vv == null) {
            return false;
        }
        boolean saved = vv.saveSnapshot(null);
        Toast.makeText(getActivity(), getString(saved ? R.string.toast_saved_snapshot : R.string.toast_error_snapshot), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * @return false when no cell with a video is selected
     */
    public boolean startRecordingSelected() {
        VideoView vv = videoOf(selectedCell);
        if (vv == null || !vv.startRecording()) {
            return false;
        }
        ((ViewGroup) vv.getParent()).getChildAt(4).setVisibility(View.VISIBLE);
        recordingViews.add(vv);
        return true;
    }

    /**
     * Stops every recording started from this page.
     */
    public void stopRecording() {
        for (VideoView vv : recordingViews) {
            vv.stopRecording(null);
            if (vv.getParent() != null) {
                ((ViewGroup) vv.getParent()).getChildAt(4).setVisibility(View.GONE);
            }
        }
        recordingViews.clear();
    }

    /**
     * Stops the selected cell's video and clears its source.
     *
     * @return false when no cell with a video is selected
     */
    public boolean removeSelectedVideo() {
        VideoView vv = videoOf(selectedCell);
        NvrPlayerActivity activity = (NvrPlayerActivity) getActivity();
        if (vv == null || activity == null) {
            return false;
        }
        if (vv == audioView) {
            vv.stopAudio();
            audioView = null;
        }
        vv.stopVideo(false);
        vv.setTag(null);
        vv.setVisibility(View.GONE);
        activity.saveCell(selectedCell, null, 0);
        ViewGroup cell = (ViewGroup) vv.getParent();
        cell.getChildAt(1).setVisibility(View.GONE);
        cell.getChildAt(2).setVisibility(View.GONE);
        cell.getChildAt(3).setVisibility(View.VISIBLE);
        showSelection();
        return true;
    }

    /**
     * Called off the UI thread. value > 1000 stores preset value-1000, else calls preset value.
     */
    public void invokePresetOnSelected(int value) {
        NvrPlayerActivity activity = (NvrPlayerActivity) getActivity();
        Nvr nvr = selectedNvr();
        if (activity == null || nvr == null) {
            return;
        }
        int channel = activity.getCellChannel(selectedCell);
        if (value > 1000) {
            nvr.ptzExtraCommand(channel, RSNetWrap.RSNetPtzDirection.SET_PRESET, value - 1000);
        } else {
            nvr.ptzExtraCommand(channel, RSNetWrap.RSNetPtzDirection.CALL_PRESET, value);
        }
    }

    @Override
    public void videoReady(VideoView mVto) {
        showState(mVto, false);
    }

    @Override
    public void videoError(VideoView mVto) {
        showState(mVto, true);
    }

    @Override
    public void videoFatalError(VideoView mVto) {
        showState(mVto, true);
    }

    /**
     * Hides the spinner and shows or hides the red overlay of the VideoView's cell, on the UI
     * thread. A VideoView taken out of its cell is skipped.
     */
    private void showState(final VideoView vv, final boolean error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup cell = (ViewGroup) vv.getParent();
                if (cell == null || vv.getTag() == null) {
                    return;
                }
                cell.getChildAt(1).setVisibility(View.GONE);
                cell.getChildAt(2).setVisibility(error ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void recordingSaved(Uri uri) {
        offerShare(uri, "video/mp4", R.string.video_share_confirm, R.string.video_share_title);
    }

    @Override
    public void snapshotSaved(Uri uri) {
        offerShare(uri, "image/jpeg", R.string.photo_share_confirm, R.string.photo_share_title);
    }

    /**
     * Asks whether to share the saved file, as VideoActivity does.
     */
    private void offerShare(final Uri uri, final String type, final int message, final int title) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || uri == null) {
                    return;
                }
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType(type);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            if (sendIntent.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivity(Intent.createChooser(sendIntent, activity.getString(title)));
                            }
                        }
                    }
                };
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setMessage(activity.getString(message));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.dialog_yes), listener);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.dialog_no), listener);
                dialog.show();
            }
        });
    }
}
