package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rows show the tracks and mark the current one; tap and long press reach the listeners. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
  private final int[] selected = { -1 };
  private final Object[] menuFor = new Object[2];

  @Test
  public void rowsShowTracksAndReportTapsAndContextMenus()
  {
    Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    Playlist.Builder builder = new Playlist.Builder(context);
    builder.path = "folder";
    builder.ownerClassName = "Owner";
    builder.setTracks(new String[] { "a.wav", "b.wav" }, new String[] { "A", "B" },
        new String[] { "first", "second" }, new String[] { "AUDIO_FILE", "AUDIO_FILE" });
    Playlist playlist = builder.build();
    playlist.setCurrentIndex(1);
    RecyclerView list = new RecyclerView(context);
    list.setLayoutManager(new LinearLayoutManager(context));
    list.setAdapter(new PlaylistAdapter(context, index -> selected[0] = index,
        (menu, index) -> { menuFor[0] = menu; menuFor[1] = index; }, playlist));
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);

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
    ContextMenu menu = (ContextMenu)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> null);
    row.createContextMenu(menu);
    assertSame(menu, menuFor[0]);
    assertEquals(1, menuFor[1]);
  }
}
