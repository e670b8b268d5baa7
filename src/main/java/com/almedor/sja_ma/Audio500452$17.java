package com.almedor.sja_ma;

final class Audio500452$17
  implements TrackInfoListener
{
  final Audio500452 activity;
  final AudioItem item;

  Audio500452$17(Audio500452 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio500452.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    // A null info leaves artist, album and comment as empty strings, not null.
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackComment = info.comment;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackComment = "";
    }
    this.activity.trackNotes = "";
    this.activity.trackDescription = this.item.description;
    Audio500452.access$5100(this.activity);
    // Every track field is assigned before trackInfoReady is set, and the flag before dialog 2 is
    // shown. Readers of the flag therefore see a complete set.
    this.activity.trackInfoReady = true;
    Audio500452.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
