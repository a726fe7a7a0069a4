/*
 * Remembers the last selected state, country and city, along with their list positions, plus a
 * feedback header string. Everything is stored in this class's own private SharedPreferences file.
 * Each setter commits immediately, and clearInfo erases every record at once. Index getters return
 * -1 when nothing was saved, and string getters return null.
 */
package com.taltevia.gui.sharepreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记录状态、国家、城市选择的数据设置
 *
 */
public class TalteviaRecordCache {
    private SharedPreferences preferences;

    public TalteviaRecordCache(Context context) {
        preferences = context.getSharedPreferences(TalteviaRecordCache.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /** 清除所记录关联类信息 **/
    public void clearInfo() {
        // Clears only this file; the LoginSession and TalteviaCache files are left untouched.
        preferences.edit().clear().commit();
    }

    /** 状态列表的默认选中位置 **/
    public void setRecordStateIndex(int state) {
        preferences.edit().putInt("setStateIndex", state).commit();
    }

    public int getRecordStateIndex() {
        // -1 marks "no saved position" and lies outside any valid list index, so callers must
        // check for it before selecting.
        return preferences.getInt("setStateIndex", -1);
    }

    /** 状态列表选中状态 **/
    public void setRecordState(String state) {
        preferences.edit().putString("setState", state).commit();
    }

    public String getRecordState() {
        return preferences.getString("setState", null);
    }

    /** 国家选中 **/
    public void setRecordCountry(String country) {
        preferences.edit().putString("setCountry", country).commit();
    }

    public String getRecordCountry() {
        return preferences.getString("setCountry", null);
    }

    /** 国家列表的默认选中位置 **/
    public int getRecordCountryIndex() {
        // The key literal is "getCountryIndex" even though the setter writes it; setter and getter
        // must keep sharing it.
        return preferences.getInt("getCountryIndex", -1);
    }

    /** 保存国家默认选中 **/
    public void setRecordCountryIndex(int index) {
        preferences.edit().putInt("getCountryIndex", index).commit();
    }

    /** 城市选中 **/
    public void setRecordCity(String city) {
        preferences.edit().putString("setCity", city).commit();
    }

    public String getRecordCity() {
        return preferences.getString("setCity", null);
    }

    /** 城市默认选中 **/
    public int getRecordCityIndex() {
        // Stored under "getCityIndex" and defaults to -1, like the other indexes.
        return preferences.getInt("getCityIndex", -1);
    }

    public void setRecordCityIndex(int index) {
        preferences.edit().putInt("getCityIndex", index).commit();
    }

    /** 保存显示反馈的头部信息 **/
    public void setRecordFeedBack(String common) {
        // Stored under "setCacheFeedCommon", a key that does not match the method name.
        preferences.edit().putString("setCacheFeedCommon", common).commit();
    }

    public String getRecordFeedBack() {
        return preferences.getString("setCacheFeedCommon", null);
    }

}
