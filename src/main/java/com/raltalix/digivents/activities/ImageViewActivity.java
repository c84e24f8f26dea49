/*
 * Shows a swipeable, zoomable set of images passed in the launching Intent and lets the user save
 * the current one to the public Pictures folder. onCreate reads the "image", "urls" and "titles"
 * or "title" extras into the urls and titles arrays, picks the starting page, and hands the arrays
 * to the inner ImageViewAdapter, which builds one ImageViewTouch per page. The download button
 * checks the storage write permission on API 23 and above, and either downloads at once or asks
 * for it; onRequestPermissionsResult resumes the download when it is granted. The download runs in
 * an AsyncTask that shows a progress dialog, saves the file, then broadcasts a media scan.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.ui.components.imagezoom.ImageViewTouch;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ImageViewActivity extends DeaActivity implements ViewPager.OnPageChangeListener {
	private static final int REQUEST_CODE_WRITE_GALLERY = 1;

	private ViewPager imgPager;
	private String[] urls;
	private String[] titles;
	private TextView tvImgTitle;
	private int imageCurrentIdx;
	private ProgressDialog mProgress;
	
	/**
	 * Does nothing when offline or when the current page's URL does not start with "http", so
	 * pages shown from a local file or from a relative path cannot be saved.
	 */
	private void downloadImageToGallery(){
		if(!IoUtils.isNetworkConnected(getDigiventsContext())){
			return;
		}
		
		final String url = urls[imgPager.getCurrentItem()];
		if(!url.startsWith("http"))
			return;
		
		AsyncTask<Void, File, File> task = new AsyncTask<Void, File, File>() {

			@Override
			protected void onPreExecute() {

				mProgress = ProgressDialog.show(ImageViewActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
			}

			@Override
			protected File doInBackground(Void... params) {
				File defaultDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				// The target is a File named after the app inside Pictures; the File that
				// IoUtils.downloadFile returns is what onPostExecute reports and scans.
				File destinationFile = new File(defaultDirectory,getString(R.string.app_name));
				try {
					return IoUtils.downloadFile(getDigiventsContext(), url, destinationFile);
				} catch (Exception e) {
					// Any failure becomes null, which onPostExecute reports with the error toast.
					return null;
				}
				
			}
			
			protected void onPostExecute(File result) {
				// mProgress was set in onPreExecute, which runs before this on the UI thread, so
				// it is not null here.
				mProgress.dismiss();
				if(result == null){
					Utility.showToast(ImageViewActivity.this, getString(R.string.download_image_error));
				}else{
					Utility.showToast(ImageViewActivity.this, getString(R.string.download_image_complete));
					
					// let the gallery index the downloaded image
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				    Uri contentUri = Uri.fromFile(result);
				    mediaScanIntent.setData(contentUri);
				    ImageViewActivity.this.sendBroadcast(mediaScanIntent);
				}
				
			}
		};

		task.execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_image_view_new);
		mProgress = null;
		
		TextAwesome btnDownload = findViewById(R.id.button_extra);
		tvImgTitle = findViewById(R.id.tvImgTitle);
		imgPager = findViewById(R.id.imgPager);
		imgPager.addOnPageChangeListener(this);

		ViewGroup parent = findViewById(R.id.rlMainLayout);
		if (getApplicationData().ID_EVENTO() == 1027L) {
			parent.setBackgroundColor(Color.WHITE);
			tvImgTitle.setTextColor(Color.WHITE);
		}

		btnDownload.setText(R.string.fa_download);
		btnDownload.setVisibility(View.VISIBLE);		
		btnDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runtime permissions exist only from API 23, so below that the download starts at
				// once; the request code sent here is the one onRequestPermissionsResult handles.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
					if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE_WRITE_GALLERY);
					} else {
						downloadImageToGallery();
					}
				}else{
					downloadImageToGallery();
				}
					
			}
		});
		
		try {
			imageCurrentIdx = 0;
			Intent data = getIntent();
			String currentImageUrl = data.getStringExtra("image");

			// The start page is the first entry equal to "image" ignoring case, e.g. urls {a, b,
			// c} with image "B" gives index 1; with no match it stays 0.
			if (data.hasExtra("urls")) {
				urls = data.getStringArrayExtra("urls");
				for (int i = 0; i < urls.length; i++) {
					if (urls[i].equalsIgnoreCase(currentImageUrl)) {
						imageCurrentIdx = i;
						break;
					}
				}
			} else {
				urls = new String[1];
				urls[0] = currentImageUrl;
			}

			// With neither extra present titles stays null, which onPageSelected checks for.
			if (data.hasExtra("titles")) {
				titles = data.getStringArrayExtra("titles");
			} else if (data.hasExtra("title")) {
				titles = new String[1];
				titles[0] = data.getStringExtra("title");
			}

			ImageViewAdapter pagerAdapter = new ImageViewAdapter();
			pagerAdapter.notifyDataSetChanged();
			imgPager.setAdapter(pagerAdapter);
			// Set after setAdapter so the pager knows the page count when it jumps to the start
			// page.
			imgPager.setCurrentItem(imageCurrentIdx);
		} catch (Exception e) {
			// A failure while reading extras is only logged, and the pager may then be left
			// without an adapter.
			e.printStackTrace();
		}
	}

	@Override
	protected String getEventBackgroundUrl() {
		// Only when SHOW_BACKGROUND_APP is true does it clear the layout's own background and
		// return the base class URL; otherwise it returns an empty string.
		if (getIntent().getBooleanExtra("SHOW_BACKGROUND_APP", false)) {
			findViewById(R.id.rlMainLayout).setBackground(null);
			return super.getEventBackgroundUrl();
		} else {
			return "";
		}
	}

	@Override
	protected void onActionBarBuildComplete(ViewGroup llParent) {
		View imgMenu = llParent.findViewById(R.id.menu_button);
		imgMenu.setVisibility(View.GONE);
	}

	@Override
	public boolean showHeaderImage() {
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_GALLERY:
			// An empty grantResults, as for a cancelled request, starts no download.
			if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
			   downloadImageToGallery();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public class ImageViewAdapter extends PagerAdapter {
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String imgUrl = urls[position];
			
			// Refreshes the title label as pages are built; onPageSelected reads
			// imgPager.getCurrentItem(), not this position, so the label follows the current page.
			onPageSelected(position);

			ImageViewTouch image = new ImageViewTouch(ImageViewActivity.this, null);
			image.setFitToScreen(true);
			// The entry is first tried as a local path and decoded from disk; otherwise a URL
			// without "http" gets BASE_URL prefixed before ImageLoader loads it.
			File imgCache = new File(imgUrl);
			if(imgCache.exists()){
				image.setImageBitmap(BitmapFactory.decodeFile(imgUrl));
			}else{
				if(!imgUrl.startsWith("http")) {
					imgUrl = ApplicationData_V2.BASE_URL+imgUrl;	
				}
			}
			ImageLoader.getInstance().displayImage(imgUrl, image);
			
			RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			image.setLayoutParams(imgParams);
			
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its view, so identity comparison is enough.
			return view == object;
		}		
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (titles != null && titles.length > 0)
			tvImgTitle.setText(titles[imgPager.getCurrentItem()]);
	}
	

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
