/*
 * Builds a fresh HashMap from 71 icon names to mipmap resource ids, grouped as letters, digits,
 * control keys, function keys, arrows, mouse, rockers and direction pad, and three special names.
 * Nothing is cached or shared: each call inserts every entry again.
 */
package app.evmelix.floatview;

import com.pelriren.geekgamer.internal_measurement.R;

import java.util.HashMap;

/**
 * Maps a key's icon name (ConfigEntry.keyNameIcon, the names of the key-code table) to the mipmap
 * drawn for it. Every name maps to the mipmap of the same name.
 */
public class IconMapFactory {

    /**
     * A new map each call, so a caller may change its copy.
     */
    public static HashMap<String, Integer> createIconMap() {
        // Created at the default capacity of 16, so the table doubles to 32, 64 and then 128 slots
        // as the 71 entries go in; lookups are exact and case-sensitive, so "ic_A" or "A" finds
        // nothing and get returns null.
        HashMap<String, Integer> map = new HashMap<>();
        // Letter keys
        map.put("ic_a", R.mipmap.ic_a);
        map.put("ic_b", R.mipmap.ic_b);
        map.put("ic_c", R.mipmap.ic_c);
        map.put("ic_d", R.mipmap.ic_d);
        map.put("ic_e", R.mipmap.ic_e);
        map.put("ic_f", R.mipmap.ic_f);
        map.put("ic_g", R.mipmap.ic_g);
        map.put("ic_h", R.mipmap.ic_h);
        map.put("ic_i", R.mipmap.ic_i);
        map.put("ic_j", R.mipmap.ic_j);
        map.put("ic_k", R.mipmap.ic_k);
        map.put("ic_l", R.mipmap.ic_l);
        map.put("ic_m", R.mipmap.ic_m);
        map.put("ic_n", R.mipmap.ic_n);
        map.put("ic_o", R.mipmap.ic_o);
        map.put("ic_p", R.mipmap.ic_p);
        map.put("ic_q", R.mipmap.ic_q);
        map.put("ic_r", R.mipmap.ic_r);
        map.put("ic_s", R.mipmap.ic_s);
        map.put("ic_t", R.mipmap.ic_t);
        map.put("ic_u", R.mipmap.ic_u);
        map.put("ic_v", R.mipmap.ic_v);
        map.put("ic_w", R.mipmap.ic_w);
        map.put("ic_x", R.mipmap.ic_x);
        map.put("ic_y", R.mipmap.ic_y);
        map.put("ic_z", R.mipmap.ic_z);
        // Digit keys
        map.put("ic_0", R.mipmap.ic_0);
        // Digit names follow the letter pattern, the digit after "ic_", so "ic_7" maps to
        // R.mipmap.ic_7.
        map.put("ic_1", R.mipmap.ic_1);
        map.put("ic_2", R.mipmap.ic_2);
        map.put("ic_3", R.mipmap.ic_3);
        map.put("ic_4", R.mipmap.ic_4);
        map.put("ic_5", R.mipmap.ic_5);
        map.put("ic_6", R.mipmap.ic_6);
        map.put("ic_7", R.mipmap.ic_7);
        map.put("ic_8", R.mipmap.ic_8);
        map.put("ic_9", R.mipmap.ic_9);
        // Control keys
        map.put("ic_kongge", R.mipmap.ic_kongge);
        // Names are stored lower case as they stand; a name not listed anywhere in this map gets
        // null from get.
        map.put("ic_enter", R.mipmap.ic_enter);
        map.put("ic_esc", R.mipmap.ic_esc);
        map.put("ic_tab", R.mipmap.ic_tab);
        map.put("ic_shift", R.mipmap.ic_shift);
        map.put("ic_ctrl", R.mipmap.ic_ctrl);
        map.put("ic_alt", R.mipmap.ic_alt);
        map.put("ic_backspace", R.mipmap.ic_backspace);
        // Function keys
        map.put("ic_f1", R.mipmap.ic_f1);
        // The function keys run from ic_f1 to ic_f12 only; "ic_f13" has no entry.
        map.put("ic_f2", R.mipmap.ic_f2);
        map.put("ic_f3", R.mipmap.ic_f3);
        map.put("ic_f4", R.mipmap.ic_f4);
        map.put("ic_f5", R.mipmap.ic_f5);
        map.put("ic_f6", R.mipmap.ic_f6);
        map.put("ic_f7", R.mipmap.ic_f7);
        map.put("ic_f8", R.mipmap.ic_f8);
        map.put("ic_f9", R.mipmap.ic_f9);
        map.put("ic_f10", R.mipmap.ic_f10);
        map.put("ic_f11", R.mipmap.ic_f11);
        map.put("ic_f12", R.mipmap.ic_f12);
        // Arrow keys
        map.put("ic_up", R.mipmap.ic_up);
        map.put("ic_down", R.mipmap.ic_down);
        map.put("ic_left", R.mipmap.ic_left);
        map.put("ic_right", R.mipmap.ic_right);
        // Mouse
        map.put("ic_mouse", R.mipmap.ic_mouse);
        map.put("ic_mouse_zhong", R.mipmap.ic_mouse_zhong);
        map.put("ic_mouse_left", R.mipmap.ic_mouse_left);
        map.put("ic_mouse_right", R.mipmap.ic_mouse_right);
        map.put("ic_roller", R.mipmap.ic_roller);
        // Rockers and direction pad
        map.put("ic_rocker_l", R.mipmap.ic_rocker_l);
        // Rocker and pad names sit in the same map as the keyboard keys, so one lookup serves
        // every kind of key.
        map.put("ic_rocker_r", R.mipmap.ic_rocker_r);
        map.put("ic_fangxiangjian", R.mipmap.ic_fangxiangjian);
        // The placeholder of a key being added, and the two special keys
        map.put("ic_mark", R.mipmap.ic_mark);
        map.put("ic_one", R.mipmap.ic_one);
        map.put("ic_two", R.mipmap.ic_two);
        return map;
    }
}
