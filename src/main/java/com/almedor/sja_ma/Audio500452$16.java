package com.almedor.sja_ma;

final class Audio500452$16
  implements PageLoader.Listener
{
  final Audio500452 activity;
  final AudioItem item;

  Audio500452$16(Audio500452 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(PageData data)
  {
    // Hands the loaded page to the activity along with the item this listener was created for.
    Audio500452.access$3300(this.activity, this.item, data);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -1 and -3 keep the returned html. Every other error is dropped without effect.
    if ((code == -1) || (code == -3)) {
      this.activity.lastHtml = html;
    }
  }
}
