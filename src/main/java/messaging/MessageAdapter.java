/*
 * Binds each ChatMessage of the list to a two-line row, reusing recycled rows; the list is held,
 * not copied, so its changes show once the adapter is notified.
 */
package messaging;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** The messages of CyChatMessage's list: the writer's name over the text, this user's own on the right. */
public class MessageAdapter extends BaseAdapter {
    private final Context context;
    private final List messages;

    public MessageAdapter(Context context, List messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a different message once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ChatMessage message = (ChatMessage) messages.get(position);
        TextView name = view.findViewById(android.R.id.text1);
        TextView body = view.findViewById(android.R.id.text2);
        name.setText(message.name);
        body.setText(message.body);
        // Set on every bind, since a recycled row keeps the side of the message it showed before.
        int side = message.mine ? Gravity.END : Gravity.START;
        name.setGravity(side);
        body.setGravity(side);
        return view;
    }
}
