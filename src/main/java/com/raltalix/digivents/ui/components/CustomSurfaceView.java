/*
 * Shows a live camera preview on a SurfaceView using the legacy Camera API and captures still
 * pictures from it. startPreview must run first: it stores the screen size and size listener,
 * resets the camera list and registers this view as the surface callback. Each surfaceChanged then
 * opens the chosen camera, sets its display orientation and starts a preview sized to fit the
 * screen, while surfaceDestroyed releases it. switchCamera cycles to the next camera index on the
 * same holder. takePicture and takePhoto request a JPEG and rotate the decoded image by the sensor
 * angle recorded when the camera was opened.
 */
package com.raltalix.digivents.ui.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Height of the overlay mask as a fraction of the photo height.
	 */
	public static final float RAPPORTO_OVERLAY_FOTO = 0.5f;
	
	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;
	/**
	 * Facing value of each camera, indexed by camera id; its size bounds switchCamera.
	 */
	private List<Integer> mListCameras;
	/**
	 * -1 until findCameras has run; startPreview resets it so the cameras are read again.
	 */
	private int mCurrenteCameraIdx;
	private Camera.Size mPreviewSize;
	private Point mScreenSize;
	/**
	 * Sensor angle saved by setCameraDisplayOrientation and used by rotateBitmap; it stays 0 when
	 * that method skips its portrait branch.
	 */
	private int mOrgCameraOrientation;
	private OnSetPreviewSize mSetPreviewSizeHandler;
	
	public CustomSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public CustomSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomSurfaceView(Context context) {
		super(context);
	}
	
	/*
	 * Legge tutte le fotocamere presenti.
	 * Se ne trova una che guarda dal mensiore (front) allora la imposta come attuale
	 */
	private void findCameras() {
		  int numberOfCameras = Camera.getNumberOfCameras();
		    for (int i = 0; i < numberOfCameras; i++) {
		      Camera.CameraInfo info = new Camera.CameraInfo();
		      Camera.getCameraInfo(i, info);
		      // Every camera is listed, front or back, so list positions match camera ids.
		      mListCameras.add(info.facing);
		      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		    	  // With several front cameras, the last one found is chosen.
		    	  mCurrenteCameraIdx = i;
		      }
		    }
		    
		    if(mCurrenteCameraIdx == -1)
		    	mCurrenteCameraIdx = 0;
		    }
	
	private void setCameraDisplayOrientation(Activity activity,
	         int cameraId, android.hardware.Camera camera) {
	     android.hardware.Camera.CameraInfo info =
	             new android.hardware.Camera.CameraInfo();
	     android.hardware.Camera.getCameraInfo(cameraId, info);
	     int rotation = activity.getWindowManager().getDefaultDisplay()
	             .getRotation();
	     
	     Point size = Utility.getDisplaySize(activity);
	     
	     // only adjusted for a portrait display
	     if((rotation == 0 || rotation == 180) && size.y > size.x) {
		     int degrees = 0;
		
		     int result;
		     if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		         result = (info.orientation + degrees) % 360;
		         // The front image is mirrored, so the angle is reversed: a sensor angle of 270
		         // gives 90.
		         result = (360 - result) % 360;  // compensate the mirror
		     } else {  // back-facing
		         // For a back camera the sensor angle passes through unchanged, e.g. 90 gives 90.
		         result = (info.orientation + degrees + 360) % 360;
		     }
		     mOrgCameraOrientation = info.orientation;
		     camera.setDisplayOrientation(result);
	     }
	 }
	
	/*
	 * Legge l'altezza e la larghezza di un'immagine dai parametri passati come argomenti
	 * e restiutuisce la gralndezza approssimata a quella supportata dal dispositivo
	 * 
	 * @param screenWidth larghezza dello schermo
	 * @param screenHeight altezza dello schermo
	 * @param parameters parametri di una telecamera
	 * @return larghezza approssimata alta immagine disponibile
	 */
	private Camera.Size getBestPreviewSize(int screenWidth, int screenHeight, Camera.Parameters parameters) {
		Camera.Size bestCameraSize = null;
	    List<Camera.Size> cameraSizes = parameters.getSupportedPreviewSizes();
	    // Picks the largest-area size whose width and height both fit the screen, e.g. a 1920x1080
	    // screen offered 1920x1080 and 1280x720 picks 1920x1080 (2073600 against 921600 pixels);
	    // returns null when none fits.
	    for (Camera.Size cameraSize : cameraSizes) {
	        if (cameraSize.width <= screenWidth && cameraSize.height <= screenHeight) {
	        	if(bestCameraSize == null)
	        		bestCameraSize = cameraSize;
	        	else {
	        		if(cameraSize.width * cameraSize.height > bestCameraSize.width * bestCameraSize.height) {
	        			bestCameraSize = cameraSize;
	        		}
	        	}
	        }
	    }
	    return bestCameraSize;
	}
	
	private void initCamera(SurfaceHolder holder) {

		if(mCurrenteCameraIdx == -1)
			findCameras();
		// A camera still open from an earlier surface change is released before the next is opened.
		if(mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		// A failure is only logged: mCamera is then null if open failed, or open without a preview
		// display or orientation if a later call failed.
		try{ 
			mCamera = android.hardware.Camera.open(mCurrenteCameraIdx); 
			mCamera.setPreviewDisplay(holder); 
			setCameraDisplayOrientation((Activity)getContext(), mCurrenteCameraIdx, mCamera);
		} 
		catch (Exception e) { 
			e.printStackTrace();
		} 
	}
	
	private void startCameraPreview() {
		// No preview when the camera could not be opened.
		if(mCamera == null)
			return;
		
		// fetch params
		Camera.Parameters parameters = mCamera.getParameters();
		
		// set display resolution
		mPreviewSize = getBestPreviewSize(mScreenSize.x, mScreenSize.y, parameters);
		
		// The listener hears the chosen size before the parameters are applied and the preview
		// starts.
		if(mSetPreviewSizeHandler != null)
			mSetPreviewSizeHandler.done(mPreviewSize);
		
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		
		// apply display parameters
		mCamera.setParameters(parameters);
		
		// start it
		mCamera.startPreview();
	}
	
	public void switchCamera() {
		if(mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		
		// Wraps to 0 after the last camera, e.g. with two cameras index 1 moves to 0.
		if(++mCurrenteCameraIdx == mListCameras.size())
			mCurrenteCameraIdx = 0;
		
		// Uses the holder saved by startPreview.
		initCamera(mSurfaceHolder);
		startCameraPreview();
	}
	
	/*
	 * Usato per assicurare una comunicazione diretta con l'oggetto che ha chimato startPreview()
	 */
	public interface OnSetPreviewSize {
		public void done(Camera.Size finalSize);
	}
	
	public void startPreview(Point screenDisplaySize, boolean brutForce, OnSetPreviewSize setPreviewSizeHandler){
		mSetPreviewSizeHandler = setPreviewSizeHandler;
		mScreenSize = screenDisplaySize;
		// A new list on each call; findCameras fills it on the next initCamera because the index
		// goes back to -1.
		mListCameras = new ArrayList<Integer>();
		mCurrenteCameraIdx = -1;
		mSurfaceHolder = getHolder(); 
		
		mSurfaceHolder.addCallback(this); 
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// brutForce opens the camera and starts the preview at once instead of waiting for the
		// next surfaceChanged.
		if(brutForce) {
			surfaceChanged(mSurfaceHolder, 0, 0, 0);
		}
	} 

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	} 
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Each surface change reopens the camera; initCamera releases any previous one first.
		initCamera(holder);
		startCameraPreview();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Released with the surface; surfaceChanged opens it again when the surface comes back.
		if(mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	
	public interface PhotoTaken {
		public void done(File picture, File preview);
	}
	
	public void takePicture(final Activity act, final PhotoTaken action) {
		Camera.PictureCallback picCallBack = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
			    try {
			        BitmapFactory.Options opt = new BitmapFactory.Options();
			        // Decoded as mutable; the result is rotated and then drawn on below.
			        opt.inMutable = true;
			    	
			        Bitmap bt = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
			        Bitmap output = rotateBitmap(bt);
			        
			        if(output == null)
			        	return;
			        
			        // The photo goes to the public Pictures folder, in a subfolder named after the
			        // app name string, as IMG_<millis>.jpg at JPEG quality 100.
			        File storageFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			        String fld = act.getString(R.string.app_name);
			        
			        File folder = new File(storageFile, fld);
			        
			        if(!folder.exists())
			        	folder.mkdirs();
			        
			        String filename = String.format("IMG_%d.jpg", System.currentTimeMillis());
			        
			        File mPhotoFile = new File(folder, filename);
			        
			        if (!mPhotoFile.exists()) {
			            mPhotoFile.createNewFile();
			        }
			        
			        FileOutputStream fos = new FileOutputStream(mPhotoFile);
			        // This first file is written before the mask is drawn, so it holds the plain
			        // photo.
			        output.compress(Bitmap.CompressFormat.JPEG , 100 , fos ) ;
			        fos.flush();
			        fos.close();
			        
			        //overlay maschera
			        BitmapFactory.Options options = new BitmapFactory.Options();
			        // A bounds-only decode fills outWidth and outHeight without loading pixels and
			        // returns no bitmap, which is why the resource is decoded again below.
			        options.inJustDecodeBounds = true;
			        
			        Bitmap maschera = BitmapFactory.decodeResource(getResources(),
			        	R.drawable.maschera_dito, options);
			        
			        float percentualeMaschera = 0;
			        // The ratio is the short side over the long side, rounded to five decimals,
			        // e.g. a 300x600 mask gives 0.5.
			        if(options.outHeight < options.outWidth) {
			        	percentualeMaschera = options.outHeight / (float)options.outWidth;
			        }
			        else {
			        	percentualeMaschera = options.outWidth / (float)options.outHeight;
			        }
			        
			        percentualeMaschera = Math.round(percentualeMaschera * 100000f) / 100000f;
			        
			        maschera = BitmapFactory.decodeResource(getResources(),
			        	R.drawable.maschera_dito);
			          
			        // Mask height is half the photo height and its width follows the ratio: a 2000
			        // px tall photo with ratio 0.5 gives a 500x1000 mask.
			        float altezzaMaschera = output.getHeight() * RAPPORTO_OVERLAY_FOTO;
			        float larghezzaMaschera = percentualeMaschera * altezzaMaschera;
			        
			        maschera = Bitmap.createScaledBitmap(maschera, Math.round(larghezzaMaschera),
			        	Math.round(altezzaMaschera), true);
			        
					Canvas canvas = new Canvas(output);
					// The mask is centred horizontally and sits on the bottom edge.
					int left = (output.getWidth() / 2) - (maschera.getWidth() / 2);
					int top = canvas.getHeight() - maschera.getHeight();
					canvas.drawBitmap(maschera, left , top , null);
					
					/*
					 * salvare anche la foto preview
					 */
			        
			        storageFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			        folder = new File(storageFile, fld);
			        
			        if(!folder.exists())
			        	folder.mkdirs();
			        
			        // The second file, suffixed _O, holds the photo with the mask drawn on it.
			        String preview_filename = String.format("IMG_%d_O.jpg", System.currentTimeMillis());
			        
			        File mPreviewPhotoFile = new File(folder, preview_filename);
			        
			        if (!mPreviewPhotoFile.exists()) {
			            mPreviewPhotoFile.createNewFile();
			        }
			        
			        fos = new FileOutputStream( mPreviewPhotoFile ) ;
			        output.compress(Bitmap.CompressFormat.JPEG , 100 , fos ) ;
			        fos.flush();
			        fos.close();
					
			        // The listener gets both files only when every step succeeded; I/O errors are
			        // logged and it is not called.
			        action.done(mPhotoFile, mPreviewPhotoFile);
			        
			    } catch ( FileNotFoundException e ) {
			        e.printStackTrace() ;
			    } catch ( IOException e ) {
			        e.printStackTrace() ;
			    }

			}
		};
		
		// Without an open camera nothing is captured and no callback runs.
		if(mCamera != null)
			mCamera.takePicture(null, null, picCallBack);
		
	}
	
	public interface PhotoTakenV2 {
		public void done(Bitmap picture);
	}
	
	public void takePhoto(final PhotoTakenV2 action) {
		Camera.PictureCallback picCallBack = new Camera.PictureCallback() {
			
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Digivents digivents = (Digivents) getContext().getApplicationContext();
				// Makes sure a folder named after the current event ID exists in the app's
				// internal files directory; the bitmap itself is handed to the listener without
				// being saved.
				File storageFile = new File(getContext().getFilesDir(), digivents.getApplicationData().ID_EVENTO() + "");
				if(!storageFile.exists())
					storageFile.mkdirs();
				
				Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
				// rotateBitmap may recycle the decoded bitmap, so only its result is kept.
				picture = rotateBitmap(picture);
				action.done(picture);
			}
		};
		
		if(mCamera != null)
			mCamera.takePicture(null, null, picCallBack);
		
	}
	
	/**
	 * Rotates by the sensor angle and recycles the input when a new bitmap was made, so callers
	 * must not use the original afterwards.
	 */
	public Bitmap rotateBitmap(Bitmap originalBitmap) {
		Matrix matrix = new Matrix();
		matrix.setRotate(mOrgCameraOrientation);
		Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
		// createBitmap hands back the input itself when it is immutable and the angle is 0.
		if(rotatedBitmap != originalBitmap)
			originalBitmap.recycle();
		
		return rotatedBitmap;
	}
	
}
