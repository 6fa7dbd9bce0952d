/*
 * Renders a chat as a RecyclerView list, choosing per message between a layout for the user's own
 * messages and one for everyone else's. The view type returned for each position is itself a
 * layout resource id, so onCreateViewHolder inflates it directly and only compares it with the
 * own-message id to tell the holder which kind it is. Each holder fills the sender picture and
 * name only for other people's messages, and shows just the time for today's messages or date plus
 * time for older ones. addMessage appends at the end and setMessages replaces the whole list.
 */
package it.cnr.iit.smartmobility.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Message;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.Tools;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatroomAdapter extends RecyclerView.Adapter<ChatroomAdapter.ChatMessageViewHolder> {

    private final User user;
    private List<Message> messages;

    /**
     * The layout ids double as view type codes, so no separate mapping between type and layout is
     * needed.
     */
    private static final int MESSAGE_MINE = R.layout.chat_message_mine;
    private static final int MESSAGE_OTHER = R.layout.chat_message_other;

    public ChatroomAdapter(User user, List<Message> messages) {
        this.user = user;
        this.messages = messages;
    }

    public ChatroomAdapter(User user) {
        this(user, new ArrayList<>());
    }

    @Override
    public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ChatMessageViewHolder(view, MESSAGE_MINE == viewType);
    }

    @Override
    public void onBindViewHolder(ChatMessageViewHolder holder, int position) {
        holder.populate(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Which layout a message gets depends on User's equals between the adapter's user and the
        // message sender.
        return user.equals(messages.get(position).sender) ? MESSAGE_MINE : MESSAGE_OTHER;
    }

    public void addMessage(Message message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    public static class ChatMessageViewHolder extends RecyclerView.ViewHolder {

        private final DateFormat timeFormat, dateFormat;
        /**
         * Start of the day in which this holder was built; it is computed once, so a holder kept
         * past midnight still compares against the earlier day.
         */
        private final Date midnight;
        private boolean mine;
        private Context context;
        private TextView text, time, senderName;
        private ImageView senderImage;

        public ChatMessageViewHolder(View itemView, boolean mine) {
            super(itemView);
            this.mine = mine;
            this.context = itemView.getContext();
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            dateFormat = DateFormat.getDateInstance();
            // Clearing hour, minute, second and millisecond of the current time gives today's
            // local midnight, e.g. 14:35:20.123 becomes 00:00:00.000.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            midnight = calendar.getTime();
            senderImage = (CircleImageView) itemView.findViewById(R.id.message_sender_image);
            senderName = (TextView) itemView.findViewById(R.id.message_sender_name);
            text = (TextView) itemView.findViewById(R.id.message_text);
            time = (TextView) itemView.findViewById(R.id.message_time);
        }

        public void populate(Message message) {
            // Sender picture and name are only filled for other people's messages; for own
            // messages those views are left untouched.
            if (!mine) {
                Tools.loadUserImageInView(context, message.sender, senderImage);
                senderName.setText(String.format("%s %s", message.sender.firstname, message.sender.lastname));
            }
            text.setText(message.text);
            // A message sent before today's midnight gets its date in front of the time, e.g. one
            // from yesterday evening shows date and time, while one from this morning shows only
            // the time.
            if (message.messageTime.before(midnight)) {
                time.setText(String.format("%s %s", dateFormat.format(message.messageTime), timeFormat.format(message.messageTime)));
            } else {
                time.setText(timeFormat.format(message.messageTime));
            }
        }
    }
}
