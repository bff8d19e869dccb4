/*
 * Binds document rows to a ListView, each showing the document's name, type name and creation
 * date; setDocuments and clearDocuments change only the adapter's own list, so the caller calls
 * notifyDataSetChanged afterwards.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.bbc.dataModels.Document;
import com.example.bbc.ipos.R;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class DocumentsAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Document> documents = new ArrayList<>();

    public DocumentsAdapter(Context context) {
        // Kept for formatting the creation date in getView.
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDocuments(List<Document> documents) {
        this.documents.clear();
        // Copies the entries instead of keeping the caller's list.
        this.documents.addAll(documents);
    }

    public void clearDocuments() {
        this.documents.clear();
    }

    @Override
    public int getCount() {
        return documents.size();
    }

    @Override
    public Document getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return documents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Inflate and build a holder only for a new row; a recycled row brings its holder in its
        // tag.
        if (view == null) {
            view = inflater.inflate(R.layout.custom_cell_documents, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Document document = documents.get(position);
        holder.tvDocumentName.setText(document.Name);
        holder.tvDocumentType.setText(document.DocumentTypeName);
        // A null CreateTime sets null text, which clears any date a recycled row still showed.
        holder.tvDocumentDate.setText(document.CreateTime != null ? Util.dateToMaterialDesignString(document.CreateTime, context) : null);
        return view;
    }

    class ViewHolder {
        TextView tvDocumentName, tvDocumentType, tvDocumentDate;

        ViewHolder(View v) {
            tvDocumentName = v.findViewById(R.id.tvDocumentName);
            tvDocumentType = v.findViewById(R.id.tvDocumentType);
            tvDocumentDate = v.findViewById(R.id.tvDocumentDate);
        }
    }
}
