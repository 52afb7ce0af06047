/*
 * Binds a list of NotificationData to inbox rows for a RecyclerView. setItems shares its list with
 * the caller, and long-press deletion removes entries from that same list after removing them from
 * NotificationStore. A tap asks the notification's action to build an Intent and starts it if one
 * is returned.
 */
package org.zenvevex.neshan.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.notification.NotificationData;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.tools.c.ImageCache;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * The notification inbox: one row per stored notification with its date (subText), title, text
 * and large icon. A tap opens what the notification's action opens; a long press deletes it from
 * the store and the list.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    /**
     * Used for inflation, fonts, image loading, the store and startActivity.
     */
    private final Context context;
    /**
     * Starts empty so getItemCount is 0 before setItems is called.
     */
    private List<NotificationData> items = new ArrayList<>();

    public NotificationAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is kept, not copied, so long-press deletes also remove from it.
     */
    public void setItems(List<NotificationData> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false);
        // Fonts are set once per created row, not on every bind.
        TypefaceManager.applyFontToViews(context, (ViewGroup) view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Listeners are set again on every bind, so a recycled row always acts on the item it
        // currently shows.
        final NotificationData data = items.get(position);
        holder.titleView.setText(data.title);
        holder.contentView.setText(data.text);
        holder.dateView.setText(data.subText);
        // The else branch resets the icon, since a recycled row could otherwise keep the previous
        // item's picture.
        if (StringUtils.hasText(data.largeIconText)) {
            ImageCache.getDiskCache(context).load(data.largeIconText).into(holder.iconView);
        } else {
            holder.iconView.setImageResource(R.drawable.ic_notification);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Actions with no intent (none, or a missing app) do nothing.
                Intent intent = data.action.createIntent(context, data.intent, data.actionData);
                if (intent != null) {
                    try {
                        // When no activity can handle the intent, the exception is logged and the
                        // tap does nothing.
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NotificationStore.getInstance(context).removeMessage(data);
                // Read at press time rather than from the bind-time position, because earlier
                // removals shift later rows.
                int index = holder.getAdapterPosition();
                items.remove(index);
                notifyItemRemoved(index);
                // Returning true consumes the press so the click listener does not also fire.
                return true;
            }
        });
    }

    /**
     * Looks up the row's four views once, so binds do not search the tree.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView contentView;
        final TextView dateView;
        final ImageView iconView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            contentView = (TextView) itemView.findViewById(R.id.tvContent);
            dateView = (TextView) itemView.findViewById(R.id.tvDate);
            iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
        }
    }
}
