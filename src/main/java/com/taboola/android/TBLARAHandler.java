package com.taboola.android;

import android.adservices.measurement.MeasurementManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taboola.android.global_components.configuration.TBLConfigManager;
import com.taboola.android.global_components.network.TBLNetworkManager;
import com.taboola.android.global_components.network.requests.kusto.TBLGlobalMessageKustoReport;
import com.taboola.android.utils.TBLLogger;
import com.taboola.android.utils.TBLSandboxApiRestrictionChecker;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Sends Android Attribution Reporting API registrations through MeasurementManager and reports
 * outcomes to Kusto. Reports go out only when tracking is enabled and the call passes the sampling
 * check.
 */
public class TBLARAHandler {

    private static final String TAG = TBLARAHandler.class.getSimpleName();
    public static final String ENABLE_TRACKING_ARA = "enableTrackingAra";

    private static final int MEASUREMENT_API_OPT_OUT = 0;
    private static final int MEASUREMENT_API_OPT_STATE_UNDEFINED = -1;
    @Nullable
    MeasurementManager mMeasurementManager;
    /**
     * Starts at -1 (undefined), so registerSource proceeds until the status callback stores a
     * result. Only the value 0 blocks registration.
     */
    Integer mIsMeasurmentApiOptOut = MEASUREMENT_API_OPT_STATE_UNDEFINED;
    @Nullable
    OutcomeReceiver mApiStatusCallback;
    @Nullable
    Executor callbackExecutor = Executors.newCachedThreadPool();
    private TBLNetworkManager mTBLNetworkManager;
    private TBLConfigManager mTBLConfigManager;
    @Nullable
    OutcomeReceiver mRegistrationCallback;
    @Nullable
    InputEvent mInputEvent;
    @Nullable
    private Boolean mIsTrackingAraEnabledAtEP = null; // This will be null until it is set from the EP.

    public TBLARAHandler(TBLNetworkManager tblNetworkManager, TBLConfigManager tblConfigManager, Context context) {
        mTBLNetworkManager = tblNetworkManager;
        mTBLConfigManager = tblConfigManager;

        // Check SDK version and extension availability for ARA measurement manager
        boolean isAttributionSupported = TBLSandboxApiRestrictionChecker.isAttributionSupported(Build.VERSION.SDK_INT);

        // mMeasurementManager stays null when attribution is unsupported or the lookup throws.
        // Every later use checks for null first.
        if (isAttributionSupported) {
            try {
                mMeasurementManager = context.getSystemService(MeasurementManager.class);
            } catch (Exception e) {
                TBLLogger.e(TAG, "Failed to get MeasurementManager: " + e.getMessage());
            }
        }

        // Fetch the opt-out status from measurement manager API
        fetchOptOutStatus(context);
    }

    /**
     * Asynchronous: this returns before the status is known. A registerSourceARA call that arrives
     * earlier still sees the undefined state and attempts registration.
     */
    public void fetchOptOutStatus(Context context) {
        // Check SDK version and extension availability and do not proceed if not supported
        if (!TBLSandboxApiRestrictionChecker.isAttributionSupported(Build.VERSION.SDK_INT)) {
            return;
        }

        if (mMeasurementManager == null) {
            return;
        }

        // Fetch the opt-out status from measurement manager API
        mApiStatusCallback = new OutcomeReceiver<Object, Exception>() {
            @Override
            public void onResult(@NonNull Object result) {
                // A non-Integer result leaves the previous opt-out state unchanged.
                if (result instanceof Integer) {
                    mIsMeasurmentApiOptOut = (Integer) result;
                } else {
                    // Unexpected result type, send a message to Kusto
                    String message = "SDK ARA check if user is Opt Out callback failed. returned Object was not of type Integer.";
                    sendARACallReportToKusto(message);
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                // Handle any errors that occur while fetching the opt-out status
                String message = "SDK ARA check if user is Opt Out callback Experienced an Error." + Log.getStackTraceString(e);
                sendARACallReportToKusto(message);
            }
        };

        try {
            // Only IllegalStateException is caught here. Any other exception from this call
            // propagates to the caller, including the constructor.
            mMeasurementManager.getMeasurementApiStatus(callbackExecutor, mApiStatusCallback);
        } catch (IllegalStateException e) {
            TBLLogger.e(TAG, "ARA service not available: " + e.getMessage());
        }
    }

    /**
     * Register an attribution source to the app using Android ARA
     *
     * @param attributionSourceUri URI of the attribution source to be registered
     * @param context              Context of the application
     * @param clickedInputEvent    Event triggered by user click to be passed to the ARA service
     */
    public void registerSourceARA(@Nullable String attributionSourceUri, @NonNull Context context, @Nullable InputEvent clickedInputEvent) {
        // Check SDK version and extension availability and do not proceed if not supported
        if (!TBLSandboxApiRestrictionChecker.isAttributionSupported(Build.VERSION.SDK_INT)) {
            String message = String.format("failed to call ARA measurementManager.registerSource() with sdk build version %s extension version %d", Build.VERSION.SDK_INT, TBLSandboxApiRestrictionChecker.getAdServicesExtensionVersion());
            sendARACallReportToKusto(message);
            return;
        }

        // Check if the attributionSourceUri is valid
        if (TextUtils.isEmpty(attributionSourceUri)) {
            String message = "failed to call ARA measurementManager.registerSource(), registerSourceUrl handed is null or empty.";
            sendARACallReportToKusto(message);
            return;
        }

        // If a clickedInputEvent is provided, use it otherwise generate a new one
        if (clickedInputEvent == null) {
            // With no real click, a synthetic event is built with action 0 at coordinates 0,0,
            // stamped with the current uptime.
            mInputEvent = generateInputEvent();
        } else {
            mInputEvent = clickedInputEvent;
        }

        // Parse failures and exceptions from registerSource are caught below and reported. They
        // are never thrown to the caller.
        try {
            // Parse the attributionSourceUri into a URI object
            Uri mAttributionSourceUri = Uri.parse(attributionSourceUri);

            // Create a callback to receive the result of the registration
            mRegistrationCallback = new OutcomeReceiver<Object, Exception>() {
                @Override
                public void onResult(@NonNull Object result) {
                    String message = "SDK ARA successfully called ARA measurementManager.registerSource respondSource callback" + result.toString();
                    sendARACallReportToKusto(message);
                }

                @Override
                public void onError(@NonNull Exception e) {
                    String message = "SDK ARA failed. respondSource callback Experienced an Error, and did not return successfully. stack trace: " + Log.getStackTraceString(e);
                    sendARACallReportToKusto(message);
                }
            };

            if (mMeasurementManager != null) {
                // Only an exact 0 counts as opted out. The undefined -1 and any other status value
                // still attempt registration.
                if (mIsMeasurmentApiOptOut == MEASUREMENT_API_OPT_OUT) { // if the API is disabled, call was failed on- device
                    String message = "SDK ARA failed. Measurement API is disabled. user is Opt Out";
                    sendARACallReportToKusto(message);
                } else { // tries to call the ARA register source

                    // Each call overwrites mInputEvent and mRegistrationCallback, so these fields
                    // hold only the most recent request.
                    mMeasurementManager.registerSource(mAttributionSourceUri, mInputEvent, callbackExecutor, mRegistrationCallback);
                    // Log a message indicating successful registration attempt
                    TBLLogger.d(TAG, "have called measurementManager.registerSource attributionSourceUri:" + mAttributionSourceUri);
                }

            } else {
                String message = "SDK ARA failed. measurementManager API is null";
                sendARACallReportToKusto(message);
            }

        } catch (Exception e) {

            String message = "SDK ARA failed. exception message: " + e.getMessage();
            sendARACallReportToKusto(message);
        }
    }

    // Generate an InputEvent for the user click
    private InputEvent generateInputEvent() {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 0, 0, 0, 0);
    }

    // Report an ARA call outcome to Kusto, sampled to roughly one in ten calls
    private void sendARACallReportToKusto(String message) {

        // The enable check runs before sampling, so disabled tracking never reaches the random
        // draw.
        if (!shouldReportToKusto()) {
            return;
        }

        // Math.random() is in [0,1), so the product is in [0,10). A draw of 0.05 gives 0.5 and is
        // reported, while 0.5 gives 5 and is dropped, so about 10% of messages are sent.
        if (Math.random() * 10 > 1) {
            return;
        }

        mTBLNetworkManager.getKustoHandler().sendEventToKusto(new TBLGlobalMessageKustoReport(message), null);
    }

    private boolean shouldReportToKusto(){
        // The application level setting, if present, takes precedence.
        String enableTrackingAra = mTBLConfigManager.getGlobalValue(ENABLE_TRACKING_ARA, null);
        // A present app value always wins, even "false". Any string other than "true"
        // (case-insensitive) disables reporting.
        if (enableTrackingAra != null) {
            return Boolean.parseBoolean(enableTrackingAra);
        }

        // Otherwise fall back to the EP setting; report only if it is set and enabled.
        if (mIsTrackingAraEnabledAtEP == null) {
            return false;
        }

        return mIsTrackingAraEnabledAtEP;
    }


    /**
     * sets whether ARA is enable or not in the EP
     * @param isTrackingAraEnabledAtEP boolean if it is or not
     */
    public void setIsTrackingAraEnabledAtEP(Boolean isTrackingAraEnabledAtEP) {
        // Passing null returns to the unset state, which disables reporting unless the app-level
        // setting is present.
        mIsTrackingAraEnabledAtEP = isTrackingAraEnabledAtEP;
    }

}
