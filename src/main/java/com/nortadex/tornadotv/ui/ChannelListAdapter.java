/*
 * Shows a list of Channel objects as RecyclerView rows, each with its number, name and a logo
 * loaded by Glide. A click on a row passes that row's Channel to the listener given at
 * construction. setCurrentChannelNumber stores the current number and rebinds every row, so only
 * rows with a matching number appear selected. Rows also change opacity when they gain or lose
 * focus.
 */
package com.nortadex.tornadotv.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortadex.tornadotv.R;
import com.nortadex.tornadotv.model.Channel;

import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder> {

    public interface OnChannelSelectedListener {
        void onChannelSelected(Channel channel);
    }

    private final List<Channel> channels;
    private final OnChannelSelectedListener listener;
    /**
     * -1 means no row is selected, unless some channel actually has number -1.
     */
    private int currentChannelNumber = -1;

    public ChannelListAdapter(List<Channel> channels, OnChannelSelectedListener listener) {
        this.channels = channels;
        this.listener = listener;
    }

    public void setCurrentChannelNumber(int number) {
        this.currentChannelNumber = number;
        // A full rebind is needed because both the previously selected row and the newly selected
        // row must redraw.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        Channel channel = channels.get(position);
        holder.number.setText(String.valueOf(channel.getNumber()));
        holder.name.setText(channel.getName());

        Glide.with(holder.logo.getContext())
                .load(channel.getLogoUrl())
                .placeholder(R.drawable.ic_tv_placeholder)
                .error(R.drawable.ic_tv_placeholder)
                .into(holder.logo);

        // The selected state is set to true or false on every bind, so a recycled view does not
        // keep a stale highlight from the channel it showed before.
        holder.root.setSelected(channel.getNumber() == currentChannelNumber);

        // The lambda captures the Channel bound at this position, and the listener must be
        // non-null when a row is clicked.
        holder.root.setOnClickListener(v -> listener.onChannelSelected(channel));

        // Focus visual feedback
        holder.root.setOnFocusChangeListener((v, hasFocus) -> {
            // A focused row is fully opaque and any other row is drawn at 0.85 alpha.
            v.setAlpha(hasFocus ? 1.0f : 0.85f);
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView number;
        TextView name;
        View root;

        ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.channelLogo);
            number = itemView.findViewById(R.id.channelNumber);
            name = itemView.findViewById(R.id.channelName);
            root = itemView;
        }
    }
}
