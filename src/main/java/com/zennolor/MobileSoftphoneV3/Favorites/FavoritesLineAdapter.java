/*
 * Backs the favorites list by loading every FavoriteData from FavoritesDBAdapter once, when the
 * adapter is built. Each row shows the entry's id and name, and row taps are forwarded to a
 * registered listener with the current position and entry. updateData changes the in-memory entry,
 * writes it to the database and refreshes that row, while clearData blanks an entry rather than
 * removing it, so the row count stays fixed. showEditFavoriteDataDialog edits one entry, and its
 * OK button is enabled only while both fields hold text.
 */
package com.zennolor.MobileSoftphoneV3.Favorites;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.MobileSoftphoneV3.R;
import com.zennolor.MobileSoftphoneV3.data.FavoriteData;
import com.zennolor.MobileSoftphoneV3.data.FavoritesDBAdapter;

import java.util.ArrayList;

public class FavoritesLineAdapter extends RecyclerView.Adapter<FavoritesLineAdapter.FavoritesViewHolder> {

    /**
     * List indexes double as adapter positions for binding, taps and updateData.
     */
    private ArrayList<FavoriteData> mListFavoritesData;
    FavoritesDBAdapter dbAdapter;

    Context context;
    /**
     * Null until setOnItemClickListener runs; taps are ignored while it is null.
     */
    onItemClickListener mListener;

    /**
     * Receives the tapped row's position and its FavoriteData.
     */
    public interface onItemClickListener{
        public void onItemClick(int pos, FavoriteData item);
    }

    public FavoritesLineAdapter( Context argContext ) {
        context = argContext;
        mListener = null;

        dbAdapter = new FavoritesDBAdapter(context);
        // The database is opened here and again before each write, and getAllData fills the list
        // behind every row.
        dbAdapter.open();
        mListFavoritesData = dbAdapter.getAllData();
    }

    @NonNull
    @Override
    public FavoritesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()
        ).inflate(R.layout.row_favorites,parent,false);
        return new FavoritesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoritesLineAdapter.FavoritesViewHolder holder, int position) {
        // Shows the id with a trailing colon, e.g. id 3 reads "3:". A cleared entry keeps its id
        // but shows an empty name.
        holder.tvFavoriteID.setText(String.valueOf(mListFavoritesData.get(position).getId())+":");
        holder.tvFavoriteName.setText(mListFavoritesData.get(position).getName());

        holder.llFavoritesLine.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mListener != null ){
                    // The position is read from the holder at tap time, not captured at bind time,
                    // since a holder can be rebound to another row.
                    FavoriteData favoritesData = mListFavoritesData.get(holder.getAdapterPosition());
                    mListener.onItemClick(holder.getAdapterPosition(), favoritesData );
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListFavoritesData.size();
    }

    public void setOnItemClickListener( onItemClickListener listener ){
        mListener =  listener;
    }

    public class FavoritesViewHolder extends RecyclerView.ViewHolder{

        TextView tvFavoriteID, tvFavoriteName;
        LinearLayout llFavoritesLine;
        public FavoritesViewHolder(View itemView) {
            super(itemView);
            tvFavoriteID = itemView.findViewById(R.id.tvFavoritesID);
            tvFavoriteName = itemView.findViewById(R.id.tvFavoritesName);
            llFavoritesLine = itemView.findViewById(R.id.llFavoritesLine);
        }
    }

    public void updateData( int pos, String name, String sip ){
        // Positions at or beyond the list size are ignored, so nothing is written.
        if( pos < mListFavoritesData.size() ){
            mListFavoritesData.get(pos).setName(name);
            mListFavoritesData.get(pos).setDialNumber(sip);
            dbAdapter.open();
            dbAdapter.updateData(mListFavoritesData.get(pos));
            // Only the edited row is rebound, not the whole list.
            notifyItemChanged( pos );
        }
    }

    public void clearData( int pos ){
        // Empties both name and dial number but keeps the entry and its id in place.
        updateData( pos, "", "" );
    }

    /**
     * Prefills the dialog from data and saves to editPos when OK is pressed.
     */
    public void showEditFavoriteDataDialog(Context context, int editPos, FavoriteData data){

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_edit_favorites_data, null);

        final TextView titleTextView = (TextView) dialogView.findViewById(R.id.favoriteEditDlg_title);
        final EditText favoriteNameEditText = (EditText) dialogView.findViewById(R.id.favoriteEditDlg_name);
        final EditText favoriteDialNumberEditText = (EditText) dialogView.findViewById(R.id.favoriteEditDlg_dial_number);

        //show data to edit on AlertDialog.
        titleTextView.setText(titleTextView.getText().toString()+data.getId());

        favoriteNameEditText.setText(data.getName());
        favoriteDialNumberEditText.setText(data.getDialNumber());

        AlertDialog dialog=new AlertDialog.Builder(context).
                setView(dialogView).
                setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // editPos serves as the id of this temporary object only to carry the
                        // typed text; updateData writes by position.
                        FavoriteData favoritesData = new FavoriteData( editPos, favoriteNameEditText.getText().toString(), favoriteDialNumberEditText.getText().toString()  );
                        updateData( editPos, favoritesData.getName(), favoritesData.getDialNumber() );
                    }
                }).
                setNegativeButton(R.string.cancel,null).show();

        // getButton returns the button only once the dialog is shown, so this lookup must follow
        // show().
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Editing a cleared entry, with both fields empty, opens with OK disabled.
        okButton.setEnabled(isEditInputted( favoriteNameEditText, favoriteDialNumberEditText ));

        // Either field changing re-checks both fields, so OK tracks whether each holds text.
        favoriteNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                okButton.setEnabled(isEditInputted(favoriteNameEditText, favoriteDialNumberEditText ));
            }
        });

        favoriteDialNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                okButton.setEnabled(isEditInputted(favoriteNameEditText, favoriteDialNumberEditText ));
            }
        });
    }

    /**
     * True only when both fields are non-empty, e.g. a name with an empty number gives false.
     */
    private boolean isEditInputted( EditText favoriteNameEditText, EditText favoriteDialNumberEditText ){

        return (favoriteNameEditText.getText().length() > 0)
                && (favoriteDialNumberEditText.getText().length() > 0);
    }
}
