/*
 * Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessagesListAdapter (ChatKit is not served by any
 * registry here): holds the messages newest first (the list shows them bottom-up), rows made by MessageHolders.
 */
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each position maps to exactly one message. Unlike ChatKit, this adapter inserts no date header
 * rows between days.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder<MESSAGE>> {
    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    RecyclerView.LayoutManager layoutManager;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public MessageHolders.BaseMessageViewHolder<MESSAGE> onCreateViewHolder(ViewGroup parent, int viewType) {
        return (MessageHolders.BaseMessageViewHolder<MESSAGE>) holders.create(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MessageHolders.BaseMessageViewHolder<MESSAGE> holder, int position) {
        final MESSAGE message = items.get(position);
        holder.imageLoader = imageLoader;
        holder.onBind(message);
        holder.itemView.setOnClickListener(v -> {
            if (onMessageClickListener != null)
                onMessageClickListener.onMessageClick(message);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Adds the newest message at the bottom. */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && layoutManager != null)
            layoutManager.scrollToPosition(0);
    }

    /** Adds older messages, given newest first, above the others. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse)
            Collections.reverse(older);
        int start = items.size();
        items.addAll(older);
        notifyItemRangeInserted(start, older.size());
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    void loadMore(int page, int totalItemsCount) {
        if (loadMoreListener != null)
            loadMoreListener.onLoadMore(page, totalItemsCount);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }
}
