/*
 * Stores the login token, profile fields, order location and device id in one private
 * SharedPreferences file named after the class. Every setter writes with commit, which is
 * synchronous, so a getter called right after it reads the new value. Storing a token that
 * Utils.isEmpty reports as empty also wipes the order location and the default location id.
 * cleanInfo wipes everything except the device id.
 */
package com.taltevia.gui.sharepreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltevia.gui.utils.Utils;

/**
 * 用户地理位置和登陆session的相关对象
 */
public class LoginSession {
    private SharedPreferences preferences;

    public LoginSession(Context context) {
        preferences = context.getSharedPreferences(LoginSession.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /** 设置登陆的session **/
    public void setLoginSession(String authToken) {
        // Passing null to putString removes the key, so getLoginSession then returns null.
        preferences.edit().putString("setLoginSession", authToken).commit();
        // On a session reset, such as storing null, the five location values are cleared in
        // separate commits after the token is written, so no order location survives into the next
        // session.
        if (Utils.isEmpty(authToken)) {// session 为空时清除位置信息
            setOrderLocationCity(null);
            setOrderLocationCityIndex(null);
            setOrderLocationCountry(null);
            setOrderLocationCountryIndex(null);
            setUserLocationId(null);
        }
    }

    /** 清除用户信息 **/
    public void cleanInfo() {
        // The device id is read before clear() wipes the whole file and is written back
        // afterwards. If none was stored, setDeviceId(null) leaves it absent.
        String device = getDeviceId();
        preferences.edit().clear().commit();
        setDeviceId(device);
    }

    /** 获取登陆的session **/
    public String getLoginSession() {
        // Keys are plain string literals that copy method names. Getter and setter must use the
        // same literal, or stored values become unreachable.
        return preferences.getString("setLoginSession", null);
    }

    /** 用户购物车物地位置的国家Id **/
    public String getOrderLocationCountryIndex() {
        // The key is the getter's name even though the setter writes it; both sides share the
        // literal "getOrderLocationCountryIndex".
        return preferences.getString("getOrderLocationCountryIndex", null);
    }

    public void setOrderLocationCountryIndex(String countryId) {
        preferences.edit().putString("getOrderLocationCountryIndex", countryId).commit();
    }

    /** 用户购物车物地位置的国家名称 **/
    public String getOrderLocationCountry() {
        return preferences.getString("getOrderLocationCountry", null);
    }

    public void setOrderLocationCountry(String country) {
        preferences.edit().putString("getOrderLocationCountry", country).commit();
    }

    /** 用户购物车物地位置的城市名称 **/
    public String getOrderLocationCity() {
        return preferences.getString("getOrderLocationCity", null);
    }

    public void setOrderLocationCity(String city) {
        preferences.edit().putString("getOrderLocationCity", city).commit();
    }

    /** 用户购物车物地位置的城市Index **/
    public String getOrderLocationCityIndex() {
        return preferences.getString("getOrderLocationCityIndex", null);
    }

    public void setOrderLocationCityIndex(String cityId) {
        preferences.edit().putString("getOrderLocationCityIndex", cityId).commit();
    }

    /** 用户昵称 **/
    public void setUserName(String name) {
        preferences.edit().putString("setUserName", name).commit();
    }

    public String getUserName() {
        return preferences.getString("setUserName", null);
    }

    public void setUserMaji(String maji) {
        preferences.edit().putString("setUserMaji", maji).commit();
    }

    public String getUserMaji() {
        return preferences.getString("setUserMaji", null);
    }


    public String getChatName() {
        return preferences.getString("getChatName", null);
    }

    public void setChatName(String chatName) {
        preferences.edit().putString("getChatName", chatName).commit();
    }

    /** 用户头像 **/
    public void setUserAvartar(String avartarUrl) {
        preferences.edit().putString("setUserAvartar", avartarUrl).commit();
    }

    public String getUserAvartar() {
        return preferences.getString("setUserAvartar", null);
    }

    /** 用户手机号 **/
    public void setUserPhone(String phone) {
        preferences.edit().putString("setUserPhone", phone).commit();
    }

    public String getUserPhone() {
        return preferences.getString("setUserPhone", null);
    }

    /** 用户性别 **/
    public void setGender(String gender) {
        preferences.edit().putString("setGender", gender).commit();
    }

    public String getGender() {
        return preferences.getString("setGender", null);
    }

    /** 记录定位提示显示状态 **/
    public void setShowLocationTip(boolean isFirst) {
        preferences.edit().putBoolean("setShowLocationTip", isFirst).commit();
    }

    public boolean isShowLocationTip() {
        // Returns false until a value has been written.
        return preferences.getBoolean("setShowLocationTip", false);
    }

    /** 用户签名 **/
    public void setQianming(String qianming) {
        preferences.edit().putString("setQianming", qianming).commit();
    }

    public String getQianming() {
        return preferences.getString("setQianming", null);
    }

    /** 设备ID，清除用户信息时保留 **/
    public String getDeviceId() {
        // Kept across cleanInfo, unlike every other key in this file.
        return preferences.getString("getDeviceId", null);
    }

    public void setDeviceId(String id) {
        preferences.edit().putString("getDeviceId", id).commit();
    }

    /** 用户地址 **/
    public void setUserAddress(String newaddress) {
        preferences.edit().putString("setUserAddress",newaddress).commit();
    }

    public String getUserAddress() {
        return preferences.getString("setUserAddress",null);
    }

    /** Huidan url 地址 **/
    public void setHuidanUrl(String url) {
        preferences.edit().putString("setHuidanUrl", url).commit();
    }

    public String getHuidanUrl() {
        return preferences.getString("setHuidanUrl", null);
    }

    /** 记录当前Wechat的微信Code码 **/
    public void setWeixinCode(String code){
        preferences.edit().putString("setWeixinCode", code).commit();
    }

    public String getWeixinCode(){
        return preferences.getString("setWeixinCode",null);
    }

    /** 购物车的用户默认地址 **/
    public void setUserLocationId(String id){
        // Also cleared, together with the order location, when an empty token is stored.
        preferences.edit().putString("setUserLocationId", id).commit();
    }

    public String getUserLocationId(){
        return preferences.getString("setUserLocationId",null);
    }

}
