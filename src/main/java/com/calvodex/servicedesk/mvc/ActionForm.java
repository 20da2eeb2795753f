package com.calvodex.servicedesk.mvc;

/** Base of the form beans the action servlet hands to an action. */
public class ActionForm {
}
