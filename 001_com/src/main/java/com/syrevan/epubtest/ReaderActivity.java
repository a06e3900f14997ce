package com.syrevan.epubtest;

import android.app.Activity;
import android.os.Bundle;

import com.syrevan.epub.BookInformation;
import com.syrevan.epub.FixedControl;
import com.syrevan.epub.ReflowableControl;

/**
 * The example's reader. Its Intent names an unpacked book: the folder BASE_DIRECTORY holds it under
 * the name FILE_NAME without ".epub". A fixed-layout book is shown in a FixedControl, any other in
 * a ReflowableControl.
 */
public class ReaderActivity extends Activity
{
	public static final String BASE_DIRECTORY = "baseDirectory";
	public static final String FILE_NAME = "fileName";

	final ContentHandler contentHandler = new ContentHandler();
	final CustomFont font = new CustomFont("serif", null);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String baseDirectory = getIntent().getStringExtra(BASE_DIRECTORY);
		final String fileName = getIntent().getStringExtra(FILE_NAME);
		// BookInformation blocks its thread until its own AsyncTask has parsed the book, so it is
		// asked on a thread of its own, not on the UI thread nor inside another AsyncTask.
		new Thread(new Runnable()
		{
			public void run()
			{
				final BookInformation information = new BookInformation(fileName, baseDirectory, contentHandler);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						show(information.isFixedLayout, baseDirectory, fileName);
					}
				});
			}
		}).start();
	}

	void show(boolean isFixedLayout, String baseDirectory, String fileName)
	{
		if (isFixedLayout)
		{
			final FixedControl fixed = new FixedControl(this);
			fixed.setBaseDirectory(baseDirectory);
			fixed.setBookName(fileName);
			fixed.setContentListener(contentHandler);
			fixed.setClickListener(new ClickDelegate());
			setContentView(fixed);
			// FixedControl opens the book on its second layout: one is asked for after the first.
			fixed.post(new Runnable()
			{
				public void run()
				{
					fixed.requestLayout();
				}
			});
		}
		else
		{
			ReflowableControl reflowable = new ReflowableControl(this);
			reflowable.setBaseDirectory(baseDirectory);
			reflowable.setBookName(fileName);
			reflowable.setContentListener(contentHandler);
			reflowable.setClickListener(new ClickDelegate());
			reflowable.setFontName(font.getFullName());
			setContentView(reflowable);
		}
	}
}
