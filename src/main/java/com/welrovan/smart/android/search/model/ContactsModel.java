/*
 * Holds one contact as a search model: the inherited name fields plus nickname, phone and flags.
 * normalize() fills the derived search forms: the normalized name, a digits-only phone, and the
 * normalized nickname with its code points. cloneForResult() builds a new instance that shares
 * these arrays by reference.
 */
package com.welrovan.smart.android.search.model;

import com.welrovan.smart.android.search.normalizer.PhoneNormalizer;
import com.welrovan.smart.android.search.normalizer.StringNormalizer;

public class ContactsModel extends BaseModel {

    public final long id;
    public final String lookupKey;

    /**
     * Nickname string; normalized by {@link #normalize()},
     * which also replaces null with an empty string.
     */
    public String nickname = "";

    /**
     * Pre-computed code points of the normalized nickname.
     * Rebuilt in {@link #normalize()}.
     */
    public int[] nicknameCodePoints = null;
    public String phone = "";
    public String phoneSimplified = "";
    public boolean hasPhoto = false;
    public boolean primary = false;
    public int timesContacted = 0;
    public boolean starred = false;

    public ContactsModel(long id, String lookupKey) {
        this.id = id;
        this.lookupKey = lookupKey;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPhone(String phone) {
        // A null phone becomes an empty string, and phoneSimplified keeps only ASCII digits in
        // order, so "+1 (555) 010" gives "1555010".
        this.phone = phone == null ? "" : phone;

        StringBuilder sb = new StringBuilder(this.phone.length());

        for (int i = 0; i < this.phone.length(); i++) {
            char ch = this.phone.charAt(i);

            if (ch >= '0' && ch <= '9') {
                sb.append(ch);
            }
        }

        phoneSimplified = sb.toString();
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        // This replaces the escaped name that super.setName stored with the raw value, while
        // nameNormalized and the code points stay derived from the escaped form; for "a<b", name
        // is "a<b" but nameNormalized comes from "a&lt;b".
        this.name = name;
    }

    @Override
    public void normalize() {
        super.normalize();
        this.phoneSimplified = PhoneNormalizer.simplifyPhoneNumber(phone);

        // A null nickname is replaced with an empty string, and its code points stay null rather
        // than becoming an empty array.
        if (nickname == null) {
            this.nickname = "";
            this.nicknameCodePoints = null;
            return;
        }
        this.nickname = StringNormalizer.normalize(nickname);
        // Pre-compute code points once — avoids per-keystroke allocation.
        this.nicknameCodePoints = StringNormalizer.getCodePoints(this.nickname);
    }

    /**
     * The arrays are shared with this instance, not copied; relevance, tags, displayTags and
     * displayName keep their defaults on the copy.
     */
    public ContactsModel cloneForResult() {
        ContactsModel copy = new ContactsModel(id, lookupKey);
        copy.name = name;
        copy.nameNormalized = nameNormalized;
        copy.nameCodePoints = nameCodePoints;
        copy.wordStartFlags = wordStartFlags;
        copy.nickname = nickname;
        copy.nicknameCodePoints = nicknameCodePoints;
        copy.phone = phone;
        copy.phoneSimplified = phoneSimplified;
        copy.primary = primary;
        copy.timesContacted = timesContacted;
        copy.starred = starred;
        copy.hasPhoto = hasPhoto;
        return copy;
    }
}
