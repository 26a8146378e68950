/*
 * Wraps an AppInfo as a search model whose identity is its component name: equals compares the
 * flattened component-name strings, and hashCode returns that string's hash, which is computed
 * once in the constructor.
 */
package com.welrovan.smart.android.search.model;

import android.content.Intent;

import com.welrovan.smart.android.AppInfo;

public class AppModel extends BaseModel {
    public final AppInfo info;
    // Hash of component name for faster comparison
    public int componentHash;

    public AppModel(AppInfo info) {
        this.info = info;
        if (info != null && info.componentName != null) {
            // Stays 0 when info or its component name is null, so all such models share one hash
            // value.
            this.componentHash = info.componentName.flattenToString().hashCode();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AppModel) {
            return this.info.componentName.flattenToString().equals(((AppModel) obj).info.componentName.flattenToString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return componentHash;
    }

    @Override
    public String toString() {
        return info.toString();
    }

    public Intent getIntent() {
        return info.getIntent();
    }

}
