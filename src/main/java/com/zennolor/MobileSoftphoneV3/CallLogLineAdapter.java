/*
 * Binds call-history entries to rows of a RecyclerView and passes row taps on to a registered
 * listener. The owner must supply the entry list with setContactsList and a lookup cache with
 * setContactsCache before the first bind, because getItemCount and onBindViewHolder read both
 * directly. For each row, onBindViewHolder prefers the cached name and picture for the number,
 * picks a direction icon from the entry's type and status, and shows the video marker for media
 * type 2. Taps reach onClick only while the adapter is attached, because it finds the row position
 * through the stored RecyclerView reference.
 */
package com.zennolor.MobileSoftphoneV3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.MobileSoftphoneV3.data.CallLogData;
import com.zennolor.MobileSoftphoneV3.data.SearchContactHelper;
import com.zennolor.MobileSoftphoneV3.data.SearchedContactCache;

import java.util.ArrayList;

public class CallLogLineAdapter extends RecyclerView.Adapter<CallLogLineAdapter.ViewHolder> implements View.OnClickListener
{
    LayoutInflater layoutInflater = null;
    /**
     * Holds the caller's list object itself rather than a copy, so remove() also shrinks the list
     * the owner passed in.
     */
    ArrayList<CallLogData> callLogList;
    Context context;

    SearchedContactCache contactsCache;
    /**
     * Default avatar decoded once in the constructor and reused for every row that has no cached
     * image.
     */
    Bitmap bmpPerson;

    public CallLogLineAdapter(Context context)
    {
        super();
        this.context = context;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        bmpPerson = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.ic_person);
    }

    public void setContactsList(ArrayList<CallLogData> list) {callLogList=list;}
    public void setContactsCache(SearchedContactCache cache) {contactsCache=cache;}

    private class SearchedContact
    {
        public SearchedContact(Bitmap bmp, String name) {
            this.bmp  = bmp;
            this.name = name;
        }

        public Bitmap bmp;
        public String name;
    }

    private RecyclerView mRecycler;
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)                                // व्ह्यू येथे जोडल्याबद्दल रेकॉर्डर
    {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so onClick can map a tapped row view back to its adapter position; it is cleared
        // again on detach.
        mRecycler = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)                              // Remove View
    {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecycler = null;
    }

    @Override
    public int getItemCount()
    {
        return callLogList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Inflating against the parent with attachToRoot false lets the row layout's own layout
        // params apply, while RecyclerView attaches the view itself.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history, parent, false);
        // The adapter is the one listener for every row; onClick tells rows apart by position, not
        // by a per-row listener.
        view.setOnClickListener(this);                                                                      // इवेंट लिस्नर रजिस्टर करा

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {

        CallLogData data = callLogList.get(position);
        int status = data.getStatus();                                                                      // कॉल स्थिती प्राप्त करा
        String displayName = data.getDisplayName();
        String number = data.getNumber();
        Bitmap bmp = null;
        SearchContactHelper helper = new SearchContactHelper(context);

        // A cache hit overrides both the image and the name from the entry, so a contact found
        // earlier wins over the name stored in the log.
        if(contactsCache.contains(number))
        {
            bmp = contactsCache.getCallLogPersonImage(number);
            displayName = contactsCache.getCallLogDisplayName(number);
        }

        // Recycled holders may still show an earlier row's picture, so both branches set an image.
        if (bmp != null)
        {
            holder.ivContact.setImageBitmap(bmp);
        }
        else
        {
            holder.ivContact.setImageBitmap(bmpPerson);
        }
        holder.tvContact.setText(displayName);
        holder.tvNumber.setText(number);
        String sCallDate = data.getCallDate(context);
        // Only statuses 1 and 2 get the time appended, giving the date text followed by " (" +
        // time + ")"; any other status shows the date alone.
        if (status == 1 || status == 2)
        {
            sCallDate += " (" + data.getCallTime() + ")";
        }
        holder.tvDate.setText(sCallDate);

        int resId;
        // Incoming calls show the received icon only for status 2 and the missed icon otherwise;
        // every other type shows the outgoing icon only for status 1 and the missed-outgoing icon
        // otherwise. For example, an incoming entry with status 1 gets ic_call_missed.
        if (data.getType() == CallLog.Calls.INCOMING_TYPE)
        {
            if (status == 2)
            {
                resId = R.drawable.ic_call_received;
            }
            else
            {
                resId = R.drawable.ic_call_missed;
            }
        }
        else
        {
            if (status == 1)
            {
                resId = R.drawable.ic_call_made;
            }
            else
            {
                resId = R.drawable.ic_call_missed_outgoing;
            }
        }
        holder.ivStatus.setImageResource(resId);

        // Visibility is set in both branches because the holder may be reused from a row that
        // showed the video marker.
        if (data.getMediaType() == 2)
        {
            holder.ivVideo.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.ivVideo.setVisibility(View.GONE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView ivContact;                                                                         // संपर्क अवतार
        public TextView tvContact;                                                                          // संपर्क प्रदर्शन नाव
        public TextView tvNumber;                                                                           // फोन क्रमांक प्रदर्शित करा
        public TextView tvDate;                                                                             // कॉल तारीख आणि वेळ प्रदर्शित करा
        public ImageView ivStatus;                                                                          // कॉल स्टेटस आयकॉन प्रदर्शित करा
        public ImageView ivVideo;                                                                           // व्हिडिओ कॉल प्रतिमा दर्शवा

        public ViewHolder(View v)
        {
            super(v);

            ivContact = (ImageView)v.findViewById(R.id.ivContacts);
            ivStatus  = (ImageView)v.findViewById(R.id.ivStatus);
            ivVideo   = (ImageView)v.findViewById(R.id.ivVideo);
            tvContact = (TextView)v.findViewById(R.id.tvContacts);
            tvNumber  = (TextView)v.findViewById(R.id.tvNumber);
            tvDate    = (TextView)v.findViewById(R.id.tvDate);
        }
    }

    private OnItemClickListener mListener;
    public interface OnItemClickListener                                                                    // पयार्य निवडण्याबद्दल सूचना
    {
        void onItemClick(CallLogLineAdapter adapter, int position, CallLogData info, View view);
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.mListener = listener;
    }

    @Override
    public void onClick(View view)                                                                      // कार्यक्रम निवडण्याबद्दल
    {
        // Clicks that arrive after the adapter is detached are dropped, since there is no
        // RecyclerView left to resolve a position.
        if (mRecycler == null)
        {
            return;
        }

        if (mListener != null)
        {
            int position = mRecycler.getChildAdapterPosition(view);
            // A row being removed, or not laid out yet, has no position.
            if (position == RecyclerView.NO_POSITION)
            {
                return;
            }
            CallLogData data = callLogList.get(position);
            mListener.onItemClick(CallLogLineAdapter.this, position, data, view);
        }
    }

    public void remove(int position)
    {
        // The list must shrink before notifyItemRemoved so the count RecyclerView reads afterward
        // already matches; later entries move one index lower.
        callLogList.remove(position);
        notifyItemRemoved(position);
    }
}
