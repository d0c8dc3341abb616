/*
 * Shows a list of AppContact rows in a RecyclerView, each with the full name and a thumbnail, and
 * reports row taps to an OnItemClickListener. Thumbnails are read as PNG files from the app's
 * private storage, named after the contact id, and the decoded bitmaps are cached in bitmapMap.
 * When no file can be read, the shared person icon is shown and cached in its place, so later
 * binds do not retry until clearCache. The adapter is itself the click listener for every row, and
 * it needs the attached RecyclerView to turn a clicked view back into a position.
 */
package com.zennolor.MobileSoftphoneV3.contacts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.MobileSoftphoneV3.R;
import com.zennolor.MobileSoftphoneV3.data.AppContact;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppContactsLineAdapter extends RecyclerView.Adapter<AppContactsLineAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Held by reference, not copied, so remove() also changes the caller's list. It starts null,
     * so setContactsList must be called before the first layout asks for getItemCount.
     */
    ArrayList<AppContact> contactsList;
    LayoutInflater layoutInflater=null;
    Context context;
    /**
     * Keyed by thumbnail file name. A value equal to bmpPerson means no readable thumbnail was
     * found for that contact. Entries stay until clearCache.
     */
    Map<String, Bitmap> bitmapMap = new HashMap<>();
    /**
     * Decoded once in the constructor and shared by every row without a thumbnail, and by every
     * such cache entry.
     */
    Bitmap bmpPerson;

    private OnItemClickListener mListener;

    /**
     * Set only while the adapter is attached. onClick returns early when it is null, because a
     * click can arrive after detach.
     */
    private RecyclerView mRecycler;


    public AppContactsLineAdapter(Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

        Resources res = context.getResources();
        this.bmpPerson= BitmapFactory.decodeResource(res, R.mipmap.ic_person);
    }

    /**
     * Does not notify the RecyclerView, so the caller has to call a notify method for visible rows
     * to change.
     */
    public void setContactsList(ArrayList<AppContact> contactsList){
        this.contactsList=contactsList;
    }

    /**
     * Later binds reread the thumbnail files, for example after a thumbnail was rewritten. Rows
     * already on screen keep their images until they are bound again.
     */
    public void clearCache(){
        this.bitmapMap.clear();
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
    public int getItemCount() {
        return contactsList.size();
    }


    @Override
    public AppContactsLineAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //レイアウトの設定
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_contacts, parent, false);

        // One listener serves every row. The position is looked up when the click happens, not
        // when the row is bound, so it stays right after inserts and removals.
        v.setOnClickListener(this);

        // ホルダの生成
        ViewHolder holder = new ViewHolder(v);

        return holder;
    }


    @Override
    public void onBindViewHolder(AppContactsLineAdapter.ViewHolder holder, int position) {
        holder.name.setText(contactsList.get(position).getFirstName()+" "+contactsList.get(position).getLastName());

        // ファイルキャッシュ
        Bitmap bmp = null;
        // For id 42 this gives "CONTACT_42_thumb.png", which openFileInput looks up in the app's
        // private files directory.
        String filenameThumb = "CONTACT_" + contactsList.get(position).getId() + "_thumb.png";
        if (this.bitmapMap.containsKey(filenameThumb)) {
            // キャッシュがある場合
            bmp = this.bitmapMap.get(filenameThumb);
            if (bmp != null) {
                holder.photo.setImageBitmap(bmp);
            }
        }
        else
        {
            // キャッシュが見つからない場合
            // ユーザー画像を取得
            try (FileInputStream fis = context.openFileInput(filenameThumb))
            {
                if (fis != null) {
                    bmp = BitmapFactory.decodeStream(fis);
                    if(bmp!=null)
                    {
                        holder.photo.setImageBitmap(bmp);
                        this.bitmapMap.put(filenameThumb,bmp);
                    }
                }
            } catch (Exception e) {
            }
            // Reached when the file is missing, because openFileInput's exception is swallowed
            // above, or when it cannot be decoded. Caching the placeholder stops every later bind
            // from opening the file again.
            if(bmp==null) {
                // キャッシュ保持(存在しなければ人形画像)
                this.bitmapMap.put(filenameThumb, bmpPerson);
                holder.photo.setImageBitmap(bmpPerson);
           }
        }
    }


    /**
     * アイテムクリックイベントの通知先を設定する
     *
     * @param listener 通知先リスナクラス
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * クリックイベントを処理するリスナ
     */
    @Override
    public void onClick(View v) {
        if (mRecycler == null) {
            return;
        }

        if (mListener != null) {
            // 行番号を取得する
            int position = mRecycler.getChildAdapterPosition(v);
            // A row being removed, or not yet laid out again after a data change, has no position.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Recyclerのデリゲートを呼び出す
            AppContact contact = contactsList.get(position);
            mListener.onItemClick(this, position, contact);
        }
    }



    /**
     * 行クリック時のリスナクラスインタフェース
     */
    public interface OnItemClickListener {
        /**
         * Receives the adapter, the adapter position and the AppContact at that position in
         * contactsList.
         */
        void onItemClick(AppContactsLineAdapter adapter, int position, AppContact contact);
    }

    /**
     * 行要素クラスのViewHolder
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both views are looked up once per holder, not on every bind.
         */
        public TextView name;
        public ImageView photo;

        public ViewHolder(View itemView) {
            super(itemView);
            name=itemView.findViewById(R.id.tvContacts);
            photo=itemView.findViewById(R.id.ivContacts);
        }
    }


    /**
     * The position must be in range, or the list throws IndexOutOfBoundsException. Only the
     * removed row is reported, so the rest shift without a full rebind. The row's cache entry
     * stays, keyed by file name.
     */
    public void remove(int position) {
        // Adapterのデリゲートから削除
        contactsList.remove(position);

        // 削除の通知
        notifyItemRemoved(position);
    }

}
