/*
 * Builds one logging event for an audio player. The audio-state constructor fills the screen size,
 * the state's JSON, the player id and, when a feed is present, the playlist and query details.
 * Other fields such as session id, timestamp and app key stay null until set through Lombok's
 * chained setters, e.g. new EventRequest(state).setClientTs(...).
 */
package com.alsafen.parking.model.audioburst.event_logging;

import android.util.DisplayMetrics;

import com.alsafen.parking.App;
import com.alsafen.parking.model.audioburst.ABFeed2;
import com.alsafen.parking.orm.Xml.ML;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class EventRequest {
  
  public EventRequest() {}

  public EventRequest(AudioStateRequest audioState) {
   // App.self must be set up before this constructor runs, because its display metrics are read
   // even when audioState is null.
   DisplayMetrics dm = App.self.getDisplayMetrics();
   // E.g. a 1080 by 1920 display gives "1080*1920".
   this.screenSize = dm.widthPixels + "*" + dm.heightPixels;
   if (audioState != null){
     this.audioState = audioState.toString();    
     this.playerInstanceId = audioState.getPlayerId();
     ABFeed2 feed = audioState.getFeed();
     if (feed != null){
       playlistName = feed.getQuery();
       // Personalized preference feeds log as "p_playlist", every other feed as "search".
       actionType = (feed.isPersonalizedPreferencePlaylist() ? "p_playlist" : "search");
       actionValue = feed.getActualQuery();
       queryId = feed.getQueryID();
     }
   }
  }

  @ML("action_type")
  protected String  actionType = null;

  @ML("action_value")
  protected String  actionValue = null;

  @ML("app_session_id")
  protected String  appSessionId = null;

  @ML("audio_state")
  protected String  audioState = null;

  @ML("audioburst_appkey")
  protected String  audioburstAppkey = null;

  @ML("burst_id")
  protected String  burstId = null;

  @ML("client_ts")
  protected Long  clientTs = null;

  @ML("cookie_uid")
  protected String  cookieUid = null;

  @ML("events_source")
  protected String  eventsSource = null;

  @ML("player_instance_id")
  protected String  playerInstanceId = null;

  @ML("player_type")
  protected String  playerType = null;

  @ML("player_version")
  protected String  playerVersion = null;

  @ML("playlist_name")
  protected String  playlistName = null;

  @ML("query_id")
  protected Long  queryId = null;

  @ML("screen_size")
  protected String  screenSize = null;

  @ML("pageview_id")
  protected String  pageviewId = null;
}
