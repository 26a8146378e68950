/*
 * Feeds search results to a RecyclerView. The results list is replaced by addAll, emptied by clear
 * or shrunk by removeResult, and each change calls notifyDataSetChanged so the whole list redraws.
 * Each result's class picks a layout id that also serves as the view type, and onCreateViewHolder
 * passes it to Result.Holder. Binding hands drawing to the result itself, sends taps to its launch
 * method and sends long presses to its popup menu.
 */
package com.welrovan.smart.android.search.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.ResultAdapter;
import com.welrovan.smart.android.search.result.AppResult;
import com.welrovan.smart.android.search.result.ContactsResult;
import com.welrovan.smart.android.search.result.PhoneResult;
import com.welrovan.smart.android.search.result.Result;
import com.welrovan.smart.android.search.result.SearchResult;
import com.welrovan.smart.android.search.result.SettingsResult;
import com.welrovan.smart.android.search.result.TogglesResult;

import java.util.ArrayList;
import java.util.Collection;

public class SearchResultAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ResultAdapter {

    private final ArrayList<Result> results = new ArrayList<>();
    private final KeyboardScrollHider.KeyboardHandler keyboardHandler;
    private final Launcher launcher;

    public SearchResultAdapter(KeyboardScrollHider.KeyboardHandler context, Launcher parent) {
        keyboardHandler = context;
        launcher = parent;
    }

    @Override
    public int getItemCount() {
        return this.results.size();
    }

    /**
     * The layout resource id is returned as the view type, so onCreateViewHolder gets the layout
     * straight from viewType. Checks run in order and the first matching class wins; any other
     * Result subtype gets -1.
     */
    @Override
    public int getItemViewType(int position) {
        if (results.get(position) instanceof AppResult) {
            return R.layout.item_app;
        } else if (results.get(position) instanceof SearchResult) {
            return R.layout.item_search;
        } else if (results.get(position) instanceof ContactsResult) {
            return R.layout.item_contact;
        } else if (results.get(position) instanceof TogglesResult) {
            return R.layout.item_toggle;
        } else if (results.get(position) instanceof SettingsResult) {
            return R.layout.item_setting;
        } else if (results.get(position) instanceof PhoneResult) {
            return R.layout.item_phone;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Index counts from the end: with 5 results, position 0 gets 5 and position 4 gets 1, so
        // the last item is numbered 1.
        int index = results.size() - position;
        results.get(position).onBindViewHolder(launcher, holder, index);
        holder.itemView.setOnClickListener(view -> onClick(position, view));
        holder.itemView.setOnLongClickListener(view -> {
            onLongClick(position, view);
            return true;
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Result.Holder(launcher, viewType);
    }

    /**
     * The size check skips positions no longer in the list, and a popup with no menu entries is
     * never shown.
     */
    public void onLongClick(final int position, final View view) {
        if (this.results.size() > position) {
            PopupMenu popup = results.get(position).getPopupMenu(getContext(), this, view);
            if (popup.getMenu().size() > 0) {
                popup.show();
            }
        }
    }

    Launcher getContext() {
        return launcher;
    }

    public void onClick(final int position, final View view) {
        // If launching throws, the exception is swallowed and the method returns before the
        // keyboard is hidden.
        try {
            results.get(position).launch(getContext(), view);
        } catch (Exception e) {
            return;
        }
        // Hiding the keyboard is posted to the main looper with a 360 ms delay instead of running
        // at once.
        new Handler(Looper.getMainLooper()).postDelayed(() -> keyboardHandler.hideKeyboard(), 360);
    }

    @Override
    public void removeResult(Result result) {
        results.remove(result);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        results.clear();
        notifyDataSetChanged();
    }

    @Override
    public void addAll(Collection<Result> resultList) {
        // Clearing first makes this a replace, not an append, so results from an earlier search
        // never stay behind.
        this.results.clear();
        this.results.addAll(resultList);
        notifyDataSetChanged();
    }
}
