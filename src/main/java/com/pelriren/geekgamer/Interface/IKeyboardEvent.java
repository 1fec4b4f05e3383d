package com.pelriren.geekgamer.Interface;

import app.config.data.ConfigEntry;

/** The overlay editor asks its owner to edit a key's properties. */
public interface IKeyboardEvent {
    void propertyEdit(ConfigEntry key);
}
