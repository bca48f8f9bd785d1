/*
 * Loads images into ImageView widgets through Picasso, using the application context held by
 * MDApplication. Thumbnail loads are resized to 200 by 200 and center-cropped, while
 * loadFullSizeImage keeps the source size; the placeholder resource shows while loading.
 */
package com.obrolin.askadoctor.utils;

import android.net.Uri;
import android.widget.ImageView;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageLoader {
    private static ImageLoader mInstance;

    private ImageLoader(){}

    /**
     * Creates the single instance on the first call and returns that same one afterwards.
     */
    public static ImageLoader getInstance() {
        if (mInstance == null) {
            mInstance = new ImageLoader();
        }
        return mInstance;
    }

    public void loadImage (final String url, final ImageView imageView, final int placeholder) {
        Picasso.with(MDApplication.mContext).load(url).placeholder(placeholder).resize(200, 200).centerCrop().into(imageView);
    }

    public void loadImage (final File url, final ImageView imageView, final int placeholder) {
        Picasso.with(MDApplication.mContext).load(url).placeholder(placeholder).resize(200, 200).centerCrop().into(imageView);
    }

    public void loadFromSDCard (final Uri imageURI, final ImageView imageView, final int placeholder) {
        Picasso.with(MDApplication.mContext).load(imageURI).placeholder(placeholder).resize(200, 200).centerCrop().into(imageView);
    }

    public void loadFullSizeImage (final String url, final ImageView imageView, final int placeholder) {
        Picasso.with(MDApplication.mContext).load(url).placeholder(placeholder).into(imageView);
    }

    /**
     * A null url loads nothing and leaves the view as it is; an empty url shows the bundled
     * doc_profile drawable; any other url also shows the placeholder if loading fails.
     */
    public void loadDocProfileImage (final String url, final ImageView imageView, final int placeholder) {
        if (url != null){
            if(url.equals("")) {
                Picasso.with(MDApplication.mContext).load(R.drawable.doc_profile).resize(200, 200).centerCrop().into(imageView);
            }
            else {
                Picasso.with(MDApplication.mContext).load(url).error(placeholder).placeholder(placeholder).resize(200, 200).centerCrop().into(imageView);
            }
        }
    }

    /**
     * Needs no url; always shows the bundled doc_profile drawable at thumbnail size.
     */
    public void loadSplashDocImage (final ImageView imageView) {
        Picasso.with(MDApplication.mContext).load(R.drawable.doc_profile).resize(200, 200).centerCrop().into(imageView);
    }
}
