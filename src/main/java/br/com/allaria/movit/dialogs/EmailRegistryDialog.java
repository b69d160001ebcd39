/*
 * Shows a modal form that asks for an e-mail address, checks it locally and sends it through
 * AccessService.updateEmail while a progress dialog is shown. The reply closes the progress
 * dialog. On success it notifies the optional Callback, saves the e-mail returned by the server
 * into Preferences and closes the form. Every close made through dismiss() also reports onClosed.
 */
package br.com.allaria.movit.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import br.com.allaria.movit.R;
import br.com.allaria.movit.model.EmailRegistryResponse;
import br.com.allaria.movit.model.Response;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.utils.ColorTheme;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.Preferences;
import br.com.allaria.movit.utils.ProgressDialog;

public class EmailRegistryDialog extends DialogFragment {
    private EditText emailEditText;
    private Button confirmButton, cancelButton;
    private ProgressDialog progressDialog;
    private View viewRoot;
    private Callback callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.email_registry_dialog, container);
        initProgressLoading();
        configureView();
        setListener();

        return viewRoot;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void initProgressLoading() {
        progressDialog = ProgressDialog.create(getActivity(), getString(R.string.email_registry_loading));
    }

    private void configureView() {
        // Back presses and outside taps are ignored, so the user leaves through the cancel or
        // close button, both of which go through dismiss().
        setCancelable(false);

        int colorPrimary = ColorTheme.getColorPrimary(getActivity());

        viewRoot.findViewById(R.id.title_bar).setBackgroundColor(colorPrimary);
        emailEditText = viewRoot.findViewById(R.id.email_edit_text);

        confirmButton = viewRoot.findViewById(R.id.confirm_button);
        cancelButton = viewRoot.findViewById(R.id.cancel_button);
    }

    public void show(FragmentManager manager) {
        super.show(manager, "EmailRegistryDialog");
    }

    @Override
    public void dismiss() {
        notifyClosedCallback();
        super.dismiss();
    }

    private void setListener() {
        confirmButton.setOnClickListener(view -> {
            Functions.hideKeyboard(getActivity(), viewRoot);
            String email = emailEditText.getText().toString().trim();

            // Empty input and malformed input get different toasts, and only an address that
            // passes Functions.isEmailValid reaches the server.
            if (email.isEmpty()) {
                Functions.toast(getActivity(), getString(R.string.inform_your_email));
                return;
            } else if (!Functions.isEmailValid(email)) {
                Functions.toast(getActivity(), getString(R.string.invalid_email));
                return;
            }

            progressDialog.show();
            AccessService.getInstance().updateEmail(email, getActivity(), this::onEmailUpdatedResponse);
        });

        cancelButton.setOnClickListener(view -> dismiss());
        viewRoot.findViewById(R.id.close_button).setOnClickListener(view -> dismiss());
    }

    private void onEmailUpdatedResponse(Response<EmailRegistryResponse> response) {
        progressDialog.dismiss();

        if (response.isSuccess()) {
            // onSuccess fires before the returned e-mail is stored, so a listener that reads
            // Preferences inside onSuccess still sees the previous value; dismiss() below then
            // adds onClosed.
            notifySuccessCallback();

            EmailRegistryResponse data = response.getData();
            // The saved address is the one in the server's reply, not the typed text; a reply
            // without data stores nothing.
            if (data != null) {
                new Preferences(getContext()).setEmail(data.getUser().getEmail());
            }

            dismiss();
        }

        String msg = response.getMsg();
        // As with a password change, a fixed Portuguese text replaces the server message on
        // success, and no toast appears when the server sent none.
        if (msg != null && !msg.isEmpty()) {
            msg = response.isSuccess() ? "E-mail cadastrado com sucesso" : msg;

            Functions.toast(getActivity(), msg);
        }
    }

    private void notifySuccessCallback() {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void notifyClosedCallback() {
        if (callback != null) {
            callback.onClosed();
        }
    }

    public interface Callback {
        void onSuccess();

        void onClosed();
    }
}
