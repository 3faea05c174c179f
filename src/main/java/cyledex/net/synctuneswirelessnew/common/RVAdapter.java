/*
 * Binds UIMessages to item_message rows for a RecyclerView. The adapter keeps one list and changes
 * it in place: updateList replaces its contents and free empties it. Button clicks go to one
 * listener that can be set or cleared at any time, because every holder reads the current listener
 * when a click happens.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import cyledex.net.synctuneswirelessnew.R;

/**
 * Shows UIMessages: icon, title in the message colour, text, and a button carrying its
 * HELP_BUTTONS value as tag where the message has one.
 */
public class RVAdapter extends RecyclerView.Adapter<RVAdapter.MessageViewHolder> {

    /**
     * The list passed to the constructor is kept and changed in place, so the caller should not go
     * on using it for other purposes.
     */
    private List<UIMessage> messages;
    private View.OnClickListener buttonPressListener = null;

    public RVAdapter(List<UIMessage> messages) {
        this.messages = messages;
    }

    public void setButtonPressListener(View.OnClickListener listener) {
        buttonPressListener = listener;
    }

    /** Copies the list, since the caller clears and refills its own. */
    public void updateList(List<UIMessage> newMessages) {
        // Clears first, so if newMessages is this same list, the result is empty.
        messages.clear();
        messages.addAll(newMessages);
    }

    /**
     * After free the adapter shows no rows, and button clicks do nothing.
     */
    public void free() {
        messages.clear();
        buttonPressListener = null;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        UIMessage m = messages.get(position);
        holder.icon.setImageResource(m.icon);
        holder.title.setText(m.title);
        holder.title.setTextColor(m.color);
        holder.text.setText(m.text);
        // A recycled row may still carry an old tag; hiding the button keeps that stale tag from
        // being clicked.
        if (m.buttonText != null) {
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setText(m.buttonText);
            holder.button.setTag(m.button);
        } else {
            holder.button.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView text;
        final Button button;

        MessageViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.msgicon);
            title = v.findViewById(R.id.msgtitle);
            text = v.findViewById(R.id.msgtext);
            button = v.findViewById(R.id.msgbutton);
            // The listener is looked up when the click happens, not when the holder is created, so
            // changing it later takes effect on rows that already exist.
            button.setOnClickListener(b -> {
                if (buttonPressListener != null) {
                    buttonPressListener.onClick(b);
                }
            });
        }
    }
}
