/*
 * Vertical list of collapsible sections: each Section holds a parent value, a children value and
 * an expanded flag, and each one added becomes a row made of a header view followed by a body
 * view. The views come from the two layouts and the Renderer passed to setRenderer, which has to
 * be called before addSection, since a section added without a renderer is stored but gets no row.
 * Tapping a header finds the section by its parent value, flips the body's visibility and the
 * flag, and reports the new state through the renderer's updateState.
 */
package com.welrovan.smart.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpandableLayout extends LinearLayout {

    private int parentLayout;
    private int childLayout;
    private Renderer renderer;

    /**
     * Index i is meant to match the i-th row view, which holds only when every section was added
     * after setRenderer.
     */
    private List<Section> sections;
    private LayoutInflater layoutInflater;

    public ExpandableLayout(Context context) {
        super(context);
        init(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        sections = new ArrayList<>();
        layoutInflater = LayoutInflater.from(context);
    }

    public void setRenderer(int parentLayout, int childLayout, Renderer renderer) {
        this.parentLayout = parentLayout;
        this.childLayout = childLayout;
        this.renderer = renderer;
    }

    public void addSection(Section section) {
        sections.add(section);
        notifySectionAdded(section);
    }

    /**
     * Returns the live list; adding to or removing from it does not add or remove rows.
     */
    public List<Section> getSections() {
        return sections;
    }

    /**
     * Builds one row: header at child 0 and body at child 1, which is the layout expand and
     * collapse rely on.
     */
    private void notifySectionAdded(final Section<?, ?> section) {
        if (renderer == null) {
            return;
        }

        LinearLayout sectionLayout = new LinearLayout(getContext());
        sectionLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        sectionLayout.setOrientation(VERTICAL);

        // Render parent
        View parentView = layoutInflater.inflate(parentLayout, null);
        // Toggles by the section's current flag, but the lookup in expand and collapse is by
        // parent value.
        parentView.setOnClickListener(v -> {
            if (section.expanded) {
                collapse(section.parent);
            } else {
                expand(section.parent);
            }
            v.invalidate();
        });
        // The position is size minus one because the section was appended just before this call;
        // the first section gets 0.
        renderer.renderParent(parentView, section.parent, section.expanded, sections.size() - 1);
        sectionLayout.addView(parentView);

        // Render child
        Object child = section.children;
        View childView = layoutInflater.inflate(childLayout, null);
        renderer.renderChild(childView, child, sections.size() - 1);
        // Starts collapsed or expanded according to the section's flag at the time it is added.
        childView.setVisibility(section.expanded ? View.VISIBLE : View.GONE);
        sectionLayout.addView(childView);

        addView(sectionLayout);
    }

    /**
     * Linear search using equals on parent values; the first match wins, so when parents are equal
     * only the earliest section changes. Its body is shown, its flag set and the renderer told the
     * new state.
     */
    private <P> void expand(P parent) {
        for (int i = 0; i < sections.size(); i++) {
            if (parent.equals(sections.get(i).parent)) {
                ViewGroup sectionLayout = (ViewGroup) getChildAt(i);
                View childView = sectionLayout.getChildAt(1);
                childView.setVisibility(View.VISIBLE);
                Section section = sections.get(i);
                section.expanded = true;
                renderer.updateState(i, true, sectionLayout.getChildAt(0));
                break;
            }
        }
    }

    /**
     * Same search as expand, but hides the first matching body and clears its flag.
     */
    private <P> void collapse(P parent) {
        for (int i = 0; i < sections.size(); i++) {
            if (parent.equals(sections.get(i).parent)) {
                ViewGroup sectionLayout = (ViewGroup) getChildAt(i);
                Section section = sections.get(i);
                section.expanded = false;
                View childView = sectionLayout.getChildAt(1);
                childView.setVisibility(View.GONE);
                renderer.updateState(i, false, sectionLayout.getChildAt(0));
                break;
            }
        }
    }

    /**
     * Fills header and body views when a row is built, and gets updateState after each toggle with
     * the row index and header view.
     */
    public interface Renderer<P, C> {
        void renderParent(View parent, P content, boolean isExpanded, int parentPosition);

        void updateState(int parentPosition, boolean isExpanded, View parent);

        void renderChild(View child, C child1, int parentPosition);
    }

    /**
     * The parent value is what a tap looks up with equals, so a null parent throws
     * NullPointerException when its header is tapped.
     */
    public static class Section<P, C> {
        public boolean expanded = false;
        public P parent;
        public C children;
    }
}
