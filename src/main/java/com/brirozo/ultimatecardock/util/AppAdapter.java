package com.brirozo.ultimatecardock.util;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brirozo.ultimatecardock.R;

import java.util.ArrayList;

/**
 * Rows of the app pickers; each row is an AppItemHolder that acts on its host when clicked.
 */
public class AppAdapter extends RecyclerView.Adapter<AppItemHolder> {

    private final Context context;
    private final ArrayList<LaunchItem> items;
    private final boolean settingsMode;
    private final int mode;
    private final FragmentActivity host;

    public AppAdapter(Context context, ArrayList<LaunchItem> items, boolean settingsMode, int mode, FragmentActivity host) {
        this.context = context;
        this.items = items;
        this.settingsMode = settingsMode;
        this.mode = mode;
        this.host = host;
    }

    @Override
    public AppItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppItemHolder(context, LayoutInflater.from(context).inflate(R.layout.app_item, parent, false), settingsMode, mode, host);
    }

    @Override
    public void onBindViewHolder(AppItemHolder holder, int position) {
        holder.bindItem(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
