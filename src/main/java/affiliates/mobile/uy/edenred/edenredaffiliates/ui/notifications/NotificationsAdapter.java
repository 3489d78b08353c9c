/*
 * Binds a list of notification messages to RecyclerView rows and gives each row two click
 * behaviours. In normal mode, a row click marks the message read, redraws the list so its title
 * font changes from bold to regular, and opens NotificationDetailActivity for that id. In
 * selection mode, a checkbox is shown and clicks toggle each message's selected flag, which
 * callers read back through getNotifications. All changes are written straight into the
 * NotificationMessage objects of the list passed to the constructor.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.notifications;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.NotificationMessage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder>
{

    // ======================================================================================
    // DATA MODEL
    // ======================================================================================
    private List<NotificationMessage> mNotifications;
    private Activity mActivity;
    /**
     * Request code given to startActivityForResult; the result comes back to mActivity's
     * onActivityResult with this value.
     */
    private static final int REQUEST_NOTIFICATION_DETAIL = 1020;
    /**
     * Shared by every row. It changes only through toggleSelectionMode, which rebinds all rows so
     * their checkbox and click behaviour follow.
     */
    private boolean selectionMode = false;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title, text, date;
        private CheckBox itemSelected;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.notification_item_title);
            text = v.findViewById(R.id.notification_item_text);
            date = v.findViewById(R.id.notification_item_date);
            itemSelected = v.findViewById(R.id.itemSelected);
        }
    }

    // Provide a suitable constructor (depends on the kind of data set)
    public NotificationsAdapter(Activity activity, List<NotificationMessage> myDataset) {
        // Keeps the caller's list itself, so the caller and this adapter see the same objects and
        // the same size.
        mNotifications = myDataset;
        mActivity = activity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_notification, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Listeners are set again on every bind and capture this message, so a recycled row always
        // acts on the item now at its position.
        final NotificationMessage notification = mNotifications.get(position);
        final Context context = holder.itemView.getContext();

        // A read message gets the regular font and an unread one gets bold, so the title weight
        // marks unread items.
        holder.title.setText(notification.getMessageTitle());

        // Set read/unread font
        if (notification.isRead())
            CalligraphyUtils.applyFontToTextView(context, holder.title, context.getString(R.string.app_font_regular));
        else
            CalligraphyUtils.applyFontToTextView(context, holder.title, context.getString(R.string.app_font_bold));

        holder.text.setText(notification.getMessageText());
        holder.date.setText(notification.getDate());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items whose uid is 0 or negative ignore clicks in both modes.
                if(selectionMode) {
                    // Toggle selected
                    if (notification.getUid() > 0) {
                        notification.setSelected(!notification.isSelected());
                        holder.itemSelected.setChecked(notification.isSelected());
                    }
                } else {
                    // open detail screen
                    // mark as read
                    if (notification.getUid() > 0) {
                        notification.setRead(true);
                        // Rebinds all rows so this row's title switches to the regular font before
                        // the detail screen opens.
                        notifyDataSetChanged();
                        // launch notification detail
                        openNotificationDetail(notification.getUid());
                    }
                }
            }
        });

        if (selectionMode) {
            holder.itemSelected.setVisibility(View.VISIBLE);
            // The checkbox click copies the box's new checked state into the message, matching the
            // toggle done by a row click.
            holder.itemSelected.setChecked(notification.isSelected());
            holder.itemSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notification.setSelected(holder.itemSelected.isChecked());
                }
            });
        } else {
            // GONE removes the checkbox from layout, so rows in normal mode take no space for it.
            holder.itemSelected.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mNotifications.size();
    }

    public void toggleSelectionMode() {
        selectionMode = !selectionMode;
        // A full rebind is needed because every visible row must show or hide its checkbox and
        // switch its click behaviour.
        notifyDataSetChanged();
    }

    public boolean getSelectionMode() { return selectionMode; }

    public List<NotificationMessage> getNotifications() { return mNotifications; }

    private void openNotificationDetail(int notificationMessageId) {
        Intent intent = new Intent(mActivity, NotificationDetailActivity.class);
        intent.putExtra(NotificationDetailActivity.NOTIFICATION_ID_EXTRA, notificationMessageId);
        mActivity.startActivityForResult(intent, REQUEST_NOTIFICATION_DETAIL);
    }
}
