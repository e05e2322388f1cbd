/*
 * Plain mutable record describing one reward or mission entry; every text field starts as an empty
 * string and both flags start false, so an unset field reads as empty rather than null.
 */
package com.zalvolor.warframealarm;

public class WarframeRewardItem {
    public String expiry = "";
    public String eta = "";
    public String name = "";
    public String type = "";
    public String desc = "";
    public String shortDesc = "";
    public String missionNodeName = "";
    public String missionType = "";
    public String missionFaction = "";
    public String eventDesc = "";
    public Boolean isNightmare = false;

    public String minEnemyLevel = "";
    public String maxEnemyLevel = "";
    public String enemyLevel = "";
    public String invasionPosition = "";
    public Boolean vsInfestation = false;
    public String platform = "";
}
