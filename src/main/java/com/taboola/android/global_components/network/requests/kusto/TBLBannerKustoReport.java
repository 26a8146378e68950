/*
 * Builds the JSON body of a Kusto report for a banner event. It takes the parent's body, adds the
 * banner status and, when one is given, a failure reason, and labels the event type as Banner.
 */
package com.taboola.android.global_components.network.requests.kusto;

import android.text.TextUtils;

import com.taboola.android.utils.TBLLogger;

import org.json.JSONObject;

public class TBLBannerKustoReport extends TBLKustoRequest {
    private static final String TAG = "TBLBannerKustoReport";
    private static final String BANNER_EVENT = "Banner";
    private static final String BANNER_REASON_KEY = "reason";
    private static final String BANNER_STATUS_KEY = "bannerStatus";

    private final String mBannerStatus;
    private final String mFailReason;

    public TBLBannerKustoReport(String mBannerStatus, String mFailReason) {
        this.mBannerStatus = mBannerStatus;
        this.mFailReason = mFailReason;
    }

    public TBLBannerKustoReport(String bannerStatus) {
        this(bannerStatus, null);
    }

    @Override
    public JSONObject getJsonBody() {
        try {
            // Starts from the parent's body so that whatever fields it sets stay in the report,
            // and the banner keys are added on top of them.
            JSONObject jsonObject = super.getJsonBody();
            jsonObject.put(BANNER_STATUS_KEY, mBannerStatus);
            // The reason key is left out when the reason is null or empty, as it always is with
            // the one-argument constructor.
            if (!TextUtils.isEmpty(mFailReason)) {
                jsonObject.put(BANNER_REASON_KEY, mFailReason);
            }
            return jsonObject;
        } catch (Exception ex) {
            TBLLogger.e(TAG, "TBLBannerKustoReport | getJsonBody | Failed to extract Json from object", ex);
            // Any failure while building returns an empty object, so callers get no null, though
            // they may get a body without the base fields.
            return new JSONObject();
        }
    }

    @Override
    public String getEventType() {
        return BANNER_EVENT;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
