/*
 * Shows a titled message with a single confirm button, built entirely from its arguments: title,
 * message, and a useWebView flag that picks how the message is rendered. The title bar and the
 * button take a colour stored in preferences under "color1".
 */
package br.com.allaria.movit.dialogs;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import br.com.allaria.movit.R;
import br.com.allaria.movit.utils.Functions;

public class MessageBoxDialogFragment extends DialogFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set; a missing useWebView counts as false.
        Bundle extras = getArguments();
        int colorPrimary;
        View v = inflater.inflate(R.layout.dialog_message_box, container);

        // Falls back to the colorPrimary resource read as text; Color.parseColor throws
        // IllegalArgumentException if the stored value is not a colour string.
        String colorHex = Functions.getPreferences("color1", getString(R.color.colorPrimary), getActivity());
        colorPrimary = Color.parseColor(colorHex);
        v.findViewById(R.id.title_bar).setBackgroundColor(colorPrimary);

        TextView title = v.findViewById(R.id.title);
        title.setText(extras.getString("title"));

        // Both message views start hidden, and exactly one of them is made visible below.
        View content = v.findViewById(R.id.webview_message_body_container);
        content.setVisibility(View.GONE);

        TextView messageBody = v.findViewById(R.id.message_body);
        messageBody.setVisibility(View.GONE);

        if (extras.getBoolean("useWebView")) {
            WebView messageBodyWebView = v.findViewById(R.id.webview_message_body);
            // The message is treated as a full HTML document, read as text (not URL-encoded data).
            messageBodyWebView.loadDataWithBaseURL(null, extras.getString("message"), "text/html", "utf-8", null);
            content.setVisibility(View.VISIBLE);
        } else {
            // Html.fromHtml turns the message's basic HTML tags into styled text for the TextView.
            messageBody.setText(Html.fromHtml(extras.getString("message")));
            messageBody.setVisibility(View.VISIBLE);
        }

        Button confirmButton = v.findViewById(R.id.confirm_button);
        confirmButton.setBackgroundColor(colorPrimary);
        confirmButton.setOnClickListener(view -> dismiss());

        return v;
    }
}
