package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/** Form bean of the error log details page. */
public class ErrorLogDetailsForm extends ActionForm {
}
