// Stand-in for the ZEGO Express SDK.
package im.zego.zegoexpress.constants;

public enum ZegoScenario { GENERAL }
