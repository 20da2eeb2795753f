package com.calvodex.servicedesk.reports.apifw.utils;

/** One report filter; value is a JSON array. */
public class CriteriaDetails {
	public String columnName, criteriaName, matchType;
	public Integer criteriaID;
	public Object value;
}
