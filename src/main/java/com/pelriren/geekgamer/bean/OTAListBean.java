/*
 * Parses a firmware list reply into two public lists. ota_list is read first, so that when
 * version_list is absent the versions can be copied from it in the same order.
 */
package com.pelriren.geekgamer.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A firmware list from the server, newest first:
 * {"version_list": ["1.2", "1.1"],
 *  "ota_list": [{"version": "1.2", "journal_en": "...", "journal_cn": "...", "url": "..."}, ...]}.
 * Without version_list the versions are taken from ota_list, so both lists start with the same
 * release.
 */
public class OTAListBean {
    public List<String> version_list = new ArrayList<>();
    public List<OtaBean> ota_list = new ArrayList<>();

    public static class OtaBean {
        public String version;
        public String journal_en = "";
        public String journal_cn = "";
        /** The firmware file. */
        public String url;

        @Override
        public String toString() {
            return "OtaBean{version=" + version + ", url=" + url + "}";
        }
    }

    public static OTAListBean parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        OTAListBean bean = new OTAListBean();

        // A missing ota_list leaves the list empty. An element that is not an object makes
        // getJSONObject throw, and the whole parse fails.
        JSONArray otas = root.optJSONArray("ota_list");
        if (otas != null) {
            for (int i = 0; i < otas.length(); i++) {
                JSONObject o = otas.getJSONObject(i);
                OtaBean ota = new OtaBean();
                // Absent fields become empty strings rather than null.
                ota.version = o.optString("version", "");
                ota.journal_en = o.optString("journal_en", "");
                ota.journal_cn = o.optString("journal_cn", "");
                ota.url = o.optString("url", "");
                bean.ota_list.add(ota);
            }
        }

        JSONArray versions = root.optJSONArray("version_list");
        // A version_list sent by the server is taken as given, so its entries need not match
        // ota_list.
        if (versions != null) {
            for (int i = 0; i < versions.length(); i++) {
                bean.version_list.add(versions.getString(i));
            }
        } else {
            // For example, ota_list versions 1.2 then 1.1 give a version_list of [1.2, 1.1].
            for (OtaBean ota : bean.ota_list) {
                bean.version_list.add(ota.version);
            }
        }
        return bean;
    }
}
