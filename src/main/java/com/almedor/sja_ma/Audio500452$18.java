package com.almedor.sja_ma;

final class Audio500452$18
  implements Runnable
{
  final Audio500452 activity;
  final AudioItem item;

  Audio500452$18(Audio500452 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio500452.access$5300(this.activity);
    // Unlike the info listener, access$5500 runs here before the fields are filled and before
    // trackInfoReady is set.
    Audio500452.access$5500(this.activity);
    this.activity.trackTitle = this.item.title;
    // No track info is available, so artist, album, comment and notes are emptied.
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackComment = "";
    this.activity.trackNotes = "";
    this.activity.trackDescription = this.item.description;
    Audio500452.access$5100(this.activity);
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
