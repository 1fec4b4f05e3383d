package com.pelriren.geekgamer.fragment;

import app.config.data.ConfigEntry;

/** A key's property page, as the key editor drives it. */
public interface GunPageCallback {
    /** Back to the page's defaults; called before every load. */
    void init();

    /** Shows the entry; saveConfig writes back into the same entry. */
    void setConfig(ConfigEntry entry, int pageIndex);

    void saveConfig();

    /** Clears the page's selection and redraws the overlay's editor. */
    void reset();
}
