package com.cynovel.spellgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The launcher shows the login screen with the stored login. With -Dshot=FILE it also saves
 * a screenshot of that first screen (the README's start command, which asks for native graphics with
 * -Drobolectric.graphicsMode=NATIVE: the tests keep the default, which also runs on Linux on Arm).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartTest extends AppTest {

	@Test
	public void startShowsStoredLogin() throws Exception {
		FileWriter stored = new FileWriter(LoginData.storagePath + ".sslgn");
		stored.write("7\nAsha\nasha@example.com\nsecret");
		stored.close();
		launch();
		assertTrue(screen() instanceof FgLogin);
		assertEquals("asha@example.com", text(R.id.etRegEmail));
		assertEquals("secret", text(R.id.etPass2));
		assertEquals(7, LoginData.userid);
		assertEquals(1, activity.getSharedPreferences("spellgamePref", Context.MODE_PRIVATE).getLong("launch_count", 0));

		String shot = System.getProperty("shot");
		if (shot != null) {
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(shot);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot of the first screen: " + shot);
		}
	}
}
