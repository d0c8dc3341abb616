package com.zennolor.MobileSoftphoneV3.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.MobileSoftphoneV3.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

//
//  ＜連絡先リスト＞一覧表示用アダプタ
//
public class ContactsLineAdapter extends BaseAdapter {

    /**
     * Shared by reference with the caller and must be set before the list is shown.
     */
    ArrayList<ContactsFragment.ContactData> contactsList;
    LayoutInflater layoutInflater=null;
    Context context;
    /**
     * Keyed by contact id. A placeholder entry marks a contact whose photo has already been
     * requested. Synchronized, since the photo threads write it while getView reads it.
     */
    Map<String, Bitmap> bitmapMap = Collections.synchronizedMap(new HashMap<>());
    Bitmap bmpPerson;

    public ContactsLineAdapter(Context context) {
        this.context = context;

        layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

        Resources res = context.getResources();
        this.bmpPerson= BitmapFactory.decodeResource(res, R.mipmap.ic_person);
    }

    public void setContactsList(ArrayList<ContactsFragment.ContactData> contactsList){
        this.contactsList=contactsList;
    }

    public void clearCache(){
        this.bitmapMap.clear();
    }

    @Override
    public int getCount() {
        return contactsList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are recycled. The holder stored in the tag avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_contacts, parent, false);

            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.tvContacts);
            holder.photo = convertView.findViewById(R.id.ivContacts);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(contactsList.get(position).display_name);
        holder.contactId = contactsList.get(position).id;

        // 画像キャッシュ (連絡先IDがキー)
        Bitmap bmp = null;
        String contactId = contactsList.get(position).id;
        if (this.bitmapMap.containsKey(contactId)) {
            // キャッシュがある場合
            bmp = this.bitmapMap.get(contactId);
            if (bmp != null) {
                holder.photo.setImageBitmap(bmp);
            }
        }
        else
        {
            // キャッシュが見つからない場合
            // 連絡先画像を反映し、キャッシュ保持(存在しなければ人形)、スレッドで画像受信
            holder.photo.setImageBitmap(this.bmpPerson);
            // The placeholder is cached before the load starts, so later getView calls for this id
            // start no second thread.
            this.bitmapMap.put(this.contactsList.get(position).id,this.bmpPerson);
            setPersonPhotoAsync(position,holder);
        }

        return convertView;
    }


    //
    // private 定義
    //

    // 画像を非同期で表示
    private void setPersonPhotoAsync(final int position, ViewHolder holder){

        // Runs off the main thread because opening the photo goes through the content resolver. A
        // decoded bitmap replaces the placeholder in the cache. The view update is posted to the
        // main looper, since views may only be changed on the UI thread. The id is read here, on the
        // main thread, since the list may be refilled while the photo loads.
        final String contactId = contactsList.get(position).id;
        Runnable r = new Runnable() {
            @Override
            public void run() {

                ContactsLineAdapter contactsLineAdapter = ContactsLineAdapter.this;
                InputStream input = contactsLineAdapter.openDisplayPhoto(Long.parseLong(contactId),true);

                Bitmap bmp=null;
                if(input !=  null) {
                    bmp= BitmapFactory.decodeStream(input);
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
                if(bmp!=null)
                {
                    // 受信した画像は結果キャッシュ
                    contactsLineAdapter.bitmapMap.put(contactId,bmp);

                    Bitmap bmpWork=bmp;
                    // メインスレッドでイメージ反映
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when the row has been recycled for another contact meanwhile.
                            if (contactId.equals(holder.contactId)) {
                                holder.photo.setImageBitmap(bmpWork);
                            }
                        }
                    });
                }
            }
        };
        new Thread(r).start();
    }

    // アドレス帳のプロフィール画像を取得する。サムネイルか元画像かを指定する
    public InputStream openDisplayPhoto(long contactId, boolean thumbnail) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return (thumbnail)?
                ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri) :
                ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true);
        }


    // Holderクラス
    private class ViewHolder {
        TextView name;
        ImageView photo;
        String contactId;
    }
}
