/*
 * Result codes handed to the session when a message screen closes.
 */
package com.brivirel.appmessages;

enum ActivityResult {

	AR_BACK, AR_CANCEL, AR_OK;
}
