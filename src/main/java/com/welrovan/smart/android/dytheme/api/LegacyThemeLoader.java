/*
 * Downloads a master JSON file that lists theme sources, saves a trimmed copy of it, and then
 * fetches each listed source one at a time. Raw theme objects and their tag, category and color
 * strings are gathered into static collections, and the result is written to two JSON files in the
 * external cache. Control moves from the master request in loadThemes to handleResponse on an IO
 * thread. It then passes to a main-thread loop of loopNext, loadThemesNext and
 * insertOrUpdateThemes, which ends in onResultThemes. All collected data and the load timestamp
 * are static, so every instance shares them.
 */
package com.welrovan.smart.android.dytheme.api;

import android.content.Context;
import android.util.Log;

import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity;
import com.welrovan.smart.android.dytheme.utils.ExtensionsKt;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Holds no instance state; each method works on the static fields below.
 */
public class LegacyThemeLoader {
    /**
     * onSuccess receives the sizes of the collected theme list and the category, tag and color
     * sets. onError receives a message prefixed with the stage that failed.
     */
    public interface IThemeSyncListener {
        void onSuccess(int themes, int categories, int tags, int colors);
        void onError(String error);
    }

    /**
     * Starts at 0, so the first call always passes the one-hour check. It is set only after a
     * successful master response, so a failed request can be retried at once.
     */
    private static long _lastTimeLoaded;

    /**
     * Returns a fresh object on every call; because all state is static, these objects still share
     * one cache and one throttle.
     */
    public static LegacyThemeLoader getInstance() {
        return new LegacyThemeLoader();
    }

    /**
     * Only themesArr is cleared at the start of a sync, so these three sets keep values from
     * earlier syncs within the same process.
     */
    private static final Set<String> tags = new HashSet<>();
    private static final Set<String> colors = new HashSet<>();
    private static final Set<String> categories = new HashSet<>();
    private static final List<DyThemeEntity> themes = new ArrayList<>();
    private static final List<JSONObject> themesArr = new ArrayList<JSONObject>();

    /**
     * Starts a full sync unless one succeeded within the last hour. When it skips, neither
     * listener method is called.
     */
    public void loadThemes(Context context, IThemeSyncListener listener) {
        // Skip reloading if the last load was less than an hour ago
        long now = System.currentTimeMillis();
        long delta = now - _lastTimeLoaded;
        // 60 * 60 * 1000 = 3,600,000 ms. For example, with a last load at t=0, a call at
        // t=1,800,000 returns here, and a call at t=3,600,000 proceeds.
        if(delta < 60 * 60 * 1000){
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder().build();

        // A system property can override the base URL. Retrofit needs a base URL even though the
        // request URL comes from a separate property plus the master file name.
        String masterUrl = System.getProperty("themes.api", "https://theme-store.example/");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(masterUrl)
                .client(client)
                .build();
        IRequestService requestService = retrofit.create(IRequestService.class);
        String url = System.getProperty("themes.files", "https://theme-files.example/") + "result_master.json";
        Call<ResponseBody> call = requestService.loadUrl(url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {

                        // The body is read here on the callback thread before the hand-off. The
                        // timestamp is set before parsing, so a master file that fails to parse
                        // still blocks retries for an hour.
                        String strResponse = response.body().string();
                        _lastTimeLoaded = System.currentTimeMillis();
                        AppExecutors.INSTANCE.executeOnIoThread(() -> handleResponse(context, strResponse,client,listener));
                    } else {
                        // Reading the error body can itself throw; that case falls into the catch
                        // below and is reported as a parsing error.
                        listener.onError("Error in loading data :" + response.errorBody().string());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError("Error in parsing data :" + e.getMessage());
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onError("Error in parsing data :" + t.getMessage());
            }
        });
    }


    /**
     * Runs on an IO thread. It persists a subset of the master file, builds the list of live
     * sources, and starts the per-source loop on the main thread.
     */
    private void handleResponse(final Context context, String strResponse, OkHttpClient client, IThemeSyncListener listener) {
        try {

            if (strResponse != null) {
                JSONObject master = new JSONObject(strResponse);

                // Only the launcher, categories and sources keys are copied and written with
                // 2-space indentation. If any step here throws, the method returns without
                // notifying the listener.
                JSONObject newJsonObject = new JSONObject();
                JSONObject jsonLauncher = master.optJSONObject("launcher");
                JSONArray jsonCategories = master.optJSONArray("categories");
                JSONArray jsonSources = master.optJSONArray("sources");
                try {


                    newJsonObject.put("launcher", jsonLauncher);
                    newJsonObject.put("categories", jsonCategories);
                    newJsonObject.put("sources", jsonSources);

                    ThemeUtils.get().writeResponse(context, newJsonObject.toString(2));


                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                List<SourceEntity> sourceEntities = new ArrayList<>();
                // Entries that fail to parse are skipped one by one, and entries flagged as
                // deleted are dropped, so one bad source does not abort the sync.
                if (master.has("sources")) {
                    try {
                        JSONArray sources = master.optJSONArray("sources");
                        if (sources != null) {
                            int sourcesCount = sources.length();
                            for (int i = 0; i < sourcesCount; ++i) {
                                try {
                                    SourceEntity sourceEntity = SourceEntity.fromJson(sources.getJSONObject(i));
                                    if (!sourceEntity.getDeleted()) {
                                        sourceEntities.add(sourceEntity);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Cleared before the loop so the theme list and its reported count cover only this
                // sync's sources.
                themesArr.clear();
                // Load the sources one by one on the main thread
                AppExecutors.INSTANCE.executeOnMainThread(()-> loopNext(context, client, sourceEntities, 0,listener));

            } else {
                onResultThemes(context, listener);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError("Error while handling response:" + e.getMessage());
        }
    }

    /**
     * Recursion depth grows only through consecutive deleted entries or sources whose request
     * cannot be built; fetched sources resume from an async callback, so the stack does not grow.
     */
    private void loopNext(Context context, OkHttpClient client, List<SourceEntity> sourceEntities, int currentSource, IThemeSyncListener listener) {
        // The base case: after the last index, including an empty source list, the accumulated
        // results are written and reported.
        if (currentSource >= sourceEntities.size()) {
            onResultThemes(context,listener);
            return;
        }


        SourceEntity entity = sourceEntities.get(currentSource);
        String url = entity.getUrl();
        // Deleted entries are already filtered in handleResponse, so this branch only runs for a
        // list built elsewhere.
        if (entity.getDeleted()) {
            Log.e("deleted", "URL:" + url);
            loopNext(context, client, sourceEntities, currentSource + 1, listener);
            return;
        }
        // The success flag is ignored: a failed source simply advances to the next index, so one
        // bad source never stops the sync.
        loadThemesNext(context, client, sourceEntities, currentSource, new IOnResponseListener() {
            @Override
            public void onLoadingFinish(boolean successful) {
                loopNext(context, client, sourceEntities, currentSource + 1,listener);
            }
        });
    }

    /**
     * Fetches one source. The callback is always invoked exactly once, either directly on a build
     * failure, from the network callback, or later from insertOrUpdateThemes.
     */
    private void loadThemesNext(Context context, OkHttpClient client, List<SourceEntity> sourceEntities, int currentSource, final IOnResponseListener callback) {

        SourceEntity source = sourceEntities.get(currentSource);
        String url = source.getUrl();
        Log.e("loadThemesNext", "URL:" + url);
        source.getLastUpdateTime();

        Call<ResponseBody> call;
        try {
            // Each source may live on a different host, so a Retrofit instance is built per source
            // from that URL's origin while the single OkHttpClient is reused.
            String baseUrl = getBaseUrl(url);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .build();
            IRequestService requestService = retrofit.create(IRequestService.class);
            call = requestService.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
            // This synchronous callback is the case that deepens the recursion in loopNext.
            callback.onLoadingFinish(false);
            return;
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // On success, finishing is delegated to insertOrUpdateThemes. A missing body,
                    // a non-2xx status or invalid JSON reports false instead.
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject jsonResponse = new JSONObject(response.body().string());
                        insertOrUpdateThemes(context, jsonResponse, source, callback);
                    } else {
                        callback.onLoadingFinish(false);
                    }

                } catch (Exception e) {
                    callback.onLoadingFinish(false);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onLoadingFinish(false);
            }
        });


    }


    /**
     * Parses one source's themes on an IO thread, then posts the completion back to the main
     * thread, so loopNext always continues on the main thread.
     */
    private void insertOrUpdateThemes(Context context, JSONObject jsonResponse, SourceEntity source, IOnResponseListener callback) {

        AppExecutors.INSTANCE.executeOnIoThread(()->{
            // tags, categories and colors here are the static sets.
            JSONArray themesJson = jsonResponse.optJSONArray("themes");
            if (themesJson != null) {
                int themesCount = themesJson.length();

                // A malformed element is skipped; the result is still true as long as the themes
                // array exists, even if every element failed.
                for (int i = 0; i < themesCount; ++i) {
                    try {
                        JSONObject jsonObject = themesJson.getJSONObject(i);
                        JSONArray jsonTags = jsonObject.optJSONArray("tags");
                        JSONArray jsonCategories = jsonObject.optJSONArray("categories");
                        JSONArray jsonColors = jsonObject.optJSONArray("colors");


                        if (jsonTags != null) {
                            tags.addAll(ExtensionsKt.toList(jsonTags));
                        }
                        if (jsonCategories != null) {
                            categories.addAll(ExtensionsKt.toList(jsonCategories));

                        }
                        if (jsonColors != null) {
                            colors.addAll(ExtensionsKt.toList(jsonColors));
                        }
                        // Raw theme JSON is appended to the static list, which is cleared before
                        // each sync loads its sources. The tag, category and color sets avoid
                        // duplicates by being sets.
                        themesArr.add(jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                AppExecutors.INSTANCE.executeOnMainThread(()-> callback.onLoadingFinish(true));
            } else {
                AppExecutors.INSTANCE.executeOnMainThread(()-> callback.onLoadingFinish(false));
            }
        });
    }

    private static String getBaseUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            return url.getProtocol() + "://" + url.getAuthority() + "/";
        } catch (MalformedURLException e) {
            // If the URL is malformed, extract the base URL manually
            int schemeEndIndex = urlString.indexOf("://");
            String scheme = urlString.substring(0, schemeEndIndex);
            String remaining = urlString.substring(schemeEndIndex + 3);
            int pathStartIndex = remaining.indexOf('/');
            // Like the normal path, this result ends with a trailing slash.
            return scheme + "://" + (pathStartIndex != -1 ? remaining.substring(0, pathStartIndex) : remaining) + "/";
        }
    }

    /**
     * Runs on an IO thread. It writes the tag, category and color sets, then the themes collected
     * in this sync, each to its own millisecond-timestamped cache file, so earlier outputs are not
     * overwritten.
     */
    private void onResultThemes(Context context,IThemeSyncListener listener) {
        AppExecutors.INSTANCE.executeOnIoThread(()->{
            try {
                JSONObject jsonObject = new JSONObject();

                JSONArray jsonArrayCat = new JSONArray();
                // HashSet iteration order is unspecified, so the order of values in the written
                // arrays can vary between runs.
                for (String cat : categories) {
                    jsonArrayCat.put(cat);
                }
                jsonObject.put("categories", jsonArrayCat);

                JSONArray jsonArrayTags = new JSONArray();
                for (String tag : tags) {
                    jsonArrayTags.put(tag);
                }
                jsonObject.put("tags", jsonArrayTags);

                JSONArray jsonArrayColors = new JSONArray();
                for (String color : colors) {
                    jsonArrayColors.put(color);
                }
                jsonObject.put("colors", jsonArrayColors);

                File cacheDir = context.getExternalCacheDir();
                File file = new File(cacheDir, "output" + "_" + System.currentTimeMillis() + ".json");
                ThemeUtils.get().writeToFile(file, jsonObject.toString(2));


                JSONObject jsonAllThemesObject = new JSONObject();

                JSONArray jsonAllThemesArray = new JSONArray();
                for (JSONObject object : themesArr) {
                    jsonAllThemesArray.put(object);
                }
                jsonAllThemesObject.put("themes", jsonAllThemesArray);

                File cacheDirThemes = context.getExternalCacheDir();
                File fileThemes = new File(cacheDirThemes, "theme" + "_" + System.currentTimeMillis() + ".json");
                ThemeUtils.get().writeToFile(fileThemes, jsonAllThemesObject.toString(2));

                AppExecutors.INSTANCE.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The counts are read when this runnable executes on the main thread, not
                        // when the files were written.
                        listener.onSuccess(themesArr.size(),categories.size(),tags.size(),colors.size());
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
                AppExecutors.INSTANCE.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any failure in building or writing either file is reported here on the
                        // main thread, after the first file may already exist.
                        listener.onError("Error at last ,"+e.getMessage());
                    }
                });

            }
        });


    }

    /**
     * Converts each element of a JSON array string with getString. It throws JSONException if the
     * text is not an array.
     */
    private List<String> json2List(String jsonString) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonString);
        int length = jsonArray.length();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < length; ++i) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }


    /**
     * Signals that one source has finished; successful tells whether its themes were parsed.
     */
    interface IOnResponseListener {
        void onLoadingFinish(boolean successful);
    }
}
