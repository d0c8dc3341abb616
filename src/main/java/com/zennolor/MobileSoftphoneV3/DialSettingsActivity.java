/*
 * Lets the user view, add, edit and delete prefix/replacement pairs stored as Gson JSON in the
 * default SharedPreferences under "convertTable". onCreate loads the list and hands that same list
 * object to DialSettingsLineAdapter, then wires an add button, tap-to-edit dialogs and a confirmed
 * swipe-left delete, each of which changes the list in place and sets bChanged. onPause writes the
 * whole list back only when bChanged is set. At most MAX_NUM_CONVERT_TABLE entries can be added;
 * the add button takes the disabled tint at that cap and the primary tint again after a delete.
 */
package com.zennolor.MobileSoftphoneV3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennolor.MobileSoftphoneV3.data.ConvertInfo;

import java.util.ArrayList;

public class DialSettingsActivity extends AppCompatActivity implements DialSettingsLineAdapter.OnItemClickListener
{
    private RecyclerView mRecyclerView;
    /**
     * getConvertTable assigns a new list object here, so anything that keeps a reference must
     * receive it only after loading; the adapter gets it at setConvertInfoList for that reason.
     */
    private ArrayList<ConvertInfo> convertList = new ArrayList<ConvertInfo>();
    private DialSettingsLineAdapter dialSettingsLineAdapter;                                                         // समायोजित करण्यासाठी अ‍ॅडॉप्टर
    private Activity activity;
    FloatingActionButton fab;

    /**
     * Shared by the add and edit dialogs; their TextWatchers read this field rather than a local,
     * so it refers to whichever dialog was shown most recently.
     */
    AlertDialog dialog;
    MyApplication myApp;
    private final int MAX_NUM_CONVERT_TABLE = 10;
    /**
     * Set by every add, edit or confirmed delete and read in onPause; cancelling a dialog leaves
     * it untouched, so nothing is rewritten.
     */
    private boolean bChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        myApp = (MyApplication) getApplicationContext();
        this.activity = this;
        setContentView(R.layout.activity_dial_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.pref_dial_convert_table));
        toolbar.setTitleTextColor(Color.WHITE);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mRecyclerView = (RecyclerView) findViewById(R.id.lvConvert);                                        // आरव्ही सुरू करण्याची प्रक्रिया
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));                                  // सेट मॅनेजर

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // At the cap the tap does nothing; the grey tint is the only feedback.
                if( convertList.size() < MAX_NUM_CONVERT_TABLE)
                {
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    final View dialogView = inflater.inflate(R.layout.dialog_convert_item, null);
                    final EditText editPrefix = (EditText) dialogView.findViewById(R.id.convertDlg_prefix);
                    final EditText editReplaceStr = (EditText) dialogView.findViewById(R.id.convertDlg_replace_str);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(getString(R.string.convert_item_title));
                    builder.setView(dialogView);
                    builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String prefix = editPrefix.getText().toString();
                            // Empty prefixes are rejected here as well, even though OK stays
                            // disabled while the prefix field is empty.
                            if (!prefix.isEmpty())
                            {
                                ConvertInfo entry = new ConvertInfo();
                                entry.setPrefix(prefix);
                                entry.setReplaceStr(editReplaceStr.getText().toString());
                                convertList.add(entry);
                                // The check follows the add, so adding the tenth entry (size goes
                                // from 9 to 10) greys the button at once.
                                if (convertList.size() >= MAX_NUM_CONVERT_TABLE)
                                {
                                    fab.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.colorDisabledButton));
                                }
                                // Redraws every row because the new entry is appended straight
                                // into the list the adapter already holds.
                                dialSettingsLineAdapter.notifyDataSetChanged();
                                bChanged = true;
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), null);

                    // show() must run before getButton, since the dialog's buttons exist only once
                    // it is shown; OK starts disabled because the new prefix field is empty.
                    dialog = builder.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);                        // बटण अक्षम करा
                    editPrefix.addTextChangedListener(new TextWatcher()                                     // पूर्व फाइल संपादन विजेट
                    {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {               // स्थिती बदलण्यापूर्वी

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)     // स्थिती बदलताना
                        {

                        }

                        @Override
                        public void afterTextChanged(Editable s)                                        // स्थिती बदलली आहे
                        {
                            // Enables OK as soon as the prefix holds at least one character and
                            // disables it again if the field is cleared.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editPrefix.getText().length() >= 1);
                        }
                    });
                }
            }
        });

        // Must run before the adapter is created, because getConvertTable replaces convertList
        // with a new list object rather than filling the old one.
        getConvertTable();                                                                                  // रूपांतरण सारणी मिळवा

        // Applies the disabled tint when the stored table is already full on entry.
        if( convertList.size() >= MAX_NUM_CONVERT_TABLE)
        {
            fab.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.colorDisabledButton));
        }

        dialSettingsLineAdapter = new DialSettingsLineAdapter(this);                                                    // एक नवीन अ‍ॅडॉप्टर तयार करा
        dialSettingsLineAdapter.setConvertInfoList(convertList);
        mRecyclerView.setAdapter(dialSettingsLineAdapter);
        // Tells RecyclerView that content changes do not alter its own size, so data updates skip
        // a relayout of the parent.
        mRecyclerView.setHasFixedSize(true);
        dialSettingsLineAdapter.setOnItemClickListener(this);                                           // कार्यक्रम निवडण्याबद्दल

        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        boolean bTalking = myApp.isTalking();
        // Re-applies the application's screen-lock setting on each return to the foreground,
        // passing what isTalking reports.
        myApp.setScreenLock(this, bTalking);
    }

    private void getConvertTable()                                                                          // रूपांतरण सारणी मिळवा
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(myApp);
        // The key must match the one used in saveConvertTable, or the saved table is never read
        // back.
        String json = sp.getString("convertTable", "");

        convertList.clear();
        Gson gson = new Gson();
        // The TypeToken carries the generic element type, so Gson builds ConvertInfo objects
        // instead of generic maps.
        ArrayList<ConvertInfo> list = gson.fromJson(json, new TypeToken<ArrayList<ConvertInfo>>() {}.getType());
        // Null comes back when nothing usable is stored, so the screen then starts with an empty
        // table.
        if (list == null)
        {
            list = new ArrayList<ConvertInfo>();
        }
        convertList = list;
    }

    private void saveConvertTable()                                                                         // रूपांतरण सारणी जतन करा
    {
        Gson gson = new Gson();
        // Serializes the full list, so deleted entries are persisted simply by their absence.
        String json = gson.toJson(convertList);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(myApp);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("convertTable", json);
        // commit writes synchronously, so the table is stored before onPause returns.
        editor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Saving here covers leaving by back, by the up arrow (which calls finish) or by the app
        // going to the background.
        if (bChanged)
        {
            saveConvertTable();                                                                         // रूपांतरण सारणी जतन करा
        }

        super.onPause();
    }

    @Override
    public void onItemClick(DialSettingsLineAdapter adapter, int position, ConvertInfo info)            // पयार्य निवडण्याबद्दल
    {
        // The dialog edits this object in place, so the adapter's list sees the changes without
        // any replace step.
        ConvertInfo entry = convertList.get(position);

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_convert_item, null);
        final EditText editPrefix = (EditText) dialogView.findViewById(R.id.convertDlg_prefix);
        final EditText editReplaceStr = (EditText) dialogView.findViewById(R.id.convertDlg_replace_str);

        editPrefix.setText(entry.getPrefix());
        editReplaceStr.setText(entry.getReplaceStr());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(getString(R.string.convert_item_title));
        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.dial_conversion_input_dialog_fix), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // No empty check is needed here because the watcher below disables OK whenever the
                // prefix is empty.
                entry.setPrefix(editPrefix.getText().toString());
                entry.setReplaceStr(editReplaceStr.getText().toString());
                dialSettingsLineAdapter.notifyDataSetChanged();
                bChanged = true;
            }
        });
        builder.setNegativeButton(getString(R.string.dial_conversion_input_dialog_close), null);

        dialog = builder.show();
        // Unlike the add dialog, OK starts enabled, because the existing prefix is normally
        // non-empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editPrefix.getText().length() >= 1);          // इनपुटनुसार बटण सक्षम करा
        editPrefix.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)         // स्थिती बदलण्यापूर्वी
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)            // स्थिती बदलताना
            {

            }

            @Override
            public void afterTextChanged(Editable s)                                            // स्थिती बदलली आहे
            {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editPrefix.getText().length() >= 1);
            }
        });
    }

    private void setUpItemTouchHelper()                                                                 // आयटम हेल्पर सेट करा
    {
        // Zero drag directions and a left-only swipe; onMove returning false keeps reordering off.
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT)
        {

            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            boolean initiated;

            // Deferred to the first draw; the initiated flag then stops the drawables from being
            // rebuilt on every frame.
            private void init()
            {
                background = new ColorDrawable(Color.RED);
                xMark = ContextCompat.getDrawable(DialSettingsActivity.this, R.drawable.ic_delete_white);

                // BlendModeColorFilter exists only from API 29 (Q), so older versions use the
                // PorterDuff overload to tint the icon white.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {
                    xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                else
                {
                    xMark.setColorFilter(new BlendModeColorFilter(Color.WHITE, BlendMode.SRC_ATOP));
                }

                xMarkMargin = (int) DialSettingsActivity.this.getResources().getDimension(R.dimen.ic_clear_margin);
                initiated = true;
            }

            // स्वाइप दिशा परत करते
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
            {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i)
            {
                // Captured before the dialog opens because the holder can be rebound while the
                // dialog is showing.
                final int swipedPosition = viewHolder.getAdapterPosition();
                // setCancelable(false) forces one of the two buttons, so the swiped-away row is
                // either removed or drawn back.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.appcontact_delete_confirm))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_delete_appcontact),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        DialSettingsLineAdapter adapter = (DialSettingsLineAdapter) mRecyclerView.getAdapter();
                                        adapter.remove(swipedPosition);
                                        // A delete drops the count below the cap, so the add
                                        // button returns to its normal tint.
                                        fab.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.colorPrimary));
                                        bChanged = true;
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Rebinds all rows so the swiped row, still translated
                                        // off-screen, is drawn back in place.
                                        dialSettingsLineAdapter.notifyDataSetChanged();                 // आयटम पुन्हा काढा
                                    }
                                })
                        .show();
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
            {
                View itemView = viewHolder.itemView;
                // Rows already being removed have no adapter position and get no background.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
                {
                    return;
                }
                if (!initiated)
                {
                    init();
                }

                // dX is negative for a left swipe, so the red area runs from right + dX to the
                // right edge; with right 1080 and dX -300 it covers x 780 to 1080.
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(canvas);

                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicHeight();

                // The icon sits xMarkMargin in from the right edge and is centred vertically; a
                // 48-pixel icon with margin 16, row right 1080, top 200 and height 120 gets left
                // 1016, right 1064, top 236, bottom 284.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(canvas);

                // The super call applies the dX translation to the row itself after the background
                // is painted.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(swipeCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    private void setUpAnimationDecoratorHelper()                                                        // सेटअप ऍनिमेशन डेकोरेटर मदतक
    {
        // While the item animator is running, this decoration paints red into the gap left between
        // rows sliding after a delete; outside animations it paints nothing. ItemDecoration.onDraw
        // runs before the children are drawn, so the band sits behind the rows.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            // स्वाइप करताना पार्श्वभूमी अन्यथा रंग असलेला एक ड्रॉएबल बफर तयार करतो
            Drawable background;
            // आरंभ झाला आहे का
            boolean initiated;

            private void init()
            {
                background = new ColorDrawable(Color.RED);
                initiated = true;
            }

            // पुन्हा काढा, पण ItemDecorator वर कॉल करण्यापूर्वी
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
            {
                if (!initiated)
                {
                    init();
                }

                // फक्त आयटम-काढण्यासाठी ऍनिमेशन प्रभावी करण्यासाठी हे सर्व्हिस आहे
                if (parent.getItemAnimator().isRunning())
                {
                    View lastViewItem = null;  // वर सरकवलेली शेवटची वस्तू
                    View firstViewItem = null; // खाली सरकवलेली पहिली वस्तू

                    // हे RecyclerView ची रूंदी आहे
                    int viewWidth = parent.getWidth();

                    int count = parent.getLayoutManager().getChildCount();
                    // After the loop, lastViewItem is the last child with negative translationY
                    // and firstViewItem is the first child with positive translationY.
                    for (int i = 0; i < count; i++)
                    {
                        View view = parent.getLayoutManager().getChildAt(i);

                        if (view.getTranslationY() < 0)
                        {
                            lastViewItem = view;
                        }
                        else if (view.getTranslationY() > 0 && firstViewItem == null)
                        {
                            firstViewItem = view;
                        }
                    }

                    // रिकाम्या जागेची वरची आणि खालची सीमा
                    int top;
                    int bottom;
                    // Each branch spans from where a sliding view is drawn to where it is laid
                    // out; for example, with only firstViewItem at top 300 and translationY 120,
                    // the band runs from 300 to 420.
                    if (lastViewItem != null && firstViewItem != null)
                    {
                        top = lastViewItem.getBottom() + (int) lastViewItem.getTranslationY();
                        bottom = firstViewItem.getTop() + (int) firstViewItem.getTranslationY();
                    }
                    else if (lastViewItem != null)
                    {
                        top = lastViewItem.getBottom() + (int) lastViewItem.getTranslationY();
                        bottom = lastViewItem.getBottom();
                    }
                    else if (firstViewItem != null)
                    {
                        top = firstViewItem.getTop();
                        bottom = firstViewItem.getTop() + (int) firstViewItem.getTranslationY();
                    }
                    else
                    {
                        // With no translated children the bounds have zero height, so the draw
                        // paints nothing.
                        top = 0;
                        bottom = 0;
                    }

                    // कल्पित पृष्ठभूमि ड्रॉ करा
                    background.setBounds(0, top, viewWidth, bottom);
                    background.draw(c);
                }
                super.onDraw(c, parent, state);
            }
        });
    }
}
