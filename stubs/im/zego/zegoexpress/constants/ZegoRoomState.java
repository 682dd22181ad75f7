// Stand-in for the ZEGO Express SDK.
package im.zego.zegoexpress.constants;

public enum ZegoRoomState { DISCONNECTED, CONNECTING, CONNECTED }
