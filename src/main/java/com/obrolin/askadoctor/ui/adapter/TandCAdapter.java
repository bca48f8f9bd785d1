/*
 * Binds a list of TandC items to rows of a caller-given layout, putting each item's number and
 * text into that row's two text views.
 */
package com.obrolin.askadoctor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.elements.TandC;

import java.util.List;

/**
 * Shows each term as its number followed by its text.
 */
public class TandCAdapter extends ArrayAdapter<TandC> {

    /**
     * Layout id from the constructor, used when a row must be inflated; that layout needs
     * txt_tndc_number and txt_tndc_text.
     */
    private int resource;

    public TandCAdapter(Context context, int resource, List<TandC> tandCs) {
        super(context, resource, tandCs);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row handed back by the list is refilled rather than inflated again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        TandC tandC = getItem(position);
        ((TextView) convertView.findViewById(R.id.txt_tndc_number)).setText(tandC.getNumber());
        ((TextView) convertView.findViewById(R.id.txt_tndc_text)).setText(tandC.getTnc());
        return convertView;
    }
}
