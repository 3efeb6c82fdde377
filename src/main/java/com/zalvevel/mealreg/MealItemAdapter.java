/*
 * Maps each flat position to a group index and a child index once, at construction, then has a
 * MealSelectionAdapter built from the groups found draw every cell, so the grid and that adapter
 * share one selection state and the confirm button. Changes that adapter reports rebind the whole
 * grid.
 */
package com.zalvevel.mealreg;

import adapter.student.MealRecordState;
import adapter.student.Settings2;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

/**
 * The meal selection as a grid: the same rows and clicks as MealSelectionAdapter, laid out from a
 * flat list where a checked item is a group header (its title in location) spanning the row and
 * the items after it are that group's entries.
 */
public class MealItemAdapter extends RecyclerView.Adapter<MealItemAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) { super(view); }
    }

    private final ArrayList items;
    private final MealSelectionAdapter rows;
    /**
     * Index of the group each position belongs to; for items [H1, a, b, H2, c] it is [0, 0, 0, 1,
     * 1].
     */
    private final int[] group;
    /**
     * Index within its group, or -1 for a header; for the same items it is [-1, 0, 1, -1, 0].
     */
    private final int[] child;

    public MealItemAdapter(Activity activity, RecyclerView recyclerView, ArrayList items, Button confirmButton) {
        this.items = items;
        group = new int[items.size()];
        child = new int[items.size()];
        ArrayList groups = new ArrayList();
        MealRecordState current = null;
        for (int i = 0; i < items.size(); i++) {
            Settings2 item = (Settings2) items.get(i);
            if (item.checked) {
                current = new MealRecordState();
                current.title = item.location;
                current.entries = new ArrayList();
                for (Object o : GlobalDataStore.mealGroups) {
                    // The kind comes from the mealGroups entry with the same title; with several
                    // matches the last wins, and with none it stays unset.
                    if (item.location.equals(((MealRecordState) o).title)) current.kind = ((MealRecordState) o).kind;
                }
                groups.add(current);
                child[i] = -1;
            } else {
                // Read before the add, so it is this entry's own index in the group.
                child[i] = current.entries.size();
                current.entries.add(item);
            }
            group[i] = groups.size() - 1;
        }
        rows = new MealSelectionAdapter(activity, GlobalDataStore.mealGroups, groups, confirmButton);
        // Any change the row adapter reports, such as a selection, rebinds every cell.
        rows.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() { notifyDataSetChanged(); }
        });
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The span lookup is only set when the RecyclerView already has a GridLayoutManager at
        // construction; otherwise a header takes one cell like an entry.
        if (manager instanceof GridLayoutManager) {
            ((GridLayoutManager) manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return child[position] < 0 ? ((GridLayoutManager) manager).getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(frame);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FrameLayout frame = (FrameLayout) holder.itemView;
        // Headers are drawn as expanded, and no view is passed for reuse.
        View view = child[position] < 0
                ? rows.getGroupView(group[position], true, null, frame)
                : rows.getChildView(group[position], child[position], false, null, frame);
        // Drops the view from the previous binding so the frame holds just the new one.
        frame.removeAllViews();
        frame.addView(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
