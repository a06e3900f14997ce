package com.syrevan.epubtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not one of the tests (its name keeps it out of `mvn test`): starts the
 * reader Activity on the unpacked book folder -Dbook=FOLDER and saves a screenshot to -Dshot=FILE.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ReaderStart extends ReaderActivityTest {
	@Test
	public void start() throws Exception {
		File book = new File(System.getProperty("book")).getAbsoluteFile();
		View reader = open(book.getParentFile(), book.getName() + ".epub");
		String[] page = firstPage();
		System.out.println(book.getName() + " in " + reader.getClass().getSimpleName()
			+ ", first page " + (page == null ? "not loaded" : page[0]));
		View root = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("shot"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + System.getProperty("shot"));
	}
}
