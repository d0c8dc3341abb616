/*
 * Shows ConvertInfo entries in a RecyclerView, one row per entry with its prefix and replacement
 * string, and reports row clicks to a registered listener. The list comes from setConvertInfoList
 * and must be set before the RecyclerView asks for the count or binds rows, since both read it
 * directly. Every inflated row uses the adapter as its click listener. onClick uses the
 * RecyclerView captured in onAttachedToRecyclerView to map the clicked view back to a list index.
 * remove edits the same list and then notifies the view.
 */
package com.zennolor.MobileSoftphoneV3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.MobileSoftphoneV3.data.ConvertInfo;

import java.util.ArrayList;

public class DialSettingsLineAdapter extends RecyclerView.Adapter<DialSettingsLineAdapter.ViewHolder>  implements View.OnClickListener {
    /**
     * Held by reference from setConvertInfoList, so remove also takes the entry out of the
     * caller's list.
     */
    ArrayList<ConvertInfo> convertInfoArrayList;
    Context context;
    LayoutInflater layoutInflater = null;
    private OnItemClickListener mListener;
    /**
     * Non-null only while attached; onClick needs it to turn a row view into an adapter position.
     */
    private RecyclerView mRecycler;

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPrefix;
        TextView tvConvertStr;

        public ViewHolder(View v) {
            super(v);
            tvPrefix = (TextView) v.findViewById(R.id.tvPrefix);
            tvConvertStr = (TextView) v.findViewById(R.id.tvConvertStr);
        }
    }

    public DialSettingsLineAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setConvertInfoList(ArrayList<ConvertInfo> convertInfoArrayList) {
        // Only stores the reference; no change notification is sent from here.
        this.convertInfoArrayList = convertInfoArrayList;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recycler) {
        super.onAttachedToRecyclerView(recycler);
        mRecycler = recycler;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recycler) {
        super.onDetachedFromRecyclerView(recycler);
        mRecycler = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_convert_info, parent,false);
        // One listener serves all rows, so onClick must work out which row was tapped.
        view.setOnClickListener(this);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ConvertInfo item = convertInfoArrayList.get(position);
        holder.tvPrefix.setText(item.getPrefix());
        holder.tvConvertStr.setText(item.getReplaceStr());
    }

    @Override
    public int getItemCount() {
        // Requires setConvertInfoList to have been called first; with no list this throws
        // NullPointerException.
        return convertInfoArrayList.size();
    }

    /**
     * リスナ
     */
    public interface OnItemClickListener {
        public void onItemClick(DialSettingsLineAdapter adapter, int position, ConvertInfo convertInfo);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {

        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive after detaching are dropped, because without the RecyclerView there
        // is no way to resolve a position.
        if (null == mRecycler) {
            return;
        }

        if (mListener != null) {
            // 1.positionを取得する。
            int position = mRecycler.getChildAdapterPosition(v);
            // A row being removed, or not laid out yet, has no position.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // 2.positionからコンテンツを取得する
            ConvertInfo item = convertInfoArrayList.get(position);

            // 3.リスナへ通知する
            mListener.onItemClick(this, position, item);
        }
    }

    public void remove(int position) {
        // The list shrinks before notifyItemRemoved, so the count the RecyclerView reads next
        // already excludes the row.
        convertInfoArrayList.remove(position);
        notifyItemRemoved(position);
    }
}
