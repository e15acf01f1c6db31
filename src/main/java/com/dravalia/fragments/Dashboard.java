/*
 * Shows the dashboard page: a like button that opens a fixed web page and, when an ad with an
 * image address is given, that ad's image loaded from the network. Tapping the image opens the
 * ad's link when the ad has one. The ad travels in the arguments when the fragment is made through
 * newInstance, and in the saved state after recreation. onCreateView reads it from whichever
 * applies before setupAd wires the image view.
 */
package com.dravalia.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.dravalia.R;
import com.dravalia.models.Ad;

public class Dashboard extends Fragment {
	private Ad ad;
	private Button like;
	private ImageView adImageLink;

	/**
	 * Use this factory rather than the constructor so the ad survives fragment recreation in the
	 * arguments bundle.
	 */
	public static Dashboard newInstance(Ad ad) {
		Dashboard dashboard = new Dashboard();
		dashboard.setArguments(createBundle(ad));
		return dashboard;
	}

	private static Bundle createBundle(Ad ad) {
		Bundle bdl = new Bundle(1);
		bdl.putParcelable("com.dravalia.keys.ad", ad);
		return bdl;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dashboard, container, false);
		like = (Button) v.findViewById(R.id.like_button);
		adImageLink = (ImageView) v.findViewById(R.id.ad);
		
		// On a fresh creation the ad comes from the arguments; after recreation it comes from what
		// onSaveInstanceState stored under the same key.
		if (savedInstanceState == null) {
			ad = getArguments().getParcelable("com.dravalia.keys.ad");
		} else {
			ad = savedInstanceState.getParcelable("com.dravalia.keys.ad");
		}
		setupAd();
		return v;
	}
	
	private void setupAd() {
		// With no ad or no image address, the image view keeps the visibility the layout gives it
		// and gets no click listener.
		if (ad != null && ad.getImageUrl() != null) {
			// The view spans the width and its adjustViewBounds keeps the bitmap's aspect ratio,
			// e.g. a 600x200 bitmap in a 300-wide view gets height 100, even before it is laid out.
			UrlImageViewHelper.loadUrlDrawable(getActivity(), ad.getImageUrl(), new UrlImageViewCallback() {
				@Override
				public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
					adImageLink.setImageBitmap(loadedBitmap);
				}
			});
			adImageLink.setVisibility(View.VISIBLE);
			if (ad.getLinkUrl() != null) {
				adImageLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(ad.getLinkUrl()));
						startActivity(i);
					}
				});
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener is attached here, after onCreateView has assigned the button field.
		like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://www.facebook.com/exampleproject"));
				startActivity(i);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored so that a recreated fragment restores the same ad in onCreateView.
		outState.putParcelable("com.dravalia.keys.ad", ad);
		super.onSaveInstanceState(outState);
	}

}
