/*
 * Tries a fixed list of push channel classes in turn until one reports a token, then saves that
 * token and the channel's name in shared preferences. init copies the candidate list and calls
 * tryInitNext, which loads and starts one channel by reflection. The channel's result comes back
 * through onChannelInitEnd, which either saves the token and stops or calls tryInitNext again.
 * curInitChannel holds the one channel currently being waited on.
 */
package com.misarel.happyfish.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PushCtl implements IPushChannelListener {
    /**
     * Creates one shared instance the first time this is called.
     */
    public static PushCtl getInstance() {
        if (instance == null) {
            instance = new PushCtl();
        }
        return instance;
    }

    /**
     * Channels are tried in this order, and classes missing from the build are skipped when they
     * are loaded.
     */
    PushCtl() {
        channelClassNames.add("com.misarel.happyfish.push.channel.firebase.PushChannelFireBase");
        channelClassNames.add("com.misarel.happyfish.push.channel.oppo.PushChannelOppo");
        channelClassNames.add("com.misarel.happyfish.push.channel.vivo.PushChannelVivo");
        channelClassNames.add("com.misarel.happyfish.push.channel.huawei.PushChannelHuawei");
        channelClassNames.add("com.misarel.happyfish.push.channel.mi.PushChannelMi");
        channelClassNames.add("com.misarel.happyfish.push.channel.honor.PushChannelHonor");
        channelClassNames.add("com.misarel.happyfish.push.channel.aliyun.PushChannelAliyun");
    }

    public void init(Activity activity) {
        Log.d(TAG, "init");
        mActivity = activity;

        // This is a working copy, so each init call starts again from the full list and
        // channelClassNames is left unchanged.
        toInitChannelClassNames = new ArrayList<>();
        toInitChannelClassNames.addAll(channelClassNames);
        tryInitNext();
    }

    private void tryInitNext() {
        if (toInitChannelClassNames.size() <= 0) {
            Log.d(TAG, "tryInitNext ,toInitChannelClassNames size is 0");
            return;
        }

        // The head is removed before loading, so a failing class is never retried in the same run.
        String clsName = toInitChannelClassNames.remove(0);
        Log.d(TAG, "tryInitNext ,clsName:" + clsName);
        PushChannelBase channel;
        try {
            Class<?> cls = Class.forName(clsName);
            channel = ((PushChannelBase)cls.newInstance());
            // This is set before init because a channel that fails synchronously calls
            // onChannelInitEnd before init returns, and that callback must match here.
            curInitChannel = channel;
            curInitChannel.listener = this;
            curInitChannel.init(mActivity);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "tryInitNext ,class not found");
            // A missing or failing class moves straight on to the next name, and an empty list
            // ends the chain.
            tryInitNext();
        } catch (Exception e) {
            Log.d(TAG, "tryInitNext ,java error");
            e.printStackTrace();
            tryInitNext();
        }
    }

    @Override
    public void onChannelInitEnd(PushChannelBase channel, String token, String reason) {
        // Ignores results from any channel other than the one being waited on, such as a late
        // result from an earlier channel.
        if (curInitChannel != channel) {
            Log.e(TAG, String.format("mismatch channel init ," +
                            "curInitChannel:%s ," +
                            "init end channel:%s",
                    curInitChannel != null ? curInitChannel.getName() : "null",
                    channel != null ? channel.getName() : "null"
                    ));
            return;
        }
        curInitChannel = null;

        if (token != null) {
            // Clearing the remaining names ends the chain, so later channels are never started.
            toInitChannelClassNames.clear();
            mChannelName = channel.getName();
            mToken = token;
            Log.d(TAG, String.format("get token success ,stop init, " +
                            "channelName=%s, token=%s",
                    mChannelName,
                    mToken));
            saveToken(mActivity, mToken, mChannelName);
            return;
        } else if (toInitChannelClassNames.size() <= 0){
            Log.d(TAG, "get token totally fail");
            return;
        }
        tryInitNext();
    }

    void saveToken(Activity activity, String token, String type)
    {
        try{
            // Writes the keys token and tokenType to the private push_info preferences. commit
            // writes synchronously, and any exception is only printed.
            SharedPreferences.Editor editor = activity.getSharedPreferences("push_info",
                    Context.MODE_PRIVATE).edit();
            editor.putString("token", token);
            editor.putString("tokenType", type);
            editor.commit();
            Log.d(TAG, "saveToken:" + token + ",type=" + type);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private List<String> channelClassNames = new ArrayList<String>();
    private List<String> toInitChannelClassNames;
    private PushChannelBase curInitChannel;
    private Activity mActivity;
    private String mChannelName;
    private String mToken;
    private static PushCtl instance;
    private static final String TAG = PushCtl.class.getSimpleName();
}
