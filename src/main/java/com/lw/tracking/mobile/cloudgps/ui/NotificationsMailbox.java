package com.lw.tracking.mobile.cloudgps.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;

public class NotificationsMailbox extends AppCompatActivity {

    private NotificationMailboxFragment notificationsMailboxFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notifications_mailbox);

        notificationsMailboxFragment = new NotificationMailboxFragment();

        initActionBar();

        initViews();
    }

    private void initActionBar()
    {
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(2);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
    }

    private void initViews()
    {
        // replace swaps out whatever fragment is already in contentView; the fragment is tagged
        // with its class name.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .replace(R.id.contentView, notificationsMailboxFragment, notificationsMailboxFragment.getClass().getName()).commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so returning to this screen logs the view again.
        AnalyticsTrackingManagerRepository.setScreenView(this,this.getClass().getName(),"notifications_screen");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                // The home arrow behaves like back; other items go to the superclass.
                onBackPressed();
                return true;            
        }
        return super.onOptionsItemSelected(item);
    }
}
