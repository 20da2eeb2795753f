/*
 * Operations a call can carry; APIRequest makes GET_LIST from an id-less GET.
 */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
	GET, GET_LIST, ADD, UPDATE, DELETE
}
