/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the current list, and
 * each holder inflates the row layout given at construction. The holder forwards clicks and
 * context menu creation to the screen's listeners, along with the adapter position.
 */
package com.midatec.aishwanahlabunda;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, showing its title and description. Row clicks and row context
 * menus are handed to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {
  public interface OnTrackClickListener {
    void onTrackClick(int position);
  }

  public interface OnTrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final OnTrackClickListener clickListener;
  private final OnTrackContextMenuListener contextMenuListener;
  private final int rowLayoutRes;
  /**
   * Not final, because setPlaylist swaps it; null is allowed and shows no rows.
   */
  private Playlist playlist;

  public AudioListAdapter(Context context, OnTrackClickListener clickListener,
      OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Nothing is known about which rows changed, so every row is rebound.
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return (playlist.getItem(position));
  }

  @Override
  public int getItemCount() {
    return ((playlist != null) ? playlist.size() : 0);
  }

  @Override
  public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
    // passed so that the row's layout parameters are applied.
    return (new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false)));
  }

  @Override
  public void onBindViewHolder(TrackViewHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
  }

  class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
      View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;

    TrackViewHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.title);
      description = (TextView) row.findViewById(R.id.description);
      // The listeners are set once per holder, not on every bind, and look up the position when
      // the event happens.
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition gives the current position and can be RecyclerView.NO_POSITION (-1)
      // while the row is being removed; the listener receives that value as it is.
      clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
  }
}
