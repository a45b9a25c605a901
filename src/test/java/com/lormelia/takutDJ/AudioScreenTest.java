package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
  @Test
  public void opensWithTitleControlsMenuAndTracks()
  {
    AppHost host = new AppHost();
    Audio426939 activity = host.launch(new Intent());

    assertEquals("takutDJ", activity.getSupportActionBar().getTitle().toString());
    View controls = activity.findViewById(R.id.music_controls);
    assertEquals(ThemeUtils.resolveColor(activity, R.attr.colorPrimary), ((ColorDrawable)controls.getBackground()).getColor());
    assertNotNull(Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));

    RecyclerView list = activity.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    assertEquals(4, list.getAdapter().getItemCount());
    TextView title = list.getChildAt(0).findViewById(R.id.row_title);
    assertEquals("First Light", title.getText().toString());
    // a fresh start plays the first track
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals("First Light", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
    assertTrue(host.service(AudioService.class).isPlaying());
  }
}
