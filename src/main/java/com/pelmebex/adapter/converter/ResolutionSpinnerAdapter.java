/*
 * Spinner adapter that shows each string from the given list with the platform's simple spinner
 * layouts, in both the closed view and the drop-down, with text size set to 18 (in sp, the default
 * unit of TextView.setTextSize(float)).
 */
package com.pelmebex.adapter.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ResolutionSpinnerAdapter extends ArrayAdapter<String> {

    Context context;
    /**
     * The same list passed to the superclass, so the text read here by position lines up with
     * ArrayAdapter's count.
     */
    List<String> objects;

    public ResolutionSpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        TextView tv = convertView.findViewById(android.R.id.text1);
        tv.setText(objects.get(position));
        tv.setTextSize(18);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        TextView tv = convertView.findViewById(android.R.id.text1);
        tv.setText(objects.get(position));
        tv.setTextSize(18);
        return convertView;
    }
}
