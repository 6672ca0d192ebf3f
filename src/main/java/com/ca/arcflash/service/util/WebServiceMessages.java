package com.ca.arcflash.service.util;

/**
 * The same messages as com.ca.arcflash.webservice.util.WebServiceMessages, under the name some
 * callers import.
 */
public class WebServiceMessages extends com.ca.arcflash.webservice.util.WebServiceMessages {
}
