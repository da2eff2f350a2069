package com.lw.tracking.mobile.cloudgps.ui;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.payload.NotificationPayload;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.parse.ParseInstallation;

public class NotificationMailboxFragment extends Fragment implements OnHttpErrorListener {

    private StretchedListView    notificationsList;
    private TextView             emptyListTextview;
    private ProgressBar          progress;
    /**
     * Last page requested, counted from 1; moved back by one when a later page fails.
     */
    private int                  currentPage;
    /**
     * The total comes from the last response; once the first page arrives, items is the same list
     * object the adapter shows.
     */
    private Collection<NotificationPayload>  notifications;
    private Button               allNotificationsButton;
    private Button               outstandingNotificationsButton;
    /**
     * True between a reset and the arrival of the first page; a response that comes while it is
     * true replaces the adapter rather than appending.
     */
    private boolean              isLoading = false;
    /**
     * Chooses which types later pages ask for. It is set after start(), because start() clears it.
     */
    private boolean              isBasicNotification=false;
    private ResponsiveScrollView scrollView;
    private View view;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The inflated view is kept in a field and reused when the view is created again, so the
        // views found in initViews stay the ones on screen.
        if (view == null) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.notification_mailbox_fragment, container, false);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // initViews must run first, because getPushNotifications uses the progress bar and the
        // empty label that it finds.
        initViews();
        start();
        int[] types = {  Main.PushTypes.DeviceAlert,Main.PushTypes.DeviceCommandResponse,Main.PushTypes.MaintenanceReminder };

        // The default tab loads device notifications from page 1 without scrolling back to the
        // top.
        getPushNotifications(1, types,false);
    }

    private void start()
    {
        notifications = new Collection<>();
        currentPage = 1;
        isLoading   = true;
        isBasicNotification = false;
    }

    private void initViews()
    {
        emptyListTextview = (TextView)view.findViewById(R.id.empty_list_item);
        allNotificationsButton = (Button)view.findViewById(R.id.all_notifications_button);

        allNotificationsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                allNotificationsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.notification_mailbox_button_all_background_pressed));

                outstandingNotificationsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.notification_mailbox_button_highlighted_background));

                allNotificationsButton.setTextColor(getResources().getColor(R.color.base_text_color));

                outstandingNotificationsButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                // start() resets paging and sets isLoading, so the response rebuilds the adapter
                // instead of appending to the other tab's rows.
                start();

                int[] types = {  Main.PushTypes.DeviceAlert,Main.PushTypes.DeviceCommandResponse,Main.PushTypes.MaintenanceReminder };

                // currentPage is 1 after start(); passing true scrolls back to the top once the
                // rows are bound.
                getPushNotifications(currentPage,types,true);

            }
        });

        outstandingNotificationsButton = (Button)view.findViewById(R.id.btnOutstandingNotifications);

        outstandingNotificationsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                allNotificationsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.notification_mailbox_button_all_background));

                outstandingNotificationsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.notification_mailbox_button_highlighted_background_pressed));

                allNotificationsButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                outstandingNotificationsButton.setTextColor(getResources().getColor(R.color.base_text_color));

                start();

                // Must follow start(), which sets this flag to false.
                isBasicNotification = true;

                int[] types = {  Main.PushTypes.BasicNotification,Main.PushTypes.SmartNotification };

                getPushNotifications(currentPage,types,true);
            }
        });

        notificationsList = (StretchedListView)view.findViewById(R.id.lstNotifications);

        notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {

            }
        });

        scrollView = (ResponsiveScrollView)view.findViewById(R.id.scrollView);

        // Reaching the end of the scroll view is the only trigger for loading the next page.
        scrollView.setOnEndScrollListener(new ResponsiveScrollView.OnEndScrollListener()
        {
            @Override
            public void onEndScroll()
            {
                invalidateNotificationsList();
            }
        });

        scrollView.setOnScrollChangedListener(new ResponsiveScrollView.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY)
            {
                Rect scrollBounds = new Rect();
                scrollView.getHitRect(scrollBounds);
            }
        });

        progress = (ProgressBar)view.findViewById(R.id.progressBar);

        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
    }

    private void getPushNotifications(int page,int[] types,boolean scrollInitialPosition)
    {
        progress.setVisibility(View.VISIBLE);

        emptyListTextview.setVisibility(View.GONE);

        // Tokens, skin and app context are read again for each request, this fragment is passed
        // as the error listener, and renewed tokens are stored.
        QDevices qDevices = new QDevices( AuthenticationManager.accessToken(this.getActivity().getApplicationContext()),
                AuthenticationManager.refreshToken(this.getActivity().getApplicationContext()),
                AppStateManager.getUserSkin(),
                this.getActivity().getApplicationContext(),this,
                authentication -> AuthenticationManager.upsertAuthInfo(authentication, Main.context));

        // Asks for the given page of 10 items, filtered by type, for this installation and the
        // signed-in user. The page size of 10 must match the one used in
        // invalidateNotificationsList.
        qDevices.getPushNotifications(ParseInstallation.getCurrentInstallation().getInstallationId(),
                String.valueOf( AppStateManager.getUserId()),
                page,10,types, new SimpleCallback<Response<Collection<NotificationPayload>>>()
                {
                    @Override
                    public void done(Response<Collection<NotificationPayload>> response)
                    {
                        invalidateNotificationList(response,scrollInitialPosition);
                    }
                });
    }

    private void invalidateNotificationList(Response<Collection<NotificationPayload>> response,boolean scrollToInitialPosition)
    {
        progress.setVisibility(View.GONE);

        // On error the list is left as it was and the spinner is hidden. A failed later page takes
        // its page number back, so the next scroll asks for it again.
        if(response.error != null) {
            if(isLoading == false)
                currentPage--;
            return;
        }

        // The adapter is given response.value.items itself, and notifications.items points at the
        // same list. Appending to notifications.items in the else branch therefore also adds rows
        // to the adapter.
        if(isLoading == true ) {
            notifications = new Collection<>();
            notifications.items = response.value.items;
            NotificationMailboxAdapter notificationsAdapter = new NotificationMailboxAdapter( Main.context, response.value.items);
            notificationsList.setAdapter(notificationsAdapter);
            isLoading = false;
        }
        else{
            notifications.items.addAll(response.value.items);
        }

        notifications.total = response.value.total;
        // With a total of 0 the empty label shows and the method returns before the adapter is
        // notified.
        showEmptyMessage(notifications.total == 0);

        if(notifications.total == 0)
            return;

        NotificationMailboxAdapter adapter =(NotificationMailboxAdapter)notificationsList.getAdapter();

        // Needed after an append: the adapter reads the shared list but is not told that it grew.
        adapter.notifyDataSetChanged();

        // Only a tab switch asks to jump back to the top; paging keeps the current scroll
        // position.
        if(scrollToInitialPosition == true)
            scrollView.scrollToInitialPosition();
    }

    private void showEmptyMessage(boolean empty){
        if(empty){
            emptyListTextview.setVisibility(View.VISIBLE);
        }else {
            emptyListTextview.setVisibility(View.GONE);
        }
    }

    private void invalidateNotificationsList()
    {
        // Loads the next page only while more items remain. Pages count from 1: with total 25,
        // page 1 (10 < 25) loads page 2 and page 2 (20 < 25) loads page 3; on page 3 loading stops.
        if((currentPage * 10 ) < notifications.total)
        {
            currentPage++;
            int[] types;

            // Later pages keep the same type filter as the tab that started paging.
            if(isBasicNotification == true){
                types = new int[]{ Main.PushTypes.BasicNotification,Main.PushTypes.SmartNotification };
            }else {
                types = new int[]{ Main.PushTypes.DeviceAlert,Main.PushTypes.DeviceCommandResponse,Main.PushTypes.MaintenanceReminder };
            }

            getPushNotifications(currentPage,types,false);

            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHttpError(HttpError error)
    {
        Toast.makeText( Main.context, getString(R.string.critical_service_error),Toast.LENGTH_SHORT).show();

        // A failed later page takes its page number back, so the next scroll asks for it again.
        if(isLoading == false)
            currentPage--;

        // A 401 signs the user out; other status codes only show the toast.
        if(error.getHttpStatusCode() == 401)
            AppStateManager.signOut();
    }
}
