/**
 * Part of the drama SDK stand-in: the catalogue, read from stubs/data/dramas.json (on the class
 * path under /stubdata), the same dramas under the same ids as the backend server replacement.
 */
package com.bytedance.sdk.djx.stub;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.djx.IDJXService;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXOthers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DramaCatalog {

    private static List<DJXDrama> dramas;
    private static List<String> categories;

    public static final IDJXService SERVICE = new IDJXService() {
        @Override
        public void requestDramaCategoryList(IDJXCallback callback) {
            List<String> result = new ArrayList<>(categories());
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result, new DJXOthers()));
        }

        @Override
        public void requestDramaByCategory(String category, int page, int pageSize, int order, IDJXCallback callback) {
            List<DJXDrama> matching = new ArrayList<>();
            for (DJXDrama d : all()) if (category == null || category.equals(d.type)) matching.add(d);
            // Pages start at 1, and sizes below 1 count as 1. Page 2 of size 10 gives items 10 to
            // 19, and a page past the end gives an empty list. The real service asks its server
            // instead.
            int from = Math.max(0, (Math.max(page, 1) - 1) * Math.max(pageSize, 1));
            List<DJXDrama> result = new ArrayList<>(matching.subList(Math.min(from, matching.size()),
                    Math.min(from + Math.max(pageSize, 1), matching.size())));
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result, new DJXOthers()));
        }
    };

    private DramaCatalog() {
    }

    private static synchronized void load() {
        if (dramas != null) return;
        try (InputStream in = DramaCatalog.class.getResourceAsStream("/stubdata/dramas.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            JSONObject root = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            List<String> cats = new ArrayList<>();
            JSONArray c = root.getJSONArray("categories");
            for (int i = 0; i < c.length(); i++) cats.add(c.getString(i));
            List<DJXDrama> list = new ArrayList<>();
            JSONArray d = root.getJSONArray("dramas");
            for (int i = 0; i < d.length(); i++) {
                JSONObject o = d.getJSONObject(i);
                DJXDrama drama = new DJXDrama();
                drama.id = o.getLong("id");
                drama.title = o.getString("title");
                drama.type = o.getString("category");
                drama.total = o.getInt("total");
                // Covers are empty and the unlock index stays 0, where the real SDK supplies cover
                // urls.
                drama.coverImage = "";
                drama.index = 1;
                list.add(drama);
            }
            categories = cats;
            dramas = list;
        } catch (Exception e) {
            throw new IllegalStateException("drama catalogue unreadable", e);
        }
    }

    public static List<DJXDrama> all() {
        load();
        return dramas;
    }

    public static List<String> categories() {
        load();
        return categories;
    }

    /** A fresh copy, so the host may change its fields. */
    public static DJXDrama copyOf(long id) {
        for (DJXDrama d : all()) {
            if (d.id == id) {
                DJXDrama c = new DJXDrama();
                c.id = d.id;
                c.title = d.title;
                c.type = d.type;
                c.total = d.total;
                c.coverImage = d.coverImage;
                c.index = 1;
                return c;
            }
        }
        return null;
    }
}
