/*
 * Fills each row of a doctor search list from the caller's list of ConnectedUser items, reusing
 * row views through a view holder. A real doctor row shows "Dr." before the name, the speciality
 * and a not-accepting-new-patients note when that applies. A PseudoConnectedUser row becomes an
 * offer to add a doctor by mobile number, naming the typed name when there is one.
 */
package com.obrolin.askadoctor.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.ui.elements.PseudoConnectedUser;

import java.util.List;

/**
 * Doctor search results over the caller's list, which is shown as it is changed in place. A
 * PseudoConnectedUser row offers adding the typed name by mobile number instead.
 */
public class DocSearchAdapter extends ArrayAdapter<ConnectedUser> {

    /**
     * Used to inflate rows and to format the add-by-number text.
     */
    private final Activity mActivity;
    /**
     * The row layout; it must contain the three TextView ids the holder looks up.
     */
    private final int layoutId;

    /**
     * The adapter shows the passed list as it is, so the caller changes that list in place.
     */
    public DocSearchAdapter(Activity activity, int layoutId, List<ConnectedUser> connectedUsers) {
        super(activity, layoutId, connectedUsers);
        this.mActivity = activity;
        this.layoutId = layoutId;
    }

    /**
     * Views are recycled, so each branch sets every field's text and visibility; a field set only
     * in one branch would keep a value from an earlier row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DocViewHolder docViewHolder;
        // Only a new view is inflated and gets a holder stored in its tag; a recycled view brings
        // its holder along.
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(layoutId, parent, false);
            docViewHolder = new DocViewHolder(convertView);
            convertView.setTag(docViewHolder);
        } else {
            docViewHolder = (DocViewHolder) convertView.getTag();
        }

        ConnectedUser connectedUser = getItem(position);
        // Checked before the Dr. branch, since a PseudoConnectedUser is also a ConnectedUser and
        // would otherwise show as a doctor.
        if (connectedUser instanceof PseudoConnectedUser) {
            // Empty or null name: "Add doctor by number" text without a name; otherwise the name
            // is put into the format string.
            if (TextUtils.isEmpty(connectedUser.getName())) {
                docViewHolder.txtDoctorName.setText(R.string.txt_add_doctor_by_number);
            } else {
                docViewHolder.txtDoctorName.setText(mActivity.getString(R.string.txt_add_named_doctor_by_number, connectedUser.getName()));
            }
            // Hides both extra lines; a recycled view from a doctor row could still have them
            // showing.
            docViewHolder.txtSpeciality.setVisibility(View.GONE);
            docViewHolder.txtNotAccepting.setVisibility(View.GONE);
        } else {
            // The prefix is added here, so getName must hold the bare name.
            docViewHolder.txtDoctorName.setText("Dr. " + connectedUser.getName());
            // Shown again because the view may come from an add-by-number row that hid it.
            docViewHolder.txtSpeciality.setVisibility(View.VISIBLE);
            docViewHolder.txtSpeciality.setText(connectedUser.getSpeciality());
            // Such a row cannot be invited; tapping it does nothing.
            docViewHolder.txtNotAccepting.setVisibility(connectedUser.isAcceptingNewPatients() ? View.GONE : View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Holds the three TextViews, so findViewById runs only once per inflated row.
     */
    private class DocViewHolder {
        private final TextView txtDoctorName;
        private final TextView txtSpeciality;
        private final TextView txtNotAccepting;

        public DocViewHolder(View view) {
            txtDoctorName = (TextView) view.findViewById(R.id.txt_doctor_name);
            txtSpeciality = (TextView) view.findViewById(R.id.txt_speciality);
            txtNotAccepting = (TextView) view.findViewById(R.id.txt_not_accepting_patients);
        }
    }
}
