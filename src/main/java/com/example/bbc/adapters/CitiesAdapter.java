/*
 * Backs an auto-complete drop-down with city names, matching the typed text as a case-insensitive
 * substring. The constructor keeps the full set in items, while the ArrayAdapter's own list holds
 * only the names on show. Each filtering pass rebuilds suggestions from items, and publishResults
 * then clears the shown list and refills it from that pass's results. getView fills the platform
 * one-line drop-down row with the name at the given position.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CitiesAdapter extends ArrayAdapter<String> {
    private final List<String> items;
    /**
     * Scratch list reused across passes; it is cleared at the start of each non-null filtering
     * pass.
     */
    private final List<String> suggestions;
    private final LayoutInflater inflater;

    public CitiesAdapter(Context context, int textViewResourceId, List<String> items) {
        super(context, textViewResourceId, items);
        this.items = new ArrayList<>(items); // all the names: the adapter's own list holds the filtered ones
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        suggestions = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        // Only a fresh row is inflated and given a holder; a recycled row reuses the holder stored
        // in its tag.
        if (v == null) {
            v = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        String city = getItem(position);
        if (city != null) {
            holder.textView.setText(city);

        }
        return v;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    private final Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return (String) (resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint yields empty results with count 0, which publishResults treats as
            // nothing to show and so leaves the current list as it is.
            if (constraint != null) {
                suggestions.clear();
                getItem(0);
                for (String city : items) {
                    // Both sides are lowercased before the substring test, so typing "AN" matches
                    // "Milan".
                    if (city.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(city);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = new ArrayList<>(suggestions); // a copy: the next pass refills suggestions while this one is shown
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<String> filterList = (ArrayList<String>) results.values;
            // When nothing matches, count is 0 and the previous suggestions stay on screen instead
            // of being emptied.
            if (results.count > 0) {
                clear();
                for (String city : filterList) {
                    add(city);
                    notifyDataSetChanged();
                }
            }
        }
    };

    private class ViewHolder {
        TextView textView;

        ViewHolder(View v) {
            textView = (TextView) v.findViewById(android.R.id.text1);
        }
    }
}
