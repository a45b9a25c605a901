/*
 * Builds an AppHost and launches the launcher intent. It lays the window out at 360x640 and walks
 * the view tree, printing visible texts and content descriptions. It then draws the window into a
 * bitmap of the same size and saves it as a PNG.
 */
package com.lormelia.takutDJ;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): opens the app as its launcher would, with AppHost doing the host's part,
 * prints the texts on screen and writes a picture of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart
{
  @Test
  public void start() throws IOException
  {
    AppHost host = new AppHost();
    Audio426939 activity = host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    View window = activity.getWindow().getDecorView();
    host.pump();
    window.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
    window.layout(0, 0, 360, 640);
    print(window, "");

    Bitmap picture = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(picture));
    // The target directory must already exist relative to the working directory, or
    // FileOutputStream throws.
    try (FileOutputStream out = new FileOutputStream("target/screen.png"))
    {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("window picture: target/screen.png");
  }

  private static void print(View view, String indent)
  {
    // An invisible or gone view is skipped together with all its children.
    if (view.getVisibility() != View.VISIBLE)
    {
      return;
    }
    // A non-empty text is printed instead of a content description; a view that shows neither
    // prints nothing, but its children still print.
    if (view instanceof TextView && ((TextView)view).getText().length() > 0)
    {
      System.out.println(indent + ((TextView)view).getText());
    }
    else if (view instanceof ImageView && view.getContentDescription() != null)
    {
      System.out.println(indent + "[" + view.getContentDescription() + "]");
    }
    if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
      {
        // Children of the list get "  - " added to the indent, so each row's texts print as list
        // items; deeper levels keep the indent they inherit.
        print(((ViewGroup)view).getChildAt(i), indent + (view.getId() == R.id.recycler ? "  - " : ""));
      }
    }
  }
}
