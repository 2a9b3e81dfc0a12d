/*
 * Client for four chart calls that share one private post helper. Each public method builds its
 * JSON body and picks a fallback value and a parser. post adds the game key, uid and app version,
 * encrypts the body and sends it to HOST plus a path. The answer is checked in two layers,
 * transport first and then the body's code, and only a 200 body is parsed, from its result object.
 * Every path, including body-building and encryption failures, ends in a listener call with either
 * parsed data or the fallback.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chart (leaderboard) service: bodies are encrypted like the achievement ones (CryptoHelper) and
 * carry the game key and the current uid. The listener gets code 0 on success (the server's 200),
 * else the server's or the network's code with the fallback data.
 */
class ChartClient {
    /**
     * Each call appends its path to this prefix, for example HOST + "items".
     */
    private static final String HOST = "https://archive.sdk.example/chart/";

    void getDescriptors(final OpeDataListener<List<ChartDescriptor>> listener) {
        // The empty list is the fallback, so failures hand the listener an empty, non-null list.
        post("descriptors", new JSONObject(), new ArrayList<ChartDescriptor>(), listener, new Parser<List<ChartDescriptor>>() {
            @Override
            public List<ChartDescriptor> parse(JSONObject result) {
                // A missing charts array yields an empty list.
                List<ChartDescriptor> list = new ArrayList<>();
                JSONArray charts = result.optJSONArray("charts");
                for (int i = 0; charts != null && i < charts.length(); i++) {
                    JSONObject o = charts.optJSONObject(i);
                    ChartDescriptor d = new ChartDescriptor();
                    d.game = o.optString("game");
                    d.season = o.optInt("season");
                    d.tag = o.optInt("tag");
                    d.size = o.optInt("size");
                    list.add(d);
                }
                return list;
            }
        });
    }

    void uploadScore(String game, int season, String nick, String ip, String tag, float score,
                     OpeDataListener<Boolean> listener) {
        try {
            JSONObject body = new JSONObject().put("game", game).put("season", season).put("nick", nick)
                    .put("ip", ip).put("tag", tag).put("score", (double) score);
            // false is the fallback. On success the result's best flag is read, which is false
            // when absent.
            post("upload-score", body, false, listener, new Parser<Boolean>() {
                @Override
                public Boolean parse(JSONObject result) {
                    return result.optBoolean("best");
                }
            });
        } catch (JSONException e) {
            // A body that cannot be built reports code 3 without sending anything.
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), false);
        }
    }

    void getItems(String game, int season, String nick, int start, int count, OpeDataListener<List<ChartItem>> listener) {
        try {
            JSONObject body = new JSONObject().put("game", game).put("season", season).put("nick", nick)
                    .put("start", start).put("count", count);
            // items and rank-items share the ITEMS parser and an empty-list fallback.
            post("items", body, new ArrayList<ChartItem>(), listener, ITEMS);
        } catch (JSONException e) {
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), new ArrayList<ChartItem>());
        }
    }

    void getRankItems(String game, int tag, int start, int count, OpeDataListener<List<ChartItem>> listener) {
        try {
            // Unlike getItems, this body carries tag and has no season or nick.
            JSONObject body = new JSONObject().put("game", game).put("tag", tag).put("start", start).put("count", count);
            post("rank-items", body, new ArrayList<ChartItem>(), listener, ITEMS);
        } catch (JSONException e) {
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), new ArrayList<ChartItem>());
        }
    }

    /**
     * Holds no state and is shared by both item calls; each parse builds its own list.
     */
    private static final Parser<List<ChartItem>> ITEMS = new Parser<List<ChartItem>>() {
        @Override
        public List<ChartItem> parse(JSONObject result) {
            List<ChartItem> list = new ArrayList<>();
            JSONArray items = result.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                ChartItem item = new ChartItem();
                item.rank = o.optInt("rank");
                item.nick = o.optString("nick");
                // optDouble gives NaN when score is missing, and the float cast keeps NaN.
                item.score = (float) o.optDouble("score");
                item.season = o.optInt("season");
                item.tag = o.optInt("tag");
                // self is false when absent.
                item.self = o.optBoolean("self");
                list.add(item);
            }
            return list;
        }
    };

    private interface Parser<T> {
        T parse(JSONObject result);
    }

    /**
     * The fallback is passed on unchanged on every failure, so callers receive the very object
     * they supplied.
     */
    private <T> void post(String path, JSONObject body, final T fallback, final OpeDataListener<T> listener,
                          final Parser<T> parser) {
        try {
            // The shared fields are written into the caller's body object. A null config makes
            // this throw, and the catch turns that into code 3.
            body.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                    .put("uid", OperateCenter.getInstance().getCurrentAccount().getUid())
                    .put("version", App.versionName());
            // The whole JSON text is encrypted as one string with the same CryptoHelper cipher the
            // achievement loader uses.
            Request.post().api(HOST + path)
                    .body(CryptoHelper.cipher.encrypt(body.toString()))
                    .execute(new AlListener<Response>() {
                        @Override
                        public void onFinished(AlResult<Response> result) {
                            JSONObject root = result.data() != null ? result.data().json() : null;
                            // Transport failures and bodies that are not JSON keep the request's
                            // own code and message.
                            if (!result.success() || root == null) {
                                listener.onFinished(result.code(), result.message(), fallback);
                            } else if (root.optInt("code") != 200) {
                                // A server-level failure passes on the body's code and message;
                                // for example, a body code of 401 reaches the listener as 401 with
                                // the fallback.
                                listener.onFinished(root.optInt("code"), root.optString("message"), fallback);
                            } else {
                                JSONObject data = root.optJSONObject("result");
                                // Success is reported as 0, not 200. A missing result object
                                // parses as empty, so lists come back empty, not null.
                                listener.onFinished(0, root.optString("message"),
                                        parser.parse(data != null ? data : new JSONObject()));
                            }
                        }
                    });
        } catch (Exception e) {
            // Any exception before the request goes out reports code 3 with the decode-error text
            // and the fallback.
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), fallback);
        }
    }
}
