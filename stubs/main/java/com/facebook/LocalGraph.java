// Stand-in for the Facebook graph server: an in-memory feed, home and inbox plus a small built-in
// list of places, answering stand-in Requests. Tests may add items with addItem and empty it with
// clear.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class LocalGraph {

    private static final String USER_ID = "100001";
    private static final int DEFAULT_LIMIT = 25;
    private static final int DEFAULT_DISTANCE = 1000;

    // id, name, category, latitude, longitude
    private static final Object[][] PLACES = {
            {"110000000000001", "Mong Kok Station", "Train Station", 22.3193, 114.1694},
            {"110000000000002", "Langham Place", "Shopping Mall", 22.3180, 114.1685},
            {"110000000000003", "Ladies' Market", "Market", 22.3186, 114.1712},
            {"110000000000004", "Star Ferry Pier", "Pier", 22.2937, 114.1686},
            {"110000000000005", "Victoria Park", "Park", 22.2823, 114.1886},
            {"110000000000006", "Stockholm Central Station", "Train Station", 59.3303, 18.0586},
    };

    // "feed", "home" and "inbox", each newest first
    private static final Map<String, List<JSONObject>> edges = new HashMap<String, List<JSONObject>>();
    private static int itemCount;

    private LocalGraph() {
    }

    /**
     * Adds an item to me/feed, me/home or me/inbox (edge "feed", "home" or "inbox") and gives its id.
     */
    public static synchronized String addItem(String edge, String message, long updatedTimeMillis) {
        JSONObject item = newItem(message, updatedTimeMillis);
        insert(edge, item);
        return item.optString("id");
    }

    /**
     * Forgets every feed, home and inbox item.
     */
    public static synchronized void clear() {
        edges.clear();
    }

    static synchronized Response answer(String graphPath, Bundle parameters, HttpMethod method, boolean opened) {
        String path = (graphPath == null) ? "" : graphPath.replaceAll("^/+|/+$", "");
        try {
            if (!opened) {
                return error(2500, "An active access token must be used to query information about the current user.");
            }
            if (path.equals("search") && "place".equals(param(parameters, "type"))) {
                return search(parameters);
            }
            if (path.equals("me/feed") && method == HttpMethod.POST) {
                return post(parameters);
            }
            if (method == HttpMethod.GET && (path.equals("me/feed") || path.equals("me/home") || path.equals("me/inbox"))) {
                return read(path.substring(3), parameters);
            }
            // Searches of any type but place end here, whereas the Graph API's search also took
            // types such as user, page and event.
            return error(2500, "Unknown path components: /" + path);
        } catch (JSONException e) {
            return error(1, e.getMessage());
        }
    }

    private static Response post(Bundle parameters) throws JSONException {
        String message = param(parameters, "message");
        String placeId = param(parameters, "place");
        JSONObject place = null;
        if (placeId != null && placeId.length() > 0) {
            place = placeJson(findPlace(placeId));
        }
        JSONObject item = newItem(message, System.currentTimeMillis());
        if (place != null) {
            item.put("place", place);
        }
        insert("feed", item);
        return new Response(new JSONObject().put("id", item.get("id")), null);
    }

    private static Response read(String edge, Bundle parameters) throws JSONException {
        List<JSONObject> items = edges.get(edge);
        int limit = intParam(parameters, "limit", DEFAULT_LIMIT);
        JSONArray data = new JSONArray();
        if (items != null) {
            for (int i = 0; i < items.size() && i < limit; i++) {
                data.put(pick(items.get(i), parameters));
            }
        }
        // Unlike the Graph API, whose list answers also carry a paging object, this gives the data
        // array alone.
        return new Response(new JSONObject().put("data", data), null);
    }

    private static Response search(Bundle parameters) throws JSONException {
        String[] parts = param(parameters, "center").split(",");
        final double latitude = Double.parseDouble(parts[0].trim());
        final double longitude = Double.parseDouble(parts[1].trim());
        int distance = intParam(parameters, "distance", DEFAULT_DISTANCE);
        int limit = intParam(parameters, "limit", DEFAULT_LIMIT);

        List<Object[]> found = new ArrayList<Object[]>();
        for (Object[] row : PLACES) {
            if (metres(latitude, longitude, row) <= distance) {
                found.add(row);
            }
        }
        Collections.sort(found, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Double.compare(metres(latitude, longitude, a), metres(latitude, longitude, b));
            }
        });
        JSONArray data = new JSONArray();
        for (int i = 0; i < found.size() && i < limit; i++) {
            data.put(pick(placeJson(found.get(i)), parameters));
        }
        return new Response(new JSONObject().put("data", data), null);
    }

    private static JSONObject newItem(String message, long updatedTimeMillis) {
        JSONObject item = new JSONObject();
        try {
            item.put("id", USER_ID + "_" + (++itemCount));
            if (message != null) {
                item.put("message", message);
            }
            String time = formatTime(updatedTimeMillis);
            item.put("created_time", time);
            item.put("updated_time", time);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return item;
    }

    private static void insert(String edge, JSONObject item) {
        List<JSONObject> items = edges.get(edge);
        if (items == null) {
            items = new ArrayList<JSONObject>();
            edges.put(edge, items);
        }
        // Times are all written in UTC, so comparing the text orders them; a tie puts the new
        // item first.
        String time = item.optString("updated_time");
        int i = 0;
        while (i < items.size() && items.get(i).optString("updated_time").compareTo(time) > 0) {
            i++;
        }
        items.add(i, item);
    }

    /**
     * Keeps only the id and the asked "fields", or everything when none are asked.
     */
    private static JSONObject pick(JSONObject item, Bundle parameters) throws JSONException {
        String fields = param(parameters, "fields");
        if (fields == null || fields.trim().length() == 0) {
            return new JSONObject(item.toString());
        }
        JSONObject picked = new JSONObject();
        picked.put("id", item.get("id"));
        for (String field : fields.split(",")) {
            String name = field.trim();
            if (item.has(name)) {
                picked.put(name, item.get(name));
            }
        }
        return picked;
    }

    private static JSONObject placeJson(Object[] row) throws JSONException {
        JSONObject location = new JSONObject();
        location.put("latitude", row[3]);
        location.put("longitude", row[4]);
        JSONObject place = new JSONObject();
        place.put("id", row[0]);
        place.put("name", row[1]);
        place.put("category", row[2]);
        place.put("location", location);
        return place;
    }

    private static Object[] findPlace(String id) {
        for (Object[] row : PLACES) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static double metres(double latitude, double longitude, Object[] row) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians((Double) row[3]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians((Double) row[4] - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String formatTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    @SuppressWarnings("deprecation")
    private static String param(Bundle parameters, String key) {
        Object value = parameters.get(key);
        return (value == null) ? null : String.valueOf(value);
    }

    private static int intParam(Bundle parameters, String key, int fallback) {
        String value = param(parameters, key);
        if (value == null) {
            return fallback;
        }
        return Integer.parseInt(value.trim());
    }

    private static Response error(int code, String message) {
        return new Response(null, new FacebookRequestError(code, message));
    }
}
