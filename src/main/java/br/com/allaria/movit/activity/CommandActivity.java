/*
 * Lists the commands that can be sent to one device. onCreate decodes the device from the intent's
 * "device" JSON extra, themes the toolbar from the stored primary colour, and calls loadCommands.
 * That method asks CommandService for the device's commands and either installs a
 * SendCommandAdapter or shows an HTML message naming the licence plate. The adapter shares the
 * activity's progress bar through its startLoading and stopLoading callbacks.
 */
package br.com.allaria.movit.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.adapter.SendCommandAdapter;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.service.CommandService;
import br.com.allaria.movit.utils.ColorTheme;
import br.com.allaria.movit.utils.Functions;

public class CommandActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private Toolbar mToolbar;
    private ProgressBar progressBar;
    private TextView empty;

    /**
     * Colour string from preference "color1" in "Rastreamento", or the colorPrimary resource when
     * none is stored; it is parsed by Color.parseColor in setupToolbar.
     */
    private String colorPrimary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_command);

        SharedPreferences appPreferences = getApplicationContext()
                .getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);

        colorPrimary = appPreferences.getString("color1", getString(R.color.colorPrimary));

        mToolbar = findViewById(R.id.toolbar);
        // The toolbar is set up here, after colorPrimary is read, because setupToolbar parses it.
        setupToolbar();

        progressBar = findViewById(R.id.progressBar);
        empty = findViewById(R.id.empty);
        // The empty message stays hidden until the response decides what to show.
        empty.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler_list_commands);
        LinearLayoutManager llm = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(llm);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);

        String jsonDevice = getIntent().getStringExtra("device");
        Device device = Functions.jsonToObject(jsonDevice, Device.class);

        loadCommands(device);
    }

    private void loadCommands(final Device device) {
        progressBar.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);

        CommandService commandService = CommandService.getInstance();
        // The callback handles three cases: a non-empty list, an empty list and a failed request.
        commandService.getCommands(device, this, response -> {
            if (response.isSuccess()) {
                if (!response.getData().isEmpty()) {
                    SendCommandAdapter adapter = new SendCommandAdapter(
                            this, response.getData(), device, new SendCommandAdapter.OnLoadCommandParameters() {
                        @Override
                        public void startLoading() {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void stopLoading() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    // The plate fills the format placeholder, and Html.fromHtml renders any markup
                    // the string resource contains.
                    String emptyMsg = String.format(getString(R.string.commands_not_found), device.getLicensePlate());
                    empty.setText(Html.fromHtml(emptyMsg));
                    empty.setVisibility(View.VISIBLE);
                }
            } else {
                // A server failure also names the plate and reuses the empty-message view.
                String msg = String.format(getString(R.string.server_error_load_commands), device.getLicensePlate());
                empty.setText(Html.fromHtml(msg));
                empty.setVisibility(View.VISIBLE);
            }

            // The spinner is hidden after every outcome.
            progressBar.setVisibility(View.GONE);
        });
    }

    private void setupToolbar() {
        mToolbar.setBackgroundColor(Color.parseColor(colorPrimary));

        // From KitKat Watch on, the toolbar is padded by the status bar height so its content sits
        // below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            int statusBarHeight = getStatusBarHeight();
            mToolbar.setPadding(0, statusBarHeight, 0, 0);
        }

        mToolbar.setTitle(R.string.send_command);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clearing translucency and enabling system bar background drawing lets
            // setStatusBarColor take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ColorTheme.getColorPrimaryDark(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; when it is not found the id
        // is 0 and the method returns 0, giving no padding.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }
}
