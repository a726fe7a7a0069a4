/*
 * Keeps three string caches in a private SharedPreferences file. Each cache is paired with a
 * timestamp key that is written when the value is stored. A getter returns the value only while
 * its age in milliseconds is at most GlobalData.cacheAvailableTime. An empty or expired value
 * comes back as null, so the caller must fetch fresh data. Expiry is checked only on read, and
 * stale values stay stored until they are overwritten.
 */
package com.taltevia.gui.sharepreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltevia.gui.global.GlobalData;
import com.taltevia.gui.utils.Utils;

/**
 * 带有效期的数据缓存
 *
 */
public class TalteviaCache {
    private SharedPreferences preferences;

    public TalteviaCache(Context context) {
        preferences = context.getSharedPreferences(TalteviaCache.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /** 获取状态缓存 **/
    public String getCacheState() {
        String state = preferences.getString("getCacheState", null);
        if (Utils.isEmpty(state)) {
            // An empty string is normalized to null, so callers only need a null check.
            state = null;
        } else {
            // Age is the current time minus the stored write time. For example, with a limit of
            // 60000 ms and a value written 90000 ms ago, 90000 > 60000 yields null. A missing
            // timestamp reads as 0, which makes the age the whole epoch time.
            long milli = System.currentTimeMillis() - preferences.getLong("getCacheStateCacheTime", 0);
            if (milli > GlobalData.cacheAvailableTime) {
                state = null;
            }
        }
        return state;
    }

    /** 缓存状态数据 **/
    public void setCacheState(String cacheState) {
        // The timestamp and the value are committed separately, timestamp first. Both keys must
        // match the pair that getCacheState reads.
        preferences.edit().putLong("getCacheStateCacheTime", System.currentTimeMillis()).commit();
        preferences.edit().putString("getCacheState", cacheState).commit();
    }

    /** 获取根据"状态选择地区"的缓存 **/
    public String getCountryByState() {
        String country = preferences.getString("getCountryByState", null);
        if (Utils.isEmpty(country)) {
            country = null;
        } else {
            long milli = System.currentTimeMillis() - preferences.getLong("getCountryByStateCacheTime", 0);
            if (milli > GlobalData.cacheAvailableTime) {
                country = null;// 缓存已过期
            }
        }
        return country;
    }

    /** 缓存根据"状态选择地区"数据 **/
    public void setCountryByState(String cacheCountry) {
        // Same two-commit pattern, on the "getCountryByState" key pair.
        preferences.edit().putLong("getCountryByStateCacheTime", System.currentTimeMillis()).commit();
        preferences.edit().putString("getCountryByState", cacheCountry).commit();
    }

    public void setCacheCountry(String cacheCountry) {
        preferences.edit().putLong("setCacheCountryCacheTime", System.currentTimeMillis()).commit();
        preferences.edit().putString("setCacheCountry", cacheCountry).commit();
    }

    public String getCacheCountry() {
        String cacheCountry = preferences.getString("setCacheCountry", null);
        if (Utils.isEmpty(cacheCountry)) {
            cacheCountry = null;
        } else {
            // Same expiry rule as getCacheState, applied to the "setCacheCountry" key pair.
            long milli = System.currentTimeMillis() - preferences.getLong("setCacheCountryCacheTime", 0);
            if (milli > GlobalData.cacheAvailableTime) {
                cacheCountry = null;// 缓存已过期
            }
        }
        return cacheCountry;
    }

}
