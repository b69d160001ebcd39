/*
 * Shows a form for requesting a password reset. It takes a user name and an e-mail, checks them
 * locally and sends them through AccessService.forgotPassword while a progress dialog is shown.
 * The reply closes the progress dialog, closes the form only on success and shows the server's
 * message either way. Unlike ChangePasswordDialog and EmailRegistryDialog, it extends the
 * framework android.app.DialogFragment, stays cancelable and reports to no callback.
 */
package br.com.allaria.movit.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import br.com.allaria.movit.R;
import br.com.allaria.movit.model.Response;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.utils.ColorTheme;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.ProgressDialog;

public class ForgotPasswordDialog extends DialogFragment {
    private EditText emailEditText, userEditText;
    private Button confirmButton;
    private ProgressDialog progressDialog;
    private View viewRoot;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.forgot_password_dialog, container);
        initProgressLoading();
        configureView();
        setListener();

        return viewRoot;
    }


    private void initProgressLoading() {
        progressDialog = ProgressDialog.create(getActivity(), getString(R.string.reset_password_loading));
    }

    private void configureView() {
        int colorPrimary = ColorTheme.getColorPrimary(getActivity());

        viewRoot.findViewById(R.id.title_bar).setBackgroundColor(colorPrimary);
        emailEditText = viewRoot.findViewById(R.id.email_edit_text);
        userEditText = viewRoot.findViewById(R.id.user_edit_text);

        confirmButton = viewRoot.findViewById(R.id.confirm_button);
        // The confirm button takes the same primary colour as the title bar.
        confirmButton.setBackgroundColor(colorPrimary);

        ImageView closeButton = viewRoot.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> dismiss());
    }

    private void setListener() {
        confirmButton.setOnClickListener(view -> {
            Functions.hideKeyboard(getActivity(), viewRoot);
            String user = userEditText.getText().toString().trim();
            String email = emailEditText.getText().toString().trim();

            // Checked in this order: user, empty e-mail, e-mail format. It stops at the first
            // failure, so with both fields empty only the user prompt appears.
            if (user.isEmpty()) {
                Functions.toast(getActivity(), getString(R.string.inform_your_user));
                return;
            }

            if (email.isEmpty()) {
                Functions.toast(getActivity(), getString(R.string.inform_your_email));
                return;
            } else if (!Functions.isEmailValid(email)) {
                Functions.toast(getActivity(), getString(R.string.invalid_email));
                return;
            }

            progressDialog.show();
            AccessService.getInstance().forgotPassword(user, email, getActivity(), this::onForgotPasswordResponse);
        });
    }

    private void onForgotPasswordResponse(Response<Object> response) {
        progressDialog.dismiss();

        if (response.isSuccess()) {
            dismiss();
        }

        // Shown for success and failure alike, with the server's text unchanged.
        Functions.toast(getActivity(), response.getMsg());
    }
}
