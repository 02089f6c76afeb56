/*
 * Supplies ViewPager pages for a list of photos, with a trailing add page when editable and a
 * single empty page when not editable and the list is empty. Each photo page's image is filled
 * asynchronously by an ImageLoader, a new PhotoLoader unless the shared PhotoImageLoader is
 * requested. destroyItem recycles any bitmap found in the page image's tag. Clicks reach
 * OnPhotoActionListener with the page position, and release resets the loader.
 */
package app.photo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.cache.PhotoLoader;

import com.lornerex.data.PhotoLog;
import com.lornerex.utilities.ImageLoader;
import com.lornerex.utilities.PhotoImageLoader;
import com.lornerex.windsurf.R;

import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {

	private Context context;
	private ImageLoader imageLoader;
	private List<PhotoLog> photos;
	private OnPhotoActionListener listener;
	boolean editable;
	
	public interface OnPhotoActionListener {
		public void onAddClick();
		public void onDeleteClick(int index);
		public void onPhotoClick(int index);
	}
	
	/**
	 * This constructor always creates its own PhotoLoader.
	 */
	public PhotoPagerAdapter(Context context, List<PhotoLog> photos, boolean editable, OnPhotoActionListener listener) {
		this.photos = photos;
		this.context = context;
		this.imageLoader = new PhotoLoader(context);
		this.editable = editable;
		this.listener = listener;
	}
	
	/**
	 * Uses the shared PhotoImageLoader when useSharedLoader is true,
	 * otherwise creates a new PhotoLoader.
	 */
	public PhotoPagerAdapter(Context context, List<PhotoLog> photos, boolean editable, 
			OnPhotoActionListener listener, boolean useSharedLoader) {
		this.photos = photos;
		this.context = context;
		this.editable = editable;
		this.listener = listener;
		
		// Decide which ImageLoader to use based on the flag
		if (useSharedLoader) {
			this.imageLoader = PhotoImageLoader.getInstance(context);
		} else {
			this.imageLoader = new PhotoLoader(context);
		}
	}
	
	@Override
	public float getPageWidth(int position) {
		// A full-width page is used only when there is exactly one page; e.g. editable with no
		// photos gives a count of 1, so page 0 (the add page) gets 1f, while any longer pager gets
		// 0.95f so the next page peeks in.
		if (position==0 && position == getCount()-1) {
			return 1f;
		} else  {
			return 0.95f;
		}
	}
	
    @Override
    public int getCount() {
    	if (editable) {
    		// All photos plus the add button
    		return photos.size() + 1;
    	} else {
    		if (photos.isEmpty()) {
    			return 1;
    		} else {
    			return photos.size();
    		}
    	}
    }

    @Override
    public Object instantiateItem(View collection, int position) {

    	View v = null;
		
    	LayoutInflater inflater = LayoutInflater.from(context);
    	// The empty holder is used only in this case, so every other page is a photo_holder with
    	// an image and a delete button.
    	if (!editable && photos.isEmpty()) {
            v = inflater.inflate(R.layout.photo_empy_holder, null);
    	} else {
    		
    		
            v = inflater.inflate(R.layout.photo_holder, null);
            
            final ImageView photoView = (ImageView) v.findViewById(R.id.photo_holder_photo);
            final ImageButton delbutton = (ImageButton) v.findViewById(R.id.photo_holder_delete);
         
            delbutton.setOnClickListener(new OnClickListener(){

    			@Override
    			public void onClick(View v) {
    				if (listener != null) {
    					listener.onDeleteClick(position);
    				}
    			}});
            
            // This position is reached only when editable, because a non-editable count never goes
            // past the last photo index.
            if (position == photos.size()) {
            	// Position after the last photo -> add button
            	photoView.setScaleType(ScaleType.CENTER);
            	photoView.setImageResource(R.drawable.tb_add);
            	photoView.setOnClickListener(new OnClickListener(){

        			@Override
        			public void onClick(View v) {
        				if (listener != null) {
        					listener.onAddClick();
        				}
        			}});
            	
            	delbutton.setVisibility(View.GONE);
            } else {
            	// Photo: hide delete button unless editable, then load
            	if (!editable) delbutton.setVisibility(View.GONE);
            	
            	photoView.setScaleType(ScaleType.CENTER_CROP);
            	photoView.setOnClickListener(new OnClickListener(){

        			@Override
        			public void onClick(View v) {
        				if (listener != null) {
        					listener.onPhotoClick(position);
        				}
        			}});
            	
            	// load photo	
            	PhotoLog photo = photos.get(position);
            	// If this ImageView already has a request pending in a PhotoLoader, the call is
            	// ignored.
            	imageLoader.load(photo, photoView);
            }
    	}
            
        ((ViewPager) collection).addView(v);

        return v;
    }
    
    /**
     * The empty holder may have no photo_holder_photo view, so iv can be null; the bitmap is
     * cleared from the view before it is recycled so the view never draws a recycled bitmap, and
     * add or placeholder pages leave the tag null.
     */
    @Override
    public void destroyItem(View collection, int position, Object view) {
        View v = (View) view;
        ((ViewPager) collection).removeView(v);
        // Recycle photo
        ImageView iv = (ImageView) v.findViewById(R.id.photo_holder_photo);
        if (iv != null) {
        	Bitmap bitmap = (Bitmap) iv.getTag();
        	iv.setTag(null);
        	iv.setImageBitmap(null);
        	if (bitmap != null) bitmap.recycle();
        }
    }      

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity, since instantiateItem returns the page view itself as the
        // key.
        return view == (View) object;
    }
    
    /**
     * Should be called when the pager is done so the loader stops receiving results.
     */
    public void release() {
    	if (imageLoader != null) imageLoader.reset();
    }
}
