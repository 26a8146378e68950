/*
 * Loads native ads through the Google Mobile Ads SDK and binds them into a NativeAdView.
 * loadAdMobNative records the request state in AdHelper: loading before the request, then loaded
 * or error on the result. It then passes the ad, or null, to the callback on the UI thread.
 * bindAdMobView fills the layout's views with the ad's assets and registers the ad.
 * loadAdMobNative does not call shouldShowAdMobNative itself.
 */
package com.welrovan.smart.android.news.utils

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesView
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import com.welrovan.smart.android.news.R

object NativeAdUtils {

    fun loadAdMobNative(launcher: Activity, adUnit:String, callback: (NativeAd?) -> Unit) {
        // A finishing activity gets no request, and the callback is never invoked.
        if (launcher.isFinishing) return
        println("shouldShowAdMobNative true $adUnit")
        // Marked before the request, so shouldShowAdMobNative blocks repeat loads for one minute
        // while this one is pending.
        AdHelper.setAdMobNativeLoading(adUnit)
        NativeAdLoader.load(
            NativeAdRequest.Builder(adUnit,
                listOf(NativeAd.NativeAdType.NATIVE)).build(),
            object : NativeAdLoaderCallback {
                override fun onNativeAdLoaded(nativeAd: NativeAd) {
                    // When the activity is finishing, AdHelper is not updated here, so the loading
                    // mark remains and the unit stays blocked until that minute passes.
                    if (launcher.isFinishing) return
                    println("setAdMobNativeLoaded ")
                    // runOnUiThread runs the block on the main thread, so the callback can touch
                    // views.
                    launcher.runOnUiThread {
                        AdHelper.setAdMobNativeLoaded(adUnit)
                        callback.invoke(nativeAd)
                    }
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // The error is recorded before the finishing check, so the five-minute wait
                    // applies even when the activity is gone.
                    AdHelper.setAdMobNativeError(adUnit)
                    println("loadAdMobNative=>LoadAdError=> $adError")
                    if (launcher.isFinishing) return
                    launcher.runOnUiThread { callback.invoke(null) }
                }
            }
        )
    }

    fun bindAdMobView(launcher: Activity, adView: NativeAdView, nativeAd: NativeAd) {
        if (launcher.isFinishing) return

        // The bound layout needs every one of these ids; a missing one leaves null and makes a
        // later property access throw.
        val adIcon = adView.findViewById<ImageView>(R.id.native_ad_icon)
        val adTitle = adView.findViewById<TextView>(R.id.native_ad_title)
        val adBody = adView.findViewById<TextView>(R.id.native_ad_body)
        val adButton = adView.findViewById<Button>(R.id.native_ad_call_to_action)
        val adSocial = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.sponsored_label)
        val adChoice = adView.findViewById<AdChoicesView>(R.id.ad_choice)

        var visibility: Int
        val starRating = nativeAd.starRating
        // INVISIBLE keeps the rating row's space in the layout, unlike the GONE used for other
        // missing assets.
        if (starRating == null) visibility = View.INVISIBLE else {
            adSocial.text = "⭐ $starRating"
            visibility = View.VISIBLE
        }
        adSocial.visibility = visibility


        // A ready drawable is used first, then the URI is loaded with Glide through the
        // application context, and otherwise the icon is hidden.
        if (nativeAd.icon != null) {
            if (nativeAd.icon?.drawable != null) {
                adIcon.setImageDrawable(nativeAd.icon?.drawable)
                adIcon.visibility = View.VISIBLE
            } else if (nativeAd.icon?.uri != null) {
                Glide.with(launcher.applicationContext).load(nativeAd.icon?.uri).into(adIcon)
                adIcon.visibility = View.VISIBLE
            } else {
                adIcon.visibility = View.GONE
            }
        } else {
            adIcon.visibility = View.GONE
        }


        // Without an advertiser, the label keeps its layout text and is not registered as the
        // advertiser view.
        if (nativeAd.advertiser != null) {
            sponsoredLabel.text = nativeAd.advertiser
            adView.advertiserView = sponsoredLabel
        }

        if (nativeAd.headline != null) {
            adTitle.visibility = View.VISIBLE
            adTitle.text = nativeAd.headline
            adView.headlineView = adTitle
        } else {
            adTitle.visibility = View.GONE
        }

        if (nativeAd.body != null) {
            adBody.text = nativeAd.body
            adBody.visibility = View.VISIBLE
            adView.bodyView = adBody
        } else {
            adBody.visibility = View.GONE
        }

        // Without a call-to-action the button keeps its layout text, but it is still registered as
        // the call-to-action view below.
        if (nativeAd.callToAction != null) {
            adButton.text = nativeAd.callToAction
        }

        val mediaView: MediaView = adView.findViewById(R.id.adMedia)
        mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)

        if (nativeAd.mediaContent != null) {
            mediaView.setMediaContent(nativeAd.mediaContent!!)
        }
        adView.callToActionView = adButton
        adView.adChoicesView = adChoice

        // Runs after all asset views are assigned to adView, so the registration covers them.
        adView.registerNativeAd(nativeAd,mediaView)

    }
}
