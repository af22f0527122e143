/*
 * Loads, caches and shows images in ImageViews, and offers bitmap scaling, cropping,
 * corner-rounding and group-avatar helpers. displayImage builds a key from the url, type and round
 * flag, then serves the bitmap from the in-memory map or queues the request. Queueing starts three
 * low-priority loader threads. A loader takes a request and reads the cached file named by the md5
 * of the url; if that file is missing it downloads the image and hands the raw bitmap to
 * SaveCacheThread to write. It then shapes the bitmap by type, stores it in the map and posts a
 * BitmapDisplayer to the UI thread. The loaders and the UI-side methods share imageQueue, waiters,
 * loadingCurrently and imageMap, each guarded by its own lock or by imageQueue's lock.
 */
package vk.dkondratyev.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageManager {
	/**
	 * Shared instance, created by the first getInstance call. The constructor reads
	 * VKContest.context, so that must be set before the first call.
	 */
	public static ImageManager instance = null;
	
	public static ImageManager getInstance(){
		if(instance==null)
			instance = new ImageManager();
		return instance;
	}
	
	/**
	 * Three loader threads. The constructor only creates them; queueImage starts them when the
	 * first image is queued.
	 */
	private ImageQueueManager[] imageLoaderThreads = new ImageQueueManager[3];
	/**
	 * Pending load requests. Loaders put a request back here when they must postpone it, so one
	 * request can pass through the queue several times.
	 */
	private LinkedBlockingStack<ImageProp> imageQueue = new LinkedBlockingStack<ImageProp>();
	/**
	 * Request hash to the requests waiting on it. queueImage stores a fresh empty list for each
	 * queued request, replacing any earlier list for that hash. A loader removes the list after
	 * decoding and passes it to BitmapDisplayer; both steps hold the imageQueue lock.
	 */
	private HashMap<String, ArrayList<ImageProp>> waiters = new HashMap<String, ArrayList<ImageProp>>();
	/**
	 * Shaped bitmaps keyed by request hash. The hash includes the type and round flag, so one url
	 * shown as DIALOG and as PROFILE gets two entries.
	 */
	private QueueMap<String, Bitmap> imageMap = new QueueMap<String, Bitmap>(100); 
	/**
	 * Hashes a loader thread is working on right now. A second thread that takes the same hash
	 * puts its request back instead of loading it again.
	 */
	private HashSet<String> loadingCurrently = new HashSet<String>();
	/**
	 * Disk cache. Each file is named by the md5 of its source url and holds the downloaded bitmap
	 * as PNG, before any type-specific shaping.
	 */
	private File cacheDir = null;
	public boolean isScroll = false;
	/**
	 * A single daemon thread that encodes and writes cache files, so loader threads do not wait on
	 * PNG compression.
	 */
	public SaveCacheThread saveCacheThread = new SaveCacheThread();
	/**
	 * While either this flag or listTouch is true, loaders put each request back and sleep 50 ms
	 * instead of decoding.
	 */
	public boolean scrollingFast = false;
	public boolean listTouch = false;
	
	/**
	 * The save thread starts at once. Loader threads are only created and given minimum priority
	 * here.
	 */
	public ImageManager(){
		saveCacheThread.setDaemon(true);
		saveCacheThread.start();
		
		for (int i = 0; i < imageLoaderThreads.length; i++) {
			ImageQueueManager thread = new ImageQueueManager();
			imageLoaderThreads[i] = thread;
			thread.index = i;
			thread.setPriority(Thread.MIN_PRIORITY);
		}
		
		cacheDir = VKContest.context.getCacheDir();
		
		if(!cacheDir.exists())
			cacheDir.mkdirs();
	}
	
	/**
	 * Drops only the requests still waiting in the queue. Loads a thread has already taken still
	 * finish and display, and their waiters entries remain.
	 */
	public void clear(){
		synchronized (imageQueue) {
			imageQueue.clear();
		}
	}
	
	/**
	 * The type picks the shaping step in the loader's switch and the placeholder in displayImage.
	 * ALL, SETTING, VIDEO and DIALOG_GROUP have no switch case and keep their decoded size;
	 * getGroupAvatar already sizes DIALOG_GROUP. VIDEO also gets no placeholder while loading.
	 */
	public enum ImageType{
		ALL,
		PROFILE,
		ATTACH_PREV,
		DIALOG,
		CONTACT,
		INDIALOG,
		FWD_AVA,
		DIALOG_GROUP,
		GEO,
		GEOSMALL,
		CONTACTGET,
		VIDEO,
		SETTING,
		PROFILE2,
		CONTACTGET2
	}
	
	public static class SaveCacheTask{
		public Bitmap bitmap = null;
		public File file = null;
	}
	
	/**
	 * Consumer of writeFile tasks, run in order of arrival.
	 */
	public static class SaveCacheThread extends Thread{
		public LinkedBlockingQueue<SaveCacheTask> imageQueue = new LinkedBlockingQueue<SaveCacheTask>();
		
		@Override
		public void run() {	
			while(true){
				SaveCacheTask x = null;
				try {
					// take blocks until a task arrives. If the wait is interrupted, x stays null
					// and the loop just waits again.
					x = imageQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(x!=null){ /* try to save file */
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(x.file);
						// PNG is lossless, so compress ignores the quality value of 80.
						x.bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
					} catch (Exception e) {
						e.printStackTrace();
				    }
					finally { 
						try{
							if (out != null)
								out.close();
						}catch(Exception e)	{}
					}
				}
			}
		}
	}
	
	/**
	 * One display request. displayImage fills in hash. createSmallAttach and createBigAttach use
	 * bitmap as their source.
	 */
	public static class ImageProp{
		public String url = null;
		public ImageView imageView = null;
		public int defaultDrawable = 0;
		public ImageType type = null;
		public boolean round = false;
		public String hash = null;
		public Bitmap bitmap = null;
		public boolean returning = false;
	}
	
	private class ImageQueueManager extends Thread{
		public int index = 0;
		@Override
		public void run() {
			try{
				while(true){
					// Blocks while no request is pending.
					ImageProp imageToLoad = imageQueue.take();
					Bitmap bitmap = null;
					boolean alreadyDownloaded = false;
					
					// While the list is scrolling fast or touched, the request goes back to the
					// queue and the thread sleeps 50 ms, leaving the CPU to the UI. An interrupted
					// sleep just moves on to the next take.
					if(scrollingFast || listTouch) {
						imageQueue.put(imageToLoad);
						try {
							Thread.sleep(50);
						} catch(Exception e) {
							continue;
						}
						continue;
					}
					
					String hash = imageToLoad.hash;
					
					// The check and the add happen under one lock, so at most one thread holds a
					// given hash at a time.
					synchronized(loadingCurrently) {
						if (loadingCurrently.contains(hash)) {
							alreadyDownloaded = true;
						} else {
							loadingCurrently.add(hash);
						}
					}
					
					// Another thread is loading this hash, so the request is put back to be taken
					// again later.
					if (alreadyDownloaded) {
						imageQueue.put(imageToLoad);
						continue;
					}
					
					if(imageToLoad!=null) {
						ImageView image = imageToLoad.imageView;
						String url = imageToLoad.url;
						ImageType type = imageToLoad.type;
						
						if (image != null && url != null) {
							try {
								String tag = (String) image.getTag();
								// Loads only if the view still shows this url. A view rebound to
								// another url in the meantime is skipped, and the hash is still
								// released below.
								if (tag != null && tag.equals(url)) {
									if(type==ImageType.CONTACTGET || type==ImageType.CONTACTGET2) {
										// Contact urls have the form "id|photoId". Any other part
										// count leaves both ids at 0. Non-numeric parts make
										// parseLong throw, which the catch below logs.
										String[] urls = url.split("\\|");
										long id = 0;
										long photo_id = 0;
										
										if (urls != null && urls.length == 2) {
											id = Long.parseLong(urls[0]);
										    photo_id = Long.parseLong(urls[1]);
										}
										
										VkActivity vd = HiApi.getInstance().getCurrentActivity();
										ContentResolver c = vd.getContentResolver();

										bitmap = ContactsApi.loadContactPhoto(c, id, photo_id);
									}
									else if(type == ImageType.DIALOG_GROUP){
										// The url is a comma-separated list of avatar urls. Each
										// one is resolved through the disk cache or a download,
										// and ones that fail are dropped. If none load,
										// getGroupAvatar throws on the empty list and the catch
										// below logs it.
										String[] urls = url.split(",");
										if(urls!=null){
											ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
											for(String urlNew: urls){
												Bitmap bitmapTemp = null;
												String filename = Api.getInstance().md5(urlNew);
												File bitmapFile = new File(cacheDir, filename);
												bitmapTemp = BitmapFactory.decodeFile(bitmapFile.getPath());
												if(bitmapTemp==null){
													bitmapTemp = getBitmap(urlNew, 3);
													if(bitmapTemp != null)
														writeFile(bitmapTemp, bitmapFile);
												}
												if(bitmapTemp!=null)
													bitmaps.add(bitmapTemp);
											}
											bitmap = getGroupAvatar(bitmaps, VKContest.dialogWidthPhoto);
										}
									}
									else{
										// Disk cache first. On a miss, getBitmap makes up to four
										// attempts (the first plus 3 retries), and a successful
										// download is queued for writing unscaled.
										String filename = Api.getInstance().md5(url);
										File bitmapFile = new File(cacheDir, filename);
										bitmap = BitmapFactory.decodeFile(bitmapFile.getPath());
										
										if (bitmap == null) {
											bitmap = getBitmap(url, 3);
											if(bitmap != null)
												writeFile(bitmap, bitmapFile);
										}
									}
									
									if (bitmap != null) {
										// Shaping by type. PROFILE and PROFILE2 call crop with
										// emptyallowed true, which caps the width and cuts the
										// height to a centered band. GEO and GEOSMALL fill a
										// square, then round its corners.
										switch (type) {
										case PROFILE:
											bitmap = crop(bitmap, VKContest.profileWidthPhoto, true);
											break;
										case ATTACH_PREV:
											bitmap = resizeToWidth(bitmap, VKContest.attachWidthPhoto);
											break;
										case DIALOG:
											bitmap = resizeToWidth(bitmap, VKContest.dialogWidthPhoto);
											break;
										case CONTACT:
											bitmap = resizeToWidth(bitmap, VKContest.contactWidthPhoto);
											break;			
										case INDIALOG:
											bitmap = resizeToWidth(bitmap, VKContest.inDialogPhoto);
											break;											
										case FWD_AVA:
											bitmap = resizeToWidth(bitmap, VKContest.fwdPhoto);
											break;
										case GEO:
											bitmap = crop(bitmap, VKContest.attachBigSize, false);
											bitmap = roundEdges(bitmap);
											break;											
										case GEOSMALL:
											bitmap = crop(bitmap, VKContest.attachSmallSize, false);
											bitmap = roundEdges(bitmap);
											break;	
										case CONTACTGET:
											bitmap = resizeToWidth(bitmap, VKContest.contactWidthPhoto);
											bitmap = roundEdges(bitmap);
											break;
										case PROFILE2:
											bitmap = crop(bitmap, VKContest.profileWidthPhoto, true);
											break;
										case CONTACTGET2:
											bitmap = resizeToWidth(bitmap, VKContest.profileWidthPhoto);
											bitmap = roundEdges(bitmap);
											break;
										}
										
										// roundEdges rewrites the alpha of the same fixed corner
										// pixels each time. A CONTACTGET image with round set is
										// rounded twice, and the second pass gives the same
										// pixels.
										if(imageToLoad.round)
											bitmap = roundEdges(bitmap);
										
										synchronized (imageMap) {
											imageMap.put(hash, bitmap);
										}
										
										// Tag is read again because the view may have been rebound
										// to another url while the bitmap loaded.
										tag = (String) image.getTag();
										ArrayList<ImageProp> watchers;
										// queueImage uses this same lock, so a request queued for
										// this hash meanwhile either has its list taken here or
										// gets a new one after.
										synchronized (imageQueue) {
											watchers = waiters.remove(hash);
										}
										// Views may only be changed on the UI thread, so display
										// is posted through the view's Activity. Setting
										// imageToLoad to null keeps the posted request from being
										// handed on below.
										if((tag != null && tag.equals(url))||(watchers!=null && watchers.size() > 0)){
											BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bitmap, image, imageToLoad.defaultDrawable, watchers, url);
											Activity activity = (Activity)image.getContext();
											activity.runOnUiThread(bmpDisplayer);							
											imageToLoad = null;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						// Reached after success, skip or caught exception alike, so the hash does
						// not stay blocked.
						synchronized (loadingCurrently){
							loadingCurrently.remove(hash);
						}
						
						U.returnImageProp(imageToLoad);
					}
					
					// interrupted() clears the flag and ends this thread's loop.
					if(interrupted()){
						Log.i("vk", "imgmanager thread was interrupted: " + index);
						break;
					}
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}
		
	/**
	 * Runs on the UI thread and applies one loaded bitmap to the original view and to the matching
	 * waiters.
	 */
	private class BitmapDisplayer implements Runnable{
		Bitmap bitmap = null;
		ImageView imageView = null;
		int defDrawableId = 0;
		ArrayList<ImageProp> watchers = null;
		String url = null;
		public BitmapDisplayer(Bitmap b, ImageView i, int defaultDrawableId, ArrayList<ImageProp> watchers, String url){
			this.url = url;
			this.watchers = watchers;
			bitmap = b;
			imageView = i;
			defDrawableId = defaultDrawableId;
		}
		
		public void run(){
			// Checks the tag again because the view may be rebound between posting and running.
			String currentimgtag = imageView.getTag().toString();
			if(bitmap!=null && currentimgtag!=null && currentimgtag.equals(url))
				imageView.setImageBitmap(bitmap);
			
			if(watchers!=null){
				// Each waiter whose url matches gets the same bitmap, and every waiter is passed
				// to U.returnImageProp.
				for(ImageProp y: watchers){
					if(url!=null && y.url!=null && y.url.equals(url))
						y.imageView.setImageBitmap(bitmap);
					
					U.returnImageProp(y);	
				}
			}
		}
	}
	
	/**
	 * Path in the cache dir, named by the md5 of the current time in milliseconds. No file is
	 * created.
	 */
	public String getRandomFileTakePhoto(){
		return cacheDir.getAbsolutePath() + "/" + Api.getInstance().md5("" + System.currentTimeMillis());
	}
	
	/**
	 * Two decoding passes: first the bounds only, then pixels subsampled by the biggest side
	 * divided by 200. A 1600x1200 file gives inSampleSize 8 and roughly 200x150. A 1000 px side
	 * gives 5, which the decoder rounds down to 4. Sides under 400 give 0 or 1, which means full
	 * size.
	 */
	public Bitmap getResizeBitmapFromFile(File f, int maxSize){
		Bitmap bitmap = null;
		Uri uri = Uri.fromFile(f);
		final VkActivity vd = HiApi.getInstance().getCurrentActivity();
		final ContentResolver resolver = vd.getContentResolver();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the decoder fills outWidth and outHeight without allocating
		// pixels. It leaves them at -1 when the data cannot be decoded.
		options.inJustDecodeBounds = true;
		InputStream stream = null;
		
		try {
			stream = resolver.openInputStream(uri);
		} catch (FileNotFoundException e1) {}
		BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
		
		BitmapFactory.decodeStream(bufferedInputStream, null, options);
		
		if(options.outWidth != -1 && options.outHeight != -1){
			// The first pass used up the stream, so it is reopened for the real decode.
			try {
				stream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			try {
				stream = resolver.openInputStream(uri);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
			bufferedInputStream = new BufferedInputStream(stream);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			
			int biggestSide = 0;
			
			if(options.outHeight>options.outWidth)
				biggestSide = options.outHeight;
			else
				biggestSide = options.outWidth;
			
			opts.inSampleSize = biggestSide / 200;
			
			bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, opts);
			try {
				bufferedInputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	    return bitmap;
	}
	
	/**
	 * Same two-pass subsampling as getResizeBitmapFromFile, reading the file path directly.
	 */
	public Bitmap getPreview(File image) {
		Bitmap bitmap = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getAbsolutePath(), options);
		
		if(options.outWidth != -1 && options.outHeight != -1){
			int biggestSide = 0;
			
			if(options.outHeight>options.outWidth)
				biggestSide = options.outHeight;
			else
				biggestSide = options.outWidth;
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = biggestSide / 200;
			bitmap = BitmapFactory.decodeFile(image.getPath(), opts);
		}
	    return bitmap;
	}
	
	public File createImageFile() {	
	    return getTempFile(null);
	}
	
	public File createImageFile(String filename) {	
	    return getTempFile(filename);
	}
	
	/**
	 * Creates the file in vk-attaches under the external storage root, named by the current time
	 * in milliseconds when filename is null. Returns null when storage is not mounted. If
	 * createNewFile fails, it shows a message and still returns the File object.
	 */
	private File getTempFile(String filename) {	
		File file = null;
		
		if(isSDCARDMounted()){
			String pathTemp = Environment.getExternalStorageDirectory().getAbsolutePath();
			pathTemp += "/vk-attaches/";
			File dir = new File(pathTemp);
			dir.mkdirs();

		     file = new File(dir, filename==null?(System.currentTimeMillis() + ""):filename);
		     
		     try {
		    	 file.createNewFile();
		     } catch (IOException e) {
		    	VkActivity activity = HiApi.getInstance().getCurrentActivity();
				activity.showMessage("failed create temp file");  
		     }
		}
		
	    return file;
	}
	
	private boolean isSDCARDMounted(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Deletes children first, because a directory can only be deleted once it is empty. Stops at
	 * the first failure with FileNotFoundException.
	 */
	void delete(File f) throws IOException {
	    if (f.isDirectory()) {
	      for (File c : f.listFiles())
	        delete(c);
	    }
	    
	    if (!f.delete())
	      throw new FileNotFoundException("Failed to delete file: " + f);
	}
	
	/**
	 * With emptyallowed false, the image is scaled to fill a newWidth square, then center-cut. For
	 * 300x200 to 100, the scale is 0.5, giving 150x100; the cut starts at x 25, y 0 and gives
	 * 100x100. With true, the image is only narrowed to newWidth and center-cut to newWidth
	 * height, so smaller images stay smaller.
	 */
	public Bitmap crop(Bitmap bitmapOrg, int newWidth, boolean emptyallowed){
		Bitmap b = bitmapOrg;
		int tocut_y, tocut_x;
		
		if(!emptyallowed){
			b = resizeToNotEmpty(b, newWidth);
			tocut_y = (b.getHeight()-newWidth)/2;		
			tocut_x = (b.getWidth()-newWidth)/2;			
			b = Bitmap.createBitmap(b, tocut_x, tocut_y, newWidth, newWidth);
		}
		else{
			if(b.getWidth()>newWidth)
				b = resizeToWidth(b, newWidth);
			
			if(b.getHeight()>newWidth){
				tocut_y = (b.getHeight()-newWidth)/2;
				b = Bitmap.createBitmap(b, 0, tocut_y, b.getWidth(), newWidth);
			}	
		}
		return b;
	}
	
	/**
	 * One factor for both axes, so aspect ratio is kept. Scales up as well as down, without
	 * filtering.
	 */
	public Bitmap resizeToWidth(Bitmap bm, int widthNeed) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) widthNeed) / width;
		float scaleHeight = scaleWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}
	
	/**
	 * Filtered scaling that snaps nearly square results to square. For 100x102 to 50, the height
	 * is 51, which differs by 1 (under 3), so the result is 50x50.
	 */
	public Bitmap resizeToWidthSmooth(Bitmap bm, int widthNeed) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		double scale = (double)widthNeed/width;
		int newwidth = widthNeed;
		int newheight = (int)(height * scale);
		if(Math.abs(newheight-newwidth)<3)
			newheight = newwidth;
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, newwidth, newheight, true);
		return resizedBitmap;
	}
	
	/**
	 * Uses the larger of the two factors, so both sides end up at least widthNeed (within float
	 * rounding). crop relies on this to cut a full square.
	 */
	private Bitmap resizeToNotEmpty(Bitmap bm, int widthNeed) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) widthNeed) / width;
		float scaleHeight = ((float) widthNeed) / height;
		if(scaleHeight>scaleWidth)
			scaleWidth = scaleHeight;
		else
			scaleHeight = scaleWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}
	
	/**
	 * Scales each axis on its own, so aspect ratio may change. Note that height comes before width
	 * in the parameters.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}
	
	// triples of (dx, dy, alpha) applied to each of the four corners
	public static final int[] rounding = {
		0, 0, 0x00000000,
		1, 0, 0x00000000,
		0, 1, 0x00000000,
		2, 0, 0x28000000,
		1, 1, 0x41000000,
		0, 2, 0x28000000,
		3, 0, 0x96000000,
		2, 1, 0xDC000000,
		1, 2, 0xDC000000,
		0, 3, 0x96000000,
		0, 4, 0xD2000000,
		4, 0, 0xD2000000,
	};
	
	/**
	 * blit2 starts copying each row at this fraction of the canvas width.
	 */
	private static final float AVA_DOUBLEHEIGHT_HORIZONTAL_OFFSET_KOEF = 0.24f;
	
	/**
	 * Static, so the placeholders are built once per process, from img_contact_nophoto.
	 */
	static boolean placeholdersMissing = true;
	void initPlaceholders(){
		if(placeholdersMissing){
			placeholdersMissing = false;
			VkActivity ac = HiApi.getInstance().getCurrentActivity();
			Resources res = ac.getResources();
			Drawable nophotoD = res.getDrawable(R.drawable.img_contact_nophoto);
			Bitmap nophoto = ((BitmapDrawable)nophotoD).getBitmap();
			// Only the in-dialog placeholder gets rounded corners.
			inDialogNoPhoto = new BitmapDrawable(res, roundEdges(resizeToWidthSmooth(nophoto, VKContest.inDialogPhoto)));
			dialogNoPhoto = new BitmapDrawable(res, resizeToWidthSmooth(nophoto, VKContest.dialogWidthPhoto));
		}
	}
	
	/**
	 * For each (dx, dy, alpha) triple, replaces the alpha byte of the pixel at that offset from
	 * each of the four corners, keeping its RGB. With offsets up to 4, the bitmap must be at least
	 * 5 px in each dimension.
	 */
	private void internalRoundEdges(int[] pixels, int width, int height){
		int rounding_size = rounding.length;
		
        for (int c = 0; c < rounding_size; c+=3) {
            int dx = rounding[c];
            int dy = rounding[c+1];
            int alpha = rounding[c+2];
            int x = dx;
            int y = dy;
            int pos = y * width + x;
            pixels[pos] = (pixels[pos] & 0x00FFFFFF) | alpha;
            x = width - 1 - dx;
            y = dy;  
            pos = y * width + x;
            pixels[pos] = (pixels[pos] & 0x00FFFFFF) | alpha;
            x = width - 1 - dx;  
            pos = (height - 1 - dy) * width + x;
            pixels[pos] = (pixels[pos] & 0x00FFFFFF) | alpha; 
            x = dx;  
            pos = (height - 1 - dy) * width + x;
            pixels[pos] = (pixels[pos] & 0x00FFFFFF) | alpha;            
        }
	}
	
	static BitmapDrawable inDialogNoPhoto = null;
	static BitmapDrawable dialogNoPhoto = null;
    
	/**
	 * Copies into a new ARGB_8888 bitmap, so the corner alpha takes effect even when the source
	 * has no alpha channel.
	 */
	public Bitmap roundEdges(Bitmap bitmap) {
    	int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        internalRoundEdges(pixels, width, height);
        dest.setPixels(pixels, 0, width, 0, 0, width, height);
        return dest;
	}
    
	/**
	 * It changes imageView directly, so it runs on the UI thread. The key is md5 of the url
	 * hashCode, the type name and round, for example "12345DIALOGfalse". A missing view or default
	 * drawable shows nothing. A null url or one under 5 characters shows the placeholder.
	 * Otherwise the map is checked, and a miss queues the request behind a placeholder.
	 */
	public void displayImage(ImageProp prop){
		initPlaceholders();
		String url = prop.url;
		ImageView imageView = prop.imageView;
		int defaultDrawableId = prop.defaultDrawable;
		ImageType type = prop.type;
		boolean round = prop.round;
	    String req = (url == null ? 0 : url.hashCode()) + type.toString() + round;
	    String hash = Api.getInstance().md5(req);
	    prop.hash = hash;
	    
	    if(imageView==null || defaultDrawableId==0){
	    	U.returnImageProp(prop);
	    }
	    else if(url==null || url.length()<5) {
	    	if (type==ImageType.DIALOG || type==ImageType.DIALOG_GROUP) 
				imageView.setImageDrawable(dialogNoPhoto);
	    	else if (type==ImageType.INDIALOG) 
				imageView.setImageDrawable(inDialogNoPhoto);
			else
				imageView.setImageResource(defaultDrawableId);
	    	
	    	U.returnImageProp(prop);
	    }	    
	    else {
	    	// The tag is set before queueing; loaders and BitmapDisplayer compare it with the url
	    	// to detect rebinding.
	    	imageView.setTag(url);
	    	Bitmap bitmap = null;
			synchronized (imageMap) { 
				bitmap = imageMap.get(hash);
			}
		    if (bitmap != null){
		    	imageView.setImageBitmap(bitmap);
		    	U.returnImageProp(prop);
		    }
		    else{
		    	queueImage(prop);
		    	if (type!=ImageType.VIDEO){
			    	if (type==ImageType.DIALOG || type==ImageType.DIALOG_GROUP) 
			    		imageView.setImageDrawable(dialogNoPhoto);
			    	else if (type==ImageType.INDIALOG)
			    		imageView.setImageDrawable(inDialogNoPhoto);
			    	else
			    		imageView.setImageResource(defaultDrawableId);
		    	}
		    }
	    }	    
	}
	 
	/**
	 * Synchronous, with network I/O on the calling thread. It uses the same disk cache as the
	 * loaders. A failed load falls back to the unrounded no-photo resource.
	 */
	public Bitmap getNotificationAvatar(Context context, String url){
		Bitmap bitmap;
		
		String filename = Api.getInstance().md5(url);
		File bitmapFile = new File(cacheDir, filename);
		bitmap = BitmapFactory.decodeFile(bitmapFile.getPath());
		
		if (bitmap == null) {
			bitmap = getBitmap(url, 3); 
			if(bitmap != null)
				writeFile(bitmap, bitmapFile);
		}
		
		if(bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_contact_nophoto);
		} else{
			bitmap = roundEdges(bitmap);
		}
		
		return bitmap;
	}

    /**
     * Each queued request replaces the waiters list for its hash. The first call starts all loader
     * threads, detected by thread 0 still being in state NEW.
     */
    private void queueImage(ImageProp prop){
    	synchronized(imageQueue){
    		try {
    			this.waiters.put(prop.hash, new ArrayList<ImageProp>());
        		this.imageQueue.put(prop);
    		} catch(Exception e){
    			Log.e("vkimgmanager", "failed to put image into queue: " + prop.url);
    		}
    	}
    	 
    	if(this.imageLoaderThreads[0].getState()==Thread.State.NEW){
			for (int i = 0; i < imageLoaderThreads.length; i++)
				imageLoaderThreads[i].start();
		}
    }    
    
    /**
     * Connect timeout is 2000 ms, and no read timeout is set. With retriesLeft 3 it tries up to
     * four times, then returns null. An undecodable response returns null without throwing, so it
     * is not retried.
     */
    private Bitmap getBitmap(String url, int retriesLeft) {
        Bitmap bitmap = null;
        try {
        	URL imageUrl = new URL(url);
            URLConnection conn = imageUrl.openConnection();
            conn.setConnectTimeout(2000);
	    	InputStream in = conn.getInputStream();
	    	bitmap = BitmapFactory.decodeStream(in);
	    	in.close();
        } catch(Exception e) {
        	if(retriesLeft>0)
        		bitmap = getBitmap(url, retriesLeft-1);
        }
        
        return bitmap;
    }
    
    /**
     * Adding to the unbounded LinkedBlockingQueue never blocks, so the file is written later on
     * SaveCacheThread.
     */
    private void writeFile(Bitmap bmp, File f) {
    	SaveCacheTask t = new SaveCacheTask();
    	t.bitmap = bmp;
    	t.file = f;
    	saveCacheThread.imageQueue.add(t);
    }
    
    /**
     * Copies a square source row by row into dest at (blitx, blity), skipping dest_width minus
     * source_width after each row. For a 100 px source on a 210 px canvas at x 110, row 0 fills
     * indices 110 to 209 and the next row starts at 320, which is column 110 again.
     */
    private void blit(int[] destarray, int[] sourcearray, int source_pixelcount, int source_width, int dest_width, int blitx, int blity) {    	
		int x = 0;
		int where = blitx + blity*dest_width;
		int nextrow_sum = dest_width - source_width;
		for(int i = 0; i < source_pixelcount; ++i) {
			destarray[where++] = sourcearray[i];
			if(++x == source_width) {
				x = 0;
				where += nextrow_sum;
			}
		}
    }
    
    /**
     * Copies a vertical strip from a source as wide as dest. The strip is width/2 minus the margin
     * wide and starts at the 0.24 column. After each row, both indices skip width/2 plus the
     * margin, so each moves exactly one full width per row. For width 210 and margin 10, 95 pixels
     * per row are copied, starting at source column 50.
     */
    private void blit2(int[] destarray, int[] sourcearray, int source_pixelcount, int width, int blitx, int limit_for_margins) {    	
		int x = 0;
		int where = blitx;
		int copywidth = width/2 - limit_for_margins;
		int i = (int)(width*AVA_DOUBLEHEIGHT_HORIZONTAL_OFFSET_KOEF);
		
		int nextrow_sum = width/2 + limit_for_margins;
		while(i < source_pixelcount) {
			destarray[where++] = sourcearray[i];
			if(++x == copywidth) {
				x = 0;
				where += nextrow_sum;
				i += nextrow_sum;
			}
			++i;
		}
    }
    
	public Bitmap getGroupAvatar(ArrayList<Bitmap> users, int dialogWidthPhoto) {
		return getGroupAvatarInner(users, dialogWidthPhoto);
	}      
	      
    /**
     * Every bitmap is taken to be square, with the width of the first one. Counts of 3 or 4 get a
     * matching layout; any other count above 1 uses only the first two. An empty list throws on
     * get(0).
     */
    public Bitmap getGroupAvatarInner(ArrayList<Bitmap> users, int dialogWidthPhoto){
		Bitmap retbitmap;
		int[] aux_array;
		int users_size = users.size();
		
		Bitmap ava0 = users.get(0);
		int source_width = ava0.getWidth();
		
		if(users_size == 1){
			// A single avatar is scaled and rounded only when its width differs from the target.
			// Otherwise it is returned as is, unrounded.
			if(dialogWidthPhoto != source_width){
				retbitmap = resizeToWidth(ava0, dialogWidthPhoto);
				retbitmap = roundEdges(retbitmap);
			} 
			else
				retbitmap = ava0;
		} 
		else {
			final int source_pixelcount = source_width * source_width;
			int width = dialogWidthPhoto;
			int height = dialogWidthPhoto;
			// The gap is 10.5% of the avatar width. For a 100 px avatar it is 10, so the canvas is
			// 210 px square.
			final int megobitmap_divider = (int)(source_width * 0.105);
			final int megobitmap_width = source_width * 2 +  megobitmap_divider; 
			final int megobitmap_pixelcount = megobitmap_width * megobitmap_width;
			int[] megobitmap_array = new int[megobitmap_pixelcount];
			// 0xffffff has a zero alpha byte, so the gaps stay transparent.
			Arrays.fill(megobitmap_array, 0xffffff);  
			int[] source_pixels = new int[source_pixelcount];
			Bitmap aux;
		
			//insert 4 avatars
			if(users_size == 4) {
				ava0.getPixels(source_pixels, 0, source_width, 0, 0, source_width, source_width);
				blit(megobitmap_array, source_pixels, source_pixelcount, source_width, megobitmap_width, 0, 0);		
				
				Bitmap ava01 = users.get(1);
				ava01.getPixels(source_pixels, 0, source_width, 0, 0, source_width, source_width);
				blit(megobitmap_array, source_pixels, source_pixelcount, source_width, megobitmap_width, source_width + megobitmap_divider, 0);		
				
				Bitmap ava02 = users.get(2);
				ava02.getPixels(source_pixels, 0, source_width, 0, 0, source_width, source_width);
				blit(megobitmap_array, source_pixels, source_pixelcount, source_width, megobitmap_width, 0, source_width + megobitmap_divider);
				
				ava0 = users.get(3);
				ava0.getPixels(source_pixels, 0, source_width, 0, 0, source_width, source_width);
				
				blit(megobitmap_array, source_pixels, source_pixelcount, source_width, megobitmap_width, source_width + megobitmap_divider, source_width + megobitmap_divider);
			} 
			else {
				aux_array = new int[megobitmap_pixelcount];		
							
				//insert 3 avatars (the first one as a left half)
				if(users_size == 3) {
					try {
					// The first avatar is scaled to the full canvas width, so blit2 can take its
					// middle strip as the left half.
					aux = resizeToWidth(ava0, megobitmap_width);
					aux.getPixels(aux_array, 0, megobitmap_width,
								0, 0, megobitmap_width, megobitmap_width);	
					blit2(megobitmap_array, aux_array, megobitmap_pixelcount, megobitmap_width, 0, megobitmap_divider / 2);
					ava0 = users.get(1);
					ava0.getPixels(source_pixels, 0, source_width, 0, 0, source_width, source_width);
					blit(megobitmap_array, source_pixels, source_pixelcount, source_width, megobitmap_width, source_width + megobitmap_divider, 0);
					ava0 = users.get(2);
					ava0.getPixels(source_pixels, 0, source_width, 0, 0, source_width, source_width);
					blit(megobitmap_array, source_pixels, source_pixelcount, source_width, megobitmap_width, source_width + megobitmap_divider, source_width + megobitmap_divider);
					} catch(Exception e){
						e.printStackTrace();
					}
				}
				//insert 2 avatars into megobitmap
				else {
					// Two avatars: each is scaled to canvas width and shown as a vertical strip,
					// the second starting just past the middle.
					aux = resizeToWidth(ava0, megobitmap_width);
					aux.getPixels(aux_array, 0, megobitmap_width,
							0, 0, megobitmap_width, megobitmap_width);	
					blit2(megobitmap_array, aux_array, megobitmap_pixelcount, megobitmap_width, 0, megobitmap_divider / 2);
					Bitmap ava01 = users.get(1);
					aux = resizeToWidth(ava01, megobitmap_width);
					aux.getPixels(aux_array, 0, megobitmap_width,
								0, 0, megobitmap_width, megobitmap_width);		
					blit2(megobitmap_array, aux_array, megobitmap_pixelcount, megobitmap_width, megobitmap_width / 2 + megobitmap_divider / 2, megobitmap_divider / 2);
				}			
			}			
			Bitmap megobitmap = Bitmap.createBitmap(megobitmap_array, megobitmap_width, megobitmap_width, Bitmap.Config.ARGB_8888);			
			// The square canvas is scaled to the dialog size, then its corners are rounded in
			// place.
			Bitmap dest = resizeToWidth(megobitmap, dialogWidthPhoto);
			int[] pixels = new int[width * height];
			dest.getPixels(pixels, 0, width, 0, 0, width, height);
			
			internalRoundEdges(pixels, width, height);
			dest.setPixels(pixels, 0, width, 0, 0, width, height);
			retbitmap = dest;
		}			
		
		return retbitmap;
    }
        
    /**
     * Runs on the caller's thread. A given bitmap is cut to an attachSmallSize square with rounded
     * corners; without one, the default drawable is shown.
     */
    public void createSmallAttach(ImageProp prop){
		Bitmap result = prop.bitmap;
		ImageView image = prop.imageView;
		if(result!=null){
			result = crop(result, VKContest.attachSmallSize, false);
			result = roundEdges(result);
			image.setImageBitmap(result);
		}
		else image.setImageResource(prop.defaultDrawable);
	}
	
	/**
	 * Same as createSmallAttach, using attachBigSize.
	 */
	public void createBigAttach(ImageProp prop){
		Bitmap result = prop.bitmap;
		ImageView image = prop.imageView;
		if(result!=null){
			result = crop(result, VKContest.attachBigSize, false);
			result = roundEdges(result);
			image.setImageBitmap(result);
		}
		else image.setImageResource(prop.defaultDrawable);
	}
}
