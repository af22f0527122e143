/*
 * Checks location attachments: picking a point on a map, sending it in a message, and opening a
 * received location in the same map screen in view-only mode. The last-known GPS fix is set on the
 * shadow LocationManager before anything opens, and the picker is expected to centre on it.
 * Gestures are simulated by tap, and marker tells whether a point is marked by finding the first
 * ItemizedOverlay on the map. The picker returns latitude and longitude as strings in extras "one"
 * and "two". The test compares them with the map projection and then with the history the peer
 * gets from the server.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    static ApiStub stub;

    @BeforeClass
    public static void server() throws Exception {
        stub = Stand.start();
    }

    /**
     * Both events share downTime t and the UP comes 10 ms later at the same point, so the pair
     * forms one tap. Two such taps 50 ms apart form a double tap.
     */
    static void tap(View map, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0);
        map.dispatchTouchEvent(down);
        map.dispatchTouchEvent(up);
    }

    static ItemizedOverlay<?> marker(MapView map) {
        // Returns null when no ItemizedOverlay is present, which the test reads as "no marker".
        for (Overlay o : map.getOverlays()) if (o instanceof ItemizedOverlay) return (ItemizedOverlay<?>) o;
        return null;
    }

    @Test
    public void pickSendAndView() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9386);
        fix.setLongitude(30.3141);
        // Set before login and before the picker opens, so the fix is already known when the map
        // centres.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Stand.loggedIn("+79990000001", "secret1");
        ActivityMessagesShow chat = Stand.open(ActivityMessagesShow.class, MediaTest.to(ActivityMessagesShow.class).putExtra("uid", 2L));
        ListView list = chat.findViewById(R.id.list_messages);
        Stand.waitFor("history", () -> MessagesTest.find(list, "Привет!") != null);

        // pick: centred on the last fix, a tap puts the marker, a double tap zooms, OK returns it
        chat.findViewById(R.id.attach_popup_location).performClick();
        // The intent comes from the chat's startActivityForResult. The test launches the picker
        // itself with that same intent, so it sees the chat's extras.
        Intent pick = Stand.nextForResult(chat, ActivititySelectLocation.class.getName());
        ActivititySelectLocation picker = Robolectric.buildActivity(ActivititySelectLocation.class, pick).setup().get();
        MapView map = picker.findViewById(R.id.geo_map);
        int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
        GeoPoint centre = map.getProjection().fromPixels(cx, cy);
        // The fix 59.9386 becomes 59938600 in E6 units. A tolerance of 1000 allows 0.001 degrees.
        assertEquals(59938600, centre.getLatitudeE6(), 1000);
        assertEquals(30314100, centre.getLongitudeE6(), 1000);
        // The corner is taken before zooming. After a zoom-in the corner lies nearer the centre,
        // which the comparison below checks on longitude.
        GeoPoint corner = map.getProjection().fromPixels(0, 0);
        tap(map, cx, cy);
        SystemClock.sleep(50);
        tap(map, cx, cy);
        GeoPoint zoomed = map.getProjection().fromPixels(0, 0);
        assertTrue(Math.abs(zoomed.getLongitudeE6() - centre.getLongitudeE6()) < Math.abs(corner.getLongitudeE6() - centre.getLongitudeE6()));
        // The pause separates the next single tap from the double tap before it.
        Thread.sleep(400);
        tap(map, cx + 40, cy - 30);
        // The expected marker point is the projection of the same pixel that was tapped, read
        // after the tap.
        GeoPoint picked = map.getProjection().fromPixels(cx + 40, cy - 30);
        assertTrue(marker(map) != null);
        picker.findViewById(R.id.geo_ok).performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        // The E6 value divided by 1E6 gives degrees, matched to the parsed extra within 1e-6.
        assertEquals(picked.getLatitudeE6() / 1E6, Double.parseDouble(result.getStringExtra("one")), 1e-6);
        assertEquals(picked.getLongitudeE6() / 1E6, Double.parseDouble(result.getStringExtra("two")), 1e-6);

        // the conversation sends it as the message's location, which comes back in the history
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, result);
        // The result is delivered to the chat first, so the location goes out with this text.
        ForwardAttachTest.send(chat, list, "Я тут");
        JSONObject sent = ForwardAttachTest.lastSent(2);
        // Seen from the peer, element 1 of the "geo" array holds "coordinates" as the two returned
        // strings joined by one space.
        assertEquals(result.getStringExtra("one") + " " + result.getStringExtra("two"),
                ((JSONObject) stub.callAs(stub.session("+79990000002", "secret2")[0], "messages.getHistory",
                        MessagesTest.params("uid", "1"))).getJSONObject("msg").getJSONArray("geo").getJSONObject(1).getString("coordinates"));
        assertEquals("Я тут", sent.getString("body"));

        // view: a received location opens the map at that point, without OK
        ActivityMessagesShow oleg = Stand.open(ActivityMessagesShow.class, MediaTest.to(ActivityMessagesShow.class).putExtra("uid", 3L));
        ListView olegList = oleg.findViewById(R.id.list_messages);
        Stand.waitFor("history", () -> MessagesTest.find(olegList, "Я здесь") != null);
        ((ViewGroup) MediaTest.inRow(olegList, "Я здесь", R.id.oponent_attach)).getChildAt(1).performClick();
        // Tapping child 1 of the attachment area in the received row starts the map screen, and
        // its intent is taken here.
        Intent show = shadowOf(oleg).getNextStartedActivity();
        // The controller is kept so the lifecycle can be driven below.
        ActivityController<ActivititySelectLocation> shown = Robolectric.buildActivity(ActivititySelectLocation.class, show).setup();
        ActivititySelectLocation viewer = shown.get();
        MapView seen = viewer.findViewById(R.id.geo_map);
        // In view mode the OK button is hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.geo_ok).getVisibility());
        // The received point must project to the map centre within one pixel on each axis.
        Point p = seen.getProjection().toPixels(new GeoPoint(55752200, 37615600), null);
        assertEquals(seen.getWidth() / 2, p.x, 1);
        assertEquals(seen.getHeight() / 2, p.y, 1);
        assertTrue(marker(seen) != null);
        // the point stays marked after the screen was away
        shown.pause().stop().restart().resume();
        // After pause, stop, restart and resume the marker overlay must still be on the map.
        assertTrue(marker(seen) != null);
        // The back button finishes the viewer with no OK.
        viewer.findViewById(R.id.img_reg_back).performClick();
        assertTrue(viewer.isFinishing());
    }
}
