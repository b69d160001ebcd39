/*
 * Shows a modal form for changing the user's password, in one of two modes set by a boolean kept
 * in the fragment arguments. With the flag set, the first field takes the current password, which
 * must equal the one stored in Preferences. Without it, the first field takes the new password,
 * the second repeats it, and the stored password is sent as the old one. A valid form shows a
 * progress dialog and calls AccessService.changePassword. The reply closes the progress dialog,
 * reports through the optional Callback and may show a toast.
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
import br.com.allaria.movit.model.Response;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.utils.ColorTheme;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.Preferences;
import br.com.allaria.movit.utils.ProgressDialog;

public class ChangePasswordDialog extends DialogFragment {
    private boolean requireCurrentPassword;
    private EditText currentPasswordEditText, newPasswordEditText;
    private Button confirmButton, cancelButton;
    private ProgressDialog progressDialog;
    private View viewRoot;
    private Callback callback;

    /**
     * Used when Android recreates the dialog, for example after a rotation; the mode comes back
     * from the arguments.
     */
    public ChangePasswordDialog() {
    }

    public ChangePasswordDialog(boolean requireCurrentPassword) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("requireCurrentPassword", requireCurrentPassword);
        setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when no Bundle was set, so the dialog must
        // be built with the one-argument constructor or restored by the system.
        requireCurrentPassword = requireArguments().getBoolean("requireCurrentPassword");
        viewRoot = inflater.inflate(R.layout.change_password_dialog, container);
        // Order matters: configureView must fill the field and button references before
        // setListener attaches click handlers to them.
        initProgressLoading();
        configureView();
        setListener();

        return viewRoot;
    }

    public void show(FragmentManager manager) {
        super.show(manager, "ChangePasswordDialog");
    }

    public String getCurrentPassword() {
        // Trimmed, so "  abc " yields "abc", and a field holding only spaces counts as empty in
        // isValid.
        return currentPasswordEditText.getText().toString().trim();
    }

    public String getNewPassword() {
        return newPasswordEditText.getText().toString().trim();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        // Every close that goes through here fires onClosed first. That includes the cancel and
        // close buttons and a successful change.
        notifyClosedCallback();
        super.dismiss();
    }

    private void initProgressLoading() {
        progressDialog = ProgressDialog.create(getActivity(), getString(R.string.reset_password_loading));
    }

    private void configureView() {
        // Back presses and outside taps cannot close the dialog, so every exit passes through the
        // dismiss override and its onClosed call.
        setCancelable(false);

        int colorPrimary = ColorTheme.getColorPrimary(getActivity());

        viewRoot.findViewById(R.id.title_bar).setBackgroundColor(colorPrimary);
        currentPasswordEditText = viewRoot.findViewById(R.id.current_password_edit_text);
        newPasswordEditText = viewRoot.findViewById(R.id.new_password_edit_text);

        // In this mode the two fields are relabelled as the new password and its confirmation; in
        // the other mode the layout's own hints stay.
        if (!requireCurrentPassword) {
            currentPasswordEditText.setHint(getString(R.string.digit_your_new_password));
            newPasswordEditText.setHint(R.string.confirm_your_new_password);
        }

        confirmButton = viewRoot.findViewById(R.id.confirm_button);
        cancelButton = viewRoot.findViewById(R.id.cancel_button);
    }

    private void setListener() {
        confirmButton.setOnClickListener(view -> {
            Functions.hideKeyboard(getActivity(), viewRoot);

            Preferences preferences = new Preferences(getActivity());
            String currentPassword = getCurrentPassword();
            String newPassword = getNewPassword();

            // isValid reads the fields again itself; the values read above are used only after it
            // passes.
            if (!isValid()) {
                return;
            }

            // In confirmation mode the user never types the old password, so the stored one is
            // sent. newPassword is the second field in both modes, and in this mode it has already
            // been checked equal to the first.
            String password = requireCurrentPassword ? currentPassword : preferences.getUserPassword();
            progressDialog.show();
            AccessService.getInstance().changePassword(password, newPassword, getActivity(), this::onChangePasswordResponse);
        });

        cancelButton.setOnClickListener(view -> dismiss());
        viewRoot.findViewById(R.id.close_button).setOnClickListener(view -> dismiss());
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a single toast. The order is:
     * empty first field, empty second field, then the mode's rule, which is a match with the
     * stored password or equality of the two entries.
     */
    private boolean isValid() {
        Preferences preferences = new Preferences(getActivity());
        String currentPassword = getCurrentPassword();
        String newPassword = getNewPassword();

        if (requireCurrentPassword) {
            if (currentPassword.isEmpty()) {
                Functions.toast(getActivity(), getString(R.string.digit_your_current_password));
                return false;
            }

            if (newPassword.isEmpty()) {
                Functions.toast(getActivity(), getString(R.string.digit_your_new_password));
                return false;
            }

            // Compared with the locally saved password before any network call; for example,
            // stored "abc" and typed "abd" stop here.
            if (!currentPassword.equals(preferences.getUserPassword())) {
                Functions.toast(getActivity(), getString(R.string.invalid_password_message));
                return false;
            }
        } else {
            if (currentPassword.isEmpty()) {
                Functions.toast(getActivity(), getString(R.string.digit_your_current_password));
                return false;
            }

            if (newPassword.isEmpty()) {
                Functions.toast(getActivity(), getString(R.string.digit_the_password_confirmation));
                return false;
            }

            if (!newPassword.equals(currentPassword)) {
                Functions.toast(getActivity(), getString(R.string.passwords_not_match));
                return false;
            }
        }
        return true;
    }

    private void onChangePasswordResponse(Response<Object> response) {
        progressDialog.dismiss();

        // On success onSuccess runs first and dismiss() then fires onClosed, so a listener gets
        // both calls in that order. On failure the form stays open for another try.
        if (response.isSuccess()) {
            notifySuccessCallback();

            dismiss();
        }

        String msg = response.getMsg();
        // A toast appears only when the server sent a non-empty message. On success that text is
        // replaced by a fixed confirmation; on failure the server's own text is shown.
        if (msg != null && !msg.isEmpty()) {
            msg = response.isSuccess() ? "Senha alterada com sucesso" : msg;

            Functions.toast(getActivity(), msg);
        }
    }

    private void notifySuccessCallback() {
        if (callback != null) {
            // Read from the field at reply time rather than kept from the value that was sent.
            String newPassword = newPasswordEditText.getText().toString().trim();

            callback.onSuccess(newPassword);
        }
    }

    private void notifyClosedCallback() {
        if (callback != null) {
            callback.onClosed();
        }
    }

    public interface Callback {
        void onSuccess(String newPassword);

        void onClosed();
    }
}
