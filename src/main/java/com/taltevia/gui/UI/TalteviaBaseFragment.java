/*
 * Support-library fragment base that holds a context field for subclasses to assign.
 */
package com.taltevia.gui.UI;

import android.content.Context;
import android.support.v4.app.Fragment;

public class TalteviaBaseFragment extends Fragment {
	public Context context;
}
