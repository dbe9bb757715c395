/*
 * The value is the number appended to the switch_type_ key; values have gaps, so look types up by
 * value, never by ordinal.
 */
package com.misarel.happyfish.notification;

public enum PushNotificationSwitchType
{
	PNST_VIP(1),
	PNST_mateFish(2),
	PNST_fishEgg(3),
	PNST_bandFish(4),
	PNST_gemCombine(5),
	PNST_crownTrade(6),
	PNST_summon(7),
	PNST_social(8),
	PNST_feedFish(9),
	PNST_collectProduce(10),
	PNST_return(30),
	PNST_unknown(200);

	public final int value;

	PushNotificationSwitchType(int value) {
		this.value = value;
	}
}
