package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rows show the tracks and mark the current one; tap and long press reach the listeners. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
  private final int[] selected = { -1 };
  private final Object[] menuFor = new Object[2];

  @Test
  public void rowsShowTracksAndReportTapsAndContextMenus()
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Playlist.Builder builder = new Playlist.Builder(activity);
    builder.path = "folder";
    builder.ownerClassName = "Owner";
    builder.setTracks(new String[] { "a.wav", "b.wav" }, new String[] { "A", "B" },
        new String[] { "first", "second" }, new String[] { "AUDIO_FILE", "AUDIO_FILE" });
    Playlist playlist = builder.build();
    playlist.setCurrentIndex(1);
    RecyclerView list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    list.setAdapter(new PlaylistAdapter(activity, index -> selected[0] = index,
        (menu, index) -> { menuFor[0] = menu; menuFor[1] = index; }, playlist));
    activity.setContentView(list);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, list.getChildCount());
    View row = list.getChildAt(1);
    TextView title = (TextView)row.findViewById(R.id.row_title);
    assertEquals("B", title.getText().toString());
    assertEquals("second", ((TextView)row.findViewById(R.id.row_description)).getText().toString());
    assertTrue(row.isSelected());
    assertEquals(Typeface.BOLD, title.getTypeface().getStyle() & Typeface.BOLD);
    assertFalse(list.getChildAt(0).isSelected());

    list.getChildAt(0).performClick();
    assertEquals(0, selected[0]);
    row.performLongClick();
    assertTrue(menuFor[0] instanceof ContextMenu);
    assertEquals(1, menuFor[1]);
  }
}
