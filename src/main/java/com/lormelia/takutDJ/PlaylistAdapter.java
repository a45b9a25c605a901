/*
 * Shows one row per track of the current playlist. Listeners are attached once per row holder, and
 * the holder's position is read at tap time, so a recycled row reports the track it currently
 * shows.
 */
package com.lormelia.takutDJ;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track (title and description); the current track's row is selected and its title
 * bold. A tap selects the track, a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
  public interface ItemListener
  {
    void onItemSelected(int index);
  }

  public interface ContextMenuListener
  {
    void onCreateItemContextMenu(ContextMenu menu, int index);
  }

  public Playlist playlist;
  private final LayoutInflater inflater;
  private final ItemListener itemListener;
  private final ContextMenuListener contextMenuListener;

  public PlaylistAdapter(Context context, ItemListener itemListener, ContextMenuListener contextMenuListener, Playlist playlist)
  {
    this.inflater = LayoutInflater.from(context);
    this.itemListener = itemListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // Rebinds every row, because the new playlist may differ in length and in which row is
    // current.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount()
  {
    // A null playlist shows an empty list, which also keeps onBindViewHolder from running without
    // one.
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    final RowHolder holder = new RowHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // getAdapterPosition returns -1 (NO_POSITION) while the row is being removed or the data
        // is changing, and the listener receives that -1.
        itemListener.onItemSelected(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
        contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position)
  {
    // getItemCount keeps position below the track count, so item is non-null here.
    AudioItem item = playlist.getItem(position);
    boolean current = playlist.isCurrentIndex(position);
    holder.title.setText(item.title);
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.description.setText(item.description);
    // The selected state lets the row's background reflect the current track.
    holder.itemView.setSelected(current);
  }

  static final class RowHolder extends RecyclerView.ViewHolder
  {
    final TextView title;
    final TextView description;

    RowHolder(View row)
    {
      super(row);
      title = row.findViewById(R.id.row_title);
      description = row.findViewById(R.id.row_description);
    }
  }
}
