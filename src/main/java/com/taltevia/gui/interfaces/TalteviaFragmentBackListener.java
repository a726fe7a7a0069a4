/*
 * Callback interface for level-by-level back navigation, passing one Bundle.
 */
package com.taltevia.gui.interfaces;

import android.os.Bundle;

/**
 *
 * 界面一级一级返回
 *
 */
public interface TalteviaFragmentBackListener {
    void onTalteviaFragmentBackLister(Bundle bundle);
}
