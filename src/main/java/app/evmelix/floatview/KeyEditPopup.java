package app.evmelix.floatview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.fragment.DefineFragment;
import com.pelriren.geekgamer.fragment.GunPageCallback;
import com.pelriren.geekgamer.fragment.NormalKeyFragment;
import com.pelriren.geekgamer.fragment.YaqiangFragment;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.config.data.ConfigEntry;

/**
 * The simple property editor of the key overlay, shown as its own overlay window. Mode 0 shows
 * the property page that fits the bound key: the recoil page for gun keys, the macro page for
 * defined keys and the normal-key page for the rest. Mode 1 lists the manager's keys; tapping one
 * opens it in mode 0. The pages need a Service context, so this is built with the float service.
 */
public class KeyEditPopup {

    private final Context context;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final View rootView;
    private final TextView titleText;
    private final FrameLayout pageContainer;
    private final View confirmButton;
    private final View resetButton;
    private boolean showing = false;
    private FloatKeyboardManager manager;
    private ConfigEntry key;
    /**
     * The page showing now; null while the key list is shown.
     */
    private GunPageCallback page;
    // Each page is built once and reused: YaqiangFragment registers a receiver per instance.
    private NormalKeyFragment normalPage;
    private DefineFragment definePage;
    private YaqiangFragment gunPage;

    public KeyEditPopup(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.rootView = LayoutInflater.from(context).inflate(R.layout.key_edit_popup, null);
        this.titleText = rootView.findViewById(R.id.key_edit_title);
        this.pageContainer = rootView.findViewById(R.id.key_edit_container);
        this.confirmButton = rootView.findViewById(R.id.key_edit_confirm);
        this.resetButton = rootView.findViewById(R.id.key_edit_reset);
        confirmButton.setOnClickListener(v -> onConfirmClick());
        resetButton.setOnClickListener(v -> onResetClick());
        rootView.findViewById(R.id.key_edit_cancel).setOnClickListener(v -> onCancelClick());
        this.params = createParams();
    }

    @SuppressWarnings("deprecation")
    private WindowManager.LayoutParams createParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        GeekGamer.setupWindowParams(lp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            lp.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        lp.format = PixelFormat.RGBA_8888;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.4f;
        lp.gravity = Gravity.CENTER;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        lp.width = metrics.widthPixels * 4 / 5;
        lp.height = metrics.heightPixels * 17 / 20;
        return lp;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Mode 0 edits key; mode 1 (key may be null) lists the manager's keys to pick one from.
     */
    public void bind(FloatKeyboardManager mgr, int mode, ConfigEntry key) {
        this.manager = mgr;
        this.key = key;
        this.page = null;
        pageContainer.removeAllViews();
        if (mode == 0 && key != null) {
            showPage(key);
        } else {
            showKeyList();
        }
    }

    public void show() {
        if (showing) {
            return;
        }
        try {
            windowManager.addView(rootView, params);
            showing = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        try {
            windowManager.removeView(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showing = false;
    }

    private void showPage(ConfigEntry key) {
        View view;
        if (isGunKey(key)) {
            if (gunPage == null) {
                gunPage = new YaqiangFragment(context);
            }
            view = gunPage;
            page = gunPage;
        } else if ((key.P & ConfigJNIParser.ATTDEFINE()) != 0) {
            if (definePage == null) {
                definePage = new DefineFragment(context);
            }
            view = definePage;
            page = definePage;
        } else {
            if (normalPage == null) {
                normalPage = new NormalKeyFragment(context);
            }
            view = normalPage;
            page = normalPage;
        }
        titleText.setText(context.getString(R.string.key_edit_title, keyLabel(key)));
        confirmButton.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.VISIBLE);
        // The pages only ever set what a config has, so each load starts from the defaults.
        page.init();
        page.setConfig(key, key.pageIndex);
        pageContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Keys without a view (the stance entries, M 25..27), the placeholder of a key being added and
     * the keys the simple editor cannot handle are left out.
     */
    private void showKeyList() {
        final List<ConfigEntry> keys = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        for (ConfigEntry entry : manager.getKeys()) {
            if (entry.M == 25 || entry.M == 26 || entry.M == 27 || !isSimpleEditable(entry)) {
                continue;
            }
            keys.add(entry);
            labels.add(keyLabel(entry) + "  (" + entry.X + ", " + entry.Y + ")");
        }
        titleText.setText(keys.isEmpty() ? R.string.key_edit_list_empty : R.string.key_edit_list_title);
        confirmButton.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);

        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) ->
                bind(manager, 0, keys.get(position)));
        pageContainer.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void onConfirmClick() {
        if (page != null) {
            page.saveConfig();
        }
        dismiss();
        manager.setDirty(true);
        manager.refresh(0);
    }

    private void onResetClick() {
        if (page != null) {
            page.reset();
            // A page's reset may redraw the key overlay, posted to the main looper; that window
            // would cover this one, so this one is put back on top after it.
            rootView.post(this::raise);
        }
    }

    private void raise() {
        if (!showing) {
            return;
        }
        try {
            windowManager.removeViewImmediate(rootView);
            windowManager.addView(rootView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCancelClick() {
        dismiss();
        manager.refresh(0);
    }

    private static boolean isGunKey(ConfigEntry key) {
        return key.M == ConfigJNIParser.MGUN1() || key.M == ConfigJNIParser.MGUN2()
                || key.M == ConfigJNIParser.MGUNON() || key.M == ConfigJNIParser.MGUNOFF()
                || key.M == ConfigJNIParser.MGUNSHOT();
    }

    /**
     * The same icons FloatKeyboardManager refuses for the simple editor, plus the placeholder.
     */
    private static boolean isSimpleEditable(ConfigEntry key) {
        String icon = key.keyNameIcon;
        return !(TextUtils.isEmpty(icon) || "ic_mark".equals(icon) || "ic_roller".equals(icon)
                || "ic_rocker_l".equals(icon) || "ic_rocker_r".equals(icon) || "ic_one".equals(icon)
                || "ic_two".equals(icon) || "ic_fangxiangjian".equals(icon) || "ic_mouse".equals(icon));
    }

    /**
     * "ic_kongge" reads "KONGGE", "ic_w" reads "W".
     */
    private static String keyLabel(ConfigEntry key) {
        String icon = key.keyNameIcon == null ? "" : key.keyNameIcon;
        if (icon.startsWith("ic_")) {
            icon = icon.substring(3);
        }
        return icon.toUpperCase(Locale.ROOT);
    }
}
