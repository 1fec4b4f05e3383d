/*
 * Turns the server's notification JSON into five fixed entries, one per maker key. parse is the
 * only way in, so each field is filled once and never changes. Each entry reads its seven fields
 * with defaults, so an absent or mistyped value comes out as hidden or empty rather than as an
 * error.
 */
package com.pelriren.geekgamer.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen's notification bar, one entry per phone maker (huawei, xiaomi, oppo, vivo,
 * and other for the rest). The server sends it as JSON:
 * {"huawei": {"isShow": true, "title": "...", "content": "...", "url": "...",
 *             "title_en": "...", "content_en": "...", "url_en": "..."}, "xiaomi": {...}, ...}.
 * A maker missing from the JSON gets an entry that is not shown.
 */
public class NotificationInfoBean {
    private final Item huawei;
    private final Item xiaomi;
    private final Item oppo;
    private final Item vivo;
    private final Item other;

    public static class Item {
        private final boolean show;
        private final String title;
        private final String content;
        private final String url;
        private final String title_en;
        private final String content_en;
        private final String url_en;

        /**
         * A null object means the key was missing or was not a JSON object. It is read as an empty
         * object, so the entry is hidden and all its texts are empty.
         */
        Item(JSONObject json) {
            JSONObject o = json == null ? new JSONObject() : json;
            // optBoolean falls back to false when isShow is absent or unreadable, so an entry is
            // shown only when the server asks for it.
            show = o.optBoolean("isShow", false);
            title = o.optString("title", "");
            content = o.optString("content", "");
            url = o.optString("url", "");
            title_en = o.optString("title_en", "");
            content_en = o.optString("content_en", "");
            url_en = o.optString("url_en", "");
        }

        public boolean isShow() {
            return show;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }

        public String getTitle_en() {
            return title_en;
        }

        public String getContent_en() {
            return content_en;
        }

        public String getUrl_en() {
            return url_en;
        }
    }

    private NotificationInfoBean(JSONObject json) {
        // optJSONObject returns null instead of throwing, so one bad maker entry cannot fail the
        // others.
        huawei = new Item(json.optJSONObject("huawei"));
        xiaomi = new Item(json.optJSONObject("xiaomi"));
        oppo = new Item(json.optJSONObject("oppo"));
        vivo = new Item(json.optJSONObject("vivo"));
        other = new Item(json.optJSONObject("other"));
    }

    /**
     * Text that is malformed, or is not a JSON object, throws JSONException here. Problems inside
     * an entry fall back to defaults instead.
     */
    public static NotificationInfoBean parse(String json) throws JSONException {
        return new NotificationInfoBean(new JSONObject(json));
    }

    public Item getHuawei() {
        return huawei;
    }

    public Item getXiaomi() {
        return xiaomi;
    }

    public Item getOppo() {
        return oppo;
    }

    public Item getVivo() {
        return vivo;
    }

    public Item getOther() {
        return other;
    }
}
