/*
 * Robolectric tests that drive the Add_ghost activity the way a user would. launch() starts it
 * with an "image" path extra, and photo() writes test JPEGs whose top-left quarter is red.
 * shown(), pixels() and alpha() read back what is displayed. pick() opens the ghost gallery and
 * taps one item, and touch() sends one- or two-finger MotionEvents. Background tasks run inline,
 * and the main looper is idled after each pick or GetImage call, so posted work has finished
 * before a test makes its assertions.
 */
package com.ralnorex.ghostphotomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.photo.sharekit.Photoshare;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AddGhostTest {
    /**
     * Gives a fresh folder for each test's JPEGs, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void runTasksInline() {
        // Runs AsyncTask background work at once on the calling thread, so results are only
        // waiting on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // the default screen is 320 px wide, so an 800x600 photo opens at 320x240
    @Test
    public void opensPhotoFittedToScreenWidth() throws Exception {
        Add_ghost activity = launch(photo("a.jpg", 800, 600).getPath());
        Bitmap shown = shown(activity);
        assertEquals(320, shown.getWidth());
        assertEquals(240, shown.getHeight());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingOrNoPhotoToastsAndFinishes() {
        // A path that does not exist and a missing "image" extra are expected to give different
        // toasts; both finish the activity.
        assertTrue(launch("/no/such/photo.jpg").isFinishing());
        assertEquals("Image format not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(launch(null).isFinishing());
        assertEquals("Image format not supported2", ShadowToast.getTextOfLatestToast());
    }

    // the longer side is fitted, a small photo keeps its size, EXIF turns it
    @Test
    public void fitsLongerSideKeepsSmallPhotosAndFollowsExif() throws Exception {
        // Example: 600x800 scaled by 320/800 gives 240x320. A 200x100 photo is already smaller
        // than the screen, so it is not enlarged.
        assertSize(launch(photo("tall.jpg", 600, 800).getPath()), 240, 320);
        assertSize(launch(photo("small.jpg", 200, 100).getPath()), 200, 100);
        // Each row holds an EXIF orientation value, then the expected width and height. Values 6
        // and 8 swap 160x120 to 120x160, while 3 keeps the size.
        int[][] turns = {{6, 120, 160}, {3, 160, 120}, {8, 120, 160}};
        for (int[] turn : turns) {
            File file = photo("exif" + turn[0] + ".jpg", 160, 120);
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(turn[0]));
            exif.saveAttributes();
            Bitmap shown = shown(launch(file.getPath()));
            assertEquals(turn[1], shown.getWidth());
            assertEquals(turn[2], shown.getHeight());
            // the photo's top-left is red; a turn moves it to another corner
            int x = turn[0] == 8 ? 0 : turn[1] - 1, y = turn[0] == 6 ? 0 : turn[2] - 1;
            assertEquals(Color.RED, reddish(shown.getPixel(x, y)));
        }
    }

    @Test
    public void galleryPickPutsGhostOverPhoto() throws Exception {
        Add_ghost activity = launch(photo("a.jpg", 800, 600).getPath());
        Gallery gallery = activity.findViewById(R.id.ga);
        activity.findViewById(R.id.ghostbtn).performClick();
        assertEquals(View.VISIBLE, gallery.getVisibility());
        // The gallery is expected to offer 22 ghosts.
        assertEquals(22, gallery.getAdapter().getCount());
        // The frame is expected to match the displayed photo, 320x240, and item 3 is expected to
        // be ghost_big4.
        FrameLayout frame = pick(activity, 3);
        assertEquals(View.GONE, gallery.getVisibility());
        assertEquals(1, frame.getChildCount());
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        Bitmap big4 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ghost_big4);
        // This compares one pixel of the drawn frame with the resource's pixel at the same spot,
        // so the ghost must start at the origin, unscaled.
        assertEquals(big4.getPixel(64, 64), pixels(frame).getPixel(64, 64));
        pick(activity, 0);
        // A second pick adds a second child view instead of replacing the first.
        assertEquals(2, frame.getChildCount());
    }

    @Test
    public void ghostFollowsDragAndSpreadAndKeepsPlaceOnOpacity() throws Exception {
        Add_ghost activity = launch(photo("a.jpg", 800, 600).getPath());
        FrameLayout frame = pick(activity, 0);
        assertTrue(alpha(frame, 10, 64) > 0);
        touch(frame, MotionEvent.ACTION_DOWN, 64, 64);
        // The drag shifts the ghost by (100,50). Its pixel that was at (64,64) is now at
        // (164,114), and (10,64) is left bare.
        touch(frame, MotionEvent.ACTION_MOVE, 164, 114);
        touch(frame, MotionEvent.ACTION_UP, 164, 114);
        assertEquals(0, alpha(frame, 10, 64));
        assertEquals(255, alpha(frame, 164, 114));
        assertEquals(0, alpha(frame, 20, 142));
        touch(frame, MotionEvent.ACTION_DOWN, 150, 100);
        // Pointer index 1 is shifted into the action bits, so this is the second finger going
        // down; the spacing is 30.
        touch(frame, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 100, 180, 100);
        // Spreading to a spacing of 90 scales by 3 about (165,100). (20,142) now maps back to
        // about (116.7,114) in the dragged ghost, so it becomes covered.
        touch(frame, MotionEvent.ACTION_MOVE, 120, 100, 210, 100);
        assertEquals(255, alpha(frame, 20, 142));
        activity.findViewById(R.id.opacitybtn).performClick();
        ((SeekBar) activity.findViewById(R.id.opacitybar)).setProgress(100);
        // Opacity progress 100 is expected to give alpha 150 without moving the ghost: (10,10)
        // stays bare.
        assertEquals(150, alpha(frame, 20, 142));
        assertEquals(0, alpha(frame, 10, 10));
    }

    @Test
    public void opacityNeedsAGhostThenFadesTheNewest() throws Exception {
        Add_ghost activity = launch(photo("a.jpg", 800, 600).getPath());
        SeekBar bar = activity.findViewById(R.id.opacitybar);
        activity.findViewById(R.id.opacitybtn).performClick();
        // Without a ghost, the opacity button keeps the bar hidden and only shows a toast.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Please Select a ghost and then change opacity ....", ShadowToast.getTextOfLatestToast());
        FrameLayout frame = pick(activity, 5);
        activity.findViewById(R.id.opacitybtn).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.setProgress(100);
        // The bar fades the newest ghost. Progress 250 is expected to give full alpha, 255.
        assertEquals(150, alpha(frame, 64, 64));
        bar.setProgress(250);
        assertEquals(255, alpha(frame, 64, 64));
    }

    // Done saves the photo with its ghosts and the share screen hands it to the chooser
    @Test
    public void doneSavesPhotoAndShares() throws Exception {
        Add_ghost activity = launch(photo("a.jpg", 800, 600).getPath());
        activity.findViewById(R.id.done).performClick();
        assertEquals("Add atleast one ghost", ShadowToast.getTextOfLatestToast());
        // Done without a ghost starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        pick(activity, 11);
        activity.findViewById(R.id.done).performClick();
        // The saved file is expected to be the only one in GhostPics on external storage, named
        // with digits only.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "GhostPics").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d+\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(320, jpeg.getWidth());
        assertTrue(reddish(jpeg.getPixel(64, 64)) != Color.RED); // the ghost covers the red corner
        // The saved path must also be passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Photoshare.class.getName(), share.getComponent().getClassName());
        assertEquals(Uri.fromFile(saved[0]), share.getData());
        assertEquals("GhostInPhoto", share.getStringExtra("appname"));
        assertNotNull(share.getStringExtra("NativeAdId"));

        // Starting the share screen with the same intent makes it open the chooser and finish.
        Photoshare photoshare = Robolectric.buildActivity(Photoshare.class, share).setup().get();
        Intent chooser = shadowOf(photoshare).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(share.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(photoshare.isFinishing());
    }

    @Test
    public void getImageLoadsFileAndMediaStoreUris() throws Exception {
        Add_ghost activity = launch(photo("a.jpg", 800, 600).getPath());
        activity.GetImage(Uri.fromFile(photo("b.jpg", 160, 120)), 0);
        // The photo is loaded by posted work, so the looper must be idled before the displayed
        // size changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertSize(activity, 160, 120);
        MediaProvider.path = photo("c.jpg", 100, 200).getPath();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity.GetImage(Uri.parse("content://media/external/images/media/7"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSize(activity, 100, 200);
        assertFalse(activity.isFinishing());
    }

    // error paths of GetImage and the extension rule they rest on
    @Test
    public void getImageRejectsUnsupportedAndMissingPhotos() throws Exception {
        Add_ghost activity = launch(photo("a.jpg", 800, 600).getPath());
        // Extension matching ignores case: JPEG, Png and bmp are accepted, and gif is not.
        assertTrue(activity.isaccept("/x/Y.JPEG") && activity.isaccept("a.Png") && activity.isaccept("b.bmp"));
        assertFalse(activity.isaccept("c.gif"));
        activity.GetImage(Uri.parse("file:///x/c.gif"), 0);
        // An unsupported extension is rejected right away, with no looper idle; a missing file is
        // only reported once the looper has run.
        assertEquals("unsupported media file.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // A new activity is launched because the previous one is already finishing.
        activity = launch(photo("a.jpg", 800, 600).getPath());
        activity.GetImage(Uri.parse("file:///no/such.jpg"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Image path not found.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyRecyclesBitmaps() throws Exception {
        Intent intent = new Intent().putExtra("image", photo("a.jpg", 800, 600).getPath());
        org.robolectric.android.controller.ActivityController<Add_ghost> controller =
                Robolectric.buildActivity(Add_ghost.class, intent).setup();
        Add_ghost activity = controller.get();
        pick(activity, 0);
        Bitmap shown = shown(activity);
        // Driving the activity through destroy must recycle the displayed bitmap and clear
        // bitmap_gallery.
        controller.pause().stop().destroy();
        assertTrue(shown.isRecycled());
        assertEquals(null, activity.bitmap_gallery);
    }

    /**
     * Content provider for the tests. Every query returns one _data row holding path, whatever the
     * Uri or projection; the other operations do nothing.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so a test can set it before Robolectric creates the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Add_ghost launch(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Add_ghost.class).putExtra("image", path);
        // setup() runs create, start and resume and makes the activity visible before it is
        // returned. A null path is passed through as a null extra.
        return Robolectric.buildActivity(Add_ghost.class, intent).setup().get();
    }

    // a photo whose top-left quarter is red and the rest blue
    private File photo(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        // The clip keeps the second fill to the top-left quarter, for example 80x60 of a 160x120
        // photo.
        canvas.clipRect(0, 0, width / 2, height / 2);
        canvas.drawColor(Color.RED);
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 changes colors slightly, which is why reddish exists.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static Bitmap shown(Add_ghost activity) {
        // Throws ClassCastException if the image view holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    private static void assertSize(Add_ghost activity, int width, int height) {
        assertEquals(width, shown(activity).getWidth());
        assertEquals(height, shown(activity).getHeight());
    }

    private static int reddish(int pixel) {
        // Near-red pixels become exactly Color.RED to absorb JPEG error; any other pixel is
        // returned unchanged, so a failed assert shows its raw value.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60 ? Color.RED : pixel;
    }

    private static FrameLayout pick(Add_ghost activity, int position) {
        activity.findViewById(R.id.ghostbtn).performClick();
        Gallery gallery = activity.findViewById(R.id.ga);
        // No item view is passed; the position also serves as the item id.
        gallery.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.ghostlayout);
    }

    private static Bitmap pixels(View view) {
        // Idling first lets pending layout finish, so the view's size is valid. Drawing the view
        // also draws its children, the ghosts.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int alpha(View view, int x, int y) {
        return Color.alpha(pixels(view).getPixel(x, y));
    }

    private static void touch(View view, int action, float... xy) {
        // Arguments are x,y pairs, one pair per pointer; an odd trailing value is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state, buttons or flags, precision
        // 1, and device, edge flags and source 0. Sending through dispatchTouchEvent lets the
        // frame route the event to its ghost children.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
