/*
 * Describes the player's current state for event logging: burst id, length, position, status,
 * stream flag and total play time, with chained setters and a JSON form from toString.
 */
package com.alsafen.parking.model.audioburst.event_logging;

import com.alsafen.parking.model.audioburst.ABFeed2;
import com.alsafen.parking.orm.Json;
import com.alsafen.parking.orm.Xml.ML;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AudioStateRequest {

  @ML("burst_id")
  protected String  burstId = null;

  @ML("burst_length")
  protected Double  burstLength = null;

  @ML("player_status")
  protected String playerStatus = null;

  @ML("position_in_burst")
  protected Double  positionInBurst = null;

  @ML("stream")
  protected Boolean  stream = false;

  @ML("total_play_time")
  protected Double  totalPlayTime = null;

  /**
   * Being transient keeps these two out of Lombok's equals and hashCode; their getters still exist
   * and EventRequest reads them.
   */
  private transient ABFeed2 feed = null;
  private transient String playerId;
  

  public String toString() {
    return Json.convertToJsonString(this);
  }
}
