/*
 * Base of all search rows: fromPojo picks the subclass by the model's runtime type, display fills
 * an inflated row view, and launch runs recordLaunch then the subclass's doLaunch. Subclasses set
 * mModel in their constructors and can add a long-press menu by overriding buildPopupMenu and
 * popupMenuClickHandler, which getPopupMenu wires together. Shared helpers turn braced text into
 * highlighted spans and start intents with a toast instead of a crash when nothing handles them.
 */
package com.welrovan.smart.android.search.result;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.ResultAdapter;
import com.welrovan.smart.android.search.model.AppModel;
import com.welrovan.smart.android.search.model.BaseModel;
import com.welrovan.smart.android.search.model.ContactsModel;
import com.welrovan.smart.android.search.model.PhoneModel;
import com.welrovan.smart.android.search.model.SearchModel;
import com.welrovan.smart.android.search.model.SettingsModel;
import com.welrovan.smart.android.search.model.TogglesModel;
import com.welrovan.smart.android.search.searcher.QueryInterface;

/** One row of the search results: how it is shown, launched and what its long-press menu offers. */
public abstract class Result {
    /**
     * The row's model, set by each subclass constructor along with its own typed field.
     */
    protected BaseModel mModel;

    /**
     * Checks run in order and the first match wins, so a model type extending another listed one
     * must come before it; an unknown or null model throws.
     */
    public static Result fromPojo(BaseModel model) {
        if (model instanceof AppModel) return new AppResult((AppModel) model);
        if (model instanceof ContactsModel) return new ContactsResult((ContactsModel) model);
        if (model instanceof SettingsModel) return new SettingsResult((SettingsModel) model);
        if (model instanceof TogglesModel) return new TogglesResult((TogglesModel) model);
        if (model instanceof PhoneModel) return new PhoneResult((PhoneModel) model);
        if (model instanceof SearchModel) return new SearchResult((SearchModel) model);
        throw new IllegalArgumentException("No result for " + model);
    }

    /**
     * The parent is not passed on; this gives the same result as the overload above.
     */
    public static Result fromPojo(QueryInterface parent, BaseModel model) {
        return fromPojo(model);
    }

    public abstract View display(Launcher context, int position, View v);

    /**
     * Binding reuses display on the holder's root view, so subclasses only implement display.
     */
    public void onBindViewHolder(Launcher context, RecyclerView.ViewHolder holder, int position) {
        display(context, position, holder.itemView);
    }

    /** Shows the parts of text between "{" and "}" bold in the highlight colour, without the braces. */
    CharSequence enrichText(String text, Context context) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (text == null) return out;
        int color = ContextCompat.getColor(context, R.color.search_highlight);
        // start is the offset in out where the open brace stood, or -1 while no highlight is open.
        int start = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Braces are dropped from the output, but a second '{' inside an open highlight is
            // kept as text, as is a '}' with none open; a '{' never closed leaves its text plain.
            // Example: "call {555}" gives "call 555" with "555" bold and coloured.
            if (c == '{' && start < 0) {
                start = out.length();
            } else if (c == '}' && start >= 0) {
                // Both spans cover only the text appended since the brace; exclusive bounds keep
                // later text from joining the highlight.
                out.setSpan(new ForegroundColorSpan(color), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = -1;
            } else {
                out.append(c);
            }
        }
        return out;
    }

    public PopupMenu getPopupMenu(Launcher context, ResultAdapter parent, View parentView) {
        PopupMenu menu = buildPopupMenu(context, parent, parentView);
        // The handler's result tells the menu whether the click was consumed; the default false
        // leaves it unhandled.
        menu.setOnMenuItemClickListener(item -> popupMenuClickHandler(context, parent, item));
        return menu;
    }

    /** No entries by default, so no menu is shown. */
    protected PopupMenu buildPopupMenu(Context context, ResultAdapter parent, View parentView) {
        return new PopupMenu(context, parentView);
    }

    protected PopupMenu inflatePopupMenu(int menuRes, Context context, View parentView) {
        PopupMenu menu = new PopupMenu(context, parentView);
        menu.getMenuInflater().inflate(menuRes, menu.getMenu());
        return menu;
    }

    protected Boolean popupMenuClickHandler(Launcher context, ResultAdapter parent, MenuItem item) {
        return false;
    }

    public void launch(Launcher context, View v) {
        // recordLaunch always runs before doLaunch; here it does nothing, and subclasses in this
        // package can override it.
        recordLaunch(context);
        doLaunch(context, v);
    }

    void recordLaunch(Launcher context) {
    }

    public abstract void doLaunch(Launcher context, View v);

    public Drawable getDrawable(Context context) {
        return null;
    }

    /** Starts the intent, or tells the user nothing could open it. */
    static void startActivity(Context context, Intent intent) {
        // SecurityException is caught as well, such as for an activity that is not exported or
        // needs a permission this app lacks; the user sees the same toast.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(context, R.string.search_application_not_found, Toast.LENGTH_LONG).show();
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(Launcher launcher, int layoutResId) {
            // Inflating without a parent drops the layout's root params, so full-width,
            // wrap-height RecyclerView params are set by hand.
            super(LayoutInflater.from(launcher).inflate(layoutResId, null, false));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
