package com.calvodex.servicedesk.reports.apifw.utils;

/** One report filter: column, criteria, match type and the values (a JSON array). */
public class CriteriaDetails {
    public String columnName;
    public int criteriaID;
    public String criteriaName;
    public String matchType;
    public Object value;
}
