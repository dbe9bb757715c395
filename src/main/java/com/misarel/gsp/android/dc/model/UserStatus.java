/*
 * Holds a status record made of a new flag and thirteen integer counters, named for level, coins,
 * energy, friends, logins and stages. Each field has a getter, a setter and an _S getter that
 * returns the value as a string. objectFromJson builds an instance from JSON object text whose
 * keys match the field names.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatus {

    /**
     * Fields not set stay at their defaults, false and 0, so a fresh instance reads as not new
     * with every counter at zero.
     */
    private boolean   is_new;
    private int       vip_level;
    private int       game_coin;
    private int       happy_coin;
    private int       level;
    private int       friendship;
    private int       energy;
    private int       exp;
    private int       friend_num;
    private int       friend_active_num;
    private int       login_num;
    private int       total_num;
    private int       current_stage;
    private int       high_stage;

    public boolean isNew() {
        return is_new;
    }

    /**
     * Gives the literal text true or false, the same as String.valueOf would give for the flag.
     */
    public String isNew_S() {
        return is_new ? "true":"false";
    }
    public void setIsNew(boolean is_new) {
        this.is_new = is_new;
    }

    public int getVipLevel() {
        return vip_level;
    }

    /**
     * String.valueOf gives the decimal form, so a value of 12 yields "12" and a negative value
     * keeps its minus sign.
     */
    public String getVipLevel_S() {
        return String.valueOf(vip_level);
    }
    public void setVipLevel(int vip_level) {
        this.vip_level = vip_level;
    }

    public int getGameCoin() {
        return game_coin;
    }

    public String getGameCoin_S() {
        return String.valueOf(game_coin);
    }
    public void setGameCoin(int game_coin) {
        this.game_coin = game_coin;
    }

    public int getHappyCoin() {
        return happy_coin;
    }

    public String getHappyCoin_S() {
        return String.valueOf(happy_coin);
    }
    public void setHappyCoin(int happy_coin) {
        this.happy_coin = happy_coin;
    }

    public int getLevel() {
        return level;
    }

    public String getLevel_S() {
        return String.valueOf(level);
    }
    public void setLevel(int level) {
        this.level = level;
    }

    public int getFriendship() {
        return friendship;
    }

    public String getFriendship_S() {
        return String.valueOf(friendship);
    }
    public void setFriendship(int friendship) {
        this.friendship = friendship;
    }

    public int getEnergy() {
        return energy;
    }

    public String getEnergy_S() {
        return String.valueOf(energy);
    }
    public void setEnergy(int energy) {
        this.energy = energy;
    }

    public int getExp() {
        return exp;
    }

    public String getExp_S() {
        return String.valueOf(exp);
    }
    public void setExp(int exp) {
        this.exp = exp;
    }

    public int getFriendNum() {
        return friend_num;
    }

    public String getFriendNum_S() {
        return String.valueOf(friend_num);
    }
    public void setFriendNum(int friend_num) {
        this.friend_num = friend_num;
    }

    public int getFriendActiveNum() {
        return friend_active_num;
    }

    public String getFriendActiveNum_S() {
        return String.valueOf(friend_active_num);
    }
    public void setFriendActiveNum(int friend_active_num) {
        this.friend_active_num = friend_active_num;
    }

    public int getLoginNum() {
        return login_num;
    }

    public String getLoginNum_S() {
        return String.valueOf(login_num);
    }
    public void setLoginNum(int login_num) {
        this.login_num = login_num;
    }

    public int getTotalNum() {
        return total_num;
    }

    public String getTotalNum_S() {
        return String.valueOf(total_num);
    }
    public void setTotalNum(int total_num) {
        this.total_num = total_num;
    }

    public int getCurrentStage() {
        return current_stage;
    }

    public String getCurrentStage_S() {
        return String.valueOf(current_stage);
    }
    public void setCurrentStage(int current_stage) {
        this.current_stage = current_stage;
    }

    public int getHighStage() {
        return high_stage;
    }

    public String getHighStage_S() {
        return String.valueOf(high_stage);
    }
    public void setHighStage(int high_stage) {
        this.high_stage = high_stage;
    }

    /**
     * Returns null for null or empty input instead of throwing. Any other text must parse as a
     * JSON object holding all fourteen keys, or a JSONException is thrown.
     */
    public static UserStatus objectFromJson(String jsonStr) throws JSONException {
        if (jsonStr == null || jsonStr.equals("") ) {
            return null;
        }
        // Text that is not a JSON object, such as an array or malformed input, fails here with a
        // JSONException.
        JSONObject json = new JSONObject(jsonStr);

        // Every key is read before the instance is created, so a missing key or an unconvertible
        // value throws here and no partly filled object is ever returned. getBoolean also accepts
        // the strings "true" and "false" in any letter case.
        boolean new_is_new = json.getBoolean("is_new");
        // getInt also accepts a numeric string or a fractional number, which is truncated, so "5"
        // gives 5 and 3.7 gives 3.
        int new_vip_level = json.getInt("vip_level");
        int new_game_coin = json.getInt("game_coin");
        int new_happy_coin = json.getInt("happy_coin");
        int new_level = json.getInt("level");
        int new_friendship = json.getInt("friendship");
        int new_energy = json.getInt("energy");
        int new_exp = json.getInt("exp");
        int new_friend_num = json.getInt("friend_num");
        int new_friend_active_num = json.getInt("friend_active_num");
        int new_login_num = json.getInt("login_num");
        int new_total_num = json.getInt("total_num");
        int new_current_stage = json.getInt("current_stage");
        int new_high_stage = json.getInt("high_stage");

        // Setters assign each value as read, with no range check, so negative or zero counts pass
        // through unchanged.
        UserStatus newUserStatus = new UserStatus();

        newUserStatus.setIsNew(new_is_new);
        newUserStatus.setVipLevel(new_vip_level);
        newUserStatus.setGameCoin(new_game_coin);
        newUserStatus.setHappyCoin(new_happy_coin);
        newUserStatus.setLevel(new_level);
        newUserStatus.setFriendship(new_friendship);
        newUserStatus.setEnergy(new_energy);
        newUserStatus.setExp(new_exp);
        newUserStatus.setFriendNum(new_friend_num);
        newUserStatus.setFriendActiveNum(new_friend_active_num);
        newUserStatus.setLoginNum(new_login_num);
        newUserStatus.setTotalNum(new_total_num);
        newUserStatus.setCurrentStage(new_current_stage);
        newUserStatus.setHighStage(new_high_stage);

        return newUserStatus;
    }

}
