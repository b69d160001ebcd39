/*
 * Form for creating a visit or editing one passed in through newInstance as the serialized "visit"
 * argument. onCreateView binds the inputs and defaults the status to awaiting and the date to now.
 * When arguments exist, it fills the fields from the visit, converting the stored yyyy-MM-dd date
 * to the dd-MM-yyyy display form. Save validates the title and date and copies the fields into a
 * Visit. The Visit goes to VisitService as an update when one was loaded and as a new visit
 * otherwise, and the back stack is popped on success. Tapping the date field opens a date picker
 * followed by a time picker.
 */
package br.com.allaria.movit.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.allaria.movit.R;
import br.com.allaria.movit.model.Visit;
import br.com.allaria.movit.service.VisitService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class VisitFragment extends Fragment {
    /**
     * Non-null only in edit mode; it decides between updateVisit and addVisit on save, and in edit
     * mode this same object is overwritten with the form values.
     */
    private Visit visitUpdate = null;
    private EditText titleEditText;
    private EditText clientNameEditText;
    private EditText addressEditText;
    private EditText preVisitInfoEditText;
    private EditText posVisitInfoEditText;
    private EditText visitDateEditText;
    /**
     * The checked button maps to status 0 for awaiting and 1 for any other choice (see
     * getStatusFromRadioGroup).
     */
    RadioGroup statusRadioGroup;
    RadioButton radioButtonAwaiting;
    RadioButton radioButtonVisited;

    /**
     * Factory for edit mode: the visit is stored in the arguments bundle under "visit", which
     * onCreateView reads back. A fragment made with the plain constructor has no arguments and
     * opens as an empty create form.
     */
    public static VisitFragment newInstance(Visit visit) {
        VisitFragment visitFragment = new VisitFragment();

        Bundle args = new Bundle();
        args.putSerializable("visit", visit);

        visitFragment.setArguments(args);
        return visitFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visit, container, false);

        // Inicializando os campos de entrada
        titleEditText = view.findViewById(R.id.titleEditText);
        clientNameEditText = view.findViewById(R.id.clientNameEditText);
        addressEditText = view.findViewById(R.id.addressEditText);
        preVisitInfoEditText = view.findViewById(R.id.preVisitInfoEditText);
        posVisitInfoEditText = view.findViewById(R.id.posVisitInfoEditText);
        visitDateEditText = view.findViewById(R.id.visitDateTextView);
        statusRadioGroup = view.findViewById(R.id.statusRadioGroup);
        radioButtonAwaiting = view.findViewById(R.id.radioButtonAwaiting);
        radioButtonVisited = view.findViewById(R.id.radioButtonVisited);

        // Definindo o RadioButton "Awaiting" como selecionado por padrão
        statusRadioGroup.check(R.id.radioButtonAwaiting);

        // Definindo a data e hora atual no campo visitDateEditText
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        // New visits start at the current time, in the same dd-MM-yyyy HH:mm:ss form that the
        // picker writes and that save sends.
        String currentDateAndTime = dateFormat.format(new Date());
        visitDateEditText.setText(currentDateAndTime);

        // The field is filled through the pickers; a tap replaces its text with the chosen date
        // and time.
        visitDateEditText.setOnClickListener(v -> showDateTimeDialog(visitDateEditText));

        Button btnSave = view.findViewById(R.id.visitBtnSave);
        Button btnBack = view.findViewById(R.id.visitBtnBack);

        // Recuperar visita para edição
        if (getArguments() != null) {
            // The argument is expected to be the Visit put there by newInstance, with its date in
            // the stored yyyy-MM-dd HH:mm:ss form.
            visitUpdate = (Visit) getArguments().getSerializable("visit");

            // The stored date is converted for display by reordering day and year while keeping
            // the time. A date that doesn't match the stored pattern is rethrown unchecked, and
            // the view is not created.
            SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date data = null;
            try {
                data = storedFormat.parse(visitUpdate.getVisitDateTime());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

            String dataConvertida = displayFormat.format(data);

            titleEditText.setText(visitUpdate.getTitle());
            clientNameEditText.setText(visitUpdate.getClientName());
            addressEditText.setText(visitUpdate.getAddress());
            preVisitInfoEditText.setText(visitUpdate.getPreVisitInformation());
            posVisitInfoEditText.setText(visitUpdate.getPostVisitInformation());
            visitDateEditText.setText(dataConvertida);

            // Awaiting is checked first, so a status other than 0 or 1 leaves the form showing
            // awaiting.
            statusRadioGroup.check(R.id.radioButtonAwaiting);

            if(visitUpdate != null){
                if(visitUpdate.getStatus() == 0){
                    statusRadioGroup.check(R.id.radioButtonAwaiting);
                } else if (visitUpdate.getStatus() == 1) {
                    statusRadioGroup.check(R.id.radioButtonVisited);
                }
            }

        }

        // Listener para salvar a visita
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Validação de campos
                if (!validateFields()) return;

                // Cria o objeto Visit a partir dos campos de entrada
                if(visitUpdate != null){
                    // createVisitFromFields writes into visitUpdate itself and returns it, so this
                    // assignment keeps the same object.
                    visitUpdate = createVisitFromFields();
                    try {
                        // The result arrives through the callback; only a successful response
                        // shows the toast, hides the keyboard and leaves the form. A
                        // ParseException from the service is rethrown unchecked.
                        VisitService.getInstance().updateVisit(visitUpdate, v.getContext(), response -> {
                            if (response.isSuccess()) {
                                Toast.makeText(getContext(), "Visita atualizada com sucesso!", Toast.LENGTH_SHORT).show();
                                hideKeyboard(v);

                                if (getParentFragmentManager() != null) {
                                    // Two back-stack entries are popped on success, against one
                                    // for the back button.
                                    getParentFragmentManager().popBackStack();
                                    getParentFragmentManager().popBackStack();
                                }
                            } else {
                                // On failure the form stays open with the entered values, so the
                                // user can save again.
                                Toast.makeText(getContext(), "Erro ao cadastrar visita!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }  catch (ParseException e) {
                        throw new RuntimeException(e);
                    }

                } else {
                    Visit visit = createVisitFromFields();
                    try {
                        // Same flow as the update branch, except that a fresh Visit goes to
                        // addVisit.
                        VisitService.getInstance().addVisit(visit, v.getContext(), response -> {
                            if (response.isSuccess()) {
                                Toast.makeText(getContext(), "Visita salva com sucesso!", Toast.LENGTH_SHORT).show();
                                hideKeyboard(v);

                                if (getParentFragmentManager() != null) {
                                    getParentFragmentManager().popBackStack();
                                    getParentFragmentManager().popBackStack();
                                }
                            } else {
                                Toast.makeText(getContext(), "Erro ao cadastrar visita!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }  catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            // Checks run in order and stop at the first empty field, so at most one error shows
            // per save; client, address and both notes may be left empty.
            private boolean validateFields() {
                if(titleEditText.getText().toString().isEmpty()){
                    titleEditText.setError("O título é obrigatório!");
                    return false;
                }
                if(visitDateEditText.getText().toString().isEmpty()){
                    visitDateEditText.setError("A data da visita é obrigatória!");
                    return false;
                }
                return true;
            }

            // The date is copied as it stands in the field, in the dd-MM-yyyy HH:mm:ss display
            // form.
            private Visit createVisitFromFields() {
                int status = getStatusFromRadioGroup();

                if(visitUpdate != null){
                    visitUpdate.setTitle(titleEditText.getText().toString());
                    visitUpdate.setClientName(clientNameEditText.getText().toString());
                    visitUpdate.setAddress(addressEditText.getText().toString());
                    visitUpdate.setPreVisitInformation(preVisitInfoEditText.getText().toString());
                    visitUpdate.setPostVisitInformation(posVisitInfoEditText.getText().toString());
                    visitUpdate.setVisitDateTime(visitDateEditText.getText().toString());
                    visitUpdate.setStatus(status);
                    return visitUpdate;
                } else{
                    Visit visit = new Visit();
                    visit.setTitle(titleEditText.getText().toString());
                    visit.setClientName(clientNameEditText.getText().toString());
                    visit.setAddress(addressEditText.getText().toString());
                    visit.setPreVisitInformation(preVisitInfoEditText.getText().toString());
                    visit.setPostVisitInformation(posVisitInfoEditText.getText().toString());
                    visit.setVisitDateTime(visitDateEditText.getText().toString());
                    visit.setStatus(status);
                    return visit;
                }
            }

            private void hideKeyboard(View v) {
                // Método para ocultar o teclado virtual
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Hides the keyboard using the save button's window token; flag 0 adds no
                    // extra conditions.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

            // Any checked id other than awaiting, including -1 when nothing is checked, gives
            // status 1, the value onCreateView shows as visited.
            private int getStatusFromRadioGroup() {
                // Retorna o status com base na seleção no RadioGroup
                return statusRadioGroup.getCheckedRadioButtonId() == R.id.radioButtonAwaiting ? 0 : 1;
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Usar getParentFragmentManager() para acessar o gerenciador de fragmentos pai
                if (getParentFragmentManager() != null) {
                    getParentFragmentManager().popBackStack(); // Voltar para o fragmento anterior
                }
            }
        });

        return view;
    }

    /**
     * Chains two dialogs that share one Calendar. The date picker's callback stores year, month
     * and day, then opens a 24-hour time picker whose callback adds hour and minute and writes the
     * result into editText. Both dialogs start at the current date and time, not at the field's
     * text.
     */
    private void showDateTimeDialog(EditText editText) {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener dateListener = (view, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            TimePickerDialog.OnTimeSetListener timeListener = (timePicker, hourOfDay, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds are zeroed, so a picked time always ends in :00. For example, day 5,
                // month index 2 and 14:30 are written as 05-03-yyyy 14:30:00, because Calendar
                // months start at 0.
                calendar.set(Calendar.SECOND, 0);

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                String selectedDateTime = dateFormat.format(calendar.getTime());
                editText.setText(selectedDateTime);
            };

            new TimePickerDialog(getActivity(), timeListener, calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), true).show();
        };

        new DatePickerDialog(getActivity(), dateListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
