/*
 * A global switch, off by default, that turns on the interceptors' payload logging.
 */
package com.melvera.http

var DEBUG: Boolean = false
