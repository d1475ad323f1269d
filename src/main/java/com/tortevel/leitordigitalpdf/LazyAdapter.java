package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter over the caller's list of messages, each a map with "title" and "text", one row each.
 */
public class LazyAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater;

    public LazyAdapter(Activity activity, ArrayList<HashMap<String, String>> d) {
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);

        HashMap<String, String> mensagem = data.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(mensagem.get("title"));
        ((TextView) row.findViewById(android.R.id.text2)).setText(mensagem.get("text"));

        return row;
    }
}
