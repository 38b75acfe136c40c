/*
 * Lets the user lay ghost images over a photo and share the result. onCreate reads a file path
 * from the "image" extra and calls fitTargetSize to compute a target size.
 * getResizedOriginalBitmap then decodes a downsampled, EXIF-rotated bitmap, which is shown and
 * kept in both pic_result and imagebm. Picking a thumbnail adds a SandboxView holding the matching
 * large ghost bitmap to the frame over the photo, and the seek bar redraws the most recently added
 * ghost with a new alpha. Pressing done saves secondLayout's drawing cache as a JPEG and opens
 * Photoshare with its file URI, while GetImage offers an asynchronous route from content URIs
 * through two AsyncTask classes.
 */
package com.ralnorex.ghostphotomaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.photo.sharekit.Photoshare;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import xavier.lib.XavierAPI;

public class Add_ghost extends Activity implements View.OnClickListener {
    Button ghost;
   Button opacitybtn;
    Button done;
    private SeekBar opacitybar;
    RelativeLayout mainLayout;
   Gallery ghostgallery;
    ImageView photo;
    SandboxView sandView;
    RelativeLayout secondLayout;
	/**
	 * imagebm is the photo currently shown and is recycled in onDestroy. bitmap_gallery is the
	 * full-size bitmap of the last ghost picked; it stays unmodified so that each opacity change
	 * starts from it.
	 */
	Bitmap imagebm = null, bitmap_gallery = null;
	Uri fileUri = null;
   FrameLayout ghostframe;
    int widthOfScreen = 0, heightOfScreen = 0;
    /**
     * Starts at 50, the lowest value the seek bar handler can produce, since it computes progress
     * + 50.
     */
    int ghostAlpha=50;
    /**
     * Set once a ghost is picked, and the opacity and done buttons refuse to act until it is true.
     * Nothing in this class sets it back to false.
     */
    Boolean ghostPlaced=false;

	/**
	 * Thumbnails for the gallery. Position i here pairs with bigghosts[i], so both arrays must
	 * keep the same order and the same length (22 each).
	 */
	Integer[] smallghosts = { R.drawable.ghost_small1, R.drawable.ghost_small2,R.drawable.ghost_small3, R.drawable.ghost_small4,
			R.drawable.ghost_small5, R.drawable.ghost_small6, R.drawable.ghost_small7, R.drawable.ghost_small8, R.drawable.ghost_small9, R.drawable.ghost_small10,
            R.drawable.ghost_small11, R.drawable.ghost_small12, R.drawable.ghost_small13, R.drawable.ghost_small14, R.drawable.ghost_small15, R.drawable.ghost_small16,
            R.drawable.ghost_small17, R.drawable.ghost_small18, R.drawable.ghost_small19, R.drawable.ghost_small20, R.drawable.ghost_small21, R.drawable.ghost_small22,
            };

    Integer[] bigghosts = { R.drawable.ghost_big1, R.drawable.ghost_big2,R.drawable.ghost_big3, R.drawable.ghost_big4,
            R.drawable.ghost_big5, R.drawable.ghost_big6, R.drawable.ghost_big7, R.drawable.ghost_big8, R.drawable.ghost_big9, R.drawable.ghost_big10,
            R.drawable.ghost_big11, R.drawable.ghost_big12, R.drawable.ghost_big13, R.drawable.ghost_big14, R.drawable.ghost_big15, R.drawable.ghost_big16,
            R.drawable.ghost_big17, R.drawable.ghost_big18, R.drawable.ghost_big19, R.drawable.ghost_big20, R.drawable.ghost_big21, R.drawable.ghost_big22
             };

	String uriImagePath = null;
	Bitmap pic_result = null;
	Context context;
	int targetWidth, targetHeight;
	float maxResolution;
	/**
	 * Static, so it is shared by every instance of this activity. It is written by onCreate and by
	 * DecodeFromGallery just before the rotation is applied.
	 */
	public static float Orientation;
	public String imagePath;
	String imagepath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_ghost);
		XavierAPI.showInterstitial(this);

		context = Add_ghost.this;
        ghost = findViewById(R.id.ghostbtn);
        opacitybtn=findViewById(R.id.opacitybtn);
         opacitybar=findViewById(R.id.opacitybar);
        done=findViewById(R.id.done);
        mainLayout=findViewById(R.id.main);
		ghostgallery = findViewById(R.id.ga);
		photo = findViewById(R.id.image);
        ghostframe=findViewById(R.id.ghostlayout);
        secondLayout=findViewById(R.id.example);

		DisplayMetrics dm = new DisplayMetrics();
		try {
			getWindowManager().getDefaultDisplay().getMetrics(dm);
		} catch (Exception ex) {
		}
		widthOfScreen = dm.widthPixels;
		heightOfScreen = dm.heightPixels;

		// maxResolution ends up as the smaller of screen width and 1000: a 720-pixel-wide screen
		// gives 720, a 1440-pixel one gives 1000. If getMetrics throws, the DisplayMetrics fields
		// stay 0 and so does the bound.
		if (widthOfScreen < 550) {
			maxResolution = widthOfScreen;
		} else if (widthOfScreen > 1000) {
			maxResolution = 1000;
		} else {
			maxResolution = widthOfScreen;
		}

		// Decoding runs on the main thread. An OutOfMemoryError or any other exception ends the
		// activity with a toast.
		try {
			imagepath = getIntent().getStringExtra("image");
			Orientation = getImageOrientation(imagepath);
			fitTargetSize(imagepath, maxResolution);
            pic_result=getResizedOriginalBitmap(imagepath, Orientation);

            if (pic_result != null) {
                photo.setImageBitmap(pic_result);
            } else {
                Toast.makeText(context, "Image format not supported",
                        Toast.LENGTH_SHORT).show();
                // finish() does not return from this method, so the lines below still run and
                // leave imagebm null.
                finish();
            }
            imagebm=pic_result;

			} catch (OutOfMemoryError e) {
				Toast.makeText(getApplicationContext(),
						"Insufficient memory, please free some memory space",
						Toast.LENGTH_SHORT).show();
				finish();
			}	catch (Exception ex) {
				Toast.makeText(getApplicationContext(), "Image format not supported2",
						Toast.LENGTH_SHORT).show();
				finish();
			}

		// The adapter's count comes from smallghosts, so every position the gallery reports is
		// also a valid index into bigghosts.
		ghostgallery.setAdapter(new ImageAdapter(this));
		ghostgallery.setVisibility(View.GONE);

		ghost.setOnClickListener(this);
		opacitybtn.setOnClickListener(this);
        done.setOnClickListener(this);

		ghostgallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ghostgallery.setVisibility(View.GONE);
                try {
                    // Set before decoding, so it stays true even when the decode below fails.
                    ghostPlaced = true;

                    bitmap_gallery = BitmapFactory.decodeResource(
                            getResources(), bigghosts[position]);
                    // Each pick adds another SandboxView on top of the earlier ones. sandView and
                    // bitmap_gallery then refer only to this newest ghost, which is the one the
                    // seek bar changes.
                    sandView= new SandboxView(getApplicationContext(), bitmap_gallery);
                    ghostframe.addView(sandView);
                    // The frame's existing layout params object is given the photo bitmap's pixel
                    // size. If imagebm is null, the resulting NullPointerException is swallowed by
                    // the empty catch below.
                    ViewGroup.LayoutParams params = ghostframe.getLayoutParams();

                        params.height = imagebm.getHeight();
                        params.width = imagebm.getWidth();

                } catch (OutOfMemoryError e) {
                    Toast.makeText(
                            getApplicationContext(),
                            " Out of memory.initializing tattoos..",
                            Toast.LENGTH_LONG).show();
                    // Removes every ghost in the frame, not just the one being added.
                    ghostframe.removeAllViews();
                } catch (Exception e) {

                }
            }
		});

        opacitybar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {


            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser)
            {

                if (bitmap_gallery !=null) {
                    // Maps progress to alpha in the range 50..255. Progress 0 gives 50 and 100
                    // gives 150, while 230 would give 280 and is clamped to 255.
                    ghostAlpha = progress + 50;
                    if (ghostAlpha >= 255) {
                        ghostAlpha = 255;
                    }
                    // Always derived from the untouched bitmap_gallery, so alphas do not compound
                    // across moves. Each call allocates a new bitmap the size of the ghost.
                    sandView.updateimage(adjustOpacity(bitmap_gallery, ghostAlpha));
                    ghostframe.invalidate();
                }

                else {
                    // With no ghost bitmap yet, moving the bar just hides it.
                    opacitybar.setVisibility(View.GONE);

                }

            }
        });
        }


    // adjust the transparency of an image with a specified opacity level
    private Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
        // Paint alpha scales each source pixel's alpha by opacity/255 as it is drawn onto the
        // blank, transparent ARGB_8888 bitmap. A fully opaque pixel drawn at opacity 128 therefore
        // ends up about half transparent, and the input bitmap is left as it was.
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        paint.setAlpha(opacity);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return mutableBitmap;
    }

    /**
     * Routes the three toolbar buttons and keeps the gallery and the opacity bar from showing at
     * the same time.
     */
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ghostbtn:

                // A second press while the gallery is already visible does nothing. The gallery
                // closes only after a pick or an opacity press.
                if (ghostgallery.getVisibility() == View.GONE) {
                opacitybar.setVisibility(View.GONE);
                    ghostgallery.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.opacitybtn:
                ghostgallery.setVisibility(View.GONE);

                if (!ghostPlaced) {
                    opacitybar.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(),
                            "Please Select a ghost and then change opacity ....",
                            Toast.LENGTH_SHORT).show();

                } else {
                    opacitybar.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.done: {
                if (ghostPlaced) {
                    // The transparent background and the drawing cache capture secondLayout as
                    // drawn, photo and ghosts together. releaseCapture later destroys the cache,
                    // so the next press captures afresh.
                    secondLayout.setBackgroundColor(Color.TRANSPARENT);
                    secondLayout.setDrawingCacheEnabled(true);
                    shareimage_sharekit("GhostPics", "GhostInPhoto", secondLayout.getDrawingCache());


                }
                else {
                    Toast.makeText(getApplicationContext(), "Add atleast one ghost", Toast.LENGTH_SHORT).show();

                }

            }  break;
            default:
                break;
        }


	}

    /**
     * Saves sharebitmap at JPEG quality 100 under the given folder and hands the saved file's URI
     * and appname to Photoshare. The bitmap is recycled on both paths, and only after saving,
     * because the share screen receives the file, not the bitmap. If the file is missing after
     * saving, the intent carries a null data URI.
     */
    private void shareimage_sharekit(String foldername, String appname, Bitmap sharebitmap) {
			Uri share_imageuri = null;
			String tempimagepath = saveImageForShare(foldername, 100, sharebitmap);
			if (tempimagepath == null) {
				Toast.makeText(getApplicationContext(), "Image could not be saved.",
						Toast.LENGTH_SHORT).show();
				releaseCapture(sharebitmap);
				return;
			}
			File file = new File(tempimagepath);
			if (file.exists()) {
				share_imageuri = Uri.fromFile(file);
			}
		Intent share_intent = new Intent(this, Photoshare.class);
		share_intent.setData(share_imageuri);
		share_intent.putExtra("NativeAdId", "YOUR_NATIVE_AD_ID");
		share_intent.putExtra("appname", appname);
		startActivity(share_intent);
	    System.gc();
		releaseCapture(sharebitmap);

	}

	/**
	 * Recycles the captured bitmap unless it is already recycled, then clears secondLayout's
	 * drawing cache.
	 */
	private void releaseCapture(Bitmap sharebitmap) {
		if (sharebitmap != null && sharebitmap.isRecycled() == false) {
			sharebitmap.recycle();
			System.gc();
		}
		secondLayout.clearDisappearingChildren();
		secondLayout.destroyDrawingCache();
	}

	/**
	 * Writes myImage to <external storage>/<foldername>/<seconds>.jpg and returns that path. It
	 * returns null when the file cannot be opened, compressing fails or flushing/closing fails.
	 * The name is the current time in whole seconds, so 123456789 ms gives "123456.jpg"; two saves
	 * in the same second reuse one name, and the older file is deleted first.
	 */
	private String saveImageForShare(String foldername, int quality, Bitmap myImage) {

		String path = null;
		String root = (Environment.getExternalStorageDirectory() + File.separator
				+ foldername + File.separator);
		File rootdir = new File(root);
		rootdir.mkdirs();
		try {
			File myfile;
			FileOutputStream fOut;
			try {
				String fileName = ""
						+ ((System.currentTimeMillis() / 1000) + "");

				path = root + fileName + ".jpg";
				myfile = new File(path);
				if (!myfile.exists()) {
					try {
						myfile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					myfile.delete();
					try {
						myfile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				fOut = new FileOutputStream(myfile);
			} catch (FileNotFoundException e) {
				// If the file cannot be opened, nothing is written and null is returned.
				return null;
			}
			BufferedOutputStream bos = new BufferedOutputStream(fOut);
			boolean written = false;
			try {

				// compress returns false on failure. A null myImage throws NullPointerException
				// here instead, which leaves written false.
				written = myImage.compress(Bitmap.CompressFormat.JPEG, quality, bos);
				bos.flush();

			} catch (NullPointerException e) {
			}
			bos.close();
			// a missing capture or a failed write leaves an empty or partial file: drop it
			if (!written) {
				myfile.delete();
				return null;
			}

			// let the gallery pick up the saved image
			MediaScannerConnection.scanFile(this, new String[] {
					myfile.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {

						}
					});

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			// path is assigned before any step that can throw IOException, so this delete targets
			// the file just created.
			new File(path).delete();
			return null;
		}
		return path;
	}

	/**
	 * Converts the EXIF orientation tag to degrees for Matrix.postRotate: 90, 180 or 270 for the
	 * three rotation codes. It gives 0 for every other value, for a missing tag and when the file
	 * cannot be read.
	 */
	private float getImageOrientation(String selectedImagePath) {

		float rotation = 0;

		ExifInterface exif;
		try {
			exif = new ExifInterface(selectedImagePath);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotation = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotation = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotation = 270;

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return rotation;
	}

	/**
	 * Detaches drawables and views from the layout tree first, then recycles the photo and ghost
	 * bitmaps. The isRecycled checks keep a bitmap from being recycled twice.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			unbindDrawables(findViewById(R.id.main));
			System.gc();
		}catch (Exception ex){

		}

		if (imagebm != null && imagebm.isRecycled() == false) {
			imagebm.recycle();
			imagebm = null;
			System.gc();
		}

		if (bitmap_gallery != null && bitmap_gallery.isRecycled() == false) {
			bitmap_gallery.recycle();
			bitmap_gallery = null;
			System.gc();
		}
	}

	/**
	 * Works depth-first: children are visited before the parent's removeAllViews, so the child
	 * count stays fixed while the loop runs.
	 */
	private void unbindDrawables(View view) {

		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);

		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));

			}
			((ViewGroup) view).removeAllViews();
		}

	}

	/**
	 * Loads a picked image by URI into the photo view. URIs with the two com.google.android.apps
	 * prefixes are decoded from a stream by DownloadfromGoogle. Media-store URIs become a file
	 * path through the _data column and are decoded by DecodeFromGallery, and anything else is
	 * parsed as a file-style URI. Every failure ends with a toast and finish().
	 */
	public void GetImage(Uri data, int index) {
		try {
			if (data.toString().startsWith(
					"content://com.google.android.apps.photos.content")
					|| data.toString()
							.startsWith(
									"content://com.google.android.apps.docs.storage/document")) {

				new DownloadfromGoogle(data, index).execute();

			} else if (data.toString().startsWith(
					"content://media/external/images/media")
					|| data.toString()
							.startsWith(
									"content://com.android.providers.media.documents/document")
					|| data.toString().startsWith(
							"content://media/external/file")) {
				try {
					uriImagePath = getRealPathFromURI(data);
					if (uriImagePath != null) {
						if (isaccept(uriImagePath)) {
							new DecodeFromGallery(uriImagePath, index).execute();
						} else {
							Toast.makeText(context,
									"Image format not supported.",
									Toast.LENGTH_SHORT).show();
							uriImagePath = null;
							finish();
						}
					} else {
						Toast.makeText(context, "Image path not found..",
								Toast.LENGTH_SHORT).show();
						uriImagePath = null;
						finish();
					}

				} catch (OutOfMemoryError e) {
					uriImagePath = null;

					Toast.makeText(getApplicationContext(),
							"Insufficient memory.", Toast.LENGTH_SHORT).show();

					finish();

				} catch (Exception ex) {
					uriImagePath = null;
					Toast.makeText(getApplicationContext(),
							"Invalid image path.", Toast.LENGTH_SHORT).show();
					finish();
				}

			} else {
				if (isaccept(data.toString())) {
					String x = URLDecoder.decode(data.toString());
					try {
						// strip the scheme and authority to get a file path
						String[] parts = x.split("//");
						String part2 = parts[1];

						int index1 = part2.indexOf("/");
						uriImagePath = "/" + part2.substring(index1 + 1);
					} catch (Exception ex) {
						uriImagePath = null;
					}
					// If parsing failed, uriImagePath is null and isaccept throws
					// NullPointerException. The outer handler then shows "Image format not
					// supported" and finishes.
					if (isaccept(uriImagePath)) {
						new DecodeFromGallery(uriImagePath, index).execute();
					} else {
						Toast.makeText(context, "Image format not supported.",
								Toast.LENGTH_SHORT).show();
						finish();
					}

				} else {
					Toast.makeText(context, "unsupported media file.",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		} catch (OutOfMemoryError e) {
			Toast.makeText(getApplicationContext(),
					"Insufficient memory, please free some memory space",
					Toast.LENGTH_SHORT).show();
			finish();

		} catch (NullPointerException ex) {
			Toast.makeText(getApplicationContext(),
					"Image format not supported", Toast.LENGTH_SHORT).show();
			finish();
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(),
					"Image format not supported", Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	/**
	 * Tests the extension case-insensitively, since each test lowercases the input first, so
	 * "IMG.JPG" passes through ".jpg". A null argument throws NullPointerException.
	 */
	public boolean isaccept(String imagedata) {
		if (imagedata.toLowerCase().endsWith(".jpg")
				|| imagedata.toLowerCase().endsWith(".png")
				|| imagedata.toLowerCase().endsWith(".bmp")
				|| imagedata.toLowerCase().endsWith(".jpeg")
				|| imagedata.toLowerCase().endsWith(".JPG")
				|| imagedata.toLowerCase().endsWith(".PNG")
				|| imagedata.toLowerCase().endsWith(".BMP")
				|| imagedata.toLowerCase().endsWith(".JPEG")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Decodes the whole stream at sample size 1. On OutOfMemoryError it tries again at 2 and then
	 * at 4, reopening the stream each time. The first try returns a mutable copy, retries return
	 * the decoded bitmap as is, and null comes back when every try fails. A null decode on the
	 * first try makes image.copy throw, and the empty catch turns that into null.
	 */
	private Bitmap getimageFromGoogle(Uri data) {
		Bitmap pickedBitmap = null;
		InputStream is = null;
		Uri takenuri = data;
		try {
			is = context.getContentResolver().openInputStream(takenuri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap image = BitmapFactory.decodeStream(is, null, options);
			pickedBitmap = image.copy(Bitmap.Config.ARGB_8888, true);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception ex) {

		} catch (OutOfMemoryError ex) {
			// retry with a larger sample size
			if (takenuri != null) {
				try {
					is = context.getContentResolver().openInputStream(takenuri);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					pickedBitmap = BitmapFactory.decodeStream(is, null, options);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (Exception ex1) {

				} catch (OutOfMemoryError e1) {
					try {
						is = context.getContentResolver().openInputStream(
								takenuri);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 4;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						pickedBitmap = BitmapFactory.decodeStream(is, null, options);
					} catch (Exception ex2) {
						pickedBitmap = null;
					} catch (OutOfMemoryError e3) {
						pickedBitmap = null;
					}
				}

			}

		}

		return pickedBitmap;
	}

	/**
	 * Shows a cancelable progress dialog and decodes the URI off the main thread, scaling it to
	 * maxResolution. Back on the main thread it shows the result or finishes on failure.
	 */
	private class DownloadfromGoogle extends AsyncTask<Void, Void, Bitmap> {
		Uri uri = null;
		Bitmap bitmap = null;
		int currentid = 0;
		ProgressDialog dialog;

		public DownloadfromGoogle(Uri imageuri, int id) {
			uri = imageuri;
			currentid = id;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			dialog = new ProgressDialog(Add_ghost.this);
			dialog.setTitle("Downloading file");
			dialog.setMessage("please wait.");
			dialog.setCancelable(true);
			dialog.show();

		}

		@Override
		protected Bitmap doInBackground(Void... params) {

			bitmap = getimageFromGoogle(uri);

			if (bitmap != null) {
				// imagebm briefly holds the previous photo while pic_result is replaced.
				// onPostExecute then points both fields at the new one.
				imagebm = pic_result;
				pic_result = getresizedBitmap(bitmap, maxResolution);
			}
			return pic_result;
		}

		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// Tests the pic_result field rather than result. If decoding fails while an earlier
			// photo is still in pic_result, that photo stays shown and no error toast appears.
			if (pic_result != null) {
				imagebm = pic_result;
				photo.setImageBitmap(pic_result);
			} else {
				Toast.makeText(getApplicationContext(),
						"Problem while downloading image.Please try again.",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			bitmap = null;
		}
	}

	/**
	 * Returns the image unchanged when either side is at most resolution. Otherwise it scales both
	 * sides by the smaller ratio, so the larger side lands on resolution. 2000x1500 at 1000 gives
	 * ratio 0.5 and 1000x750, while 3000x800 is returned unchanged because its height is already
	 * below 1000.
	 */
	private Bitmap getresizedBitmap(Bitmap image, float resolution) {
		Bitmap resultimage = null;
		if (image.getWidth() <= resolution || image.getHeight() <= resolution) {
			resultimage = image;
		} else {
			float ratio = Math.min(resolution / image.getWidth(), resolution
					/ image.getHeight());
			int width = Math.round(ratio * image.getWidth());
			int height = Math.round(ratio * image.getHeight());
			resultimage = Bitmap.createScaledBitmap(image, width, height, true);
		}
		return resultimage;
	}

	/**
	 * Returns the first row's "_data" column, or the URI's own path when the query yields no
	 * cursor. An empty cursor or a missing column makes the read throw, which GetImage reports as
	 * "Invalid image path."
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String path = null;
		Cursor cursor = getContentResolver().query(contentUri, null, null,
				null, null);
		if (cursor == null) {
			path = contentUri.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex("_data");
			path = cursor.getString(idx);
			cursor.close();
		}
		return path;
	}

	/**
	 * Runs the same three decoding steps as onCreate in the background, behind a cancelable
	 * progress dialog. Any exception or OutOfMemoryError yields null, which onPostExecute turns
	 * into a toast and finish().
	 */
	private class DecodeFromGallery extends AsyncTask<Void, Void, Bitmap> {
		String imagepath = null;
		int currentindex = 0;
		ProgressDialog dialog1;

		public DecodeFromGallery(String path, int id) {
			this.imagepath = path;
			currentindex = id;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			dialog1 = new ProgressDialog(Add_ghost.this);
			dialog1.setTitle("Decoding image. ");
			dialog1.setMessage("please wait.");
			dialog1.setCancelable(true);
			dialog1.show();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap result = null;
			try {
				Orientation = getImageOrientation(imagepath);
				fitTargetSize(imagepath, maxResolution);
				pic_result = getResizedOriginalBitmap(imagepath, Orientation);
				if (pic_result != null) {
					result = pic_result;

				}
			} catch (NullPointerException ex) {
			    result=null;
			} catch (Exception ex) {
                result=null;
			} catch (OutOfMemoryError e) {
                 result=null;
			}

			return result;
		}

		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {

				imagebm = pic_result;
				photo.setImageBitmap(pic_result);
			} else {
				Toast.makeText(getApplicationContext(), "Image path not found.",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			dialog1.dismiss();
		}

	}

	/**
	 * Decodes the file twice: a bounds-only pass for the real size, then a pass subsampled by a
	 * power of two. It then scales to targetWidth x targetHeight, rotates by orientation and
	 * returns a mutable ARGB_8888 copy.
	 */
	private Bitmap getResizedOriginalBitmap(String selectedImagePath,
											float orientation) {

		// Reads targetWidth and targetHeight, which fitTargetSize must have set for this same path
		// first. Both callers run fitTargetSize just before this method; otherwise the target
		// size comes from an earlier image.
		int desiredWidth = targetWidth;
		int desiredHeight = targetHeight;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap originalBitmap = null;
		try {
			FileInputStream boundsStream = new FileInputStream(selectedImagePath);
			originalBitmap = BitmapFactory.decodeStream(boundsStream, null, options);
			boundsStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (Exception ex) {
			return originalBitmap;
		}
		// A bounds-only decode returns no bitmap and only fills outWidth/outHeight. When the file
		// cannot be read as an image, both stay -1 and the method returns null.
		if (options.outWidth > 0 || options.outHeight > 0) {
			int width = options.outWidth;
			int height = options.outHeight;

			// Example: a 4000x3000 file with target 1000x750 halves once to 2000x1500 with
			// scaleFactor 2. It then stops, because 2000/2 is not above 1000.
			int scaleFactor = 1;
			// halve until the next step would fall below the desired width
			while (width / 2 > desiredWidth)
			{
				width /= 2;
				height /= 2;
				scaleFactor *= 2;
		}

			// The ratios take the subsampled size to the exact target, here 1000/2000 and
			// 750/1500, both 0.5. Scaling comes before rotation, so a photo rotated by 90 or 270
			// comes out 750x1000.
			float widthRatio = (float) desiredWidth / width;
			float heightRatio = (float) desiredHeight / height;
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inSampleSize = scaleFactor;
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap sampledSrcBitmap;
			try {
				FileInputStream sampledStream = new FileInputStream(selectedImagePath);
				sampledSrcBitmap = BitmapFactory.decodeStream(sampledStream, null, options);
				sampledStream.close();

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

		Matrix matrix = new Matrix();
		matrix.postScale(widthRatio, heightRatio);
		matrix.postRotate(orientation);

		Bitmap b = Bitmap.createBitmap(sampledSrcBitmap, 0, 0,
				sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(),
				matrix, true);

		return b.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			return null;
		}

	}

	/**
	 * Feeds the ghost gallery with one new square ImageView per position showing
	 * smallghosts[position]. Each side is a sixth of the screen width, for example 180 px on a
	 * 1080-pixel screen.
	 */
	class ImageAdapter extends BaseAdapter {
		private Context context;

		public ImageAdapter(Context c) {
			context = c;
		}

		public int getCount() {
			return smallghosts.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = new ImageView(context);
			iv.setImageResource(smallghosts[position]);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setLayoutParams(new Gallery.LayoutParams(widthOfScreen / 6,
          widthOfScreen / 6));
			return iv;
		}
	}

	/**
	 * Sets targetWidth and targetHeight from the file header alone. Images smaller than resolution
	 * on both sides keep their size; otherwise the longer side becomes resolution and the other
	 * follows the aspect ratio. At 1000, 4000x3000 gives 1000x750 and 3000x4000 gives 750x1000,
	 * while a square takes the else branch and gives 1000x1000.
	 */
	private void fitTargetSize(String selectedImagePath,
								float resolution) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(selectedImagePath, options);
		float imageWidth = options.outWidth;
		float imageHeight = options.outHeight;
		float asp = imageWidth / imageHeight;

		float finalWidth = 0, finalHeight = 0;

		// If the header cannot be read, both dimensions are -1, which is below resolution, so the
		// targets become -1. getResizedOriginalBitmap then returns null at its bounds check.
		if (imageWidth < resolution && imageHeight < resolution) {
			targetWidth = (int) imageWidth;
			targetHeight = (int) imageHeight;
			return;

		}
		if (asp > 1) {
			finalWidth = resolution;
			finalHeight = finalWidth / asp;

		} else {
			finalHeight = resolution;
			finalWidth = finalHeight * asp;

		}
		targetWidth = (int) finalWidth;
		targetHeight = (int) finalHeight;

	}

}
