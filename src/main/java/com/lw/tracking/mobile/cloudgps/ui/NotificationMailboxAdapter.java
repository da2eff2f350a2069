/*
 * Adapter for a list of notification rows. Each row shows the notification's entry time as its
 * header, an icon chosen by the notification type, and a message text taken from a
 * per-notification map. Rows are inflated once and then recycled through a ViewHolder kept in the
 * view's tag, so reused rows only have their data bound again. The list passed in is held by
 * reference, so a caller that appends to it and then calls notifyDataSetChanged sees the new rows.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lw.plsapidal.model.entities.payload.NotificationPayload;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class NotificationMailboxAdapter extends BaseAdapter
{
    /**
     * Held by reference: the count and item lookups read the caller's list live.
     */
    private List<NotificationPayload> items;

    private Context context;

    public NotificationMailboxAdapter(Context context,List<NotificationPayload> items)
    {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an id follows its row position, not the notification.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater  mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        // A null convertView means no recycled row is available. One is inflated and its three
        // child views are cached in a holder, so later binds skip findViewById.
        if(convertView == null){

            convertView =  mInflater.inflate(R.layout.notification_mailbox_item,parent,false);

            holder = new ViewHolder();
            holder.txtNotificationHeader = (TextView)convertView.findViewById(R.id.txtNotificationHeader);
            holder.notificationIcon = (ImageView)convertView.findViewById(R.id.notificacionIcon);
            holder.txtNotificationDescription = (TextView)convertView.findViewById(R.id.txtNotificationDescription);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        NotificationPayload item = (NotificationPayload) getItem(position);

        // Formatted with the default locale, so weekday and month names follow the device
        // language. The pattern gives the full weekday name, a two-digit day, the short month, a
        // four-digit year and the time in 24-hour form.
        DateFormat dateFormat = new SimpleDateFormat("EEEE dd MMM, yyyy - HH:mm", Locale.getDefault());
        String dateString = dateFormat.format(item.entryTime);

        holder.txtNotificationHeader.setText(dateString);

        // Basic and smart notifications share one icon; only these five types set an icon.
        if(item.type ==  Main.PushTypes.MaintenanceReminder)
        {
            Drawable icon =  context.getResources().getDrawable(R.drawable.maintenance_payload_icon);
            holder.notificationIcon.setImageDrawable(icon);
        } else if(item.type ==  Main.PushTypes.DeviceCommandResponse){
            Drawable icon =  context.getResources().getDrawable(R.drawable.command_info_icon);
            holder.notificationIcon.setImageDrawable(icon);
        }else if(item.type ==  Main.PushTypes.DeviceAlert)
        {
            Drawable icon =  context.getResources().getDrawable(R.drawable.alert_payload_icon);
            holder.notificationIcon.setImageDrawable(icon);
        }else if(item.type ==  Main.PushTypes.BasicNotification){
            Drawable icon =  context.getResources().getDrawable(R.drawable.basic_payload_icon);
            holder.notificationIcon.setImageDrawable(icon);
        }else if(item.type ==  Main.PushTypes.SmartNotification){
            Drawable icon =  context.getResources().getDrawable(R.drawable.basic_payload_icon);
            holder.notificationIcon.setImageDrawable(icon);
        }

        // Localized messages are looked up under the device language code, such as "en"; all
        // others use the fixed key "message".
        if(item.isLocalized)
        {
            CharSequence text = (CharSequence) item.message.get( context.getResources().getConfiguration().locale.getLanguage());
            holder.txtNotificationDescription.setText(text);
        }
        else
        {
            CharSequence text = (CharSequence) item.message.get("message");
            holder.txtNotificationDescription.setText(text);
        }

        return convertView;
    }

    /**
     * Caches a row's child views; stored as that row's tag so each recycled row carries its own
     * holder.
     */
    private class ViewHolder
    {
        TextView     txtNotificationHeader;
        TextView     txtNotificationDescription;
        ImageView    notificationIcon;
    }
}
