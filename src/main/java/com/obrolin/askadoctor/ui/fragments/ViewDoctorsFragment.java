/*
 * Shows all stored doctors in a list sorted by name, loaded from the MDContract user content URI
 * through a CursorLoader. onAttach stores the host activity, and onActivityCreated starts the load
 * through that activity's framework LoaderManager. The loader callbacks create or update a
 * DoctorsAdapter and attach it to the ListView. Tapping a row opens DoctorProfileActivity with
 * that row's device_id, and the add button opens AddDoctorActivity.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.ui.activities.AddDoctorActivity;
import com.obrolin.askadoctor.ui.activities.DoctorProfileActivity;
import com.obrolin.askadoctor.ui.adapter.DoctorsAdapter;
import com.obrolin.askadoctor.ui.views.CustomButton;
import com.obrolin.askadoctor.ui.views.CustomEditText;
import com.obrolin.askadoctor.utils.CursorLoaderConstants;

public class ViewDoctorsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private CustomEditText edtSearchDoctors;
    private ListView lstDoctors;
    private CustomButton btnAddDoctor;

    private DoctorsAdapter doctorsAdapter;
    /**
     * Set in onAttach. The click handlers, the loader and the adapter all use it as their Context.
     */
    private AppCompatActivity mActivityContext;

    public static ViewDoctorsFragment newInstance() {
        ViewDoctorsFragment fragment = new ViewDoctorsFragment();
        return fragment;
    }

    public ViewDoctorsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        startLoader();
    }

    /**
     * Public so that callers can force a reload. The first call creates the loader with
     * initLoader; later calls use restartLoader, which runs a new query instead of handing back
     * the cached cursor. Before onAttach it does nothing.
     */
    public void startLoader() {

        if (mActivityContext != null) {
            Loader<Cursor> loader = mActivityContext.getLoaderManager().getLoader(CursorLoaderConstants.DOCTOR_LIST_CURSOR_LOADER);
            if (loader == null)
                mActivityContext.getLoaderManager().initLoader(CursorLoaderConstants.DOCTOR_LIST_CURSOR_LOADER, null, this);
            else
                mActivityContext.getLoaderManager().restartLoader(CursorLoaderConstants.DOCTOR_LIST_CURSOR_LOADER, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_view_doctors, container, false);

        edtSearchDoctors = (CustomEditText) rootView.findViewById(R.id.edt_search);
        lstDoctors = (ListView) rootView.findViewById(R.id.lst_doctors);

        btnAddDoctor = (CustomButton) rootView.findViewById(R.id.btn_add_doctor);

        btnAddDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivityContext, AddDoctorActivity.class);
                mActivityContext.startActivity(intent);
            }
        });

        lstDoctors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item at a position is its cursor moved to that row, so the column
                // read below comes from the tapped doctor.
                Cursor cursor = (Cursor) doctorsAdapter.getItem(position);

                // The device id looked up by column name is the only value passed to the profile
                // screen under the "device_id" extra.
                String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));

                Intent doctorProfileIntent = new Intent(mActivityContext, DoctorProfileActivity.class);
                doctorProfileIntent.putExtra("device_id", deviceId);
                startActivity(doctorProfileIntent);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivityContext = (AppCompatActivity) context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader loader = null;
        switch (id) {

            case CursorLoaderConstants.DOCTOR_LIST_CURSOR_LOADER:

                // Null projection, selection and selection arguments query every column of every
                // row. The "name ASC" sort order sets the list order.
                loader = new CursorLoader(mActivityContext, MDContract.UserEntry.CONTENT_URI,
                        null, null, null, "name ASC");
                break;

            default:
                // Ids other than the doctor-list id get no loader.
                loader = null;
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {

            case CursorLoaderConstants.DOCTOR_LIST_CURSOR_LOADER:

                // The first result creates the adapter with flags 0. Later results, for example
                // after startLoader restarts the loader, swap the new cursor into the same adapter
                // so the list keeps its adapter.
                if (doctorsAdapter == null)
                    doctorsAdapter = new DoctorsAdapter(mActivityContext, data, 0);
                else
                    doctorsAdapter.swapCursor(data);

                // The adapter is attached only when the list has none. A list from a recreated
                // view starts without one, so it gets the existing adapter again.
                if (lstDoctors.getAdapter() == null)
                    lstDoctors.setAdapter(doctorsAdapter);

                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        switch (loader.getId()) {

            case CursorLoaderConstants.DOCTOR_LIST_CURSOR_LOADER:

                // Swapping in null drops the adapter's reference to the cursor the loader is about
                // to release. The list becomes empty until the next result arrives.
                if (doctorsAdapter != null)
                    doctorsAdapter.swapCursor(null);
                break;

            default:
                break;
        }
    }
}
