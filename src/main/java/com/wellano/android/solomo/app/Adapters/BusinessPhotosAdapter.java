/*
 * Feeds a RecyclerView from a JSON array of photo objects and loads each object's
 * "verylargeImageURL" into an image cell through the shared ImageLoader. When the array is empty,
 * getItemCount still reports one row and getItemViewType marks position 0 as the empty cell, so a
 * placeholder layout appears instead of a blank list. Tapping a photo cell reports its layout
 * position to the listener passed to the constructor; the empty cell has no click handling.
 */
package com.wellano.android.solomo.app.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessPhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CELL_EMPTY = 0;
    private static final int CELL_PHOTO = 1;

    private JSONArray mPhotos;

    private OnItemClickListener mListener;
    public interface OnItemClickListener {
        void onListItemClick(int position);
    }

    public BusinessPhotosAdapter(JSONArray photos, OnItemClickListener listener) {
        mPhotos = photos;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder mHolder;
        Context context = viewGroup.getContext();

        switch (viewType) {
            case CELL_EMPTY:
                mHolder = new ViewHolderEmpty(LayoutInflater.from(context).inflate(R.layout.item_business_photo_empty, viewGroup, false));
                break;
            case CELL_PHOTO:
                mHolder = new ViewHolderPhoto(LayoutInflater.from(context).inflate(R.layout.item_business_photo, viewGroup, false));
                break;
            default:
                // Unknown view types fall back to the photo layout.
                mHolder = new ViewHolderPhoto(LayoutInflater.from(context).inflate(R.layout.item_business_photo, viewGroup, false));
                break;
        }
        return mHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {
        // Only photo holders get data; the placeholder layout is static.
        if (mHolder instanceof ViewHolderPhoto) {
            ViewHolderPhoto holderPhoto = (ViewHolderPhoto) mHolder;

            // A missing key or an out-of-range index throws JSONException, which is only logged
            // and leaves the image view unchanged.
            try {
                JSONObject obj = mPhotos.getJSONObject(position);
                ImageLoader.getInstance().displayImage(obj.getString("verylargeImageURL"), holderPhoto.mImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 0 photos the count is 1 and position 0 gives CELL_EMPTY; with 3 photos
        // every position gives CELL_PHOTO.
        return (mPhotos.length() == 0 && position == 0) ? CELL_EMPTY : CELL_PHOTO;
    }

    public class ViewHolderEmpty extends RecyclerView.ViewHolder {

        public ViewHolderEmpty(View v) {
            super(v);
        }
    }

    public class ViewHolderPhoto extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView mImage;

        public ViewHolderPhoto(View view) {
            super(view);
            mImage = (ImageView) view.findViewById(R.id.image_business);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The position is read at click time, so it matches the row's current place in the
                // layout rather than its place when it was bound.
                mListener.onListItemClick(getLayoutPosition());
            }
        }
    }

    @Override
    public int getItemCount() {
        // Never returns zero: an empty array still yields one row, which is the placeholder.
        return (mPhotos.length() > 0) ? mPhotos.length() : 1;
    }
}
