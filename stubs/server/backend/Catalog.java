/**
 * Part of the backend server replacement: the drama catalogue and the quiz questions read from
 * stubs/data.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Catalog {

    final Map<Long, JSONObject> dramas = new LinkedHashMap<>();
    final Map<Integer, JSONObject> questions = new LinkedHashMap<>();

    Catalog(JSONObject dramaData, JSONObject quizData) {
        JSONArray d = dramaData.optJSONArray("dramas");
        for (int i = 0; i < d.length(); i++) {
            JSONObject o = d.optJSONObject(i);
            dramas.put(o.optLong("id"), o);
        }
        JSONArray q = quizData.optJSONArray("questions");
        for (int i = 0; i < q.length(); i++) {
            JSONObject o = q.optJSONObject(i);
            questions.put(o.optInt("id"), o);
        }
    }

    /** A drama as the app's lists read it. */
    JSONObject item(JSONObject d) {
        long id = d.optLong("id");
        int total = d.optInt("total");
        return BackendServer.obj("id", (int) id, "drama_id", String.valueOf(id), "title", d.optString("title"),
                "category", d.optString("category"), "description", d.optString("description"),
                "cover_url", "", "_cover_public_url", "", "total_episodes", total, "episode_count", total);
    }

    /** Page numbers start at 1. */
    JSONArray page(List<JSONObject> all, int page, int size) {
        JSONArray out = new JSONArray();
        int from = Math.max(0, (Math.max(page, 1) - 1) * Math.max(size, 1));
        for (int i = from; i < all.size() && out.length() < size; i++) out.put(item(all.get(i)));
        return out;
    }

    List<JSONObject> byCategory(String category) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : dramas.values()) {
            if (category == null || category.isEmpty() || category.equals(d.optString("category"))) out.add(d);
        }
        return out;
    }

    List<JSONObject> search(String keyword) {
        List<JSONObject> out = new ArrayList<>();
        String k = keyword == null ? "" : keyword.trim();
        if (k.isEmpty()) return out;
        for (JSONObject d : dramas.values()) {
            if (d.optString("title").contains(k) || d.optString("description").contains(k)
                    || d.optString("category").equals(k)) out.add(d);
        }
        return out;
    }
}
