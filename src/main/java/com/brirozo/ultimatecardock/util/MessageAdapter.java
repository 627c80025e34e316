/*
 * Binds MessageItem entries to rows of the message_item layout and reuses row views through a view
 * holder kept in each row's tag. Each row shows the label, message and time in the shared
 * Functions typeface. It picks an icon by comparing the item's type to "sms" or to a set of app
 * package names. The row's delete button removes that position from Functions.appList and
 * refreshes both this adapter and Functions.appListAdapter, so those two must stay in step.
 */
package com.brirozo.ultimatecardock.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MessageAdapter extends ArrayAdapter<MessageItem> {

    /**
     * getView does not use rid; it always inflates message_item itself. The resource is only
     * handed to ArrayAdapter.
     */
    public MessageAdapter(Context c, int rid, ArrayList<MessageItem> items) {
        super(c, rid, items);
    }
    /**
     * Holds the row's child views in the row's tag, so a recycled row skips its findViewById
     * lookups.
     */
    private static class MessageViewHolder {
        TextView   label;
        TextView   message;
        TextView   time;
        ImageView  icon;
        ImageView  deleteButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        // With no recycled row, a new one is inflated without attaching it to parent, because the
        // list adds the row itself.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            holder = new MessageViewHolder();

            convertView = inflater.inflate(R.layout.message_item, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.label);
            holder.message = (TextView) convertView.findViewById(R.id.msg);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.deleteButton = (ImageView)convertView.findViewById(R.id.delete);

            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder that this method stored in its tag.
            holder = (MessageViewHolder) convertView.getTag();
        }

        MessageItem item;

        // If the list shrank after the row was requested, for example after a delete, getItem
        // throws and the row is returned as it was, still showing its earlier content.
        try {
            item = getItem(position);
        } catch (
                IndexOutOfBoundsException e) {
            return convertView;
        }

        if (item != null) {
            // Nothing is bound unless the inflated layout has a label view.
            if(holder.label != null) {
                holder.label.setTypeface(Functions.textTypeface);
                holder.message.setTypeface(Functions.textTypeface);
                holder.time.setTypeface(Functions.textTypeface);
                holder.label.setText(item.label);
                holder.message.setText(item.message);
                // Time is shown in 24-hour form, 00:05 to 23:59.
                Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                cal.setTimeInMillis(item.time);
                String date = DateFormat.format("HH:mm", cal).toString();
                holder.time.setText(date);

                // Each type is checked on its own, so at most one icon is set. An unknown type
                // sets none, and a recycled row then keeps its previous item's icon.
                if (item.type.equals("sms")) {
                    holder.icon.setBackgroundResource(R.drawable.qsms);
                }

                if (item.type.equals("com.whatsapp")) {
                    holder.icon.setBackgroundResource(R.drawable.qwhatsapp);
                }

                if (item.type.equals("jp.naver.line.android")) {
                    holder.icon.setBackgroundResource(R.drawable.line);
                }

                if (item.type.equals("com.kakao.talk")) {
                    holder.icon.setBackgroundResource(R.drawable.kakao);
                }

                if (item.type.equals("com.facebook.orca")) {
                    holder.icon.setBackgroundResource(R.drawable.im_fb);
                }

                if (item.type.equals("org.telegram.messenger")) {
                    holder.icon.setBackgroundResource(R.drawable.telegram);
                }

                if (item.type.equals("ch.threema.app")) {
                    holder.icon.setBackgroundResource(R.drawable.threema);
                }
                if (item.type.equals("com.tencent.mm")) {
                    holder.icon.setBackgroundResource(R.drawable.wechat);
                }
                if (item.type.equals("com.bbm")) {
                    holder.icon.setBackgroundResource(R.drawable.bbm);
                }
                if (item.type.equals("com.google.android.gm")) {
                    holder.icon.setBackgroundResource(R.drawable.qgmail);
                }
                if (item.type.equals("com.my.mail")) {
                    holder.icon.setBackgroundResource(R.drawable.em_mymail);
                }
                if (item.type.equals("ru.mail.mailapp")) {
                    holder.icon.setBackgroundResource(R.drawable.em_mailru);
                }
                if (item.type.equals("com.yahoo.mobile.client.android.mail")) {
                    holder.icon.setBackgroundResource(R.drawable.em_yahoomail);
                }
                if (item.type.equals("com.fsck.k9")) {
                    holder.icon.setBackgroundResource(R.drawable.em_k9mail);
                }
                if (item.type.equals("ru.yandex.mail")) {
                    holder.icon.setBackgroundResource(R.drawable.em_yandex);
                }

                if (item.type.equals("me.bluemail.mail")) {
                    holder.icon.setBackgroundResource(R.drawable.bluemail);
                }

                if (item.type.equals("com.android.email")) {
                    holder.icon.setBackgroundResource(R.drawable.em_stockemail);
                }

                // The listener captures this row's position at bind time. It removes from
                // Functions.appList, the queue that backs this adapter.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // If the list is already shorter than the captured position, the
                            // removal throws and is ignored, but both adapters are still told to
                            // refresh.
                            Functions.appList.remove(position);
                        } catch (
                                IndexOutOfBoundsException e) {
                        }
                        MessageAdapter.this.notifyDataSetChanged();
                        Functions.appListAdapter.notifyDataSetChanged();
                    }
                });
            }

        }
        return convertView;
    }
}
