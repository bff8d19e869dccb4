/*
 * Shows the contacts held in the shared State.Instance.contacts list as rows of an AdapterView.
 * Count, items and row data are read straight from that list, so the adapter keeps no copy of its
 * own. Each row shows a contact's full name and main info. Its delete button passes the row
 * position to the ListViewEventListener, which decides what deleting means.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.example.bbc.dataModels.Contact;
import com.example.bbc.interfaces.ListViewEventListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;

public class ContactsAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final ListViewEventListener listener;

    public ContactsAdapter(Context context, ListViewEventListener listener)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        return State.Instance.contacts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return State.Instance.contacts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so position is the only thing that tells rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        ViewHolder holder;
        // A row view is inflated only when none is handed in for reuse; its ViewHolder is stored
        // in the tag so reused rows skip the findViewById lookups.
        if (view == null)
        {
            view = inflater.inflate(R.layout.custom_cell_contacts, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else
        {
            holder = (ViewHolder) view.getTag();
        }
        try
        {
            Contact currentContact = State.Instance.contacts.get(position);
            // The click listener is set again on every bind because a reused row may now stand for
            // a different position; the position captured here is the one sent to the listener.
            holder.btDelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    listener.onDeleteButtonClick(position);
                }
            });
            // Visibility changes only when the button carries an Integer tag: the matching row
            // shows the button and every other row hides it; without a tag the button keeps its
            // previous visibility.
            Integer btDeletePosition = (Integer) holder.btDelete.getTag();
            if (btDeletePosition != null)
            {
                if (position == btDeletePosition.intValue())
                {
                    holder.btDelete.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.btDelete.setVisibility(View.GONE);
                }
            }
            holder.tvContactFullName.setText(currentContact.getFullName());
            holder.tvContactInfo.setText(currentContact.getMainInfo());
            return  view;
        }
        catch (Exception e)
        {
            // Any failure, for example a position past the end of the shared list, returns the row
            // with whatever it already showed instead of throwing.
            return view;
        }
    }

    public class ViewHolder
    {
        public Button btDelete;
        TextView tvContactFullName;
        TextView tvContactInfo;

        ViewHolder(View v)
        {
            btDelete = v.findViewById(R.id.btDelete);
            tvContactFullName = v.findViewById(R.id.tvContactFullName);
            tvContactInfo = v.findViewById(R.id.tvContactInfo);
        }
    }
}
