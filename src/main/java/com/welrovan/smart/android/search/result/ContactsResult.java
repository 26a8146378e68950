/*
 * Binds a ContactsModel into a contact row and, on tap, views the contact through its lookup URI.
 */
package com.welrovan.smart.android.search.result;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.model.ContactsModel;

/** A contact with its number; a tap opens the contact's card. */
public class ContactsResult extends Result {
    private final ContactsModel contact;

    public ContactsResult(ContactsModel model) {
        // mModel is set as well, so base-class code sees the same model.
        mModel = contact = model;
    }

    @Override
    public View display(Launcher context, int position, View v) {
        TextView name = v.findViewById(R.id.item_contact_name);
        // Only the name goes through enrichText, so braces in it mark highlights; the number is
        // shown as stored.
        name.setText(enrichText(contact.displayName, context));
        TextView phone = v.findViewById(R.id.item_contact_phone);
        phone.setText(contact.phone);
        return v;
    }

    @Override
    public void doLaunch(Launcher context, View v) {
        // The lookup URI carries both the row id and the lookup key, so the contact can still be
        // found if its id has changed.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ContactsContract.Contacts.getLookupUri(contact.id, contact.lookupKey));
        startActivity(context, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
