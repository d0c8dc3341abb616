/*
 * Shows the stored favorites as a vertical list. A tap can place an audio or video call, start an
 * attended or blind transfer, or open the edit dialog, and a left swipe clears an entry after
 * confirmation. onCreateView builds a FavoritesLineAdapter, registers the fragment as its click
 * listener, and attaches an ItemTouchHelper whose callback paints a red delete strip behind the
 * swiped row. Taps return through onItemClick with the row position and its FavoriteData, while
 * swipes go through deleteFavorites, which either clears the slot through the adapter or rebinds
 * the list. The lifecycle runs onAttach before onCreateView, which is required because myApp and
 * parentContext are set there.
 */
package com.zennolor.MobileSoftphoneV3.Favorites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.R;
import com.zennolor.MobileSoftphoneV3.data.FavoriteData;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment implements FavoritesLineAdapter.onItemClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys shared by newInstance, which writes the two strings, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * The list view and its adapter exist only after onCreateView, and onItemClick,
     * setUpItemTouchHelper and deleteFavorites all depend on them being set.
     */
    RecyclerView mFavoritesView;
    FavoritesLineAdapter mFavoritesLineAdapter;
    ArrayList<FavoriteData> mListFavoritesData;

    /**
     * Both fields are set in onAttach and read by onCreateView, the tap handler and the swipe
     * callback.
     */
    private MyApplication myApp;
    private Context parentContext;

    public FavoritesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FavoritesFragment.
     */
    public static FavoritesFragment newInstance(String param1, String param2) {
        // Putting the strings in the arguments bundle lets them survive the framework re-creating
        // the fragment through its empty constructor.
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the bare constructor is used, and then both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        parentContext = context;
        // The application object supplies the call state and the call actions used by onItemClick,
        // plus the debug log.
        myApp = (MyApplication)parentContext.getApplicationContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myApp.debugLog( 20, "FavoritesFragment.OnCreateView" );

        // Passing false leaves attaching the view to the container to the fragment manager.
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        mFavoritesView = view.findViewById(R.id.vlFavorites);

        //Bind Adapter
        mFavoritesLineAdapter = new FavoritesLineAdapter( parentContext );

        LinearLayoutManager layoutManager = new LinearLayoutManager(parentContext);
        // Item changes never resize the RecyclerView itself, so it can skip remeasuring on each
        // adapter update.
        mFavoritesView.setHasFixedSize(true);
        mFavoritesView.setLayoutManager(layoutManager);
        // The adapter loads every favorite from the database in its constructor, so the list has
        // its rows as soon as it is set here.
        mFavoritesView.setAdapter(mFavoritesLineAdapter);
        // Registering the fragment routes each row tap to onItemClick.
        mFavoritesLineAdapter.setOnItemClickListener( this );

        // The divider follows the layout manager's vertical orientation, drawing a line between
        // rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mFavoritesView.getContext(), layoutManager.getOrientation());
        mFavoritesView.addItemDecoration(dividerItemDecoration);

        // The swipe helper attaches to mFavoritesView, so it must run after the view is found and
        // configured.
        setUpItemTouchHelper();

        myApp.debugLog( 20, "Exit FavoritesFragment.OnCreateView" );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        myApp.debugLog( 20, "FavoritesFragment.OnResume" );
    }

    @Override
    public void onItemClick(int pos, FavoriteData item) {
        myApp.debugLog( 20, "FavoritesFragment.onItemClick: Tapped Favorite Key No: " + item.getId() );
        final String sipAddress = item.getDialNumber();
        String sip_name = item.getName();

        // While a transfer is pending, an entry with no name is ignored. A named entry offers a
        // positive button that places an audio call to its number, a neutral button that hands the
        // number to blindTransfer, and a cancel that only closes.
        if( myApp.mTransferState ){
            if( sip_name.isEmpty() ) {
                return;
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.calllog_transfer_confirm))
                        .setPositiveButton(getString(R.string.call_alert_attended_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                myApp.outgoingCall(sipAddress, false);
                            }
                        })
                        .setNeutralButton(getString(R.string.call_alert_blind_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                myApp.blindTransfer(sipAddress);
                            }
                        })
                        .setNegativeButton(getString(R.string.call_alert_cancel_button), null)
                        .show();

                // Returning here stops the regular call menu from opening on top of the transfer
                // dialog.
                return;
            }
        }

        // A slot cleared by a swipe has an empty name, so tapping it opens the editor to fill it
        // instead of offering a call.
        if( sip_name.isEmpty() ) {
            mFavoritesLineAdapter.showEditFavoriteDataDialog(parentContext, pos, item);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The custom title puts name and number on two lines, e.g. name "Office" and number "200"
        // show as "Office:" above "200".
        TextView titleView = new TextView(parentContext);
        titleView.setText(sip_name + ":\n" + sipAddress);
        titleView.setPadding(40, 20, 20, 0);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setTextAppearance(android.R.style.TextAppearance_Large);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(Color.BLACK);
        builder.setCustomTitle(titleView);
        List<String> menu = new ArrayList<String>();

        // Every label carries a five-space indent, and the click handler compares against the same
        // padded strings, so both places must change together.
        menu.add("     " + getString(R.string.audiocall));

        // Video appears only when video calling is available and no conference is running, so item
        // indexes shift between cases; this is why the handler matches labels instead of trusting
        // which.
        if( myApp.getVideoCallAvailable() && !myApp.isConferenceOperating ){
            menu.add("     " + getString(R.string.videocall));
        }
        menu.add("     " + getString(R.string.edit));
        // Cancel has no branch in the handler; choosing it just lets the list dialog dismiss.
        menu.add("     " + getString(R.string.cancel));

        final CharSequence[] lists = menu.toArray(new CharSequence[0]);

        builder.setItems(lists, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which indexes the same array passed to setItems, so the chosen label is
                // recovered here and compared.
                String choice = lists[which].toString();
                if (choice.equals("     " + getString(R.string.audiocall))) {
                    myApp.outgoingCall(sipAddress, false);
                } else if (choice.equals("     " + getString(R.string.videocall))) {
                    myApp.outgoingCall(sipAddress, true);
                } else if (choice.equals("     " + getString(R.string.edit))) {
                    mFavoritesLineAdapter.showEditFavoriteDataDialog( parentContext, pos, item);
                }
            }
        });

        builder.show();
    }

    private void setUpItemTouchHelper() {

        // Zero drag flags and LEFT as the only swipe direction: rows can be swiped away but not
        // reordered, matching onMove returning false.
        ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            // we want to cache these and not allocate anything repeatedly in the onChildDraw method
            Drawable xLeftMark;
            Drawable leftBackground;
            Drawable xMark;
            Drawable background;
            int xMarkMargin;
            // Set by init; onChildDraw checks it so the resources load lazily on the first draw
            // and never again.
            boolean initiated;
            // Loads the icon margin, the delete icon tinted white, and a solid red background,
            // using parentContext set in onAttach.
            private void init() {
                Context appContext = parentContext.getApplicationContext();
                xMarkMargin = (int) appContext.getResources().getDimension(R.dimen.ic_clear_margin);
                xLeftMark = ContextCompat.getDrawable(parentContext, R.drawable.ic_delete_white);
                leftBackground =  new ColorDrawable(Color.RED);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    // used deprecated class for API level < 29
                    xLeftMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                } else {
                    xLeftMark.setColorFilter(new BlendModeColorFilter(Color.WHITE, BlendMode.SRC_ATOP));
                }
                initiated = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The row is only asked about here; whichever dialog button is pressed, the
                // adapter is notified, which draws the swiped-out row again.
                int position = viewHolder.getAdapterPosition();

                deleteFavorites( position );
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder vh, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = vh.itemView;
                // skip items that no longer have an adapter position
                if(vh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // The first draw triggers loading, after which the cached drawables are reused on
                // every frame.
                if(!initiated) {
                    init();
                }
                boolean isSwipingLeft = (dX < 0);
                // draw the delete background and icon only while swiping left
                if(isSwipingLeft) {
                    // The strip spans from the row's right edge back to where its shifted content
                    // ends, e.g. a right edge of 1080 with dX of -300 covers x from 780 to 1080.
                    leftBackground.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    background = leftBackground;
                    xMark = xLeftMark;

                    background.draw(c);

                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicWidth = xMark.getIntrinsicWidth();
                    int intrinsicHeight = xMark.getIntrinsicHeight();

                    // The icon sits xMarkMargin in from the right edge and is centred vertically,
                    // e.g. a row from 200 to 360 (height 160) with a 48-high icon gives a top of
                    // 200 + (160 - 48) / 2 = 256 and a bottom of 304.
                    int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                    int xMarkRight = itemView.getRight() - xMarkMargin;
                    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight)/2;
                    int xMarkBottom = xMarkTop + intrinsicHeight;
                    xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                    xMark.draw(c);
                }

                // The default handling shifts the row by dX, and it is drawn over the strip
                // painted above.
                super.onChildDraw(c, recyclerView, vh, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mFavoritesView);
    }

    /**
     * Asks before clearing. Turning off cancel forces a button choice, so one of the two paths
     * always rebinds the swiped row.
     */
    private void deleteFavorites( final int deletePos ){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.calllog_delete_confirm));
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.calllog_delete),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The slot is kept but its name and number are emptied, which is why
                    // onItemClick treats an empty name as a free slot.
                    mFavoritesLineAdapter.clearData( deletePos );
                }
            });

        builder.setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Rebinding all rows brings back the row that the swipe moved off screen.
                    mFavoritesLineAdapter.notifyDataSetChanged();
                }
            });
        builder.show();
    }
}
