/*
 * Checks that the activity's photo picker call returns copies of the picked images as files under
 * the app's files directory. pick makes the call on a second thread and keeps the main looper
 * running until the activity starts an ACTION_PICK_IMAGES request. It then feeds back a result and
 * waits for the call to return. picked builds a multi-item result of three content URIs: two hold
 * a 4x3 PNG filled with 0x8000FF00 (alpha 0x80, pure green), and one holds three bytes no image
 * decoder reads. The test expects the unreadable item to be dropped, PNG copies that keep alpha
 * when transparency is asked for, JPEG copies otherwise, and an empty list on cancel.
 */
package com.cysavia.leagueoflegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest {
    // The engine's call from its own thread, answered by the picker with the given result
    private static List<String> pick(RiotNativeActivity activity, boolean transparency, int resultCode, Intent data)
            throws InterruptedException {
        // The list is set on the other thread and read only after join, so it is complete when
        // returned.
        AtomicReference<List<String>> paths = new AtomicReference<>();
        // The call is expected to block until the picker answers, and that answer is delivered
        // from this thread further down, so the call cannot run here.
        Thread engine = new Thread(() -> paths.set(activity.getMediaAssetsWithPhotoPicker(transparency)));
        engine.start();
        ShadowActivity.IntentForResult picker;
        // Each pass runs main-looper work due within 16 ms of fake time, then sleeps 5 ms of real
        // time, so a launch posted from the other thread gets to run; with no picker started, this
        // never ends.
        while ((picker = shadowOf(activity).getNextStartedActivityForResult()) == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        // Delivering the result to the activity is what lets the waiting call on the other thread
        // finish, so join comes after it.
        shadowOf(activity).receiveResult(picker.intent, resultCode, data);
        engine.join();
        return paths.get();
    }

    private static Intent picked(RiotNativeActivity activity) {
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(0x8000FF00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        ClipData clip = null;
        // Three URIs go in and two paths are expected out, because "broken" carries bytes that
        // don't decode.
        for (String name : new String[] { "a", "b", "broken" }) {
            Uri uri = Uri.parse("content://photos.test/" + name);
            byte[] bytes = name.equals("broken") ? new byte[] { 1, 2, 3 } : png.toByteArray();
            // A ByteArrayInputStream yields its bytes only once, which is why picked is called
            // anew for every pick.
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
            // The first URI creates the ClipData and the others are added as items, the way a
            // multi-select result is shaped.
            if (clip == null)
                clip = ClipData.newRawUri("picked", uri);
            else
                clip.addItem(new ClipData.Item(uri));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    @Test
    public void pickedImagesComeBackAsFiles() throws Exception {
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        List<String> kinds = new ArrayList<>();
        for (boolean transparency : new boolean[] { true, false }) {
            List<String> paths = pick(activity, transparency, Activity.RESULT_OK, picked(activity));
            assertEquals(2, paths.size());
            for (String path : paths) {
                assertTrue(path.startsWith(activity.getFilesDir().getAbsolutePath()));
                byte[] head = Files.readAllBytes(Paths.get(path));
                Bitmap copy = BitmapFactory.decodeByteArray(head, 0, head.length);
                assertEquals(4, copy.getWidth());
                // PNG files begin 0x89 'P' 'N' 'G' and JPEG files begin 0xFF, so bytes 1 and 0
                // tell the format; the pixel's top byte is its alpha, 0x80 as drawn, or ff where
                // JPEG kept no alpha.
                kinds.add((head[1] == 'P' ? "png " : head[0] == (byte) 0xFF ? "jpeg " : "? ") + Integer.toHexString(copy.getPixel(1, 1) >>> 24));
            }
        }
        // The first round asks for transparency and gets two PNGs with alpha 80; the second gets
        // two opaque JPEGs.
        assertEquals(List.of("png 80", "png 80", "jpeg ff", "jpeg ff"), kinds);
        // A cancelled picker with no data gives an empty list, not null.
        assertEquals(List.of(), pick(activity, true, Activity.RESULT_CANCELED, null));
    }
}
