// Stand-in for the ZEGO Express SDK.
package im.zego.zegoexpress.entity;

public class ZegoRoomConfig {
    public String token = "";
}
