/*
 * Adapts a shared vector of row objects to an AdapterView, counting and fetching items straight
 * from it while handing row creation to a listener supplied by the caller.
 */
package com.tortevel.leitordigitalpdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

public class ItemAdapter extends BaseAdapter {

    /**
     * Callback that builds or refills the row for the given position.
     */
    public interface ItemAdapterListener {
        public View onGetView(int index, View convertView, ViewGroup parent);
    }

    private Context activity;
    private ItemAdapterListener action;
    private LayoutInflater inflater = null;

    // Itens exibidos na lista
    private Vector<Object[]> data;

    // Construtor do gerenciador de itens
    public ItemAdapter(Context mContext,
                       Vector<Object[]> d, ItemAdapterListener act) {
        activity = mContext;
        action = act;
        // Stored as given, so changes the owner makes to the vector show up after
        // notifyDataSetChanged.
        data=d;
        inflater = (LayoutInflater)activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Quantidade de itens
    public int getCount() {
        return data.size();
    }

    // Item na posição indicada
    public Object getItem(int position) {
        return data.get(position);
    }

    // Item
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay stable when the vector changes.
        return position;
    }

    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        return action.onGetView(position, convertView, parent);
    }

}
