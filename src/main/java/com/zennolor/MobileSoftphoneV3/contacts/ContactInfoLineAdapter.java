/*
 * Feeds a ListView with one contact's phone numbers followed by its email addresses, treated as a
 * single list. Positions below the phone count map to phones, and the rest map to emails after
 * subtracting that count. Only the first row of each group shows its category icon. The others
 * hide it but keep its space, so the rows read as two aligned groups. setInformationList must be
 * called before the list asks for rows.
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

import java.util.ArrayList;

public class ContactInfoLineAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater=null;

    /**
     * Both lists are owned by ContactActivity and held by reference, not copied.
     */
    private ArrayList<ContactActivity.PhoneNumberInfo> phoneNumberInfoList;
    private ArrayList<String> emailList;

    private Context context;


    public ContactInfoLineAdapter(Context context) {
        this.context = context;

        layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Does not call notifyDataSetChanged, so the lists need to be filled before the adapter is
     * attached.
     */
    public void setInformationList(ArrayList<ContactActivity.PhoneNumberInfo> phoneNumberInfoList,ArrayList<String> emailList){

        this.phoneNumberInfoList =phoneNumberInfoList;
        this.emailList =emailList;
    }

    @Override
    public int getCount() {
        // Both lists must be non-null here.
        return phoneNumberInfoList.size()+ emailList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns a PhoneNumberInfo for phone rows and a String for email rows, so callers need to
        // check the type.
        if(position< phoneNumberInfoList.size()){
            return phoneNumberInfoList.get(position);
        }
        else{
            return emailList.get(position- phoneNumberInfoList.size());
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored. A recycled row
        // therefore never carries a hidden icon over, at the cost of one inflation per call.
        convertView = layoutInflater.inflate(R.layout.row_contact_info, parent, false);

        if(position< phoneNumberInfoList.size()){
            int pos=position;
            // The first phone row gets the call icon. INVISIBLE rather than GONE keeps the icon's
            // space, so the text in later rows lines up.
            if(pos==0) {
                ImageView iv = convertView.findViewById(R.id.categoryIcon);
                iv.setImageResource(R.drawable.ic_call);
            }
            else
            {
                ImageView iv = convertView.findViewById(R.id.categoryIcon);
                iv.setVisibility(View.INVISIBLE);
            }
            TextView tv = convertView.findViewById(R.id.tvTitle);
            tv.setText(phoneNumberInfoList.get(position).number);
            tv = convertView.findViewById(R.id.tvSubtitle);
            tv.setText(phoneNumberInfoList.get(position).description);
        }
        else{
            // With 2 phones, position 2 gives pos 0, the first email, which gets the mail icon,
            // and position 3 gives pos 1.
            int pos=position- phoneNumberInfoList.size();
            if(pos==0) {
                ImageView iv = convertView.findViewById(R.id.categoryIcon);
                iv.setImageResource(R.drawable.ic_mail_black);
            }
            else{
                ImageView iv = convertView.findViewById(R.id.categoryIcon);
                iv.setVisibility(View.INVISIBLE);
            }
            TextView tv = convertView.findViewById(R.id.tvTitle);
            tv.setText(emailList.get(pos));
            tv = convertView.findViewById(R.id.tvSubtitle);
            // Emails have no type label, so the subtitle is cleared.
            tv.setText("");
        }

        return convertView;
    }

}
