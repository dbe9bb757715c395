/*
 * Maps each kind of notification to a sequence number and a priority from 0 to 3. The values 0 to
 * 14 and 101 to 103 are exactly the request codes that
 * LocalNotificationManager._removeAllNotification cancels.
 */
package com.misarel.happyfish.notification;

public enum PushNotificationSequenceNum
{
	// 水族箱
	PNSN_saveLittleFish_unlock(0, 0),
	PNSN_7DaysLogin_login(1, 0),
	PNSN_VIP_canRewarded(2, 1),
	PNSN_mateFish_canGetFishEgg(3, 1),
	PNSN_mateFish_matchSuccess(4, 2),
	PNSN_fishEgg_wakeUp(5, 2),
	PNSN_bandFish_roleReadyFull(6, 2),
	PNSN_gemCombine_finish(7, 2),
	PNSN_crownTrade_finish(8, 2),
	PNSN_summon_finish(9, 2),
	PNSN_sendFeed_canGetFeed(10, 2),
	PNSN_friend_leaveMessage(11, 3),
	PNSN_friend_addFriend(12, 3),
	PNSN_tank_allFishHungry(13, 3),
	PNSN_tank_allFishProduce(14, 3),
	PNSN_return_day1(101, 0),
	PNSN_return_day2(102, 0),
	PNSN_return_day3(103, 0);

	public final int value;
	public final int priority;

	PushNotificationSequenceNum(int value, int priority) {
		this.value = value;
		this.priority = priority;
	}
}
