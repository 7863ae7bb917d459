/*
 * Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessageHolders (ChatKit is not served by any registry
 * here): the default text and image rows, and content types registered with their own holders and layouts.
 * Its row layouts (item_incoming/outcoming_text/image_message) live in the app's res/layout.
 */
package com.stfalcon.chatkit.messages;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellator.nr3akom.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class MessageHolders {
    private static final int VIEW_TYPE_TEXT_MESSAGE = 131;
    private static final int VIEW_TYPE_IMAGE_MESSAGE = 132;

    /** Each registered content type is {Byte type, incoming holder, incoming layout, outcoming holder, outcoming layout, checker}. */
    private final List<Object[]> contentTypes = new ArrayList<>();

    public <TYPE extends MessageContentType> MessageHolders registerContentType(
            byte type,
            Class<? extends BaseMessageViewHolder<TYPE>> incomingHolder, @LayoutRes int incomingLayout,
            Class<? extends BaseMessageViewHolder<TYPE>> outcomingHolder, @LayoutRes int outcomingLayout,
            ContentChecker<?> contentChecker) {
        contentTypes.add(new Object[]{type, incomingHolder, incomingLayout, outcomingHolder, outcomingLayout, contentChecker});
        return this;
    }

    /** Positive for incoming rows, negative for the sender's own. */
    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, String senderId) {
        int type = VIEW_TYPE_TEXT_MESSAGE;
        if (message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null) {
            type = VIEW_TYPE_IMAGE_MESSAGE;
        } else if (message instanceof MessageContentType) {
            for (Object[] contentType : contentTypes)
                if (((ContentChecker<IMessage>) contentType[5]).hasContentFor(message, (Byte) contentType[0])) {
                    type = (Byte) contentType[0];
                    break;
                }
        }
        return message.getUser().getId().contentEquals(senderId) ? -type : type;
    }

    /**
     * Builds only text, image and registered content rows. ChatKit also creates date header rows,
     * which this stub never makes.
     */
    BaseMessageViewHolder<?> create(ViewGroup parent, int viewType) {
        boolean outcoming = viewType < 0;
        int type = Math.abs(viewType);
        Class<?> holder = outcoming ? OutcomingTextMessageViewHolder.class : IncomingTextMessageViewHolder.class;
        int layout = type == VIEW_TYPE_IMAGE_MESSAGE
                ? (outcoming ? R.layout.item_outcoming_image_message : R.layout.item_incoming_image_message)
                : (outcoming ? R.layout.item_outcoming_text_message : R.layout.item_incoming_text_message);
        for (Object[] contentType : contentTypes)
            if ((Byte) contentType[0] == type) {
                holder = (Class<?>) contentType[outcoming ? 3 : 1];
                layout = (Integer) contentType[outcoming ? 4 : 2];
            }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        try {
            return (BaseMessageViewHolder<?>) holder.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        protected ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }

        /** Fills whichever of the standard ChatKit views the row's layout has. */
        public void onBind(MESSAGE message) {
            TextView text = itemView.findViewById(R.id.messageText);
            if (text != null)
                text.setText(message.getText());
            TextView time = itemView.findViewById(R.id.messageTime);
            if (time != null)
                time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            ImageView avatar = itemView.findViewById(R.id.messageUserAvatar);
            // ChatKit hides the avatar when no image loader is set or the user has no avatar URL.
            // This stub always calls the loader, so a row with an avatar view and no loader
            // throws.
            if (avatar != null)
                imageLoader.loadImage(avatar, message.getUser().getAvatar());
            ImageView image = itemView.findViewById(R.id.image);
            if (image != null)
                imageLoader.loadImage(image, ((MessageContentType.Image) message).getImageUrl());
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
