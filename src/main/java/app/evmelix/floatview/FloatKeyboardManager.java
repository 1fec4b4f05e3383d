/*
 * Shows a floating overlay of mapped keys and lets the user edit it. ConfigEntry objects map to
 * their key views in two maps, and the canvas, edit panel, mark panel and tips view are added to
 * and removed from the screen through WindowManager. addKey and showPanel post their work to the
 * main looper. addKeyView builds, clamps and stores a view, and showPanelOnMain adds both maps to
 * the canvas while hide detaches everything again. The selected key (selectedKey and selectedView)
 * is shared by dragging, the arrow buttons, property edit and delete. A long press or the add
 * button places an "ic_mark" placeholder that onMarkKey turns into a real key.
 */
package app.evmelix.floatview;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.pelriren.geekgamer.Interface.IKeyboardEvent;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.utils.AIUtils;
import com.pelriren.geekgamer.widget.MyCanvasView;
import com.pelriren.geekgamer.widget.MyKeyBoardView;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import app.keymapper.ui.floatview.window.ParamsFactory;
import app.config.data.ConfigEntry;
import app.config.data.VariableData;
import app.common.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Shows the mapped keys as a floating overlay and lets them be edited. normalViews holds the
 * loaded configuration and markViews the keys placed in this edit session, including the single
 * "ic_mark" placeholder. The maps are the source of truth: hide() strips every view from the
 * canvas, and showPanelOnMain rebuilds the canvas from both maps.
 */
public class FloatKeyboardManager {

    /**
     * Static, so one flag blocks showPanelOnMain on every instance.
     */
    private static boolean disabled;
    /**
     * The application, used as the context for new key views and for the key-limit toasts.
     */
    private final GeekGamer app;
    private final WindowManager windowManager;
    /**
     * Looks up the drawable for each keyNameIcon; addKeyView drops an entry whose icon has no
     * drawable here, and changeMarkBtn swaps the view image through it.
     */
    private final HashMap<String, Integer> iconResMap = IconMapFactory.createIconMap();
    // normal views
    public HashMap<ConfigEntry, View> normalViews = new HashMap<>();
    // mark views
    private final HashMap<ConfigEntry, View> markViews = new HashMap<>();
    /**
     * Set when a key other than the placeholder is moved, converted or removed; it is only cleared
     * through setDirty, so callers decide when the edits count as saved.
     */
    private boolean dirty = false;
    /**
     * Parent of every key view; views are positioned by RelativeLayout margins, and the window
     * uses overlayParams whose flags are rewritten on each show.
     */
    private final MyCanvasView canvasView;
    /**
     * Plain name holder; setCurrentName also clears suspended.
     */
    private String currentName = "";
    /**
     * Only written through setSuspended and setCurrentName and read through isSuspended; nothing
     * in this class acts on it.
     */
    private boolean suspended = false;
    /**
     * Set by suspend and cleared by resume; while set, non-edit shows return early, but edit shows
     * still go ahead.
     */
    private boolean hidden = false;
    /**
     * True from an edit show until hide or the external property-edit branch; showPanelOnMain does
     * nothing while it is set, so a second edit show needs a hide first.
     */
    private boolean editing = false;
    private final View editPanel;
    private final TextView xText;
    private final TextView yText;
    private final View moveUp;
    private final View moveLeft;
    private final View moveRight;
    private final View moveDown;
    private final View positionPanel;
    private final View adCancel;
    private final View adKey;
    private final View adSave;
    private final View adDelete;
    /**
     * Opens property editing for the selected key, either through the simple popup or through
     * keyboardEvent.
     */
    private final View propertyView;
    /**
     * Opens the popup in mode 1; shown only in edit mode when inputMode is 0 and the current
     * config is supported by AIUtils.
     */
    private final View keyEditView;
    private final ImageView pageToggle;
    /**
     * Shared by the canvas window and the mark panel window; showPanelOnMain sets its flags to one
     * of two values depending on edit mode.
     */
    private WindowManager.LayoutParams overlayParams;
    /**
     * Copy of the last down event on the canvas; onCanvasLongClick reads its coordinates, so a
     * long press places the placeholder where the finger went down.
     */
    private MotionEvent lastDownEvent;
    private IKeyboardEvent keyboardEvent;
    /**
     * Choice dialog shown by onMarkKey when a W, A, S or D key is pressed while no such key exists
     * yet.
     */
    private final View markPanel;
    private final TextView markText;
    private final ImageView iconFirst;
    private final ImageView iconSecond;
    private final View tipsView;
    private final ImageView tipsClose;
    /**
     * Window parameters of the edit panel; its x and y are rewritten while the panel is dragged.
     */
    private WindowManager.LayoutParams editParams;
    private final Context context;
    /**
     * The selected key is drawn at 1.5 times its size, and every other key view is reset to 1.0.
     */
    private final float scale = 1.5f;
    private final int threshold = 50;
    /**
     * While true, showPanelOnMain shows nothing, whatever the mode.
     */
    private boolean locked = false;
    /**
     * Set together with selectedKey; nudges, drags and placeView read its measured size, so both
     * must be set or both null before those paths run.
     */
    private MyKeyBoardView selectedView;
    private ConfigEntry selectedKey;
    /**
     * Last key-limit toast, kept so the next one can cancel it and toasts do not queue up.
     */
    private MessageToast toast;
    /**
     * Created on first use in showEditPopup and reused afterwards.
     */
    private KeyEditPopup editPopup = null;
    /**
     * Last accepted key code and its time, used by onMarkKey to drop quick repeats of the same
     * key.
     */
    private int lastKeyCode = 0;
    private long lastKeyTime = 0L;
    // mark操作
    private String pendingIcon = "";
    /**
     * Choice in the mark panel: 0 converts the placeholder to the pending single key, 1 to the
     * "ic_fangxiangjian" group; reset to 0 on every show and every panel opening.
     */
    private int markState = 0;
    private WindowManager.LayoutParams tipsParams;
    /**
     * Tracks whether tipsView is attached, so showTips and hideTips never add or remove it twice.
     */
    private boolean tipsShown = false;
    /**
     * Writes the static flag, so one call affects every instance at once.
     */
    public static void setDisabled(boolean disabled) {
        FloatKeyboardManager.disabled = disabled;
    }

    /**
     * Touches only MyKeyBoardView children, so other canvas children keep their scale; run before
     * enlarging a key so only one key looks selected.
     */
    private void resetScales() {
        for (int i = 0; i < this.canvasView.getChildCount(); i++) {
            View childAt = this.canvasView.getChildAt(i);
            if (childAt instanceof MyKeyBoardView) {
                childAt.setScaleX(1.0f);
                childAt.setScaleY(1.0f);
            }
        }
    }

    /**
     * Must run on the main thread, which showPanel ensures. It clears any pending mark choice
     * first, then shows nothing when disabled, overlay off, locked or already editing. In edit
     * mode it sets editing before adding windows, so a repeat call is refused even if the adds
     * below fail. Non-edit mode returns when hidden.
     */
    private void showPanelOnMain(boolean isEdit, boolean selectableAll) {
        pendingIcon = "";
        markState = 0;
        if (!disabled) {
            if (VariableData.overlayEnabled && !this.locked && !this.editing) {
                if (isEdit) {
                    this.editing = true;
                    this.overlayParams.flags = 327976;
                } else {
                    if (this.hidden) {
                        return;
                    }
                    // 设为透传
                    this.overlayParams.flags = 65816;
                }
                // Both maps are added to the canvas before the scales are fixed, and the selected
                // key is enlarged again so a rebuild keeps it visible; any failure here, such as a
                // view that still has a parent, is only printed and skips the canvas window.
                try {
                    applyViews(normalViews, isEdit, selectableAll);
                    applyViews(markViews, isEdit, selectableAll);
                    resetScales();
                    if (selectedView != null) {
                        selectedView.setScaleX(scale);
                        selectedView.setScaleY(scale);
                    }
                    this.windowManager.addView(this.canvasView, this.overlayParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The edit panel is added separately, so a failure here leaves the canvas shown
                // without the panel.
                if (isEdit) {
                    try {
                        this.windowManager.addView(editPanel, editParams);
                        if (VariableData.inputMode == 0 && AIUtils.isSupported(VariableData.currentConfig)) {
                            keyEditView.setVisibility(View.VISIBLE);
                        } else {
                            keyEditView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Adds every view of one map to the canvas. The background is darkened only in edit mode, and
     * both calls set the same color. setEnabled(isEdit) matters because a disabled view receives
     * neither touch listener calls nor clicks, so keys can only be dragged or selected in edit
     * mode.
     */
    private void applyViews(HashMap<ConfigEntry, View> viewHashMap, boolean isEdit, boolean selectableAll) {
        int color = isEdit ? 0x66000000 : 0x00000000;
        canvasView.setBackgroundColor(color);
        for (ConfigEntry keyboardButton : viewHashMap.keySet()) {
            // Unless selectableAll is true, the four stick, mouse and direction icons are left off
            // the canvas; resume passes false, while refresh passes true.
            if (selectableAll || !(TextUtils.equals(keyboardButton.keyNameIcon, "ic_fangxiangjian") ||
                    TextUtils.equals(keyboardButton.keyNameIcon, "ic_mouse") ||
                    TextUtils.equals(keyboardButton.keyNameIcon, "ic_rocker_l") ||
                    TextUtils.equals(keyboardButton.keyNameIcon, "ic_rocker_r"))) {
                View view = viewHashMap.get(keyboardButton);
                // Entries with M 25, 26 or 27 are stored with a null view and are skipped here.
                if (view != null) {
                    MyKeyBoardView keyBoardView = (MyKeyBoardView) view;

                    // Gun-mode keys get a red tint, M 31 a green one, and all others a fully
                    // transparent filter that leaves the icon unchanged.
                    if (keyboardButton.M == ConfigJNIParser.MGUN1() || keyboardButton.M == ConfigJNIParser.MGUN2() ||
                            keyboardButton.M == ConfigJNIParser.MGUNON() || keyboardButton.M == ConfigJNIParser.MGUNOFF() ||
                            keyboardButton.M == ConfigJNIParser.MGUNSHOT()){
                        keyBoardView.setColorFilter(Color.parseColor("#ffff4040"));
                    } else if(keyboardButton.M == 31) {
                        keyBoardView.setColorFilter(Color.parseColor("#ff67e667"));
                    } else {
                        keyBoardView.setColorFilter(Color.parseColor("#00000000"));
                    }
                    keyBoardView.setEnabled(isEdit);
                    keyBoardView.setVisibility(View.VISIBLE);
                    // Each view can have only one parent, so hide() must have emptied the canvas
                    // before this runs again.
                    canvasView.addView(keyBoardView);
                }
            }
        }
    }

    /**
     * Inflates the canvas, the mark panel, the edit panel and the tips view without a parent,
     * because each is attached later as its own window. The window parameters and listeners are
     * set up afterwards, and the service is kept as the context for toasts and the popup.
     */
    public FloatKeyboardManager(Service service) {
        this.context = service;
        this.app = (GeekGamer) service.getApplication();
        this.windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);

        this.canvasView = (MyCanvasView) LayoutInflater.from(service).inflate(R.layout.floatview_changeconfig, null);

        this.markPanel = LayoutInflater.from(service).inflate(R.layout.float_key_switch, null);
        this.markText = markPanel.findViewById(R.id.tv_first);
        this.iconFirst = markPanel.findViewById(R.id.iv_first);
        this.iconSecond = markPanel.findViewById(R.id.iv_second);

        this.editPanel = LayoutInflater.from(service).inflate(R.layout.edit_keyboard_manager_view, null);
        this.adCancel = editPanel.findViewById(R.id.rv_ad_cancel);
        this.adKey = editPanel.findViewById(R.id.rv_ad_key);
        this.adSave = editPanel.findViewById(R.id.rv_ad_save);
        this.adDelete = editPanel.findViewById(R.id.rv_ad_delete);

        this.xText = editPanel.findViewById(R.id.tv_x);
        this.yText = editPanel.findViewById(R.id.tv_y);
        this.moveUp = editPanel.findViewById(R.id.iv_edit_keyborad_up);
        this.moveLeft = editPanel.findViewById(R.id.iv_edit_keyborad_left);
        this.moveRight = editPanel.findViewById(R.id.iv_edit_keyborad_right);
        this.moveDown = editPanel.findViewById(R.id.iv_edit_keyborad_down);

        this.positionPanel = editPanel.findViewById(R.id.ll_key_position_ad);
        this.propertyView = editPanel.findViewById(R.id.rv_ad_property);
        this.keyEditView = editPanel.findViewById(R.id.rv_key_edit);
        this.pageToggle = editPanel.findViewById(R.id.iv_edit_page_show_or_hide);

        this.tipsView = LayoutInflater.from(service).inflate(R.layout.edit_keyboard_add_key_tips_view, null);
        this.tipsClose = tipsView.findViewById(R.id.iv_add_key_tips_close);

        this.initParams();
        this.bindListeners();
    }

    /**
     * Builds window parameters for the edit panel and the tips view. They differ only in gravity,
     * so the tips view appears centered. On Android O and later the application-overlay type is
     * used, and the older system type below it. The canvas parameters come from ParamsFactory.
     */
    private void initParams() {
        this.overlayParams = ParamsFactory.createOverlayParams();
        this.editParams = new WindowManager.LayoutParams();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            GeekGamer.setupWindowParams(this.editParams);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.editParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            this.editParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            this.editParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        WindowManager.LayoutParams params = this.editParams;
        params.format = PixelFormat.RGBA_8888;
        params.flags = 17105192;
        params.gravity = 49;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        this.tipsParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            GeekGamer.setupWindowParams(this.tipsParams);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.tipsParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.tipsParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            this.tipsParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        this.tipsParams.format = PixelFormat.RGBA_8888;
        this.tipsParams.flags = 17105192;

        this.tipsParams.gravity = Gravity.CENTER;
        this.tipsParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.tipsParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        // The canvas touch listener only records the down event and returns false, so the
        // long-click listener still fires.
        this.canvasView.setOnTouchListener((v, event) -> this.onCanvasTouch(v, event));
        this.canvasView.setOnLongClickListener(v -> this.onCanvasLongClick(v));
        this.markPanel.findViewById(R.id.rl_first).setOnClickListener(v -> this.onFirstIconClick(v));
        this.markPanel.findViewById(R.id.rl_second).setOnClickListener(v -> this.onSecondIconClick(v));
        this.markPanel.findViewById(R.id.tv_dialog_positive).setOnClickListener(v -> this.onMarkConfirm(v));
        this.markPanel.findViewById(R.id.tv_dialog_negative).setOnClickListener(v -> this.onMarkCancel(v));
        this.propertyView.setOnClickListener(v -> this.onEditPropertyClick(v));
        this.keyEditView.setOnClickListener(v -> this.onEditKeyClick(v));
        this.pageToggle.setOnClickListener(v -> this.togglePositionPanel(v));
        this.adDelete.setOnClickListener(v -> this.onDeleteClick(v));

        this.moveUp.setOnClickListener(v -> this.onUpClick(v));
        // While the button is held, a Timer repeats a one-pixel nudge every 50 ms, starting 50 ms
        // after the press, and it is cancelled on release or cancel. Timer tasks run off the main thread, so
        // each step is posted to the main looper before it touches views. Returning false keeps
        // the plain click, so a tap moves one pixel through onUpClick.
        this.moveUp.setOnTouchListener(new View.OnTouchListener() {
            // Holds the timer of the latest press; ACTION_UP or ACTION_CANCEL cancels it.
            Timer timer;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveOnce() {
                                if (selectedKey == null)
                                    return;
                                nudgeSelected(0, -1);
                            }

                            @Override
                            public void run() {
                                if (selectedKey == null)
                                    return;
                                // Timer threads have no looper of their own, so the handler is
                                // bound to the main looper explicitly.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> moveOnce());
                            }
                        }, 50L, 50L);
                }
                return false;
            }
        });

        this.moveLeft.setOnClickListener(v -> this.onLeftClick(v));
        // Repeats the left step in the same way as the up button, moving X by -1 every 50 ms while
        // held.
        this.moveLeft.setOnTouchListener(new View.OnTouchListener() {
            Timer timer;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveOnce() {
                                if (selectedKey == null)
                                    return;
                                nudgeSelected(-1, 0);
                            }

                            @Override
                            public void run() {
                                if (selectedKey == null)
                                    return;
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> moveOnce());
                            }
                        }, 50L, 50L);
                }
                return false;
            }
        });

        this.moveDown.setOnClickListener(v -> this.onDownClick(v));
        // Repeats the down step in the same way, moving Y by +1 every 50 ms while held.
        this.moveDown.setOnTouchListener(new View.OnTouchListener() {
            Timer timer;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveOnce() {
                                if (selectedKey == null)
                                    return;
                                nudgeSelected(0, 1);
                            }

                            @Override
                            public void run() {
                                if (selectedKey == null)
                                    return;
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> moveOnce());
                            }
                        }, 50L, 50L);
                }
                return false;
            }
        });

        this.moveRight.setOnClickListener(v -> this.onRightClick(v));
        // Repeats the right step, moving X by +1 every 50 ms while held; unlike the other three,
        // its task also stops itself at the screen edge.
        this.moveRight.setOnTouchListener(new View.OnTouchListener() {
            Timer timer;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveOnce() {
                                if (selectedKey == null)
                                    return;
                                nudgeSelected(1, 0);
                            }

                            @Override
                            public void run() {
                                if (selectedKey == null)
                                    return;
                                // Once the center reaches the screen width this task cancels
                                // itself, so posting stops even if the finger stays down.
                                if (selectedKey.X >= VariableData.screenWidth) {
                                    this.cancel();
                                } else {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(() -> moveOnce());
                                }
                            }
                        }, 50L, 50L);
                }
                return false;
            }
        });

        // Lets the edit panel be dragged around the screen. The down event stores the gap between
        // the finger and the window origin, so the window keeps that gap while moving. For
        // example, a down at rawX 500 with editParams.x 100 stores 400, and a move to 560 puts the
        // window at 160. Later events are queued for dragOverlay.
        this.editPanel.setOnTouchListener(new View.OnTouchListener() {
            private float downRawX = 0.0F;
            private float downRawY = 0.0F;
            private Vector<MotionEvent> events = new Vector<>();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Logger.debug("KeyBoardM", "EditKeyboard onTouch: action = " + event.getAction());
                Logger.debug("KeyBoardM", "x = " + event.getRawX() + ", y = " + event.getRawY());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downRawX = event.getRawX() - editParams.x;
                    downRawY = event.getRawY() - editParams.y;
                    return true;
                } else {
                    events.add(event);
                    return dragOverlay(view, FloatKeyboardManager.this.editParams, downRawX, downRawY, events);
                }
            }
        });

        this.adKey.setOnClickListener(v -> this.onAddClick(v));
        this.tipsClose.setOnClickListener(v -> this.onTipsCloseClick(v));
    }

    /**
     * Steps the selected key's center by the given amount and accepts each axis only while the
     * whole key stays strictly inside the screen. For example, with a width of 80 and a screen
     * width of 1920, X is accepted from 41 to 1879. The view is then moved to the top-left point,
     * which is the center minus half the size. moveSelected runs even when both axes were refused,
     * so the position text is refreshed.
     */
    private void nudgeSelected(int moveX, int moveY) {
        // 更新数据
        int newY = this.selectedKey.Y + moveY;
        int newX = this.selectedKey.X + moveX;
        int width = this.selectedView.getMeasuredWidth();
        int height = this.selectedView.getMeasuredHeight();
        if (newY > height / 2 && newY < VariableData.screenHeight - height / 2) {
            this.selectedKey.Y = newY;
        }

        if (newX > width / 2 && newX < VariableData.screenWidth - width / 2) {
            this.selectedKey.X = newX;
        }
        // 更新视图
        this.moveSelected(this.selectedKey.X - width / 2, this.selectedKey.Y - height / 2);
    }

    /**
     * Takes the first queued ACTION_MOVE and places the window so the stored finger offset is
     * kept, removes that event and returns true to consume it. Returning right after the removal
     * keeps the iterator from advancing over the changed vector. If no move is queued, for example
     * on the up event, the queue is emptied and false is returned.
     */
    private boolean dragOverlay(View view, WindowManager.LayoutParams params, float downRawX, float downRawY, Vector<MotionEvent> events) {
        Iterator<MotionEvent> iterator = events.iterator();

        while(iterator.hasNext()) {
            MotionEvent event = iterator.next();
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                params.x = (int)(event.getRawX() - downRawX);
                params.y = (int)(event.getRawY() - downRawY);
                this.windowManager.updateViewLayout(view, params);
                events.remove(event);
                return true;
            }
        }

        events.clear();
        return false;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setCurrentName(String name) {
        setSuspended(false);
        this.currentName = name;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setKeyboardEvent(IKeyboardEvent event) {
        this.keyboardEvent = event;
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Hides and shows again in edit mode with all keys selectable; hide clears editing first, so
     * the show passes its editing check. The page argument does not affect the result.
     */
    public void refresh(int page) {
        hide();
        showPanel(true, true);
    }

    public void setAdCancelListener(View.OnClickListener listener) {
        if (listener != null) {
            this.adCancel.setOnClickListener(listener);
        }
    }

    public void setAdSaveListener(View.OnClickListener listener) {
        if (listener != null) {
            this.adSave.setOnClickListener(listener);
        }
    }

    /**
     * Callers on any thread may use this. overlayBlocked is checked now, while the other
     * conditions are checked later on the main thread when the post runs.
     */
    public void showPanel(boolean isEdit, boolean selectableAll) {
        if (!VariableData.overlayBlocked) {
            new Handler(Looper.getMainLooper()).post(() -> this.showPanelOnMain(isEdit, selectableAll));
        }
    }

    /**
     * Makes this session's keys part of the loaded set, including any placeholder still named
     * "ic_mark"; views already on the canvas stay where they are.
     */
    public void commitMarks() {
        normalViews.putAll(markViews);
        markViews.clear();
    }

    /**
     * Setting hidden before hide makes later non-edit shows return until resume clears it.
     */
    public void suspend() {
        hidden = true;
        hide();
    }

    /**
     * Only the map is emptied; mark views already on the canvas stay visible until the next hide.
     */
    public void clearMarks() {
        markViews.clear();
    }

    /**
     * Clears only the map; canvas views stay until the next hide.
     */
    public void clearKeys() {
        normalViews.clear();
    }
    @RequiresApi(
            api = Build.VERSION_CODES.M
    )
    public void resume() {
        // Shows the play overlay: non-edit, without the four stick, mouse and direction icons.
        hidden = false;
        showPanel(false, false);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getCurrentName() {
        return this.currentName;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public void addKey(ConfigEntry keyboardButton, boolean isMarkBtn) {
        new Handler(Looper.getMainLooper()).post(() -> this.addKeyView(keyboardButton, isMarkBtn));
    }

    /**
     * Builds the view for one entry, clamps it into the screen and stores it. Entries with M 25,
     * 26 or 27 get no view and are stored with null in normalViews, and getKeys later replaces
     * them. An entry whose icon has no drawable is logged and dropped, so it ends up in neither
     * map. Exceptions are logged and swallowed.
     */
    private void addKeyView(ConfigEntry key, boolean isMark) {
        try {
            int type = key.M;
            if (type != 25 && type != 26 && type != 27) {
                boolean isMarkIcon = TextUtils.equals(key.keyNameIcon, "ic_mark");
                MyKeyBoardView keyBoardView = new MyKeyBoardView(this.app);
                Integer iconRes = this.iconResMap.get(key.keyNameIcon);
                if (iconRes == null) {
                    Logger.error("KeyBoardM", "addKeyboardView: icon null !!! keyNameIcon-> " + key.keyNameIcon);
                    return;
                }

                keyBoardView.setImageResource(iconRes);
                // Measuring with zero specs (unspecified) gives the icon's natural size, which is
                // then used to turn the center X and Y into top-left margins.
                keyBoardView.measure(0, 0);
                int keyWidth = keyBoardView.getMeasuredWidth();
                int keyHeight = keyBoardView.getMeasuredHeight();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                Logger.debug("KeyBoardM", "MeasuredWidth = " + keyBoardView.getMeasuredWidth() + ", MeasuredHeight = " + keyBoardView.getMeasuredHeight());
                Logger.debug("KeyBoardM", "width = " + keyBoardView.getKBVWidth() + ", height = " + keyBoardView.getKBVHeight());
                params.leftMargin = key.X - keyWidth / 2;
                params.topMargin = key.Y - keyHeight / 2;
                int screenWidth = VariableData.screenWidth;
                int screenHeight = VariableData.screenHeight;
                // Each clamp also writes the corrected center back into the entry, so the stored
                // position matches the drawn one. For example, with a width of 80 and X 20,
                // leftMargin would be -20, so it becomes 0 and X becomes 40.
                if (params.leftMargin < 0) {
                    params.leftMargin = 0;
                    key.X = keyWidth / 2;
                }

                if (params.leftMargin > screenWidth - keyWidth) {
                    params.leftMargin = screenWidth - keyWidth;
                    key.X = screenWidth - keyWidth / 2;
                }

                if (params.topMargin < 0) {
                    params.topMargin = 0;
                    key.Y = keyHeight / 2;
                }

                if (params.topMargin > screenHeight - keyHeight) {
                    params.topMargin = screenHeight - keyHeight;
                    key.Y = screenHeight - keyHeight / 2;
                }

                Logger.debug("KeyBoardM", "key-> " + key.keyNameIcon + ", leftMargin = " + params.leftMargin + ", topMargin = " + params.topMargin);
                keyBoardView.setLayoutParams(params);
                // A placeholder becomes the selection as soon as it is built and is shown enlarged
                // with its position in the panel; any previous selection is replaced without going
                // through selectKey.
                if (isMarkIcon) {
                    keyBoardView.setScaleX(scale);
                    keyBoardView.setScaleY(scale);
                    this.selectedKey = key;
                    this.selectedView = keyBoardView;
                    this.xText.setText(key.X + "");
                    this.yText.setText(key.Y + "");
                }

                // Mark views go onto the canvas at once. Normal views only appear at the next
                // showPanelOnMain, which adds both maps.
                if (isMark) {
                    this.markViews.put(key, keyBoardView);
                    this.canvasView.addView(keyBoardView);
                } else {
                    this.normalViews.put(key, keyBoardView);
                }

                // The touch and click handlers are bound for both maps, so placed keys can be
                // dragged and selected like loaded ones.
                this.bindKeyTouch(key, keyBoardView);
            } else {
                this.normalViews.put(key, null);
            }
        } catch (Exception e) {
            Logger.error("KeyBoardM", "addKeyboardView: Exceprion, msg-> " + e.getMessage());
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindKeyTouch(ConfigEntry keyboardButton, MyKeyBoardView btnView) {
        Logger.debug("KeyBoardM", "initKeyboardViewEvent: " + keyboardButton.keyNameIcon);
        btnView.setOnTouchListener(new View.OnTouchListener() {
            private float downRawX = 0.0F;
            private float downRawY = 0.0F;
            private float downBtnX = 0.0F;
            private float downBtnY = 0.0F;
            private float newX = 0.0F;
            private float newY = 0.0F;
            private float offsetX = 0.0F;
            private float offsetY = 0.0F;
            private Vector<MotionEvent> events = new Vector<>();

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (selectedKey == null) {
                    return false;
                } else if (selectedKey != keyboardButton) {
                    return false;
                } else {
                    this.events.add(event);
                    int width = selectedView.getMeasuredWidth();
                    int height = selectedView.getMeasuredHeight();
                    // The finger and the key center are recorded at the down event, and each move
                    // is measured from them, not from the previous move.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        this.downRawX = event.getRawX();
                        this.downRawY = event.getRawY();
                        this.downBtnX = selectedKey.X;
                        this.downBtnY = selectedKey.Y;
                        this.newX = this.downBtnX;
                        this.newY = this.downBtnY;
                    } else {
                        float newCenter;
                        float screenEdge;
                        // Each axis takes the down center plus the finger's travel, but only while
                        // the key's edge stays inside the screen; otherwise it keeps its last
                        // accepted value. For example, downBtnX 300, downRawX 500 and a move to
                        // rawX 540 give newX 340.
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (event.getRawX() > this.downRawX) {
                                screenEdge = VariableData.screenWidth;
                                newCenter = this.downBtnX + (event.getRawX() - this.downRawX);
                                if (newCenter + width / 2.0F < screenEdge) {
                                    this.newX = this.downBtnX + (event.getRawX() - this.downRawX);
                                }
                            } else if (this.downBtnX - (this.downRawX - event.getRawX()) > width / 2.0F) {
                                this.newX = this.downBtnX - (this.downRawX - event.getRawX());
                            }

                            if (event.getRawY() > this.downRawY) {
                                screenEdge = VariableData.screenHeight;
                                newCenter = this.downBtnY + (event.getRawY() - this.downRawY);
                                if (newCenter + height / 2.0F < screenEdge) {
                                    this.newY = this.downBtnY + (event.getRawY() - this.downRawY);
                                }
                            } else if (this.downBtnY - (this.downRawY - event.getRawY()) > height / 2.0F) {
                                this.newY = this.downBtnY - (this.downRawY - event.getRawY());
                            }
                            // The entry is updated before the view, because placeView shows the
                            // position text from selectedKey.
                            selectedKey.X = (int)this.newX;
                            selectedKey.Y = (int)this.newY;
                            offsetX = selectedKey.X - width / 2;
                            offsetY = selectedKey.Y - height / 2;
                            FloatKeyboardManager.this.moveSelected((int)offsetX, (int)offsetY);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // a long touch sequence is a drag, so it does not count as a click
                            if (this.events.size() > 10) {
                                this.events.clear();
                                return true;
                            }
                            this.events.clear();
                        }
                    }
                    return false;
                }
            }
        });
        btnView.setOnClickListener(v -> this.selectKey(keyboardButton, btnView, v));
    }

    /**
     * A click on the selected key, compared by reference, deselects it and resets the position
     * text to 0. A click on another key clears every enlargement first, so only one key looks
     * selected.
     */
    private void selectKey(ConfigEntry keyboardButton, MyKeyBoardView btnView, View v) {
        if (selectedKey == keyboardButton) {
            btnView.setScaleX(1.0f);
            btnView.setScaleY(1.0f);
            selectedKey = null;
            selectedView = null;
            xText.setText("0");
            yText.setText("0");
            return;
        }

        resetScales();
        btnView.setScaleX(scale);
        btnView.setScaleY(scale);
        selectedKey = keyboardButton;
        selectedView = btnView;
        xText.setText(keyboardButton.X + "");
        yText.setText(keyboardButton.Y + "");
        Logger.debug("KeyBoardM", "select btn name " + selectedKey.keyNameIcon);
    }

    /**
     * The flag only changes after the window call succeeds, so a failed add can be tried again on
     * the next call.
     */
    private void showTips() {
        try {
            if (!this.tipsShown) {
                this.windowManager.addView(this.tipsView, this.tipsParams);
                this.tipsShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideTips() {
        try {
            if (this.tipsShown) {
                this.windowManager.removeView(this.tipsView);
                this.tipsShown = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moving the placeholder does not set dirty because it is not a real key yet; every other move
     * does. Requires selectedKey and selectedView to be set.
     */
    private void moveSelected(int x, int y) {
        if (!TextUtils.equals(this.selectedKey.keyNameIcon, "ic_mark")) {
            this.setDirty(true);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.selectedView.getLayoutParams();
        this.placeView(x, y, params, this.selectedView);
    }

    /**
     * MotionEvent.obtain makes a copy because the framework reuses the event object once this call
     * returns; returning false keeps long-click detection running.
     */
    private boolean onCanvasTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            this.lastDownEvent = MotionEvent.obtain(e);
        }

        return false;
    }

    /**
     * The down coordinates are relative to the canvas and become the placeholder's center.
     */
    private boolean onCanvasLongClick(View v) {
        if (this.lastDownEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.addMarkKey(this.lastDownEvent.getX(), this.lastDownEvent.getY());
        }

        return false;
    }

    private void onUpClick(View v) {
        if (this.selectedKey == null) {
            MessageToast.makeText(this.context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
        } else {
            this.nudgeSelected(0, -1);
        }
    }

    /**
     * A left step from X 0 is refused here; nudgeSelected would also refuse any X at or below half
     * the width.
     */
    private void onLeftClick(View v) {
        if (this.selectedKey == null) {
            MessageToast.makeText(this.context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
        } else {
            if (this.selectedKey.X == 0) {
                return;
            }

            this.nudgeSelected(-1, 0);
        }
    }

    private void onDownClick(View v) {
        if (this.selectedKey == null) {
            MessageToast.makeText(this.context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
        } else {
            this.nudgeSelected(0, 1);
        }
    }

    private void onRightClick(View v) {
        if (this.selectedKey == null) {
            MessageToast.makeText(this.context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
        } else {
            this.nudgeSelected(1, 0);
        }
    }

    private void onTipsCloseClick(View v) {
        hideTips();
    }

    /**
     * Places a placeholder near the screen center, offset by 16 px on each axis. showTips runs
     * here and again inside addMarkKey, and the tipsShown guard makes the second call do nothing.
     */
    private void onAddClick(View v) {
        this.showTips();
        int centerX = VariableData.screenWidth / 2;
        int centerY = VariableData.screenHeight / 2;
        this.addMarkKey(centerX - 16, centerY - 16);
    }

    /**
     * Keeps at most one placeholder by removing the current one first. The old selection is shrunk
     * here, but selectedKey stays until the posted addKeyView selects the new placeholder. The
     * coordinates are truncated to short values.
     */
    private void addMarkKey(float x, float y) {
        this.removeMarkKey();
        if (this.selectedView != null) {
            this.selectedView.setScaleX(1.0f);
            this.selectedView.setScaleY(1.0f);
        }

        ConfigEntry markKey = new ConfigEntry();
        markKey.keyNameIcon = "ic_mark";
        markKey.X = (short) x;
        markKey.Y = (short) y;
        this.addKey(markKey, true);
        this.showTips();
    }

    /**
     * Removes only the first entry named "ic_mark" from markViews and its view from the canvas;
     * nothing happens when there is none. The loop stops once the entry is found, before the map
     * is changed.
     */
    public void removeMarkKey() {
        Iterator<ConfigEntry> iterator = this.markViews.keySet().iterator();

        ConfigEntry entry;
        View view;
        do {
            if (!iterator.hasNext()) {
                return;
            }

            entry = iterator.next();
        } while(!TextUtils.equals(entry.keyNameIcon, "ic_mark"));

        view = this.markViews.get(entry);
        this.canvasView.removeView(view);
        this.markViews.remove(entry);
    }

    /**
     * The two icons act as a radio pair: the first selects state 0, the second state 1, and a
     * click on the one already chosen changes nothing.
     */
    private void onFirstIconClick(View v) {
        if (this.markState == 1) {
            this.iconFirst.setImageResource(R.mipmap.ic_shixin);
            this.iconSecond.setImageResource(R.mipmap.ic_kongxin);
            this.markState = 0;
        }
    }

    private void onSecondIconClick(View v) {
        if (this.markState == 0) {
            this.iconFirst.setImageResource(R.mipmap.ic_kongxin);
            this.iconSecond.setImageResource(R.mipmap.ic_shixin);
            this.markState = 1;
        }
    }

    /**
     * State 0 converts the placeholder to the pending W, A, S or D icon, and state 1 to the
     * "ic_fangxiangjian" group; any other state converts nothing. pendingIcon is cleared so
     * onMarkKey accepts keys again.
     */
    private void onMarkConfirm(View v) {
        switch(this.markState) {
            case 0:
                this.changeMarkBtn(this.pendingIcon, null);
                break;
            case 1:
                this.changeMarkBtn("ic_fangxiangjian", null);
        }

        this.pendingIcon = "";
        this.windowManager.removeView(this.markPanel);
    }

    /**
     * Leaves the placeholder unchanged; clearing pendingIcon lets the next key press be handled.
     */
    private void onMarkCancel(View v) {
        this.pendingIcon = "";
        this.windowManager.removeView(this.markPanel);
    }

    /**
     * The placeholder is refused as if nothing were selected. The simple popup is used only when
     * propertyEditMode and inputMode are both 0 and the config is supported. Otherwise editing is
     * cleared and the key goes to keyboardEvent, which must have been set through
     * setKeyboardEvent.
     */
    private void onEditPropertyClick(View v) {
        if (this.selectedKey == null) {
            Logger.debug("KeyBoardM", "No key selected !!!");
            MessageToast.makeText(this.context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
        } else {
            Logger.debug("KeyBoardM", "Edit P clicked. keyName-> " + this.selectedKey.keyNameIcon);
            if (TextUtils.equals(this.selectedKey.keyNameIcon, "ic_mark")) {
                MessageToast.makeText(this.context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
            } else {
                if (VariableData.propertyEditMode == 0 && AIUtils.isSupported(VariableData.currentConfig) && VariableData.inputMode == 0) {
                    this.showEditPopup(0, this.selectedKey);
                } else {
                    this.editing = false;
                    this.keyboardEvent.propertyEdit(this.selectedKey);
                }

            }
        }
    }

    /**
     * Mode 1 with no key skips the simple-edit check in showEditPopup.
     */
    private void onEditKeyClick(View v) {
        this.showEditPopup(1, null);
    }

    /**
     * isShown also checks that the panel's parents are visible; each toggle swaps the icon to
     * match.
     */
    private void togglePositionPanel(View v) {
        if (this.positionPanel.isShown()) {
            this.positionPanel.setVisibility(View.GONE);
            this.pageToggle.setImageResource(R.mipmap.floatview_show);
        } else {
            this.positionPanel.setVisibility(View.VISIBLE);
            this.pageToggle.setImageResource(R.mipmap.floatview_hide);
        }

    }

    /**
     * Removes the key from whichever map holds it and clears the selection; the position text
     * keeps its last values.
     */
    private void onDeleteClick(View v) {
        if (this.selectedKey == null) {
            MessageToast.makeText(this.context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
        } else {
            this.hideTips();
            this.removeKey(this.selectedKey);
            this.selectedKey = null;
            this.selectedView = null;
        }
    }

    /**
     * Converts a mark entry to the given icon, which is the first "ic_mark" entry when key is
     * null; with neither, nothing happens. The limit counts entries with this icon in both maps:
     * direction, mouse, roller and stick icons allow one, and any other icon two. For example, two
     * existing "ic_q" entries give a count of 2, so a third is refused with a toast.
     */
    private void changeMarkBtn(String icon, ConfigEntry key) {
        Logger.debug("KeyBoardM", "changeMarkBtn: keyNameIcon-> " + icon);
        if (key == null) {
            for (ConfigEntry entry : this.markViews.keySet()) {
                if (TextUtils.equals(entry.keyNameIcon, "ic_mark")) {
                    key = entry;
                    break;
                }
            }
        }

        if (key != null) {
            int count = this.countIcon(this.normalViews, this.markViews, icon);
            boolean limitReached;
            if (!TextUtils.equals(icon, "ic_fangxiangjian") && !TextUtils.equals(icon, "ic_mouse") && !TextUtils.equals(icon, "ic_roller") && !TextUtils.equals(icon, "ic_rocker_l") && !TextUtils.equals(icon, "ic_rocker_r")) {
                limitReached = count >= 2;
            } else {
                limitReached = count >= 1;
            }

            if (limitReached) {
                if (this.toast != null) {
                    this.toast.cancel();
                }

                this.toast = MessageToast.makeText(this.app, this.app.getString(R.string.keycount_max), Toast.LENGTH_SHORT);
                this.toast.show();
            } else {
                // The view is looked up in markViews, so the key passed in must be a mark entry.
                MyKeyBoardView view = (MyKeyBoardView)this.markViews.get(key);
                key.keyNameIcon = icon;
                // Special icons also get their mode fields, and the mouse entry gets one child
                // entry. Every other icon keeps the mode fields it already had.
                if (TextUtils.equals(icon, "ic_fangxiangjian")) {
                    key.M = ConfigJNIParser.MWASD();
                    key.R = 62;
                } else if (TextUtils.equals(icon, "ic_mouse")) {
                    key.M = 51;
                    key.R = 255;
                    key.D = 8;
                    ConfigEntry child = new ConfigEntry();
                    child.P = ConfigJNIParser.ATTUP();
                    child.keyNameIcon = "ic_mouse_zhong";
                    child.M = ConfigJNIParser.MLKMOUSE();
                    key.childKbtns.add(child);
                } else if (TextUtils.equals(icon, "ic_rocker_l") || TextUtils.equals(icon, "ic_rocker_r")) {
                    key.M = ConfigJNIParser.MROCKER();
                    key.R = 10;
                }

                view.setImageResource(this.iconResMap.get(icon));
                this.setDirty(true);
            }

        }
    }

    /**
     * Mode 0 with a key requires isSupportSimpleEdit, which shows a toast when it refuses. Mode 1,
     * or a null key, skips that check. The overlay is hidden before the popup shows, so it must be
     * rebuilt through showPanel afterwards. A popup that is already showing is left alone.
     */
    private void showEditPopup(int mode, ConfigEntry key) {
        if (mode != 0 || key == null || this.isSupportSimpleEdit(key)) {
            if (this.editPopup == null) {
                this.editPopup = new KeyEditPopup(this.context);
            }

            if (!this.editPopup.isShowing()) {
                this.hide();
                this.editPopup.bind(this, mode, key);
                this.editPopup.show();
            }

        }
    }

    /**
     * Two groups of icons are refused with different toasts, and the toast is shown here as a side
     * effect. The groups share no names, so at most one toast appears.
     */
    private boolean isSupportSimpleEdit(ConfigEntry key) {
        Logger.debug("KeyBoardM", "isSupportSimpleEdit: Name-> " + key.keyNameIcon + ", P = " + key.P + ", M = " + key.M + ", R = " + key.R + ", D = " + key.D);
        Logger.debug("KeyBoardM", "isSupportSimpleEdit: " + key.toString());
        boolean supported = true;
        if (TextUtils.equals(key.keyNameIcon, "ic_roller") || TextUtils.equals(key.keyNameIcon, "ic_rocker_l") || TextUtils.equals(key.keyNameIcon, "ic_rocker_r") || TextUtils.equals(key.keyNameIcon, "ic_one") || TextUtils.equals(key.keyNameIcon, "ic_two")) {
            supported = false;
            MessageToast.makeText(this.context, R.string.simple_edit_no_support_tips, Toast.LENGTH_SHORT).show();
        }

        if (TextUtils.equals(key.keyNameIcon, "ic_fangxiangjian") || TextUtils.equals(key.keyNameIcon, "ic_mouse")) {
            supported = false;
            MessageToast.makeText(this.context, R.string.simple_edit_common_support_tips, Toast.LENGTH_SHORT).show();
        }

        return supported;
    }

    /**
     * Counts entries whose icon equals the given one across both maps; a null or empty map adds 0.
     */
    private int countIcon(HashMap<ConfigEntry, View> first, HashMap<ConfigEntry, View> second, String icon) {
        int count = 0;
        Iterator<ConfigEntry> iterator;
        ConfigEntry entry;
        if (first != null && first.size() > 0) {
            iterator = first.keySet().iterator();

            while(iterator.hasNext()) {
                entry = iterator.next();
                if (TextUtils.equals(icon, entry.keyNameIcon)) {
                    ++count;
                }
            }
        }

        if (second != null && second.size() > 0) {
            iterator = second.keySet().iterator();

            while(iterator.hasNext()) {
                entry = iterator.next();
                if (TextUtils.equals(icon, entry.keyNameIcon)) {
                    ++count;
                }
            }
        }

        return count;
    }

    @SuppressLint({"SetTextI18n"})
    private void placeView(float x, float y, RelativeLayout.LayoutParams params, View view) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        if (x < VariableData.screenWidth - width && x >= 0.0F) {
            params.leftMargin = (int)x;
        }

        if (y < VariableData.screenHeight - height && y >= 0.0F) {
            params.topMargin = (int)y;
        }

        view.setLayoutParams(params);
        this.xText.setText(this.selectedKey.X + "");
        this.yText.setText(this.selectedKey.Y + "");
    }

    /**
     * Matches by equals and removes the first match from each map along with its view. Each loop
     * breaks right after the removal, so the changed keySet is never iterated further. Removing
     * the placeholder does not set dirty.
     */
    private void removeKey(ConfigEntry key) {
        if (key == null) {
            return;
        }
        for (ConfigEntry entry : this.normalViews.keySet()) {
            if (!key.equals(entry)) {
                continue;
            }
            View view = this.normalViews.get(entry);
            this.normalViews.remove(entry);
            this.canvasView.removeView(view);
            if (!TextUtils.equals(key.keyNameIcon, "ic_mark")) {
                this.setDirty(true);
            }
            break;
        }
        for (ConfigEntry entry : this.markViews.keySet()) {
            if (!key.equals(entry)) {
                continue;
            }
            View view = this.markViews.get(entry);
            this.markViews.remove(entry);
            this.canvasView.removeView(view);
            if (!TextUtils.equals(key.keyNameIcon, "ic_mark")) {
                this.setDirty(true);
            }
            break;
        }
    }

    /**
     * The two try blocks let the canvas be taken down even when removing the edit panel fails, but
     * hideTips is then skipped. removeAllViews runs first so every key view loses its parent and
     * can be added again by applyViews. The maps are left untouched.
     */
    public void hide() {
        this.editing = false;

        try {
            this.windowManager.removeView(this.editPanel);
            this.hideTips();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.canvasView.removeAllViews();
            this.windowManager.removeView(this.canvasView);
            this.windowManager.removeView(this.markPanel);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Handles a physical key press while keys are being placed. It is ignored while the mark panel
     * waits for a choice. The target is the placeholder, or else a mark entry whose icon equals
     * the selected key's icon, or else nothing happens. After the repeat filter, a W, A, S or D
     * press in inputMode 0 may stop or open the mark panel instead of converting at once.
     */
    public void onMarkKey(int keyCode, String icon) {
        Logger.debug("KeyBoardM", "changeMark: icon-> " + icon + ", keyCode = " + keyCode);
        this.hideTips();
        if (!TextUtils.equals(this.pendingIcon, "")) {
            Logger.debug("KeyBoardM", "mKeyNameIcon is not null !!!");
            return;
        }

        ConfigEntry target = null;
        for (ConfigEntry entry : this.markViews.keySet()) {
            if (TextUtils.equals(entry.keyNameIcon, "ic_mark")) {
                target = entry;
                break;
            }
        }

        if (target == null) {
            if (this.selectedKey != null) {
                for (ConfigEntry entry : this.markViews.keySet()) {
                    if (TextUtils.equals(entry.keyNameIcon, this.selectedKey.keyNameIcon)) {
                        target = entry;
                        break;
                    }
                }
                Logger.debug("KeyBoardM", "changeMarkBtn: Change selected btn " + this.selectedKey.keyNameIcon);
            }
            if (target == null) {
                Logger.debug("KeyBoardM", "changeMark: No mark key.");
                return;
            }
            Logger.debug("KeyBoardM", "changeMarkBtn: Change selected btn " + target.keyNameIcon);
        }

        // ignore a repeated key in this code range pressed again within 800 ms
        if (keyCode == this.lastKeyCode && this.lastKeyCode > 128 && this.lastKeyCode < 224 && System.currentTimeMillis() - this.lastKeyTime < 800L) {
            return;
        }

        // Only the same key code from 129 to 223 again within 800 ms is dropped; another key goes
        // through. Dropped presses do not restart that window, because the time is only stored here.
        this.lastKeyCode = keyCode;
        this.lastKeyTime = System.currentTimeMillis();
        // When a direction group already exists in either map, a single W, A, S or D key is
        // refused with the limit toast.
        if (VariableData.inputMode == 0 && (TextUtils.equals(icon, "ic_w") || TextUtils.equals(icon, "ic_a") || TextUtils.equals(icon, "ic_s") || TextUtils.equals(icon, "ic_d"))) {
            HashMap<ConfigEntry, View> allKeys = new HashMap<>();
            allKeys.putAll(this.normalViews);
            allKeys.putAll(this.markViews);

            boolean hasDirectionKey = false;
            for (ConfigEntry entry : allKeys.keySet()) {
                if (TextUtils.equals(entry.keyNameIcon, "ic_fangxiangjian")) {
                    hasDirectionKey = true;
                    break;
                }
            }

            if (hasDirectionKey) {
                if (this.toast != null) {
                    this.toast.cancel();
                }

                this.toast = MessageToast.makeText(this.app, this.app.getString(R.string.keycount_max), Toast.LENGTH_SHORT);
                this.toast.show();
                return;
            }

            int wasdCount = 0;
            for (ConfigEntry entry : allKeys.keySet()) {
                switch (entry.keyNameIcon) {
                    case "ic_a":
                    case "ic_d":
                    case "ic_s":
                    case "ic_w":
                        wasdCount++;
                        break;
                    default:
                        break;
                }
            }

            // The first of W, A, S and D asks whether to add it alone or as a direction group;
            // once any of them exists, the press goes straight to changeMarkBtn and its limit
            // check.
            if (wasdCount == 0) {
                this.pendingIcon = icon;
                this.markText.setText(R.string.add_as);
                this.markText.append(" ");
                switch (icon) {
                    case "ic_a":
                        this.markText.append("A");
                        break;
                    case "ic_d":
                        this.markText.append("D");
                        break;
                    case "ic_s":
                        this.markText.append("S");
                        break;
                    case "ic_w":
                        this.markText.append("W");
                        break;
                    default:
                        break;
                }

                // The panel reuses overlayParams and always opens with the first option chosen.
                this.windowManager.addView(this.markPanel, this.overlayParams);
                this.markState = 0;
                this.iconFirst.setImageResource(R.mipmap.ic_shixin);
                this.iconSecond.setImageResource(R.mipmap.ic_kongxin);
                return;
            }
        }

        this.changeMarkBtn(icon, target);
    }
    /**
     * Returns the first entry whose icon equals the name, looking in normalViews before markViews,
     * or null. HashMap order is not defined, so with duplicate icons which entry comes back is not
     * fixed.
     */
    public ConfigEntry findKey(String name) {
        if (name == null) {
            return null;
        } else {
            ConfigEntry found = null;
            Iterator<ConfigEntry> iterator;
            ConfigEntry entry;
            iterator = this.normalViews.keySet().iterator();

            while(iterator.hasNext()) {
                entry = iterator.next();
                if (name.equals(entry.keyNameIcon)) {
                    found = entry;
                    break;
                }
            }

            if (found == null) {
                iterator = this.markViews.keySet().iterator();

                while(iterator.hasNext()) {
                    entry = iterator.next();
                    if (name.equals(entry.keyNameIcon)) {
                        found = entry;
                        break;
                    }
                }
            }

            return found;
        }
    }

    /**
     * Before returning, each M 25, 26 or 27 entry in normalViews is swapped for the matching
     * VariableData entry, stored with a null view; only the first match of each is removed. The
     * result is the live key set of normalViews, so later changes to the map show through it.
     */
    public Set<ConfigEntry> getKeys() {
        if (VariableData.upEntry != null) {
            ConfigEntry found = null;
            for (ConfigEntry entry : this.normalViews.keySet()) {
                if (entry.M == 25) {
                    found = entry;
                    break;
                }
            }
            if (found != null) {
                this.normalViews.remove(found);
            }
            this.normalViews.put(VariableData.upEntry, null);
        }
        if (VariableData.crouchEntry != null) {
            ConfigEntry found = null;
            for (ConfigEntry entry : this.normalViews.keySet()) {
                if (entry.M == 26) {
                    found = entry;
                    break;
                }
            }
            if (found != null) {
                this.normalViews.remove(found);
            }
            this.normalViews.put(VariableData.crouchEntry, null);
        }

        if (VariableData.downEntry != null) {
            ConfigEntry found = null;
            for (ConfigEntry entry : this.normalViews.keySet()) {
                if (entry.M == 27) {
                    found = entry;
                    break;
                }
            }
            if (found != null) {
                this.normalViews.remove(found);
            }
            this.normalViews.put(VariableData.downEntry, null);
        }
        // 0x19 to 0x1b are 25 to 27, so only the three swapped entries are logged; the
        // fall-through into default only ends the switch.
        for (ConfigEntry entry : this.normalViews.keySet()) {
            switch (entry.M) {
                case 0x19:
                case 0x1a:
                case 0x1b:
                    Logger.debug("FloatViewKeyM", entry.toString() + "");
                default:
                    break;
            }
        }
        return this.normalViews.keySet();
    }

    /**
     * Clears only the entry; selectedView and its enlargement stay until the next selection or
     * rebuild.
     */
    public void clearSelection() {
        selectedKey = null;
    }

    /**
     * Does nothing when the popup was never created.
     */
    public void dismissPopup() {
        if (this.editPopup != null) {
            this.editPopup.dismiss();
        }
    }
    public void resetPositionText() {
        xText.setText("0");
        yText.setText("0");
    }
}
