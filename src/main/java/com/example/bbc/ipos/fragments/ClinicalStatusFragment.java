/*
 * Lists clinical statuses (shown under the prescriptions title) in a ListView that loads more rows
 * as the user scrolls. Rows live in the shared State.Instance.clinicalStatuses list: each resume
 * requests the first 100, and reaching the bottom requests 20 more from the current size. The
 * fragment only notifies the adapter after each response. It reads the shared list to decide when
 * to page and which row was tapped, and loadingData keeps at most one page request in flight.
 */
package com.example.bbc.ipos.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.bbc.adapters.ClinicalStatusAdapter;
import com.example.bbc.dataModels.ClinicalStatus;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.activities.ClinicalStatusDetailsActivity;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

public class ClinicalStatusFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    View view;
    Activity activity;
    ClinicalStatusAdapter adapter;
    ListView lvClinicalStatus;

    /**
     * Set by onScroll before a page request. It is cleared on error, or on a success whose data is
     * true; any other success leaves it set, which blocks further page loads.
     */
    boolean loadingData = false;

    OnRequestListener requestListener = new OnRequestListener() {
        @Override
        public void onSuccessfulResponse(Object data, State.RequestType requestType) {
            adapter.notifyDataSetChanged();

            // data is treated as a Boolean flag; null or false keeps loadingData set.
            if (data != null && (boolean) data) {
                loadingData = false;
            }
        }

        @Override
        public void onError(String errorMessage) {
            loadingData = false;
            adapter.notifyDataSetChanged();
            Util.showToastMessage(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        activity.setTitle(R.string.GeneralPrescriptions);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_clinical_status, container, false);

        bindControls();
        setAdapters();
        setListeners();

        return view;
    }

    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        if (view.getId() == R.id.lvClinicalStatus) {
            // Paging starts only once the list holds at least 100 rows. For example, with 100
            // rows, 92 as the first visible row and 8 visible rows, 92 + 8 = 100 meets the bottom,
            // so 20 rows are requested from offset 100.
            if (State.Instance != null && firstVisibleItem + visibleItemCount >= State.Instance.clinicalStatuses.size()) {
                //load more data when we reach the bottom of the list
                if (State.Instance.clinicalStatuses.size() >= 100) {
                    if (!loadingData) {
                        loadingData = true;

                        State.Instance.loadClinicalStatuses(activity, 20, State.Instance.clinicalStatuses.size(), null, requestListener);
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads from offset 0, discarding any paging position reached earlier.
        State.Instance.loadClinicalStatuses(activity, 100, 0, null, requestListener);
    }

    private void bindControls() {
        lvClinicalStatus = view.findViewById(R.id.lvClinicalStatus);
    }

    private void setAdapters() {
        adapter = new ClinicalStatusAdapter(activity, true);
        lvClinicalStatus.setAdapter(adapter);
    }

    private void setListeners() {
        lvClinicalStatus.setOnItemClickListener(this);
        lvClinicalStatus.setOnScrollListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position is checked against the shared list because it can change size between a tap
        // and its handling.
        if (State.Instance.clinicalStatuses.size() > position) {
            ClinicalStatus clinicalStatus = State.Instance.clinicalStatuses.get(position);
            Intent intent = new Intent(activity.getApplicationContext(), ClinicalStatusDetailsActivity.class);
            intent.putExtra("ClinicalStatus", clinicalStatus);
            intent.putExtra("IsNew", false);
            startActivity(intent);
        }
    }
}
