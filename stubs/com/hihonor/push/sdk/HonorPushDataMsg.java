// Stand-in for the Honor Push SDK's HonorPushDataMsg (com.hihonor.push.sdk): a received push message.
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
}
