/*
 * Serializable record of a mission status string and two int values.
 */
package jp.zalvano.kumatoku.main.data.intent;

import java.io.Serializable;

public class MissionInfo implements Serializable {

    public String missionStatus;
    public int clearFlag;
    public int couponLimit;
}
