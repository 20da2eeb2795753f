/*
 * The two outcomes a message carries, written in lowercase in JSON.
 */
package com.calvodex.sdpod.v3api.message;

public enum MessageType {
	SUCCESS, FAILED
}
