/*
 * Plain public fields with no checks or defaults of their own, so any string the engine leaves
 * unset reaches Ads.TryInit as null.
 */
package com.g5e;

/**
 * What the engine hands Ads.TryInit: the AppLovin app and ad unit ids and the user's settings.
 */
public class AdsDesc
{
	public String AppID;
	public String RewardedUnitID;
	public String InterstitialUnitID;
	public String BannerUnitID;
	public String UniqueDeviceID;
	public boolean IsCreativeDebuggerEnabled;
}
