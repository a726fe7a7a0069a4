/*
 * Shows a web page whose address comes in the "itemID" argument. JavaScript is on, and a plain
 * WebViewClient keeps navigation inside the view. The back button pops the fragment back stack.
 */
package com.taltevia.gui.UI.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;

/**
 * 网页：加载参数itemID给出的地址
 */
public class TalteviaCommonWebFragment extends TalteviaBaseFragment implements
		View.OnClickListener {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hardaweb, null);
		view.findViewById(R.id.btBack).setOnClickListener(this);
		webView = (WebView) view.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links open inside this WebView instead of handing off to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		// The fragment must be created with an "itemID" argument holding the URL; the page loads
		// each time the view is created.
		webView.loadUrl(getArguments().getString("itemID"));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.setCurrentFragment(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is wired to this listener.
		if (v.getId() == R.id.btBack)
			getFragmentManager().popBackStack();
	}
}
