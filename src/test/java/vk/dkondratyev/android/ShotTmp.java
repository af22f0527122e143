package vk.dkondratyev.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShotTmp {
    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== " + name + "\n" + Stand.texts(root));
    }
    @org.junit.BeforeClass public static void up() throws Exception { Stand.start(); }
    @Test
    public void shots() throws Exception {
        ActivityDialogs d = Stand.loggedIn("+79990000001", "secret1");
        Stand.waitFor("x", () -> false == true || ((android.widget.ListView) d.findViewById(R.id.dialogs_listview)).getAdapter().getCount() == 4);
        Thread.sleep(1500); Stand.waitFor("y", () -> true);
        shot(d, "dialogs");
        Intent i = new Intent(d, ActivityMessagesShow.class); i.putExtra("uid", 3L);
        ActivityMessagesShow m = Stand.open(ActivityMessagesShow.class, i);
        Thread.sleep(2000); for (int k = 0; k < 50; k++) Stand.waitFor("z", () -> true);
        shot(m, "messages");
        Intent c = new Intent(d, ActivityMessagesShow.class); c.putExtra("chat_id", 1L);
        ActivityMessagesShow mc = Stand.open(ActivityMessagesShow.class, c);
        Thread.sleep(2000); for (int k = 0; k < 50; k++) Stand.waitFor("z", () -> true);
        shot(mc, "chat");
    }
}
