package com.norbero.cloudsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;

/**
 * Thread created by VideoView
 * It communicates with FFWrap class to draw the video on a surfaceHolder
 */
class VideoPlayer extends Thread 
{
	private static final String TAG = "VideoPlayer";
	//Player status member
	private volatile boolean mRun;
	private volatile boolean finishing;
	private boolean mVideoOpened;

	//Swap frames members
	private Bitmap mBackground;
	private SurfaceHolder surfaceHolder;
	private int rotationDegrees;

	//Fps counter members
	private int mFpsCounter = 0;
	private long mLastTime = System.currentTimeMillis();

	//Utility members
	private Context context;
	private VideoView videoView;

	//Surface size and rotation
	private int newWidth, newHeight, newDegrees;

	//Surface scale and translation
	private float scale;
	private float percentX, percentY;

	//Link to device/FFWrap and its callbacks
	private CloudDevice device;
	private int channel;
	private VideoListener videoPlayerListener;
	private FFWrap ffwrap = null;

	//Drawing element
	private Paint paint = null;

	//Parameters and locks
	private boolean newParameters;
	private Object newLock;

	/**
	 * Receive video from the device and send back its status and video frames ready to be drawn
	 * @param dev The device linked to the video player
	 * @param surfaceHolder The surface view that will show the frames
	 * @param vpl Callback used to notify the outside the video status
	 * @param context Application context
	 * @param vv The linked video view
	 * @param channel Channel of the device
	 * @param readFrameTimeout Frame read timeout, negative to use the default one
	 */
	public VideoPlayer(CloudDevice dev, SurfaceHolder surfaceHolder, VideoListener vpl, Context context, VideoView vv, int channel, int readFrameTimeout)
	{
		this.surfaceHolder = surfaceHolder;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		
		scale = 1.0f;
		percentX = 0.5f;
		percentY = 0.5f;
		
		newParameters = false;
		newLock = new Object();
		
		// A 1x1 placeholder gives open() a bitmap before the stream size is known; it is rescaled
		// to the native size whenever new parameters are applied.
		this.mBackground = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

		rotationDegrees = 0;

		this.context = context;
		videoView = vv;
		videoPlayerListener = vpl;

		device = dev;
		this.channel = channel;
		
		//Allocate a new native resource
		if(readFrameTimeout >= 0)
			ffwrap = new FFWrap(readFrameTimeout);
		else
			ffwrap = new FFWrap();
	}

	/**
	 * Open the stream and initialize ffmpeg context
	 */
	public void init()
	{
		// After finish(), init() does nothing.
		if(finishing)
		{
			return;
		}
		//Start a new stream before opening ffmpeg context
		if(device.startVideoStream(ffwrap, channel) == false || device.getState() == Device.State.ERROR)
		{
			//If the device reported an error or cannot open a socket, exit
			Log.e(TAG, "Cannot start the stream!");
			// finish() runs before throwing so the stream stop is still requested.
			finish();
			throw new RuntimeException();
		}

		//Open a ffmpeg context and start decoding video frames
		if(ffwrap.open(mBackground) == false)
		{
			Log.e(TAG, "ffwrap open failed!!!");
			// mVideoOpened stays false, so run() never calls resize on a context that failed to
			// open. finish() stops the stream that was started.
			ffwrap.close();
			finish();
			throw new RuntimeException();
		}
		mVideoOpened = true;
	}

	/**
	 * Update the surface view to draw on when a new one is ready to be used
	 * @param surfaceHolder The new surface view
	 */
	public void updateSurface(SurfaceHolder surfaceHolder)
	{
		// A null holder is ignored and the previous one kept.
		if(surfaceHolder != null)
		{
			this.surfaceHolder = surfaceHolder;
		}
	}

	public int getNativeWidth()
	{
		return ffwrap != null ? ffwrap.getWidth() : 0;
	}

	public int getNativeHeight()
	{
		return ffwrap != null ? ffwrap.getHeight() : 0;
	}

	/**
	 * Draw the last decoded (or empty if is not ready) video frame on the surface view,
	 * only when new surface parameters are pending
	 */
	public void redrawFrame()
	{
		if(surfaceHolder != null)
		{
			Canvas canvas = null;
			Matrix matrix = new Matrix();
			try{
				// Both redrawFrame() and run() take surfaceHolder first and then newLock; keep
				// that order or the two threads can deadlock.
				synchronized(surfaceHolder)
				{
					//Copy new surface parameters
					int runWidth, runHeight, runDegrees;
					boolean runNewParameters;
					synchronized(newLock)
					{
						runWidth = newWidth;
						runHeight = newHeight;
						runDegrees = newDegrees;
						runNewParameters = newParameters;
					}
					int deviceWidth = getNativeWidth();
					// createScaledBitmap rejects zero sizes, and a divisor of at least 1 keeps the
					// scale factors below finite.
					deviceWidth = deviceWidth <= 0 ? 1 : deviceWidth;
					int deviceHeight = getNativeHeight();
					deviceHeight = deviceHeight <= 0 ? 1 : deviceHeight;

					// This path reads the pending flag but never clears it, so the run loop still
					// rescales the bitmap and resizes the decoder target afterwards.
					if(runNewParameters)
					{
						//Update rotation
						rotationDegrees = runDegrees;
						//Resize bitmap
						try{
							mBackground = Bitmap.createScaledBitmap(mBackground, deviceWidth, deviceHeight, true);
						}catch(IllegalArgumentException e) { finish(); return; }
						catch(OutOfMemoryError e) { finish(); return; }

						try{
							canvas = surfaceHolder.lockCanvas();

							//Reset Transformation
							matrix.reset();
							// Maps the native frame onto the surface, e.g. a 1920x1080 stream on a
							// 960x540 surface scales by 0.5 on both axes.
							matrix.postScale((float)runWidth / deviceWidth,  (float)runHeight / deviceHeight);
							if(rotationDegrees == 90)
							{
								matrix.postRotate(rotationDegrees, canvas.getWidth()/2, canvas.getWidth()/2);
							}
							else if(rotationDegrees == 270)
							{
								matrix.postRotate(rotationDegrees, canvas.getHeight()/2, canvas.getHeight()/2);
							}
							// With zoom, the overflow is shifted by percent: scale 2, width 1000,
							// percentX 0.5 shifts left by 500. Width and height swap when rotated.
							if(scale != 1.0f)
							{
								matrix.postScale(scale, scale);
								if(rotationDegrees == 0)
									matrix.postTranslate(-(((runWidth*scale)-runWidth))*percentX, -(((runHeight*scale)-runHeight))*percentY);
								else
									matrix.postTranslate(-(((runHeight*scale)-runHeight))*percentX, -(((runWidth*scale)-runWidth))*percentY);
							}
							//Draw new frame
							canvas.drawBitmap(mBackground, matrix, paint);
						}catch(NullPointerException e){
							if(canvas == null)
								Log.e(TAG, "Canvas is null, surface has been probably destroyed");

						}finally
						{
							if(canvas != null)
								surfaceHolder.unlockCanvasAndPost(canvas); 
						}
					}
				}

			}catch(NullPointerException e)
			{
				Log.e(TAG, "Invoked redrawFrame(), but surfaceHolder has not been initialized yet!");
			}
		}
	}

	/**
	 * Thread main method
	 * It loops until finish() has been called or it encounters an error
	 * It waits for frames and draws them on the surface view
	 */
	public void run()
	{
		if(finishing)
		{
			return;
		}
		Matrix matrix = new Matrix();
		int runWidth, runHeight, runDegrees;
		boolean runNewParameters;
		boolean naturalResolutionSent = false;
		int lastWidth = -1, lastHeight = -1;

		mRun = true;
		finishing = false;
		while(mRun)
		{
			if(device.getState() == Device.State.ERROR)
			{
				videoPlayerListener.videoError(videoView);
				finish();
			}
			else
			{
				int ret = ffwrap.decodeFrame();

				if(surfaceHolder != null)
				{
					synchronized(surfaceHolder)
					{
						//Copy new surface parameters
						synchronized(newLock)
						{
							runWidth = newWidth;
							runHeight = newHeight;
							runDegrees = newDegrees;
							runNewParameters = newParameters;
							// Cleared here so each change is applied once per decode pass.
							newParameters = false;
						}
						int nativeWidth = getNativeWidth();
						int deviceWidth = nativeWidth <= 0 ? 1 : nativeWidth;
						int nativeHeight = getNativeHeight();
						int deviceHeight = nativeHeight <= 0 ? 1 : nativeHeight;

						//Resize bitmap if needed
						if(runNewParameters){
							//Update rotation
							rotationDegrees = runDegrees;
							try{
								mBackground = Bitmap.createScaledBitmap(mBackground, deviceWidth, deviceHeight, true);
							}catch(IllegalArgumentException e) { finish(); break; }
							catch(OutOfMemoryError e) { finish(); break; }

							if(mVideoOpened)
							{
								// If the decoder cannot adopt the rescaled bitmap, playback ends.
								mVideoOpened = ffwrap.resize(mBackground);
								if(mVideoOpened == false)
								{
									finish();
									break;
								}
							}
						}
						// mRun may have been cleared by finish() above or from another thread.
						if(mRun)
						{
							//Check decoded frame status
							if(ret == -1) //Encountered an error
							{
								mRun = false;
								// An error is reported only when nobody asked to stop; a requested
								// stop ends silently.
								if(!finishing)
									videoPlayerListener.videoError(videoView);
								finish();

								break;
							}
							else if(ret == -2) //No packets found
							{
								synchronized(newLock)
								{
									// Forces the next pass to rescale the bitmap and resize the
									// decoder target against the current native size.
									newParameters = true;
								}
								continue;
							}
							else if(ret == 2) //Received a full frame
							{
								// The view is told about size changes on its own thread through
								// post().
								if(lastWidth != nativeWidth || lastHeight != nativeHeight)
								{
									lastWidth = nativeWidth;
									lastHeight= nativeHeight;

									final int nw = nativeWidth;
									final int nh = nativeHeight;

									videoView.post(new Runnable()
									{
										@Override
										public void run() 
										{
											videoView.surfaceChanged(null, 0, nw, nh);
										}
									});
								}

								// videoReady fires once per run, on the first full frame.
								if(!naturalResolutionSent)
								{
									naturalResolutionSent = true;
									videoPlayerListener.videoReady(videoView);
								}

								Canvas canvas = null;
								try{
									canvas = surfaceHolder.lockCanvas();
									// A result of -5 from updateBitmap ends playback with an
									// error.
									if(ffwrap.updateBitmap() != -5)
									{
										//Set transformation
										matrix.reset();
										matrix.postScale((float)runWidth / deviceWidth,  (float)runHeight / deviceHeight);
										if(rotationDegrees == 90)
										{
											matrix.postRotate(rotationDegrees, canvas.getWidth()/2, canvas.getWidth()/2);
										}
										else if(rotationDegrees == 270)
										{
											matrix.postRotate(rotationDegrees, canvas.getHeight()/2, canvas.getHeight()/2);
										}
										if(scale != 1.0f)
										{
											matrix.postScale(scale, scale);
											if(rotationDegrees == 0)
												matrix.postTranslate(-(((runWidth*scale)-runWidth))*percentX, -(((runHeight*scale)-runHeight))*percentY);
											else
												matrix.postTranslate(-(((runHeight*scale)-runHeight))*percentX, -(((runWidth*scale)-runWidth))*percentY);
										}
										//Draw frame only if it has been decoded
										canvas.drawBitmap(mBackground, matrix, paint);
									}
									else
									{
										mRun = false;
										videoPlayerListener.videoError(videoView);
										finish();
										break;
									}
								}catch(NullPointerException e)
								{
									//Surface not available, skip this frame
									if(canvas == null)
										continue;
								}catch(IllegalArgumentException e2)
								{
									if(canvas == null)
										continue;
								}
								finally
								{
									if(canvas != null)
										surfaceHolder.unlockCanvasAndPost(canvas); 
								}
							}
						}
					}
					//Measure FPS
					if(ret == 2)
					{
						// Frames are counted and reported about once a second, e.g. 25 frames
						// within 1000 ms gives setFps(25).
						mFpsCounter++;
						long now = System.currentTimeMillis();
						if(now-mLastTime >= 1000)
						{
							device.setFps(mFpsCounter);
							mLastTime = now;
							mFpsCounter = 0;
						}
					}
				}
				else //Video view not ready
				{
					try {
						Log.w(TAG, "Surface Holder not ready...cannot draw frame!");
						// Polls for a surface every 30 ms; an interrupt leaves the loop and goes
						// to cleanup.
						sleep(30);
					} catch (InterruptedException e) { break; }
				}
			}
		}
		//Clean the resources allocated for ffmpeg
		if(surfaceHolder == null)
		{
			mVideoOpened = false;
			ffwrap.close();
		}
		else
		{
			// Closing under the surface lock keeps redrawFrame() from querying the native size
			// while the context is released.
			synchronized(surfaceHolder)
			{				
				mVideoOpened = false;
				ffwrap.close();
			}
		}
	}

	/**
	 * Exit from video frame decoding loop
	 */
	public synchronized void finish()
	{
		// Repeated calls do nothing. The stream is stopped on a separate thread so the caller does
		// not wait for it.
		if(!finishing)
		{
			finishing = true;
			mRun = false;
			if(device != null)
			{
				new Thread()
				{
					public void run()
					{ 
						device.stopVideoStream(ffwrap, channel);
					}
				}.start();
			}
		}
	}

	/**
	 * Update surface view parameters
	 * @param width New width of the surface
	 * @param height New height of the surface
	 * @param degrees Rotation of the surface
	 */
	public void setSurfaceSize(int width,int height, int degrees)
	{
		// Unchanged values cause no redraw.
		if(width != newWidth || height != newHeight || degrees != newDegrees)
		{
			synchronized(newLock)
			{
				newWidth = width;
				newHeight = height;
				newDegrees = degrees;
				newParameters = true;
			}
			redrawFrame();
		}
	}

	/**
	 * Scale the surface
	 * @param scaleFactor How much the surface will be scaled
	 * @param percentX x center of the scale
	 * @param percentY y center of the scale
	 */
	public void setScale(float scaleFactor, float percentX, float percentY)
	{
		// The scale is cumulative and clamped to [1, 5], e.g. 4 x 1.5 = 6 becomes 5.
		float newScale = scale * scaleFactor;
		if(newScale < 1.0f)
			scale = 1.0f;
		else if(newScale > 5.0f)
			scale = 5.0f;
		else
			scale = newScale;
		
		// Back at 1x the zoom centre returns to the middle.
		if(scale == 1.0f)
		{
			this.percentX = 0.5f;
			this.percentY = 0.5f;
		}
		else
		{
			// The centre moves only when zooming in, damped by scale squared: scale 2, centre 0.5,
			// focus 0.9 gives 0.5 + 0.4 / 4 = 0.6.
			if(scaleFactor > 1.0f)
			{
				float centreX = this.percentX + ((percentX - this.percentX) / (scale*scale));
				float centreY = this.percentY + ((percentY - this.percentY) / (scale*scale));
				if(centreX < 0.0f)
					centreX = 0.0f;
				if(centreX > 1.0f)
					centreX = 1.0f;
				if(centreY < 0.0f)
					centreY = 0.0f;
				if(centreY > 1.0f)
					centreY = 1.0f;
				this.percentX = centreX;
				this.percentY = centreY;
			}
		}
		synchronized(newLock)
		{
			newParameters = true;
		}
		redrawFrame();
	}
	
	/**
	 * 
	 * @return The current scale factor applied to the surface
	 */
	public float getScale()
	{
		return scale;
	}

	/**
	 * Transpose the position of the surface
	 * @param percentX x-translation
	 * @param percentY y-translation
	 */
	public void setTranslation(float percentX, float percentY)
	{
		// The drag delta is subtracted and the centre clamped to [0, 1].
		float centreX = this.percentX - percentX;
		float centreY = this.percentY - percentY;
		if(centreX < 0.0f)
			centreX = 0.0f;
		if(centreX > 1.0f)
			centreX = 1.0f;
		if(centreY < 0.0f)
			centreY = 0.0f;
		if(centreY > 1.0f)
			centreY = 1.0f;
		this.percentX = centreX;
		this.percentY = centreY;
		synchronized(newLock)
		{
			newParameters = true;
		}
		redrawFrame();
	}

	/**
	 * Save a thumbnail of the last frame drawn
	 * @param filePath Set to null to save the thumbnail in the external cache, identified by the device uid
	 * @return True if saved correctly
	 */
	public boolean saveThumbnail(String filePath)
	{
		if(device == null)
			return false;

		if(filePath == null)
		{
			if(device instanceof Nvr)
				filePath = context.getExternalCacheDir().getAbsolutePath() + "/" + device.getUID() + "-" + channel + ".jpg";
			else
				filePath = context.getExternalCacheDir().getAbsolutePath() + "/" + device.getUID() + ".jpg";
		}
		boolean saved = false;
		// Working on a copy keeps later decoded frames out of the saved image.
		Bitmap toBeSaved = mBackground.copy(mBackground.getConfig(), false);
		// The width is fixed at 90 with the aspect kept, e.g. 1920x1080 gives 90x50 after integer
		// division.
		toBeSaved = Bitmap.createScaledBitmap(toBeSaved, 90, toBeSaved.getHeight()*90/toBeSaved.getWidth(), true);
		//Skip frames that look completely black
		if(toBeSaved.getPixel(new Random().nextInt(toBeSaved.getWidth()), new Random().nextInt(toBeSaved.getHeight())) == Color.BLACK &&
				toBeSaved.getPixel(new Random().nextInt(toBeSaved.getWidth()), new Random().nextInt(toBeSaved.getHeight())) == Color.BLACK &&
				toBeSaved.getPixel(new Random().nextInt(toBeSaved.getWidth()), new Random().nextInt(toBeSaved.getHeight())) == Color.BLACK)
			return false;
		try{
			OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
			toBeSaved.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			saved = toBeSaved != null;
		}catch (IOException e) { }
		return saved;
	}

	/**
	 * Save the last frame drawn
	 * @param filePath Set to null to save the snapshot into the external storage
	 * @return True if saved correctly
	 */
	public boolean saveSnapshot(String filePath)
	{
		if(filePath == null)
		{
			Calendar date = Calendar.getInstance();

			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM + "/CamSnapshots/" + device.getUID());
			dir.mkdirs();
			filePath = dir.getAbsolutePath() + "/" + 
					( date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH) + "_" + date.get(Calendar.HOUR_OF_DAY) + "-" + date.get(Calendar.MINUTE) + "-" + date.get(Calendar.SECOND) + ".jpg");
		}
		if(device.getState() == Device.State.ERROR)
			return false;

		boolean saved = false;
		Bitmap toBeSaved = mBackground.copy(mBackground.getConfig(), false);

		try{
			OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
			toBeSaved.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			// The listener receives the media Uri asynchronously, once scanning finishes.
			MediaScannerConnection.scanFile(context, new String[] { filePath }, null, new MediaScannerConnection.OnScanCompletedListener() 
			{
				@Override
				public void onScanCompleted(String path, Uri uri) { videoPlayerListener.snapshotSaved(uri); }
			});
			saved = toBeSaved != null;
		}catch (IOException e) {  }
		return saved;
	}

	/**
	 * Used to rotate the surface view
	 * @param degrees New rotation degrees
	 */
	public void setRotationDegrees(int degrees)
	{
		if(degrees != newDegrees)
		{
			synchronized(newLock)
			{
				newDegrees = degrees;
				newParameters = true;
			}
			redrawFrame();
		}
	}
}
