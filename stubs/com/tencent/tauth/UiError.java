/* Stand-in for the QQ open SDK (com.tencent.tauth): a sign-in error. */
package com.tencent.tauth;

public class UiError {
	public String errorDetail;

	public UiError(String errorDetail) {
		this.errorDetail = errorDetail;
	}
}
