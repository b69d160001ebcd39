/*
 * Lists visits for one day and status in a RecyclerView, and opens VisitFragment to add a new one.
 * The date filter (today by default, changed through a date picker) and the status spinner both
 * feed loadVisits. loadVisits asks VisitService for matching visits and rebuilds visitList from
 * the returned maps. A progress bar shows during each request, and an empty result shows the
 * no-data text.
 */
package br.com.allaria.movit.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.adapter.VisitAdapter;
import br.com.allaria.movit.model.Visit;
import br.com.allaria.movit.service.VisitService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VisitListFragment extends Fragment {
    /**
     * Handed to VisitAdapter at creation, then cleared and refilled by loadVisits before the
     * adapter is notified.
     */
    private List<Visit> visitList = new ArrayList<>();
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ArrayAdapter<String> statusAdapter;
    private EditText filterDateEditText;
    private SimpleDateFormat dateFormatter;
    private Spinner spinnerStatus;
    /**
     * Status filter sent with each request: -1 for no filter, 0 for awaiting and 1 for done, the
     * same 0 and 1 that VisitFragment stores.
     */
    String status = "-1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Método para usar o formatador de data
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_visit_list, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new VisitAdapter(visitList));

        Button btnAddVisit = rootView.findViewById(R.id.addVisitButton);
        btnAddVisit.setOnClickListener(v -> {
            // Substituir pelo visitFragment caso o cliente deseje cadastrar uma visita
            VisitFragment visitFragment = new VisitFragment();
            // The form is created without arguments, so it opens in create mode; adding it to the
            // back stack lets its back and save buttons return here.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container_body, visitFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        });

        progressBar = rootView.findViewById(R.id.progressBar);

        filterDateEditText = rootView.findViewById(R.id.filterDateEditText);
        // The default filter is today in dd-MM-yyyy form, which is also the exact text sent to the
        // service.
        String currentDate = dateFormatter.format(new Date());
        filterDateEditText.setText(currentDate);

        filterDateEditText.setOnClickListener(v -> showDatePicker());

        spinnerStatus = rootView.findViewById(R.id.spinnerStatus);

        // Index 0 is only a prompt, so the list position minus one gives the status code.
        String[] statuses = {"Selecione...", "Aguardando", "Concluído"};

        statusAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, statuses);
        spinnerStatus.setAdapter(statusAdapter);

        spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0, 1 and 2 become "-1", "0" and "1", and each selection reloads the
                // list at once.
                status = String.valueOf(position - 1);
                loadVisits();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The first load uses today's date and status "-1", before any selection is made.
        loadVisits();

        return rootView;
    }

    private void showDatePicker() {
        // The picker opens at today, not at the date shown in the filter.
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            filterDateEditText.setText(dateFormatter.format(calendar.getTime()));
            loadVisits(); // Refetch the visits based on the selected date
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    //Busca visitas
    private void loadVisits() {
        progressBar.setVisibility(View.VISIBLE);

        // Sends the filter's text as is, the status string and the activity; the response is
        // handled in the callback, which first hides the progress bar.
        VisitService.getInstance().loadVisits(String.valueOf(filterDateEditText.getText()), status, getActivity(), response -> {
            progressBar.setVisibility(View.GONE);
            if (response.isSuccess()) {
                visitList.clear();
                // Data is expected as a list of maps whose id, status and lgwId values are Integer
                // and whose text fields are String; other types make the casts throw.
                List<Map<String, Object>> visitsData = (List<Map<String, Object>>) (List) response.getData();

                for (Map<String, Object> visitData : visitsData) {
                    Visit visit = new Visit();
                    visit.setId((Integer) visitData.get("id"));
                    visit.setTitle((String) visitData.get("title"));
                    visit.setAddress((String) visitData.get("address"));
                    visit.setStatus((Integer) visitData.get("status"));
                    visit.setLgwId((Integer) visitData.get("lgwId"));
                    visit.setVisitDateTime((String) visitData.get("visitDateTime"));
                    visit.setClientName((String) visitData.get("clientName"));
                    visit.setPreVisitInformation((String) visitData.get("preVisitInformation"));
                    visit.setPostVisitInformation((String) visitData.get("postVisitInformation"));
                    visitList.add(visit);
                }

                recyclerView.getAdapter().notifyDataSetChanged();
                // The no-data text is looked up in the RecyclerView's parent view, so the layout
                // must place it as a sibling of the list.
                TextView tvNoData = ((View) recyclerView.getParent()).findViewById(R.id.tvNoData);

                if(visitList.isEmpty()){
                    tvNoData.setVisibility(View.VISIBLE);
                } else {
                    tvNoData.setVisibility(View.GONE);
                }
            } else {
                // On failure the previous list and no-data state stay as they were; only a toast
                // is shown.
                Toast.makeText(getContext(), "Erro ao carregar as visitas!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
