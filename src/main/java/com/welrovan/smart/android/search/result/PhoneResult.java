/*
 * Shows a "call this number" line with the number highlighted and opens the dialler with it filled
 * in, which does not place the call by itself.
 */
package com.welrovan.smart.android.search.result;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.model.PhoneModel;

/** A typed phone number; a tap opens the dialler with it. */
public class PhoneResult extends Result {
    private final PhoneModel phone;

    public PhoneResult(PhoneModel model) {
        mModel = phone = model;
    }

    @Override
    public View display(Launcher context, int position, View v) {
        TextView text = v.findViewById(R.id.item_phone_text);
        // The number is wrapped in braces before formatting, so enrichText shows it bold in the
        // highlight colour.
        text.setText(enrichText(context.getString(R.string.search_phone_call, "{" + phone.phone + "}"), context));
        return v;
    }

    @Override
    public void doLaunch(Launcher context, View v) {
        // fromParts encodes the number as the scheme-specific part, so characters such as '#' stay
        // part of the number.
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone.phone, null)));
    }
}
