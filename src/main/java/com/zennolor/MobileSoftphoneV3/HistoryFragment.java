/*
 * Shows the call history as a list with three tabs (incoming, outgoing, missed), read from the
 * call-log database into a shared static list that the row adapter displays. Each tab button sets
 * calllogType and calls setCallLogData, which refills the list and notifies the adapter. The
 * chosen tab is saved to default shared preferences in onPause and read back in onResume. Tapping
 * a row opens a transfer dialog while a transfer is pending, or else a call and favorites menu;
 * swiping left asks to delete the entry and swiping right starts adding its number to the app
 * contacts. onAttach must run before onCreateView because parentContext is used there, and the
 * app-state receiver registered during view creation is unregistered only in onDestroy.
 */
package com.zennolor.MobileSoftphoneV3;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.MobileSoftphoneV3.Favorites.SelectFavoritesAdapter;
import com.zennolor.MobileSoftphoneV3.contacts.AppContactEditActivity;
import com.zennolor.MobileSoftphoneV3.contacts.ContactsSelectActivity;
import com.zennolor.MobileSoftphoneV3.data.AppContactDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.CallLogData;
import com.zennolor.MobileSoftphoneV3.data.CallLogDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.FavoriteData;
import com.zennolor.MobileSoftphoneV3.receiver.AppStateChangedBroadcastReceiver;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the row adapter's click callback, so taps on rows come back to onItemClick with the
 * tapped position.
 */
public class HistoryFragment extends Fragment implements CallLogLineAdapter.OnItemClickListener {

    /**
     * Tab identifiers held in calllogType and saved under "SelectedHistoryTab"; in setCallLogData
     * any value other than incoming or outgoing loads missed calls.
     */
    static final int CALLLOG_TYPE_INCOMING = 1;
    static final int CALLLOG_TYPE_MISSED = 0;
    static final int CALLLOG_TYPE_OUTGOING = 2;

    private boolean isIncomingList = true;
    private int calllogType = CALLLOG_TYPE_INCOMING; // 1:inCalllog 2:outCallLog 0:missed Call

    /**
     * Held from the first setAppStateReceiver call until onDestroy; the null check there stops a
     * second registration when the view is recreated.
     */
    private AppStateChangedBroadcastReceiver appStateReceiver;
    private RecyclerView mRecyclerView;
    private View rootView;
    /**
     * Set in onAttach and used for resources, adapters, dialogs and preferences, so nothing that
     * reads it may run before the fragment is attached.
     */
    private Context parentContext;

    /**
     * Static, so the same list object serves every instance of this fragment; it is handed to the
     * row adapter in onCreateView and refilled in place by setCallLogData, and deleteCallLog and
     * onItemClick index into it by adapter position.
     */
    static ArrayList<CallLogData> callLogList = new ArrayList<>();
    /**
     * Each user of this adapter calls open() before querying or deleting.
     */
    CallLogDataDBAdapter callLogDBAdapter;
    CallLogLineAdapter callLogLineAdapter;
    AppContactDBAdapter appContactDBAdapter;
    MyApplication myApp;

    /**
     * Opening the missed tab counts as seeing the missed calls, so the stored count, the badge and
     * the notification are cleared before the list is reloaded.
     */
    View.OnClickListener missedcallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            calllogType = CALLLOG_TYPE_MISSED;
            rootView.findViewById(R.id.missedcallSelected).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.incomingSelected).setVisibility(View.GONE);
            rootView.findViewById(R.id.outgoingSelected).setVisibility(View.GONE);
            removeBadgeAndNotification();
            setCallLogData();
        }
    };

    /**
     * Exactly one of the three selection indicators is left visible; the missed-call badge is not
     * touched on this tab.
     */
    View.OnClickListener incomingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            calllogType = CALLLOG_TYPE_INCOMING;
            rootView.findViewById(R.id.missedcallSelected).setVisibility(View.GONE);
            rootView.findViewById(R.id.incomingSelected).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.outgoingSelected).setVisibility(View.GONE);
            setCallLogData();
        }
    };

    /**
     * Same pattern as the incoming tab, showing only the outgoing indicator before reloading the
     * list.
     */
    View.OnClickListener outgoingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            calllogType = CALLLOG_TYPE_OUTGOING;
            rootView.findViewById(R.id.missedcallSelected).setVisibility(View.GONE);
            rootView.findViewById(R.id.incomingSelected).setVisibility(View.GONE);
            rootView.findViewById(R.id.outgoingSelected).setVisibility(View.VISIBLE);
            setCallLogData();
        }
    };

    /**
     * Shows the overflow popup; the delete-all item is the one id this code handles.
     */
    View.OnClickListener moreMenuHistoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popupMenu = new PopupMenu(parentContext, v);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.history_delete_all: {
                            // The confirmation cannot be dismissed by tapping outside; only Yes
                            // deletes, and Cancel does nothing.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.calllog_delete_all_confirm))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The database is opened before deleteAll and closed
                                            // afterwards whether or not the delete succeeded.
                                            callLogDBAdapter.open();
                                            if(callLogDBAdapter.deleteAll()) {
                                                Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.calllog_delete_all_success_msg), Toast.LENGTH_LONG);
                                                toast.show();

                                                // Reloads the current tab, which setCallLogData does
                                                // by opening the adapter and querying again, then
                                                // redraws the rows.
                                                setCallLogData();
                                                callLogLineAdapter.notifyDataSetChanged();
                                                // With the log emptied, the missed-call count, badge
                                                // and notification are reset as well.
                                                removeBadgeAndNotification();
                                            }
                                            callLogDBAdapter.close();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .show();
                            // Returning true consumes the click; ids not matched by the switch
                            // fall through and return false.
                            return true;
                        }

                        default:
                            break;
                    }
                    return false;
                }
            });
            popupMenu.inflate(R.menu.menu_history_more);
            popupMenu.show();
        }
    };

    public static HistoryFragment newInstance(String param1, String param2) {
        HistoryFragment fragment = new HistoryFragment();
        return fragment;
    }

    public HistoryFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Relies on parentContext from onAttach to get MyApplication, which supplies the contacts
     * cache and the application context used for the receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myApp = (MyApplication) parentContext.getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        mRecyclerView = rootView.findViewById(R.id.lvHistory);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(parentContext));

        // CallLogList DB Adapter
        callLogDBAdapter = new CallLogDataDBAdapter(parentContext);

        // The adapter is given the shared static list and the application's contacts cache, which
        // it uses to show names for the numbers.
        callLogLineAdapter = new CallLogLineAdapter(parentContext);
        callLogLineAdapter.setContactsList(callLogList);
        callLogLineAdapter.setContactsCache(myApp.contactsCache);
        mRecyclerView.setAdapter(callLogLineAdapter);
        mRecyclerView.setHasFixedSize(true);

        appContactDBAdapter = new AppContactDBAdapter(parentContext);

        // Row taps are routed to this fragment's onItemClick.
        callLogLineAdapter.setOnItemClickListener(this);

        // Attaches swipe handling for the rows and a decoration that fills the gap left while
        // removed rows animate out.
        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();

        // Registers the contacts-update receiver only if none is held, so a recreated view does
        // not add a second one.
        setAppStateReceiver();

        RelativeLayout btnMissedCall = rootView.findViewById(R.id.missedcallButton);
        btnMissedCall.setOnClickListener(missedcallClickListener);

        RelativeLayout btnIncoming = rootView.findViewById(R.id.incomingButton);
        btnIncoming.setOnClickListener(incomingClickListener);

        RelativeLayout btnOutgoing = rootView.findViewById(R.id.outgoingButton);
        btnOutgoing.setOnClickListener(outgoingClickListener);

        RelativeLayout btnMoreHistory = rootView.findViewById(R.id.moreMenuHistoryButton);
        btnMoreHistory.setOnClickListener(moreMenuHistoryClickListener);

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        parentContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Restores the saved tab, defaulting to incoming when nothing is stored, shows only its
     * indicator and reloads the list.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
        calllogType = pref.getInt("SelectedHistoryTab", CALLLOG_TYPE_INCOMING);
        rootView.findViewById(R.id.incomingSelected).setVisibility(calllogType == CALLLOG_TYPE_INCOMING ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.outgoingSelected).setVisibility(calllogType == CALLLOG_TYPE_OUTGOING ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.missedcallSelected).setVisibility(calllogType == CALLLOG_TYPE_MISSED ? View.VISIBLE : View.GONE);
        // Resuming on the missed tab counts as viewing the missed calls, just as tapping that tab
        // does.
        if (calllogType == CALLLOG_TYPE_MISSED) {
            removeBadgeAndNotification();
        }
        setCallLogData();

        // When the application reports its contacts cache as not filled, both the call-log
        // contacts cache and the OS contacts cache are refreshed.
        if(!myApp.cachedContacts) {
            myApp.refreshContactsCalllogCache();
            myApp.refreshOsContactsCache();
        }
    }

    /**
     * commit() writes the selected tab synchronously before super.onPause, so the next onResume
     * reads the tab that was shown here.
     */
    @Override
    public void onPause() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SelectedHistoryTab", calllogType);
        editor.commit();
        super.onPause();
    }

    /**
     * The receiver reference is cleared after unregistering so that setAppStateReceiver would
     * register again if called later.
     */
    @Override
    public void onDestroy() {
        if (appStateReceiver != null) {
            appStateReceiver.unregister();
            appStateReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Registers through the application object and stores the handle; the callback only redraws
     * rows on a contacts update and does not reload from the database.
     */
    public void setAppStateReceiver() {
        if (appStateReceiver == null) {
            appStateReceiver = AppStateChangedBroadcastReceiver.register(myApp, new AppStateChangedBroadcastReceiver.Callback () {
                @Override
                public void onChangedAppState(long sessionId, int state, @NonNull String message, boolean isVideo) {
                    // A contacts update is the only state acted on; it just redraws the rows with the
                    // current list.
                    switch (state) {
                        case AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_CONTACTS:
                            callLogLineAdapter.notifyDataSetChanged();
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Opens the database, picks the cursor for the current tab, rebuilds the shared list from its
     * rows and notifies the adapter.
     */
    private void setCallLogData() {
        callLogDBAdapter.open();
        Cursor cur;
        if (calllogType == CALLLOG_TYPE_INCOMING) {
            cur = callLogDBAdapter.getIncomings();
        } else if (calllogType == CALLLOG_TYPE_OUTGOING) {
            cur = callLogDBAdapter.getOutgoings();
        } else {
            cur = callLogDBAdapter.getMissedCalls();
        }
        CallLogData callLogData;
        // The list is cleared before the cursor is read, so an empty result leaves an empty list;
        // moveToFirst returns false when there are no rows.
        callLogList.clear();
        if(cur.moveToFirst()) {
            do {
                // Columns are looked up by name; date_from and date_to are stored as millisecond
                // longs and wrapped in Date objects.
                callLogData = new CallLogData(cur.getLong(cur.getColumnIndex("_id")),
                        cur.getInt(cur.getColumnIndex("type")),
                        cur.getInt(cur.getColumnIndex("status")),
                        cur.getString(cur.getColumnIndex("number")),
                        cur.getString(cur.getColumnIndex("display_name")),
                        new Date(cur.getLong(cur.getColumnIndex("date_from"))),
                        new Date(cur.getLong(cur.getColumnIndex("date_to"))),
                        cur.getInt(cur.getColumnIndex("media_type")));
                callLogList.add(callLogData);
            } while (cur.moveToNext());
        }
        // The cursor is closed only after every row has been copied into CallLogData objects.
        cur.close();
        callLogLineAdapter.notifyDataSetChanged();
    }

    /**
     * The entry is read from the shared list by position rather than from the item argument.
     */
    @Override
    public void onItemClick(CallLogLineAdapter adapter, int position, CallLogData item, View view){
        final CallLogData data = callLogList.get(position);
        // While a transfer is pending, the dialog offers an attended or a blind transfer to this
        // entry's number instead of the normal menu.
        if (myApp.mTransferState) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.calllog_transfer_confirm))
                    .setPositiveButton(getString(R.string.call_alert_attended_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The attended option places an ordinary audio call to the entry's
                            // number through outgoingCall.
                            String number = data.getNumber();
                            myApp.outgoingCall(number, false);
                        }
                    })
                    .setNeutralButton(getString(R.string.call_alert_blind_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The blind option hands the number to the application's
                            // blindTransfer.
                            String number = data.getNumber();
                            myApp.blindTransfer(number);
                        }
                    })
                    .setNegativeButton(getString(R.string.call_alert_cancel_button), null)
                    .show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final String sipAddress = data.getNumber();
            // The name is taken from the text shown in the row, so a favorite added here gets the
            // name as displayed.
            final String sipName = ((TextView) view.findViewById(R.id.tvContacts)).getText().toString();

            builder.setTitle(sipAddress);
            ArrayList<String> arrayList = new ArrayList<>();
            // Every item is padded with five spaces, and the click handler rebuilds the same
            // padded strings to compare, so the padding must match in both places.
            arrayList.add("     " + getString(R.string.audiocall));
            // The video item is added only when video calls are available and no conference is
            // running.
            if (myApp.getVideoCallAvailable() && !myApp.isConferenceOperating) {
                arrayList.add("     " + getString(R.string.videocall));
            }
            arrayList.add("     " + getString(R.string.favorites_add_to_favorites));
            arrayList.add("     " + getString(R.string.cancel));

            final CharSequence[] lists = arrayList.toArray(new CharSequence[arrayList.size()]);
            builder.setItems(lists, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is matched by text rather than index because the index of later
                    // items depends on whether video was added: with video, index 1 is video,
                    // without it index 1 is add to favorites. The cancel item matches no branch
                    // and the dialog closes.
                    String choice = lists[which].toString();
                    if (choice.equals("     " + getString(R.string.audiocall))) {
                        myApp.outgoingCall(sipAddress, false);
                    } else if (choice.equals("     " + getString(R.string.videocall))) {
                        myApp.outgoingCall(sipAddress, true);
                    } else if (choice.equals("     " + getString(R.string.favorites_add_to_favorites))) {
                        addToFavorites(sipName, sipAddress);
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * Allows swiping left and right with no drag directions, and draws a colored background and
     * icon under the row as it moves.
     */
    private void setUpItemTouchHelper() {

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            // we want to cache these and not allocate anything repeatedly in the onChildDraw method
            Drawable background;
            // Filled once by init on the first onChildDraw, so the drawables are not reloaded on
            // every frame.
            Drawable xMark;
            Drawable rightBackground;
            Drawable xRightMark;
            Drawable leftBackground;
            Drawable xLeftMark;
            int xMarkMargin;
            boolean initiated;

            // Loads the icon margin, a background and icon for each direction, and tints both
            // icons white; before Android Q the PorterDuff overload of setColorFilter is used, and
            // from Q on a BlendModeColorFilter.
            private void init() {
                xMarkMargin = (int) parentContext.getResources().getDimension(R.dimen.ic_clear_margin);
                // Background color drawn behind a row swiped to the right.
                rightBackground = new ColorDrawable(0xFF22B14C);
                xRightMark = ContextCompat.getDrawable(parentContext, R.drawable.ic_person_add);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    xRightMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                else
                    xRightMark.setColorFilter(new BlendModeColorFilter(Color.WHITE, BlendMode.SRC_ATOP));

                leftBackground = new ColorDrawable(Color.RED);
                xLeftMark = ContextCompat.getDrawable(parentContext, R.drawable.ic_delete_white);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    xLeftMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                else
                    xLeftMark.setColorFilter(new BlendModeColorFilter(Color.WHITE, BlendMode.SRC_ATOP));

                initiated = true;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            // Returning false means rows are never reordered.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            // swipe left deletes the call log, swipe right adds it to the app contacts
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Left or start swipes delete; every other direction adds the number to the app
                // contacts.
                if(swipeDir == ItemTouchHelper.LEFT || swipeDir == ItemTouchHelper.START) {
                    deleteCallLog(viewHolder.getAdapterPosition());
                } else{
                    // Contacts cannot be edited during a call, so the swipe is refused with a
                    // message.
                    if(myApp.isTalking()){
                        myApp.debugLog(10, "Not allow user to edit contacts on talking.");
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.alert_cannot_edit_contacts_on_talking_message))
                                .setPositiveButton(getString(R.string.OK), null)
                                .show();
                        // Redrawing the rows brings the swiped row back, since the swipe is
                        // refused.
                        callLogLineAdapter.notifyDataSetChanged();
                        return;
                    }

                    addAppContacts(viewHolder.getAdapterPosition());
                }
            }

            // Draws the uncovered strip and its icon, then lets super translate the row itself by
            // dX.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // not sure why, but this method get's called for viewholder that are already swiped away
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    // not interested in those
                    return;
                }

                if (!initiated) {
                    init();
                }

                // draw swipe background
                boolean isLeft = dX < 0;

                // A left swipe has negative dX, so the strip runs from the row's moved right edge
                // to its original right edge: right 1080 and dX -200 give 880 to 1080.
                if(isLeft) {
                    background = leftBackground;
                    xMark = xLeftMark;
                    background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                } else {
                    background = rightBackground;
                    xMark = xRightMark;
                    // A right swipe fills from the row's left edge to left plus dX; at dX 0 the
                    // strip has no width.
                    background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX, itemView.getBottom());
                }

                background.draw(c);


                // draw swipe icon
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicHeight();

                int xMarkLeft;
                int xMarkRight;
                int xMarkTop;
                int xMarkBottom;

                if(isLeft) {
                    // The icon sits one margin in from the edge being uncovered and is centered
                    // vertically: a 150 px row with a 48 px icon puts its top 51 px below the
                    // row's top.
                    xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                    xMarkRight = itemView.getRight() - xMarkMargin;
                    xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    xMarkBottom = xMarkTop + intrinsicHeight;
                } else {
                    xMarkLeft = itemView.getLeft() + xMarkMargin;
                    xMarkRight = itemView.getLeft() + xMarkMargin + intrinsicWidth;
                    xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    xMarkBottom = xMarkTop + intrinsicHeight;
                }

                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                xMark.draw(c);

                // Called last so the row is drawn over the background and icon just painted.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };
        // Attaching to mRecyclerView is what makes the callback above receive swipes.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * The dialog cannot be dismissed by tapping outside; one of its buttons must either remove the
     * swiped-away row or bring it back.
     */
    private void deleteCallLog(final int deletePos) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.calllog_delete_confirm))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.calllog_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is read when the user confirms, using the position captured at
                        // swipe time.
                        long id = callLogList.get(deletePos).getId();
                        callLogDBAdapter.open();
                        // A failed database delete is only logged; the row is still removed from
                        // the list through the adapter's remove.
                        if(!callLogDBAdapter.deleteCallLog(id)) {
                            myApp.debugLog(50, "Failed to delete a call log.");
                        }
                        ((CallLogLineAdapter) mRecyclerView.getAdapter()).remove(deletePos);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling redraws the rows, which brings the swiped row back into view.
                        callLogLineAdapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    /**
     * Gets the current app-contact count and a name for the number, preferring the contacts cache
     * and falling back to the call log's stored display name when the cache returns null.
     */
    private void addAppContacts(int position) {
        appContactDBAdapter.open();
        final long count = appContactDBAdapter.getCount();
        final String number =  callLogList.get(position).getNumber();
        String tempName = myApp.contactsCache.getCallLogDisplayName(number);
        if(tempName == null){
            tempName = callLogList.get(position).getDisplayName();
        }
        final String name = tempName;

        // With no app contacts there is nothing to add to, so the new-contact editor opens
        // directly; otherwise the user picks between a new contact, adding to an existing one, or
        // cancel.
        if (count == 0) {
            dispAppContactEdit(name, number, count);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
            builder.setTitle(getString(R.string.msg_history_add_contacts_title));
            builder.setMessage(getString(R.string.msg_history_add_contacts_message));
            builder.setPositiveButton(getString(R.string.msg_history_add_contacts_new), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dispAppContactEdit(name, number, count);
                }
            });
            // The negative button is the add-to-existing choice and opens the contact selector.
            builder.setNegativeButton(getString(R.string.msg_history_add_contacts_add), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dispAppContactSelect(name, number);
                }
            });
            builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel redraws the rows so the swiped row reappears.
                    callLogLineAdapter.notifyDataSetChanged();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Refuses when count has reached the limit stored under "num_appcontacts_max", 500 by default:
     * a count of 500 with the default shows the message instead of the editor.
     */
    private void dispAppContactEdit(@NonNull String name, @NonNull String number, long count) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        int count_max = pref.getInt("num_appcontacts_max", 500);
        if (count >= count_max) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.contacts_message_unable_add_new_contact))
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing the limit message redraws the rows so the swiped row
                            // reappears.
                            callLogLineAdapter.notifyDataSetChanged();
                        }
                    }).show();
            return;
        }

        // The number and name go in as extras; the key spellings differ in case ("CallLogNumber",
        // "CalllogName") and must match what the receiving screen reads.
        Intent intent = new Intent(getActivity().getApplicationContext(), AppContactEditActivity.class);
        intent.putExtra("CallLogNumber", number);
        intent.putExtra("CalllogName", name);
        // If the editor screen cannot be started, an error dialog is shown instead of letting the
        // exception escape.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.msg_error_not_activity))
                    .setPositiveButton(getString(R.string.OK), null).show();
        }
    }

    /**
     * Opens the contact selector with the same two extras as the editor, so an existing contact
     * can take this number.
     */
    private void dispAppContactSelect(@NonNull String name, @NonNull String number) {
        Intent intent = new Intent(getActivity().getApplicationContext(), ContactsSelectActivity.class);
        intent.putExtra("CallLogNumber", number);
        intent.putExtra("CalllogName", name);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.msg_error_not_activity))
                    .setPositiveButton(getString(R.string.OK), null).show();
        }
    }

    /**
     * While the item animator runs after a removal, paints the strip between rows that are sliding
     * to close the gap.
     */
    private void setUpAnimationDecoratorHelper() {
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            // The background drawable is made once on the first onDraw and reused.
            private void init() {
                background = new ColorDrawable(Color.RED);
                initiated = true;
            }
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (!initiated) {
                    init();
                }
                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {
                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time

                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // A child with negative translationY is shown above its final place and is
                    // moving down, and the last such child is kept; a child with positive
                    // translationY is moving up, and the first such child is kept.
                    int count = parent.getLayoutManager().getChildCount();

                    for (int i = 0; i < count; i++) {
                        View child =  parent.getLayoutManager().getChildAt(i);
                        if(child.getTranslationY() < 0) {
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    int left = 0;
                    int right = parent.getWidth();

                    int top = 0;
                    int bottom = 0;

                    // The strip spans from the down-moving row's current bottom to the up-moving
                    // row's current top: a bottom of 600 with translation -150 gives top 450, and
                    // a top of 600 with translation 150 gives bottom 750.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // When no child is translated, top and bottom stay 0 and the strip has no
                    // height.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);
                }
                // super.onDraw runs after the strip is painted.
                super.onDraw(c, parent, state);
            }
        });
    }

    /**
     * Resets the stored missed-call count to 0 with a synchronous commit, updates the badge in the
     * host activity and cancels the missed-call notification by its id.
     */
    private void removeBadgeAndNotification() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(parentContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("NumMissedCall", 0);
        editor.commit();

        ((MainActivity) getActivity()).updateMissedCallBadge(0);
        NotificationManager notificationManager = (NotificationManager) myApp.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(10002);
    }



    /**
     * Shows a dialog listing the favorite slots; tapping a slot builds a FavoriteData with that
     * slot's id and the given name and number, passes it to the adapter's edit dialog, and closes
     * the picker.
     */
    void addToFavorites(@NonNull final String name, @NonNull final String number) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(parentContext);
        LayoutInflater inflater = LayoutInflater.from(parentContext);
        @SuppressLint("InflateParams")
        final View dialogView = inflater.inflate(R.layout.dialog_select_favorites, null);

        RecyclerView rvFavorites = (RecyclerView) dialogView.findViewById(R.id.vlSelectFavoriteDlg_Favorites);
        final SelectFavoritesAdapter adapter = new SelectFavoritesAdapter(parentContext);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        //レイアウトマネージャーをセット
        rvFavorites.setHasFixedSize(true);
        rvFavorites.setLayoutManager(linearLayoutManager);
        rvFavorites.setAdapter(adapter);
        //区切り線
        rvFavorites.addItemDecoration(new DividerItemDecoration(rvFavorites.getContext(), linearLayoutManager.getOrientation()));

        ((TextView) dialogView.findViewById(R.id.tvSelectFavoriteDlg_Title)).setText(number);

        // The negative button is set up before show so that getButton can return it afterwards.
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, null);

        // The shown dialog is kept so the slot click listener can dismiss it.
        final AlertDialog dlg = builder.show();


        adapter.setOnItemClickListener(new SelectFavoritesAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position, FavoriteData data) {
                // Only the slot id is taken from the tapped entry; the name and number come from
                // the call-log row.
                FavoriteData favorite = new FavoriteData(data.getId(), name, number);
                adapter.showEditFavoriteDataDialog(parentContext,position,favorite);
                dlg.dismiss();
            }
        });

        //AlertDialogのネガティブボタンを塗りつぶす
        Button button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The button exists only once the dialog has been shown, which is why this runs after
        // show; its layout params are widened to full width and its text set to black.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        button.setLayoutParams(params);
        button.setTextColor(Color.BLACK);
    }
}
