/*
 * Help settings screen with rows for FAQ, analytics, crash reporting and app language. The
 * analytics and crash checkboxes mirror AppSettings values into static flags on
 * LauncherApplication, and their rows just toggle the checkboxes. The language row offers a
 * chooser built from two parallel arrays, languages for labels and languages_locale for codes,
 * where item 0 means the default locale. Any choice saves the locale through LanguageSetting and
 * LockSetting, broadcasts a locale-update intent to this package, marks Launcher for restart and
 * recreates the activity.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.akexorcist.localizationactivity.core.LanguageSetting;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.wizard.CustomToast;

import java.util.Locale;

public class HelpFragment extends BaseSettingFragment implements View.OnClickListener {

    private CheckBox mCbAnalytics, mCbCrash;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null)
            return;
        getActivity().setTitle(R.string.setting_title_help);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.lin_faq).setOnClickListener(this);
        view.findViewById(R.id.lin_analytics).setOnClickListener(this);
        view.findViewById(R.id.lin_send_report).setOnClickListener(this);
        view.findViewById(R.id.lin_lang).setOnClickListener(this);

        // The static flags are refreshed from stored settings before the null check, so they are
        // set even when no activity is attached.
        LauncherApplication.LAUNCHER_SEND_STATS = AppSettings.get().getAnalytics();
        LauncherApplication.LAUNCHER_SEND_CRASH = AppSettings.get().getCrash();

        if (getActivity() == null)
            return;
        ((TextView) view.findViewById(R.id.txt_setting_language)).setText(getCurrentLanguage(getActivity()));

        mCbAnalytics = view.findViewById(R.id.cb__analytics);
        mCbCrash = view.findViewById(R.id.cb__send_report);

        // Listeners are removed before setChecked so loading the stored state does not run the
        // write-back handlers.
        mCbAnalytics.setOnCheckedChangeListener(null);
        mCbCrash.setOnCheckedChangeListener(null);

        mCbAnalytics.setChecked(LauncherApplication.LAUNCHER_SEND_STATS);
        mCbCrash.setChecked(LauncherApplication.LAUNCHER_SEND_CRASH);

        mCbAnalytics.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only turning analytics on from off sets Launcher.mShouldRestart; turning it off, or
            // any crash-report change, does not.
            if (!LauncherApplication.LAUNCHER_SEND_STATS && isChecked) {
                Launcher.mShouldRestart = true;
            }
            AppSettings.get().setAnalytics(isChecked);
            LauncherApplication.LAUNCHER_SEND_STATS = isChecked;
        });
        mCbCrash.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppSettings.get().setCrash(isChecked);
            LauncherApplication.LAUNCHER_SEND_CRASH = isChecked;
        });
    }

    /**
     * Looks up the saved language code in languages_locale and returns the label at that index in
     * languages. For example, with three codes where the saved language matches the third, count
     * ends at 2 and languages[2] is returned. With no match count equals the number of codes, and
     * if that is not below languages.length the first label is returned.
     */
    static String getCurrentLanguage(Activity activity) {
        String[] languages = activity.getResources().getStringArray(R.array.languages);
        Locale locale = LanguageSetting.getLanguage(activity.getApplicationContext());
        // A missing saved locale, or one equal to the default, shows fixed text instead of an
        // array entry.
        if (locale == null || LanguageSetting.INSTANCE.isSameAsDefaultLocale(locale))
            return "System Default";

        String[] localeCodes = activity.getResources().getStringArray(R.array.languages_locale);

        String lang = locale.getLanguage();
        int selected = 0;
        int count = 0;
        for (String l : localeCodes) {
            if (l.equals(lang)) {
                break;
            }
            count++;
        }
        if (count < languages.length)
            selected = count;
        if (selected >= 0)
            return languages[selected];
        return "System Default";
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lin_lang) {
            Activity activity = getActivity();
            if (activity == null)
                return;
            Locale locale = LanguageSetting.getLanguage(activity.getApplicationContext());
            final String[] localeCodes = activity.getResources().getStringArray(R.array.languages_locale);
            String lang;
            int selected = 0;
            // Preselects the saved language's index; with no saved locale, a default one, or an
            // unmatched code, selected stays 0.
            if (locale != null && !LanguageSetting.INSTANCE.isSameAsDefaultLocale(locale)) {
                lang = locale.getLanguage();
                int count = 0;
                for (String l : localeCodes) {
                    if (l.equals(lang)) {
                        selected = count;
                        break;
                    }
                    count++;
                }
                if (selected >= localeCodes.length)
                    selected = 0;
            }
            final Context context = getActivity().getApplicationContext();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_choose_language)
                    .setSingleChoiceItems(R.array.languages, selected, (dialog, item) -> {
                        // Item 0 applies the default locale. If reading or setting it throws, the
                        // saved language is cleared and the activity restarts without the
                        // LockSetting update or broadcast; otherwise both run, with their errors
                        // ignored.
                        if (item == 0) {
                            Locale languageCode;
                            try {
                                languageCode = LanguageSetting.getDefaultLanguage(activity.getApplicationContext());
                                LanguageSetting.setLanguage(context, languageCode);
                            } catch (Exception e) {
                                LanguageSetting.clear(context);
                                e.printStackTrace();
                                Launcher.mShouldRestart = true;
                                dialog.dismiss();
                                activity.recreate();
                                return;
                            }
                            try {
                                LockSetting.get().setLocale(languageCode.getLanguage());
                                getActivity().sendBroadcast(
                                        new Intent("com.welrovan.smart.android.action.ACTION_UPDATE_LOCALE").
                                                setPackage(context.getPackageName()));
                            } catch (Exception ignored) {
                            }
                            Launcher.mShouldRestart = true;
                            dialog.dismiss();
                            activity.recreate();
                            return;
                        }
                        // Other items take the code at the same index in languages_locale, so the
                        // two arrays must stay aligned; an item past the end of the codes array
                        // throws here.
                        String languageCode = localeCodes[item];
                        LanguageSetting.setLanguage(context, new Locale(languageCode));
                        LockSetting.get().setLocale(languageCode);
                        try {
                            context.sendBroadcast(new Intent("com.welrovan.smart.android.action.ACTION_UPDATE_LOCALE").
                                    setPackage(context.getPackageName()));
                        } catch (Exception ignored) {
                        }
                        dialog.dismiss();
                        Launcher.mShouldRestart = true;
                        activity.recreate();
                    })
                    .setNegativeButton(android.R.string.cancel, null);

            activity.runOnUiThread(() -> builder.create().show());
        } else if (v.getId() == R.id.lin_faq) {
            // The FAQ opens only when a network connection is available; otherwise a toast is
            // shown at the bottom.
            if (!Utilities.isNetworkAvailable(getActivity())) {
                new CustomToast.Builder(getActivity()).setMessage(R.string.no_internet).setBottom().show();
                return;
            }
            Utilities.openUrl(getActivity(), getString(R.string.setting_title_faq), "https://help.example/faq/");
        } else if (v.getId() == R.id.lin_analytics) {
            // These rows toggle the checkboxes, which runs the listeners set in onViewCreated and
            // so saves the new value.
            mCbAnalytics.toggle();
        } else if (v.getId() == R.id.lin_send_report) {
            mCbCrash.toggle();
        }
    }
}
