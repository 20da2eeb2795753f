/*
 * The value types a field spec may name in its third part.
 */
package com.calvodex.sdpod.v3api.entity;

public enum FieldType {
	STRING, LONG, BOOLEAN, DATE, DATETIME, COLOR
}
