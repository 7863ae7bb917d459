/*
 * Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessagesList (ChatKit is not served by any registry
 * here): a RecyclerView showing the newest message at the bottom, asking the adapter for older messages when
 * the top comes near (once per growth of the list).
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.stfalcon.chatkit.commons.models.IMessage;

public class MessagesList extends RecyclerView {
    private static final int VISIBLE_THRESHOLD = 5;

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <MESSAGE extends IMessage> void setAdapter(final MessagesListAdapter<MESSAGE> adapter) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        setLayoutManager(layoutManager);
        adapter.layoutManager = layoutManager;
        addOnScrollListener(new OnScrollListener() {
            private int page = 0;
            private int previousTotal = 0;
            private boolean loading = true;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int total = layoutManager.getItemCount();
                if (loading && total > previousTotal) {
                    loading = false;
                    previousTotal = total;
                }
                if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD > total) {
                    loading = true;
                    adapter.loadMore(++page, total);
                }
            }
        });
        super.setAdapter(adapter);
    }
}
