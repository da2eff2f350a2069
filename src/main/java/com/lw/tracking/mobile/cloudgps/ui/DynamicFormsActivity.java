/*
 * Shows the user's dynamic forms in a list and opens the device picker for the form that is
 * tapped. onCreate builds the views behind a progress overlay, sets up the action bar and then
 * asks QUsers for the form collection. The callback hides the overlay and, on success, appends the
 * forms to the list the adapter was built on and refreshes the adapter. The activity is passed to
 * QUsers as both listeners it implements, so a 401 signs the user out and refreshed tokens are
 * stored.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.DynamicForm;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.queries.QUsers;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.adapters.DynamicFormsAdapter;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;

public class DynamicFormsActivity extends AppCompatActivity implements OnHttpErrorListener, OnRefreshTokenListener {

    private static final int PROGRESS_VIEW_BACKGROUND_ALPHA = 200;

    private StretchedListView dynamicFormsList;
    private ProgressView progressView;

    private Collection<DynamicForm> dynamicForms = new Collection<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_forms);

        // Views must exist before the request starts, because its callback hides progressView and
        // refreshes the list's adapter.
        initViews();
        initActionBar();
        getDynamicFormList();
    }


    private void initViews() {
        progressView = new ProgressView(findViewById(R.id.root));
        progressView.show(PROGRESS_VIEW_BACKGROUND_ALPHA);

        dynamicFormsList = findViewById(R.id.dynamicFormsList);
        // The adapter is given dynamicForms.items, and that list is never replaced; later results
        // are added to it and then announced with notifyDataSetChanged.
        dynamicFormsList.setAdapter(new DynamicFormsAdapter(this, dynamicForms.items));
        dynamicFormsList.setOnItemClickListener((adapterView, view, position, id) -> {
            if (dynamicForms.items.get(position) != null) {
                Intent intent = new Intent(DynamicFormsActivity.this, DynamicFormsDevicesActivity.class);
                // DynamicFormsDevicesActivity reads this id back with getString("dynamicFormId")
                // in its onCreate.
                intent.putExtra("dynamicFormId", dynamicForms.items.get(position)._id);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    private void getDynamicFormList() {
        new QUsers(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this
        ).getDynamicFormsCollection(new SimpleCallback<Response<Collection<DynamicForm>>>() {
            @Override
            public void done(Response<Collection<DynamicForm>> response) {
                onGetDynamicFormsCompleted(response);
            }
        });
    }


    private void onGetDynamicFormsCompleted(Response<Collection<DynamicForm>> response) {
        progressView.hide();
        // On an error the overlay is already hidden and the list keeps its current contents, which
        // are empty after the first load.
        if (response.error != null) {
            return;
        }
        // Results are appended rather than swapped in, and onCreate is the only place that starts
        // the request.
        this.dynamicForms.items.addAll(response.value.items);
        ((DynamicFormsAdapter) dynamicFormsList.getAdapter()).notifyDataSetChanged();
    }

    private void initActionBar() {
        // getSupportActionBar returns null when the theme has no action bar; the resulting
        // exception is caught and printed so the screen still opens.
        try {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in initActionBar behaves like the back button.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onHttpError(HttpError error) {
        // The toast shows only the numeric status code, for example 500.
        Toast.makeText(this, String.valueOf(error.getHttpStatusCode()), Toast.LENGTH_SHORT).show();
        if (error.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
        }
    }

    @Override
    public void onRefreshToken(Authentication authentication) {
        // Stores the refreshed authentication through AuthenticationManager, the same source that
        // the QUsers calls here read their tokens from.
        AuthenticationManager.upsertAuthInfo(authentication, this);
    }

}
