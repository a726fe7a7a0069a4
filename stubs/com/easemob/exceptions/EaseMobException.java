/* Stand-in for the Easemob chat SDK (com.easemob): the error the in-process chat service throws. */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

	public EaseMobException(String message) {
		super(message);
	}
}
