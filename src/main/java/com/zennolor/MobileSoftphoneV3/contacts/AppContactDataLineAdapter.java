/*
 * Draws a contact's entries as list rows: phone entries (type 1) first, then the others shown as
 * mail. setAppContactDataList stores the list and counts its type-1 entries. getView uses that
 * count to choose each row's icon and subtitle, showing the category icon only on the first row of
 * each group. The count is not updated by itself, so setAppContactDataList must be called again
 * whenever the list contents change.
 */
package com.zennolor.MobileSoftphoneV3.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.MobileSoftphoneV3.R;
import com.zennolor.MobileSoftphoneV3.data.AppContactData;

import java.util.ArrayList;

public class AppContactDataLineAdapter extends BaseAdapter {
    private ArrayList<AppContactData> appContactDataList;

    private Context context;
    private LayoutInflater layoutInflater = null;
    /**
     * Number of type-1 entries, which getView treats as the leading rows of the list.
     */
    private int numPhoneNo = 0;

    public AppContactDataLineAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setAppContactDataList(ArrayList<AppContactData> appContactDataList) {
        this.appContactDataList = appContactDataList;
        numPhoneNo = 0;
        // count phone number entries (type 1)
        for (AppContactData data: appContactDataList) {
            if (data.getContactType() == 1) numPhoneNo++;
        }
    }

    @Override
    public int getCount() {
        return appContactDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return appContactDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, not database ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        View view = layoutInflater.inflate(R.layout.row_contact_info, parent, false);
        // With numPhoneNo 2 and three rows, row 0 gets the call icon and row 1 hides its icon. Row
        // 2 gets the mail icon. Phone rows show data2 as subtitle, while other rows show an empty
        // one.
        if (position < numPhoneNo) {
            if (position == 0) {
                ((ImageView)view.findViewById(R.id.categoryIcon)).setImageResource(R.drawable.ic_call);
            } else {
                ((ImageView)view.findViewById(R.id.categoryIcon)).setVisibility(View.INVISIBLE);
            }
            ((TextView)view.findViewById(R.id.tvTitle)).setText(appContactDataList.get(position).getData1());
            ((TextView)view.findViewById(R.id.tvSubtitle)).setText(appContactDataList.get(position).getData2());
        } else {
            if (position == numPhoneNo) {
                ((ImageView)view.findViewById(R.id.categoryIcon)).setImageResource(R.drawable.ic_mail_black);
            } else {
                ((ImageView)view.findViewById(R.id.categoryIcon)).setVisibility(View.INVISIBLE);
            }
            ((TextView)view.findViewById(R.id.tvTitle)).setText(appContactDataList.get(position).getData1());
            ((TextView)view.findViewById(R.id.tvSubtitle)).setText("");
        }
        return view;
    }
}
