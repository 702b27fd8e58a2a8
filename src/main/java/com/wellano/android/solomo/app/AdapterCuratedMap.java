/*
 * Feeds a ViewPager with one card per business, showing its name, address, category, distance and
 * photo. Each page view is built in instantiateItem, added to the container and returned as the
 * page's key, so isViewFromObject compares by identity and destroyItem removes that same view. A
 * tap on a card passes its position to the listener set through setOnItemClickListener. The list
 * is held by reference, so getCount follows its current size.
 */
package com.wellano.android.solomo.app;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Activities.DistanceHelper;
import com.wellano.android.solomo.app.Models.ModelBusiness;

import java.util.ArrayList;

public class AdapterCuratedMap extends PagerAdapter{

    /**
     * Backing list: its size is the page count, and pager positions index into it.
     */
    private ArrayList<ModelBusiness> listBiz;
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
    private Activity mActivity;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * mContext is used to inflate pages, and mActivity is passed to DistanceHelper for the
     * distance text.
     */
    public AdapterCuratedMap(Context context, ArrayList<ModelBusiness> listBiz, Activity activity){
        this.mContext = context;
        this.listBiz = listBiz;
        mActivity = activity;
    }


    @Override
    public int getCount() {
        return listBiz.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * position is final so the click listener below can capture it and report the same index
     * later.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View viewItem = inflater.inflate(R.layout.page_viewpager_map, container, false);

        TextView txtTitle = (TextView)viewItem.findViewById(R.id.txtTitleBiz);
        TextView txtAddress = (TextView)viewItem.findViewById(R.id.txtDir);
        TextView txtCategory = (TextView)viewItem.findViewById(R.id.txtCat);
        TextView txtDistance = (TextView)viewItem.findViewById(R.id.txtDist);
        ImageView imgBiz = (ImageView)viewItem.findViewById(R.id.imgBiz);
        DistanceHelper distanceHelper = new DistanceHelper();

        ModelBusiness modelBusiness = listBiz.get(position);
        txtTitle.setText(modelBusiness.getName());
        txtAddress.setText(modelBusiness.getAddress1());
        txtCategory.setText(modelBusiness.getCategoryString());
        // Shows the DistanceHelper result with " Km" appended.
        String distance = distanceHelper.getDistance(mActivity, modelBusiness.getLatitude(), modelBusiness.getLongitude()) + " Km";
        txtDistance.setText(distance);
        // Prefer the featured photo, then the large photo, else a placeholder
        if(modelBusiness.getFeaturedPhoto() != null && modelBusiness.getFeaturedPhoto().length() > 0){
            ImageLoader.getInstance().displayImage(modelBusiness.getFeaturedPhoto(),imgBiz);
        }else{
            if(modelBusiness.getLargePhoto() != null && modelBusiness.getLargePhoto().length() > 0){
                ImageLoader.getInstance().displayImage(modelBusiness.getLargePhoto(), imgBiz);
            }else{
                imgBiz.setImageResource(R.drawable.btn_camera);
            }
        }


        viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickItem(position);
            }
        });
        // The adapter must add the view to the container itself and return it, because the pager
        // only displays views its adapter adds.
        container.addView(viewItem);

        return viewItem;
    }

    /**
     * A listener must be set through setOnItemClickListener before any card is tapped.
     */
    private void onClickItem(int position) {
        mOnItemClickListener.onItemClick(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned, so it can be removed directly.
        container.removeView((View) object);
    }
}
