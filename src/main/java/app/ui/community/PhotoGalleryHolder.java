/*
 * Shows a batch of photos in a pager row and opens a tapped photo full screen in a dialog. Each
 * bind builds a new adapter with this holder as its photo listener, and recycle releases the
 * latest one. Add and delete actions do nothing here.
 */
package app.ui.community;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.photo.adapter.PhotoPagerAdapter;
import com.lornerex.data.PhotoLogBatch;
import com.lornerex.data.TypedEntry;
import com.lornerex.utilities.PhotoImageLoader;
import com.lornerex.widgets.ZoomableImageView;
import com.lornerex.windsurf.R;

public class PhotoGalleryHolder extends ListItemHolder implements PhotoPagerAdapter.OnPhotoActionListener {

    private Context context;

    private ViewPager pager;

    private PhotoPagerAdapter adapter;

    PhotoLogBatch batch;

    public PhotoGalleryHolder(int type, Context context, View rootView) {
        super(type);
        this.context = context;

        pager = (ViewPager) rootView.findViewById(R.id.community_photo_pager);
    }

    @Override
    public void recycle() {
        // adapter is null until the first bind, so a recycle before any bind does nothing.
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void onAddClick() {

    }

    @Override
    public void bind(TypedEntry item) {
        // The batch is kept so that onPhotoClick can look up the tapped photo by its index.
        batch = (PhotoLogBatch) item;

        adapter = new PhotoPagerAdapter(context, batch.getPhotoLogs(), false, this, true);
        pager.setAdapter(adapter);
    }

    @Override
    public void onDeleteClick(int index) {

    }

    @Override
    public void onPhotoClick(int index) {
        // index must be within the batch's photo list.
        final Dialog dialog = new Dialog(context);
        // The title bar is removed before setContentView, because Android requires window features
        // to be requested before content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.floating_image);
        ZoomableImageView image = (ZoomableImageView) dialog.findViewById(R.id.floating_image_view);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Window w = dialog.getWindow();
        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // A MATCH_PARENT layout and a transparent background make the dialog fill the screen with
        // only the zoomable image visible.
        w.setBackgroundDrawable(new ColorDrawable(0));
        PhotoImageLoader.getInstance(context).load(batch.getPhotoLogs().get(index), image);
        dialog.show();
    }

}
